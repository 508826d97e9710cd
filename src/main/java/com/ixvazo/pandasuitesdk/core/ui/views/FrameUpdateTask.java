/*
 * First step of a frame update: holds the target frame, the previous frame and the sync flag, and
 * asks the view to load its animation before a FrameApplyTask applies them.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

class FrameUpdateTask implements Runnable {
    final PSCBodyMovinView view;
    final int frame, previousFrame;
    final boolean withSynchronize;

    FrameUpdateTask(PSCBodyMovinView view, int frame, int previousFrame, boolean withSynchronize) {
        this.view = view;
        this.frame = frame;
        this.previousFrame = previousFrame;
        this.withSynchronize = withSynchronize;
    }

    public void run() {
        this.view.loadAnimation(new FrameApplyTask(this));
    }
}
