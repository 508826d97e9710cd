/*
 * Converts gyroscope and accelerometer readings into 0–100 "x" and "y" values for the syncable,
 * and fires a JavaScript MARKER event when a motion passes a marker's coordinates. In tilt mode
 * gyroscope updates use the raw x and y. In orientation mode they use the atan2 angle of the
 * orientation values and are handed to handleOrientation. Accelerometer updates add up into mCurX
 * and mCurY instead. Bounds are kept in radians, and the setters take degrees. mPrevX and mPrevY
 * hold the reference reading for marker checks, with Integer.MAX_VALUE meaning none yet.
 */
package com.ixvazo.pandasuitesdk.core.ui.views.sensor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ixvazo.pandasuitesdk.core.ui.views.detector.IPSCAccelerometerReceptor;
import com.ixvazo.pandasuitesdk.core.ui.views.detector.IPSCMotionReceptor;
import com.ixvazo.pandasuitesdk.core.utils.PSCActivityUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCNumberUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCObjectMapperUtil;
import com.github.underscore.U;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/* Sensor View for motion sensors (gyroscope, accelerometer) */
public class PSCMotionSensorView extends PSCSensorView implements IPSCMotionReceptor, IPSCAccelerometerReceptor {

    /**
     * Scales the radian bounds into the range that mCurX and mCurY are clamped to; the default X
     * bounds of ±20° (about ±0.349 rad) become about ±6.98.
     */
    private static final float ACCELEROMETER_MULT = 20f;
    private static final int MOTION_TYPE_TILT = 1;
    private static final int MOTION_TYPE_ORIENTATION = 2;

    private float mCurX = 0.f;
    private float mCurY = 0.f;
    /**
     * Sentinel for "no previous reading": the float holds 2147483648f, and the comparisons against
     * Integer.MAX_VALUE promote the int to the same float, so they match.
     */
    private float mPrevX = Integer.MAX_VALUE;
    private float mPrevY = Integer.MAX_VALUE;
    /**
     * Bits of mSFlags: a set bit stops values being dispatched for that axis and lets a marker
     * match on the other axis alone.
     */
    private static final int NO_X = 1;
    private static final int NO_Y = 1 << 1;

    protected float mMinX = 0.f;
    protected float mMaxX = 0.f;
    protected float mMinY = 0.f;
    protected float mMaxY = 0.f;
    protected boolean mIsAccelerometer = false;
    protected int mMotionType = MOTION_TYPE_TILT;

    public PSCMotionSensorView(Context context) {
        super(context);

        // Default bounds: X from -20° to 20°, Y from -5° to 60°, stored in radians.
        mMinX = (float) Math.toRadians(-20.0);
        mMaxX = (float) Math.toRadians(20.0);
        mMinY = (float) Math.toRadians(-5.0);
        mMaxY = (float) Math.toRadians(60.0);
    }

    /**
     * Uses the angle atan2(y, x) for both axes and sends only "x", without the inversion that tilt
     * mode applies to X. With the default bounds, angle 0 gives (0 + 0.349) * 100 / 0.698 = 50.
     */
    private void handleOrientation(float x, float y, float z) {
        float newX = (float) Math.atan2(y, x);
        float newY = newX;

        // On the first reading the previous values are seeded with the current ones, so the first
        // marker check spans a zero-width interval.
        if (mPrevX == Integer.MAX_VALUE || mPrevY == Integer.MAX_VALUE) {
            mPrevX = newX;
            mPrevY = newY;
        }

        float normVal = (newX  - mMinX) * 100 / (mMaxX - mMinX);
        normVal = Math.min(Math.max(0.f, normVal), 100.f);
        getSyncable().dispatchSynchro("x", normVal, false, true);

        dispatchMarkers(newX, newY, false);

        // Unlike tilt mode, the reference here advances on every reading, whether or not a marker
        // was hit.
        mPrevX = newX;
        mPrevY = newY;
    }

    @Override
    public void dealloc(){
        super.dealloc();
        // Clears the reference so a later allocation does not compare against a stale reading.
        mPrevX = Integer.MAX_VALUE;
        mPrevY = Integer.MAX_VALUE;
    }

    @Override
    public boolean dispatchMarkers(float newX, float newY, boolean animated) {
        // Each marker key is a list [x°, y°]. Both values are converted to radians and checked
        // against the span from the previous to the new reading within -π..π. The first match in
        // sorted order fires MARKER with the JSON-encoded name and returns true.
        if (mMuted) return false;

        Iterator it = mSortedMarkers.iterator();
        while (it.hasNext()) {
            ArrayList coords = (ArrayList) it.next();
            float markX = (float) Math.toRadians(((Number) coords.get(0)).doubleValue());
            float markY = (float) Math.toRadians(((Number) coords.get(1)).doubleValue());
            boolean belongsX = PSCNumberUtil.isValueInRange(markX, newX, mPrevX,
                    (float) Math.toRadians(-180), (float) Math.toRadians(180), -1);
            boolean belongsY = PSCNumberUtil.isValueInRange(markY, newY, mPrevY,
                    (float) Math.toRadians(-180), (float) Math.toRadians(180), -1);
            // With no flags both axes must match. NO_X needs only Y and NO_Y needs only X. With
            // both bits set (3), either axis alone is enough.
            if ((mSFlags == 0 && belongsX && belongsY)
                    || (((mSFlags & NO_X) != 0) && belongsY)
                    || (((mSFlags & NO_Y) != 0) && belongsX)) {
                String markerName = (String) mMarkers.get(coords);
                manager.callJavascript("window.core.triggerEvent('" + proxyId
                        + "', 'MARKER', [" + PSCObjectMapperUtil.writeValueAsString(markerName) + "])");
                // A position is sent only for two or more markers, which avoids dividing by zero;
                // with 3 markers, a hit on the second gives 1 * 100 / 2 = 50.
                if(mSortedMarkers.size() > 1) {
                    float position = (float) (mSortedMarkers.indexOf(coords) * 100)
                            / (float) (mSortedMarkers.size() - 1);
                    getSyncable().dispatchSynchro("markers", position, animated, false);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isSupported() {
        // Both a gyroscope and an accelerometer must be present.
        return PSCActivityUtil.getGlobalContext()
                .getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)
                && PSCActivityUtil.getGlobalContext()
                .getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
    }

    /* receptor interfaces */
    @Override
    public void onAccelerometerUpdated(float x, float y, float z) {
        if (mMuted) return;

        // Adds up a tenth of each reading per call, then clamps the sum to the scaled bounds.
        mCurX += x / 10.f;
        mCurY += y / 10.f;
        mCurX = Math.min(Math.max(mMinX * ACCELEROMETER_MULT, mCurX), mMaxX * ACCELEROMETER_MULT);
        mCurY = Math.min(Math.max(mMinY * ACCELEROMETER_MULT, mCurY), mMaxY * ACCELEROMETER_MULT);

        if (( mSFlags & NO_X ) == 0) {
            // Inverted mapping: mCurX at the minimum gives 100 and at the maximum gives 0; with
            // the default X bounds (±6.98), mCurX = 0 gives 100 - 6.98 * 100 / 13.96 = 50.
            float normVal = 100 - (mCurX - (mMinX * ACCELEROMETER_MULT)) * 100
                    / (mMaxX * ACCELEROMETER_MULT - mMinX * ACCELEROMETER_MULT);
            normVal = Math.min(Math.max(0.f, normVal), 100.f);
            getSyncable().dispatchSynchro("x", normVal, false, true);
        }

        if (( mSFlags & NO_Y ) == 0) {
            // With the default Y bounds (-1.745 to 20.94 after scaling), mCurY = 0 gives about 100
            // - 174.5 / 22.69 ≈ 92.3.
            float normVal = 100 - (mCurY - (mMinY * ACCELEROMETER_MULT)) * 100
                    / (mMaxY * ACCELEROMETER_MULT - mMinY * ACCELEROMETER_MULT);
            normVal = Math.min(Math.max(0.f, normVal), 100.f);
            getSyncable().dispatchSynchro("y", normVal, false, true);
        }
    }

    @Override
    public void onGyroscopeUpdated(float x, float y, float z, float ox, float oy, float oz) {
        // In orientation mode the previous values hold the orientation angle, as handleOrientation
        // computes it.
        float newX = (mMotionType == MOTION_TYPE_ORIENTATION) ? (float) Math.atan2(oy, ox) : x;
        float newY = (mMotionType == MOTION_TYPE_ORIENTATION) ? newX : y;

        // Seeds the reference on the first reading, as in handleOrientation.
        if (mPrevX == Integer.MAX_VALUE || mPrevY == Integer.MAX_VALUE) {
            mPrevX = newX;
            mPrevY = newY;
        }

        // While muted the reference keeps following the device, so unmuting does not fire markers
        // for motion made during the mute.
        if (mMuted) {
            mPrevX = newX;
            mPrevY = newY;
            return;
        }

        // handleOrientation works out the same angle again from ox and oy, and does its own
        // dispatching and reference update.
        if (mMotionType == MOTION_TYPE_ORIENTATION) {
            handleOrientation(ox, oy, oz);
            return;
        }

        // When accelerometer mode is set, "x" and "y" come from onAccelerometerUpdated, and this
        // path only checks markers.
        if (!mIsAccelerometer) {
            if ((mSFlags & NO_X) == 0) {
                // X is inverted (minimum gives 100) while Y below is not.
                float normVal = 100 - (newX - mMinX) * 100 / (mMaxX - mMinX);
                normVal = Math.min(Math.max(0.f, normVal), 100.f);
                getSyncable().dispatchSynchro("x", normVal, false, true);
            }

            if ((mSFlags & NO_Y) == 0) {
                float normVal = (newY - mMinY) * 100 / (mMaxY - mMinY);
                normVal = Math.min(Math.max(0.f, normVal), 100.f);
                getSyncable().dispatchSynchro("y", normVal, false, true);
            }
        }

        // The reference advances only on a hit, so each check covers everything from the last hit
        // (or first reading) up to the current reading.
        if (dispatchMarkers(newX, newY, false)) {
            mPrevX = newX;
            mPrevY = newY;
        }
    }

    public void setIsAccelerometer(Boolean isAccelerometer) {
        this.mIsAccelerometer = isAccelerometer;
    }

    @Override
    public void setMarkers(LinkedHashMap<String, Object> markers) {
        if (markers != null && markers.size() > 0) {
            Iterator it = markers.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                mMarkers.put(((HashMap) markers.get(key)).get("data"), key);
            }
        } else {
            mMarkers = new HashMap<>();
        }

        mSortedMarkers = new ArrayList<>(U.keys(mMarkers));
        Collections.sort(mSortedMarkers, new Comparator<ArrayList>() {
            @Override
            public int compare(ArrayList o1, ArrayList o2) {
                double x1 = ((Number) o1.get(0)).doubleValue(),
                        x2 = ((Number) o2.get(0)).doubleValue();
                return x1 == x2 ?
                        Double.compare(((Number) o1.get(1)).doubleValue(), ((Number) o2.get(1)).doubleValue()) :
                        Double.compare(x1, x2);
            }
        });
    }

    public void setMaxX(Number maxX) {
        // The setters convert degrees to radians, matching the stored bounds.
        mMaxX = (float) Math.toRadians(maxX.doubleValue());
    }

    public void setMaxY(Number maxY) {
        mMaxY = (float) Math.toRadians(maxY.doubleValue());
    }

    public void setMinX(Number minX) {
        mMinX = (float) Math.toRadians(minX.doubleValue());
    }

    public void setMinY(Number minY) {
        mMinY = (float) Math.toRadians(minY.doubleValue());
    }

    /**
     * Only 2 selects orientation mode; 1 or any other value behaves as tilt.
     */
    public void setMotionType(Number motionType) { mMotionType = motionType.intValue(); }
}
