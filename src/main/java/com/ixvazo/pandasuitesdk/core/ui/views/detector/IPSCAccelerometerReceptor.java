package com.ixvazo.pandasuitesdk.core.ui.views.detector;

/**
 * Receives the accelerometer's readings (m/s², device axes).
 */
public interface IPSCAccelerometerReceptor {
    /**
     * Called once per reading with the event's first three values, passed on unchanged.
     */
    void onAccelerometerUpdated(float x, float y, float z);
}
