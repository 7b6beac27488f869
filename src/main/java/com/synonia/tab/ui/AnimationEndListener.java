/*
 * Implements all three Animation.AnimationListener callbacks as empty methods, so a subclass
 * overrides only the ones it needs.
 */
package com.synonia.tab.ui;

import android.view.animation.Animation;

/**
 * Animation listener that does nothing, so subclasses override only the callbacks they need,
 * usually onAnimationEnd.
 */
public class AnimationEndListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {}

    @Override
    public void onAnimationRepeat(Animation animation) {}
}
