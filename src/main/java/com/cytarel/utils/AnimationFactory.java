/*
 * Builds a TranslateAnimation between the given start and end offsets and gives it the requested
 * duration in milliseconds.
 */
package com.cytarel.utils;

import android.view.animation.TranslateAnimation;

public class AnimationFactory {
	 
    public static TranslateAnimation createTranslateAnimation(long duration, int fromXDelta,int toXDelta, int fromYDelta,int toYDelta) {
        TranslateAnimation animation = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
        animation.setDuration(duration);
        return animation;
    }
}
