/*
 * Sets up device, WebView and view-pool helpers on the UI thread after InitializeTask posts it. It
 * then marks the viewer ready, logs device metrics when the app is in debug mode, and finally runs
 * the callback held by the InitializeTask that created it.
 */
package com.ixvazo.pandasuitesdk.core;

import android.graphics.Point;

import com.ixvazo.pandasuitesdk.core.misc.debug.PSCDebug;
import com.ixvazo.pandasuitesdk.core.pool.PSCViewPool;
import com.ixvazo.pandasuitesdk.core.utils.PSCApplicationUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCDeviceUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCWebViewUtil;

class DeviceInitTask implements Runnable {
    /**
     * Holds the caller's completion callback, which is read only at the end of run.
     */
    final InitializeTask initializeTask;
    DeviceInitTask(InitializeTask initializeTask) {
        this.initializeTask = initializeTask;
    }
    @Override
    public void run() {
        // Initialize Device Utils
        PSCDeviceUtil.init();

        // Initialize WebView Utils
        PSCWebViewUtil.init();

        // Initialize View Pools
        PSCViewPool.getInstance().init();

        // Finish Initialization
        PSCViewerInternal.ready = true;
        if (PSCApplicationUtil.isAppDebug()) {
            // Dividing pixel size by density gives dp, truncated by the int cast, so 1080x1920 at
            // density 3.0 logs as 1080x1920 (360x640).
            Point sizePoint = PSCDeviceUtil.getScreenSize(PSCDeviceUtil.isMobile());
            PSCDebug.log().i("SDK initialized\nMobile: %b, Size: %dx%d (%dx%d), density: %f, maxTextureSize: %d, Art:%b, OpenGLES3: %b",
                    PSCDeviceUtil.isMobile(),
                    sizePoint.x, sizePoint.y,
                    (int) (sizePoint.x / PSCDeviceUtil.getScreenDensity()),
                    (int) (sizePoint.y / PSCDeviceUtil.getScreenDensity()),
                    PSCDeviceUtil.getScreenDensity(),
                    PSCDeviceUtil.getMaxTextureSize(),
                    PSCDeviceUtil.isArtInUse(),
                    PSCDeviceUtil.supportOpenGLES3());
        }

        // Callback
        if (this.initializeTask.runnable != null) {
            // The ready flag is already true here, so the callback sees isReady() return true; a
            // null callback is skipped.
            this.initializeTask.runnable.run();
        }
    }
}
