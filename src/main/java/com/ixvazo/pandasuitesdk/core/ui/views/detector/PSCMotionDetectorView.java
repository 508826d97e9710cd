/*
 * Listens to the rotation vector and gravity sensors at game rate. Each rotation reading becomes
 * roll, pitch and yaw, which go with the latest gravity vector to the IPSCMotionReceptor
 * delegates. Gravity readings only update the stored vector, while rotation readings trigger
 * delivery. Whether start succeeds depends on the rotation vector sensor alone, since gravity is
 * optional.
 */
package com.ixvazo.pandasuitesdk.core.ui.views.detector;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Hands the device's attitude to its IPSCMotionReceptor delegates: the rotation vector sensor
 * gives roll, pitch and heading (radians, heading in 0..2PI), the gravity sensor the gravity vector.
 */
public class PSCMotionDetectorView extends PSCBaseDetectorView implements SensorEventListener {
    /**
     * Until a gravity reading arrives, or when there is no gravity sensor, the vector is that of a
     * device lying flat, screen up.
     */
    private final float[] gravity = new float[]{0, 0, SensorManager.GRAVITY_EARTH};

    public PSCMotionDetectorView(Context context) {
        super(context);
    }

    private SensorManager sensorManager() {
        return (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    protected boolean onStartSensor() {
        Sensor rotation = sensorManager().getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        Sensor gravitySensor = sensorManager().getDefaultSensor(Sensor.TYPE_GRAVITY);
        if (gravitySensor != null) {
            sensorManager().registerListener(this, gravitySensor, SensorManager.SENSOR_DELAY_GAME);
        }
        return rotation != null && sensorManager().registerListener(this, rotation, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onStopSensor() {
        sensorManager().unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
            System.arraycopy(event.values, 0, gravity, 0, 3);
            return;
        }
        float[] matrix = new float[9];
        float[] orientation = new float[3];
        SensorManager.getRotationMatrixFromVector(matrix, event.values);
        // getOrientation fills azimuth, pitch and roll in radians, with azimuth in -π..π.
        SensorManager.getOrientation(matrix, orientation);
        // Adding 2π and taking the remainder maps azimuth into 0..2π: -π/2 becomes 3π/2, while 1.0
        // stays 1.0.
        float yaw = (float) ((orientation[0] + 2 * Math.PI) % (2 * Math.PI));
        float pitch = orientation[1];
        float roll = orientation[2];
        for (IPSCMotionReceptor receptor : getDelegates(IPSCMotionReceptor.class)) {
            receptor.onGyroscopeUpdated(roll, pitch, yaw, gravity[0], gravity[1], gravity[2]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
