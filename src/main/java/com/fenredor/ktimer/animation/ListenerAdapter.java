/*
 * Gives empty bodies for all four AnimationBase.Listener callbacks, so a subclass overrides only
 * the events it handles.
 */
package com.fenredor.ktimer.animation;

public abstract class ListenerAdapter implements AnimationBase.Listener {

    @Override
    public void onAnimationStart(AnimationBase animation) {
    }

    @Override
    public void onAnimationEnd(AnimationBase animation) {
    }

    @Override
    public void onAnimationCancel(AnimationBase animation) {
    }

    @Override
    public void onAnimationRepeat(AnimationBase animation) {
    }

}
