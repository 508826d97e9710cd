package com.ixvazo.pandasuitesdk.core.ui.views.detector;

/**
 * Receives the device's attitude: roll and pitch in degrees, yaw (heading) in radians from 0 to
 * 2π, and the gravity vector along the device axes (m/s²).
 */
public interface IPSCMotionReceptor {
    /**
     * Roll and pitch come straight from SensorManager.getOrientation, so they are in radians.
     */
    void onGyroscopeUpdated(float roll, float pitch, float yaw, float gravityX, float gravityY, float gravityZ);
}
