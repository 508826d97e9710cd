package com.ixvazo.pandasuitesdk.core.ui.views.detector;

/**
 * Receives blows into the microphone: how long (ms) since the last reading, and whether that
 * time was silent.
 */
public interface IPSCBlowReceptor {
    /**
     * duration is the length of the block read. For example, 400 samples at 8000 Hz gives 50 ms.
     */
    void onDeviceBlowed(long duration, boolean silence);
}
