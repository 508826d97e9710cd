/*
 * Runs on the worker thread started by PSCManager.internalAnimateAll. Each animations entry is a
 * map whose animationUID, proxyId and graphicProperties go to internalAnimate together with the
 * shared duration. The managers that come back are collected and wrapped in an AnimateAllWaiter
 * that expects one completion per manager. The list is then posted to the main looper, where
 * StartAnimationsRunnable starts the managers.
 */
package com.ixvazo.pandasuitesdk.core.ui.manager;

import android.os.Handler;
import android.os.Looper;

import com.ixvazo.pandasuitesdk.core.ui.helpers.PSCAnimatorManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Builds the animations of an animateAll off the main thread, then starts them on the main thread.
 */

class AnimateAllRunnable implements Runnable {

    final PSCManager manager;
    final ArrayList animations;
    final Number duration;
    final String uid;

    AnimateAllRunnable(PSCManager manager, ArrayList animations,
                       Number duration, String uid) {
        this.manager = manager;
        this.animations = animations;
        this.duration = duration;
        this.uid = uid;
    }

    @Override
    public void run() {

        // walk all animations
        ArrayList managers = new ArrayList();

        for(Object entry : animations) {
            LinkedHashMap mEntry = (LinkedHashMap) entry;
            PSCAnimatorManager animatorManager = manager.internalAnimate(
                    (String) mEntry.get("animationUID"),
                    (String) mEntry.get("proxyId"),
                    (LinkedHashMap) mEntry.get("graphicProperties"), duration);
            // internalAnimate returns null when an entry produced nothing to animate, after
            // already firing that proxy's 'animate' event, so such entries are not counted by the
            // waiter.
            if(animatorManager != null) {
                managers.add(animatorManager);
            }
        }

        // create an waiter
        final AnimateAllWaiter waiter = new AnimateAllWaiter(
                this, managers.size(), managers);

        // starting the animation trigger by the waiter
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new StartAnimationsRunnable(managers, waiter));
    }
}
