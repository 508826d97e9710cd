/*
 * Detects shakes from the accelerometer. When the magnitude of the reading in g exceeds 1.3, it
 * advances a shake clock that wraps at mDuration. It then sends the clock as a 0–100 "time" value
 * and fires time markers passed between the old and new clock. The duration is set in seconds and
 * stored in milliseconds, 2000 by default.
 */
package com.ixvazo.pandasuitesdk.core.ui.views.sensor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ixvazo.pandasuitesdk.core.ui.views.detector.IPSCAccelerometerReceptor;
import com.ixvazo.pandasuitesdk.core.utils.PSCActivityUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCNumberUtil;

/* Sensor View for shake sensors (accelerometer) */
public class PSCShakeSensorView extends PSCSensorView implements IPSCAccelerometerReceptor {

    private static final float SHAKE_THRESHOLD_GRAVITY = 1.3F;
    private static final float MAX_GRAVITY = 9.80665F; //earth's gravity

    protected long mDuration = 2000L;
    protected boolean mIsVelocity = true;

    /**
     * Milliseconds of shaking so far, kept in 0..mDuration-1 by the modulo.
     */
    private long shakeTime = 0L;

    public PSCShakeSensorView(Context context) { super(context); }

    @Override
    public boolean isSupported() {
        return PSCActivityUtil.getGlobalContext()
                .getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
    }

    @Override
    protected boolean isValueInRange(long markerTime, long time, long prevTime) {
        // Markers are checked on a 0..mDuration scale, which matches the wrapping of shakeTime.
        return PSCNumberUtil.isValueInRange(markerTime, time, prevTime, 0L, mDuration, -1);
    }

    /* accelerometer receptor interface */
    @Override
    public void onAccelerometerUpdated(float x, float y, float z) {
        if (mMuted) return;

        // A device at rest reading z = 9.80665 gives a magnitude of 1.0, which is below the 1.3
        // threshold.
        float gX = x / MAX_GRAVITY;
        float gY = y / MAX_GRAVITY;
        float gZ = z / MAX_GRAVITY;

        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);

        if (gForce > SHAKE_THRESHOLD_GRAVITY) {
            long prevShake = shakeTime;
            // 1/30 * 1000 = 33.33, and the compound assignment truncates it to 33 per step; with
            // 2000 ms, 1980 + 33 = 2013 wraps to 13.
            shakeTime += (1 / 30.f * 1000); // 30FPS in ms
            // mDuration must be non-zero, since the modulo is on long values.
            shakeTime %= mDuration;
            sendSynchronizationStatus(false, false);
            dispatchMarkers(shakeTime, prevShake, false);
        }
    }

    @Override
    public boolean sendSynchronizationStatus(boolean animated, boolean immediate) {
        // Long division happens before the float conversion: 1650 * 100 / 2000 gives 82, not 82.5.
        float normTime = shakeTime * 100 / mDuration;
        normTime = Math.min(Math.max(0.f, normTime), 100.f);

        return getSyncable().dispatchSynchro("time", normTime, animated, immediate);
    }

    public void setDuration(Number duration) {
        // Seconds to milliseconds: 1.5 becomes 1500.
        mDuration = (long) (duration.floatValue() * 1000);
    }

    public void setIsVelocity(Boolean isVelocity) {
        mIsVelocity = isVelocity;
    }

    @Override
    public void synchronize(String tag, float value, boolean avoidLoops) {
        //not available for shake motion
    }
}
