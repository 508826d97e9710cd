/*
 * Counts animation ends for one animateAll. It is built with the number of started managers, and
 * when PSCWaitFor calls onCompleted it posts an AnimateAllCompletionRunnable to the main looper.
 * That runnable reads this waiter's managers and the originating runnable's uid and manager.
 */
package com.ixvazo.pandasuitesdk.core.ui.manager;

import android.os.Handler;
import android.os.Looper;

import com.ixvazo.pandasuitesdk.core.misc.PSCWaitFor;

import java.util.ArrayList;

/**
 * Waits for every animation of an animateAll to end.
 */

class AnimateAllWaiter extends PSCWaitFor {

    final AnimateAllRunnable runnable;
    final ArrayList managers;

    AnimateAllWaiter(AnimateAllRunnable runnable, Integer waitFor, ArrayList managers) {
        super(waitFor);
        this.runnable = runnable;
        this.managers = managers;
    }

    @Override
    public void onCompleted() {
        // launch UI runnable
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new AnimateAllCompletionRunnable(this));
    }
}
