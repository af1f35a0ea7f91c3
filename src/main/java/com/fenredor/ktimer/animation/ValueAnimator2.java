/*
 * Version-neutral value animator. The static factories and setFrameDelay choose the platform
 * ValueAnimator on API 14 and up, and the NineOldAndroids backport otherwise. Update listeners
 * follow the same lazy pattern as AnimationBase listeners: the first addUpdateListener call
 * creates the list and the single underlying update listener.
 */
package com.fenredor.ktimer.animation;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.os.Build;

import java.util.ArrayList;

@SuppressLint({"InlinedApi", "NewApi"})
public abstract class ValueAnimator2 extends AnimationBase {

    // Each constant takes the platform value where one exists and a literal otherwise, so callers
    // can pass it to setRepeatCount or setRepeatMode on either implementation.
    public static final int REPEAT_INFINITE = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? ValueAnimator.INFINITE : -1;
    public static final int REPEAT_REVERSE = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? ValueAnimator.REVERSE : 2;
    public static final int REPEAT_RESTART = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? ValueAnimator.RESTART : 1;

    public static ValueAnimator2 createFloat(float... values) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return NativeValueAnimator.ofFloat(values);
        } else {
            return BackportValueAnimator.ofFloat(values);
        }
    }

    public static ValueAnimator2 createInt(int... values) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return NativeValueAnimator.ofInt(values);
        } else {
            return BackportValueAnimator.ofInt(values);
        }
    }

    // Static: sets the frame delay for all animators of the chosen library, not for one instance.
    public static void setFrameDelay(long frameDelay) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ValueAnimator.setFrameDelay(frameDelay);
        } else {
            com.nineoldandroids.animation.ValueAnimator.setFrameDelay(frameDelay);
        }
    }

    public abstract ValueAnimator2 setDuration(long duration);
    public abstract void setRepeatCount(int count);
    public abstract ValueAnimator2 setStartDelay(long delay);
    public abstract void setRepeatMode(int mode);
    public abstract Object getAnimatedValue();
    public abstract boolean isStarted();


    protected ArrayList<UpdateListener> updateListeners;


    // Null listeners are stored but skipped when updates are delivered.
    public void addUpdateListener(UpdateListener listener) {
        if (updateListeners == null) {
            updateListeners = new ArrayList<>();
            attachUpdateListeners();
        }
        updateListeners.add(listener);
    }

    protected abstract void attachUpdateListeners();

    public interface UpdateListener {
        void onAnimationUpdate(ValueAnimator2 animation);
    }

}
