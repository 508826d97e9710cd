/*
 * Final step of a frame update, run as the callback of loadAnimation: sets the Lottie progress to
 * the task's frame, fires markers since the previous frame, stores the frame and reports sync
 * status.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

class FrameApplyTask implements Runnable {
    final FrameUpdateTask task;

    FrameApplyTask(FrameUpdateTask task) {
        this.task = task;
    }

    public void run() {
        if (task.view.lottieView != null && !task.view.mBlinded) {
            task.view.lottieView.setProgress(((float) task.frame / task.view.frameCount));
        }
        task.view.dispatchMarkers(task.frame, task.previousFrame, task.withSynchronize);
        task.view.mCurrentFrame = task.frame;
        task.view.sendSynchronizationStatus(task.withSynchronize, false);
    }
}
