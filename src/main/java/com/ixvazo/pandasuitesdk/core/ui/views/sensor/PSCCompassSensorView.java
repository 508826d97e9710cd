/*
 * Converts gyroscope yaw into a heading measured from the first non-zero yaw seen, shifted so the
 * starting heading sits at π. The heading is sent as a 0–100 "magnetic" sync value within the
 * min–max range. It is also passed with the previous heading to marker dispatch. Min and max are
 * set in degrees and stored in radians.
 */
package com.ixvazo.pandasuitesdk.core.ui.views.sensor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ixvazo.pandasuitesdk.core.ui.views.detector.IPSCMotionReceptor;
import com.ixvazo.pandasuitesdk.core.utils.PSCActivityUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCNumberUtil;

public class PSCCompassSensorView extends PSCSensorView implements IPSCMotionReceptor {
    static final float ALPHA = 1.0f; // 1.0 = no filter 0.0 = full filter
    protected float mMinValue = 0;  // In radians          [DEFAULT: 0]
    protected float mMaxValue = 0;  // In radians          [DEFAULT: 2PI]

    /**
     * -1 means no base yet; the first non-zero yaw becomes the base, and zero readings before that
     * are discarded.
     */
    private double baseAngle = -1;
    /**
     * Previous normalized angle passed to dispatchMarkers; it is -1 before the first event.
     */
    private double lastAngle = -1;

    // **********************************************************************************************************
    // Lifecycle
    // **********************************************************************************************************
    public PSCCompassSensorView(Context context) {
        super(context);
        // The default maximum is a full turn, 2π radians.
        mMaxValue = (float) Math.toRadians(360);
    }

    // **********************************************************************************************************
    // State management
    // **********************************************************************************************************
    @Override
    public boolean isSupported() {
        return PSCActivityUtil.getGlobalContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
    }

    @Override
    protected boolean isValueInRange(float value, float past, float next) {
        // Marker ranges span a full turn, 0 to 2π.
        return PSCNumberUtil.isValueInRange(value, past, next, 0, (float) (2 * Math.PI), -1);
    }

    // **********************************************************************************************************
    // Getters & Setters : Motion
    // **********************************************************************************************************
    public void setMaxValue(Number max) {
        // Takes degrees and stores radians: 90 becomes about 1.5708.
        mMaxValue = (float) Math.toRadians(max.doubleValue());
    }

    public void setMinValue(Number min) {
        mMinValue = (float) Math.toRadians(min.doubleValue());
    }

    // **********************************************************************************************************
    // DeviceMotionReceptor implementation
    // **********************************************************************************************************
    @Override
    public void onGyroscopeUpdated(float roll, float pitch, float yaw, float gravityX, float gravityY, float gravityZ) {
        double angle;
        // Exit if muted
        if (mMuted) return;
        // Get current angle
        angle = yaw;

        // Filter according to starting angle if is first event
        if (baseAngle == -1) {
            if (angle != 0) {
                baseAngle = angle;
            } else
                return;
        }
        // Normalize angle to 0-2PI
        angle -= baseAngle;
        // Adding 2π maps a negative offset into the positive range, e.g. -π/2 becomes 3π/2.
        if (angle < 0) {
            angle += 2 * Math.PI;
        }
        // Shifting by π puts the starting heading at π: a zero offset gives π, which is sent as
        // 50% with the default 0 to 2π range.
        angle = (angle + Math.PI) % (2 * Math.PI);
        // Dispatch sync data
        getSyncable().dispatchSynchro("magnetic", Math.min(Math.max(0.0f, (float) ((100.0 * (angle - (double) mMinValue)) / ((double) (mMaxValue - mMinValue)))), 100.0f), false, true);
        // HACK Dispatch markers
        dispatchMarkers((float) angle, (float) lastAngle, false);
        // Update last angle
        lastAngle = angle;
    }

    // **********************************************************************************************************
    // Filtering
    // **********************************************************************************************************
    protected double lowPass(double current, double last) {
        // With ALPHA at 1.0 this returns current whenever last is set, and -1 as last also returns
        // current.
        return (last == -1) ? current : (last + ALPHA * (current - last));
    }
}
