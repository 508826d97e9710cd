/*
 * Registers the main activity, sets up persistence and subscribes the global socket channel when a
 * user model exists. It then posts DeviceInitTask to the UI thread, which finishes device setup
 * and runs the stored callback.
 */
package com.ixvazo.pandasuitesdk.core;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvazo.pandasuitesdk.core.misc.PSCPersistence;
import com.ixvazo.pandasuitesdk.core.socketio.PSCGlobalSocketIO;
import com.ixvazo.pandasuitesdk.core.users.PSCUserModel;
import com.ixvazo.pandasuitesdk.core.users.PSCUsersManager;
import com.ixvazo.pandasuitesdk.core.utils.PSCActivityUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCThreadUtil;

/**
 * First initialization stage, run on a background thread.
 */
class InitializeTask implements Runnable {
    final AppCompatActivity activity;
    /**
     * Completion callback, possibly null; only DeviceInitTask reads it, after every setup step has
     * run.
     */
    final Runnable runnable;
    InitializeTask(AppCompatActivity activity, Runnable runnable) {
        this.activity = activity;
        this.runnable = runnable;
    }
    @Override
    public void run() {
        // Initialize main activity
        PSCActivityUtil.setMainActivity(activity);

        // Initialize Persistence
        PSCPersistence.getInstance().init();

        // Create Global Channel
        PSCUserModel user = PSCUsersManager.getInstance().getUserModel();
        // With no user model, no global channel is added; otherwise the channel name is the user's
        // id.
        if (user != null) {
            String globalChannel = user.getId();
            PSCGlobalSocketIO.getInstance().addChannel(globalChannel);
        }

        // Init Device Stuff
        PSCThreadUtil.runOnUiThread(new DeviceInitTask(this));
    }
}
