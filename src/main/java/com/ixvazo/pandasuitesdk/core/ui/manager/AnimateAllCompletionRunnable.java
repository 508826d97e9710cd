/*
 * Runs on the main thread after the waiter has counted the end of every animator manager of one
 * animateAll. It runs each manager's after-hook unless that manager was flagged killed, then sends
 * the 'animateAll' event for the batch uid once if at least one manager was not killed.
 */
package com.ixvazo.pandasuitesdk.core.ui.manager;

import com.ixvazo.pandasuitesdk.core.misc.debug.PSCDebug;
import com.ixvazo.pandasuitesdk.core.ui.helpers.PSCAnimatorManager;

import java.util.ArrayList;

/**
 * Runs on the main thread once every animation of an animateAll has ended.
 */

class AnimateAllCompletionRunnable implements Runnable {
    final AnimateAllWaiter waiter;

    AnimateAllCompletionRunnable(AnimateAllWaiter waiter) {
        this.waiter = waiter;
    }

    @Override
    public void run() {

        Boolean trigger = false;

        for (PSCAnimatorManager manager : (ArrayList<PSCAnimatorManager>) waiter.managers) {
            // A killed manager skips its after-hook and does not count toward the event, so a
            // batch whose managers were all killed ends without any 'animateAll' event.
            if (!manager.killed) {
                trigger = true;
                // run after hook
                manager.triggerHookAfter();
            }
        }

        if (trigger) {
            PSCDebug.log().trace("AnimateAll (onCompleted) %s", waiter.runnable.uid);
            // call javascript
            PSCManager manager = waiter.runnable.manager;
            manager.callJavascript("window.core.triggerEvent('" + waiter.runnable.uid + "', 'animateAll')");
        }
    }
}
