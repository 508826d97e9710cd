package com.ixvazo.pandasuitesdk.core.ui.manager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Marks one animation as done on the waiter when it ends.
 */

class AnimationEndListener extends AnimatorListenerAdapter {

    final StartAnimationsRunnable runnable;

    AnimationEndListener(StartAnimationsRunnable runnable) {
        super();
        this.runnable = runnable;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // One done call per ended animation counts the waiter down toward onCompleted.
        runnable.waiter.done();
    }
}
