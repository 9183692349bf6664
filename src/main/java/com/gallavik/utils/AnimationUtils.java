/*
 * Runs a Runnable when a nineoldandroids ViewPropertyAnimator finishes, by setting an end
 * listener; this replaces any listener already set and returns the same animator for chaining.
 */
package com.gallavik.utils;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class AnimationUtils {

    public static ViewPropertyAnimator withEndAction(ViewPropertyAnimator animator, final Runnable runnable) {

        return animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                runnable.run();
            }
        });
    }

}
