/*
 * Registers one accelerometer listener at game rate while started and passes each reading, as x, y
 * and z, to the delegates that implement IPSCAccelerometerReceptor, looked up again for every
 * event. The start returns false when the device has no accelerometer or registration fails, which
 * keeps the base class marked as not running.
 */
package com.ixvazo.pandasuitesdk.core.ui.views.detector;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Hands the accelerometer's readings to its IPSCAccelerometerReceptor delegates.
 */
public class PSCAccelerometerDetectorView extends PSCBaseDetectorView implements SensorEventListener {
    public PSCAccelerometerDetectorView(Context context) {
        super(context);
    }

    private SensorManager sensorManager() {
        return (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    protected boolean onStartSensor() {
        Sensor sensor = sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // registerListener can refuse as well, and its result becomes the running flag.
        return sensor != null && sensorManager().registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onStopSensor() {
        sensorManager().unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        for (IPSCAccelerometerReceptor receptor : getDelegates(IPSCAccelerometerReceptor.class)) {
            receptor.onAccelerometerUpdated(event.values[0], event.values[1], event.values[2]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
