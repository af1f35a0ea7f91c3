package com.fenredor.ktimer.ui;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * One piece of the timer view. {@link TimerRenderer} is the root drawer; lifecycle calls
 * (attach/detach, pause/resume) are passed on to every child added with {@link #addChild}.
 */
abstract class BaseDrawer  {

    /**
     * Set once {@link #detach} has run.
     */
    protected boolean detached = false;

    /**
     * Set once {@link #attach} has run.
     */
    protected boolean attached = false;

    /**
     * Cleared by {@link #pause()}, set again by {@link #resume()}.
     */
    protected boolean active = true;
    
    /**
     * Child drawers receiving the same lifecycle calls.
     * <p><b>Default: </b> <tt>null</tt></p>
     */
    private ArrayList<BaseDrawer> children;

    /**
     * Delivers the bitmap this drawer paints into. Only called on drawers that asked for one
     * ({@link #needsBitmap()}).
     */
    void setBitmap(Bitmap b) {
    }

    /**
     * Delivers the drawer's image and its optional tint.
     */
    void setDisc(Bitmap image, Integer tint) {
    }

    final void addChild(BaseDrawer drawing) {
        if (drawing != null) {
            if (children == null) {
                // Created lazily; drawers with no children keep null and skip the loops.
                children = new ArrayList<BaseDrawer>(5);
            }
            children.add(drawing);
        }
    }

    /**
     * Marks the drawer detached and passes the call on to the children.
     *
     * @param bs state to be detached from
     */
    void detach(BaseMetrics bs) {
        // Only sets the flag; attached stays true, so subclasses checking attached still see it
        // after detach.
        detached = true;
        if (this.children != null) {
            for (BaseDrawer child : this.children) {
                // Children receive calls in the order they were added.
                child.detach(bs);
            }
        }
    }

    /**
     * Marks the drawer attached to a state and passes the call on to the children.
     *
     * @param bs the new state to handle
     */
    void attach(BaseMetrics bs) {
        attached = true;
        if (this.children != null) {
            for (BaseDrawer child : this.children) {
                child.attach(bs);
            }
        }
    }

    /**
     * @return <tt>true</tt> if this drawer wants its own offscreen bitmap
     */
    boolean needsBitmap() {
        return false;
    }

    /**
     * Clears the active flag and passes the call on to the children.
     */
    void pause() {
        active = false;
        if (this.children != null) {
            for (BaseDrawer child : this.children) {
                child.pause();
            }
        }
    }

    /**
     * Creates the drawer's offscreen bitmap for the given view size; null when the drawer has none.
     *
     * @return the returned bitmap
     */
    Bitmap createBitmap(int pc, int cc) {
        return null;
    }

    /**
     * Sets the active flag and passes the call on to the children.
     */
    void resume() {
        active = true;
        if (this.children != null) {
            for (BaseDrawer child : this.children) {
                child.resume();
            }
        }
    }

}
