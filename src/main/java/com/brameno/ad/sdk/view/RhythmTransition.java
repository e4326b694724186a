/*
 * Maps transition codes to view animations: Transition holds seven int constants, and
 * getEntryAnimation and getExitAnimation turn a code into the matching slide or fade. Slides are
 * measured as fractions of the parent, so 1.0 means a whole parent width or height. Only slideUp,
 * slideDown, slideLeft, slideRight and fade produce an animation; system, none and any unknown
 * code give null, so callers must allow for null. Neither method sets a duration or an
 * interpolator.
 */
package com.brameno.ad.sdk.view;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public final class RhythmTransition {

    public static final class Transition {

        public static final int
            system = 1, 					// android system default
            none = 2, 						// do nothing
            slideUp = 3, 					// slide up into place
            slideDown = 4, 					// slide down into place
            slideLeft = 5, 					// slide toward left into place
            slideRight = 6, 					// slide toward right into place
            fade = 7; 						// fade in

        /**
         * Kept private; values() hands out a copy so callers cannot alter this array.
         */
        private static final int[] VALUES = {system, none, slideUp, slideDown, slideLeft, slideRight, fade};

        public static int[] values() {
            return VALUES.clone();
        }

        /**
         * Returns the entry animation for the given transition, or null if it has none.
         */
        public static Animation getEntryAnimation(int transition) {
            // TranslateAnimation takes its arguments in pairs, each relative to the parent: fromX,
            // toX, fromY, toY.
            Animation anim = null;
            if ((transition) == (RhythmTransition.Transition.slideUp)) {
                // Starts one parent height below its place (fromY +1.0) and rises to it; slideDown
                // mirrors this from -1.0, above.
                anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, +1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
            } else if ((transition) == (RhythmTransition.Transition.slideDown)) {
                anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
            } else if ((transition) == (RhythmTransition.Transition.slideLeft)) {
                // Starts one parent width to the right and moves left into place; slideRight
                // mirrors this from -1.0.
                anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, +1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
            } else if ((transition) == (RhythmTransition.Transition.slideRight)) {
                anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
            } else if ((transition) == (RhythmTransition.Transition.fade)) {
                // Fades in from fully transparent; since no duration is set here, the Animation
                // default of 0 applies unless the caller sets one.
                anim = new AlphaAnimation(0.0f, 1.0f);
            }

            return anim;
        }

        /**
         * Mirrors getEntryAnimation. Each slide leaves in the same direction it entered and ends
         * one parent size off the far side; for example, slideUp ends at Y -1.0, above the parent.
         * Fade goes from opaque to transparent, and other codes give null.
         */
        public static Animation getExitAnimation(int transition) {
            Animation anim = null;
            if ((transition) == (RhythmTransition.Transition.slideUp)) {
                anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f);
            } else if ((transition) == (RhythmTransition.Transition.slideDown)) {
                anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, +1.0f);
            } else if ((transition) == (RhythmTransition.Transition.slideLeft)) {
                anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
            } else if ((transition) == (RhythmTransition.Transition.slideRight)) {
                anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, +1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
            } else if ((transition) == (RhythmTransition.Transition.fade)) {
                anim = new AlphaAnimation(1.0f, 0.0f);
            }
            return anim;
        }
    }

}
