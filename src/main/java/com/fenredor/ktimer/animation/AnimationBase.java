/*
 * Base for the animation wrappers, keeping one shared listener list. addListener creates the list
 * lazily and calls attachListeners at that moment, so a subclass hooks its underlying animator
 * only when the first listener arrives.
 */
package com.fenredor.ktimer.animation;

import android.view.animation.Interpolator;

import java.util.ArrayList;

public abstract class AnimationBase {

    protected ArrayList<Listener> listeners;

    public abstract void start();
    public abstract void setInterpolator(Interpolator interpolator);

    /**
     * Later calls only append to the list, so duplicates and null entries are kept; the wrappers
     * skip nulls when they deliver events.
     */
    public void addListener(Listener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
            attachListeners();
        }
        listeners.add(listener);
    }

    public abstract void cancel();

    protected abstract void attachListeners();

    public interface Listener {
        void onAnimationStart(AnimationBase animation);
        void onAnimationEnd(AnimationBase animation);
        void onAnimationCancel(AnimationBase animation);
        void onAnimationRepeat(AnimationBase animation);

    }

}
