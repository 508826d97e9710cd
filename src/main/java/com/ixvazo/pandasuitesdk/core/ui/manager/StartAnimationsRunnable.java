/*
 * Posted to the main looper by AnimateAllRunnable. For each manager it runs the before-hook, then
 * starts the manager with an AnimationEndListener. That listener reports each ended animation to
 * the shared waiter, so completion fires after the last one.
 */
package com.ixvazo.pandasuitesdk.core.ui.manager;

import com.ixvazo.pandasuitesdk.core.misc.PSCWaitFor;
import com.ixvazo.pandasuitesdk.core.ui.helpers.PSCAnimatorManager;

import java.util.ArrayList;

/**
 * the UI runnable to start the animation
 */
class StartAnimationsRunnable implements Runnable {

    final ArrayList list;
    final PSCWaitFor waiter;

    StartAnimationsRunnable(ArrayList list, PSCWaitFor waiter) {
        this.list = list;
        this.waiter = waiter;
    }

    @Override
    public void run() {
        // start animation manager
        for (PSCAnimatorManager manager : (ArrayList<PSCAnimatorManager>) list) {
            manager.triggerHookBefore();
            manager.start(new AnimationEndListener(this));
        }
    }
}
