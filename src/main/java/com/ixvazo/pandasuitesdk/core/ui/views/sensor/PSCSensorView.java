/*
 * Base for sensor views. It reports OBJECT_UNSUPPORTED to JavaScript once the view is allocated,
 * loaded and unmuted, and creates its PSCSyncable on first use. Markers map data values to names,
 * and setMarkers sorts their keys into mSortedMarkers. Two dispatch loops, by value and by time,
 * walk those keys through isValueInRange hooks that return false here, so only subclasses that
 * override a hook or a loop get hits.
 */
package com.ixvazo.pandasuitesdk.core.ui.views.sensor;

import android.content.Context;

import com.ixvazo.pandasuitesdk.core.ui.helpers.syncable.PSCSyncable;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCPObjectView;
import com.ixvazo.pandasuitesdk.core.ui.views.protocol.IPSCSyncableView;
import com.ixvazo.pandasuitesdk.core.utils.PSCObjectMapperUtil;
import com.github.underscore.U;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/* Base class for all sensor views */
public class PSCSensorView extends PSCPObjectView implements IPSCSyncableView {

    /**
     * Axis or behaviour bits read by subclasses, set from a Number by setSFlags.
     */
    protected int mSFlags = 0;
    protected PSCSyncable internalSyncable = null;

    /**
     * Marker keys in ascending order, rebuilt from mMarkers by each setMarkers call.
     */
    protected List mSortedMarkers = new ArrayList();

    public PSCSensorView(Context context) { super(context); }

    private void reportUnsupported() {
        if (!isSupported()) {
            manager.callJavascript("window.core.triggerEvent('"
                    + proxyId + "', 'OBJECT_UNSUPPORTED')");
        }
    }

    @Override
    public void alloc() {
        super.alloc();

        // alloc and load each check the other state, so the report is made by whichever of the two
        // comes second.
        if (isLoaded() && !mMuted)
            reportUnsupported();
    }

    protected long convertMarkerTime(Number markerTime) {
        // Seconds to milliseconds: 1.5 becomes 1500.
        return (long) (markerTime.doubleValue() * 1000.0);
    }

    protected float convertMarkerValue(Number markerVal) {
        // Degrees to radians, using float precision for the input.
        return (float) Math.toRadians(markerVal.floatValue());
    }

    protected boolean isValueInRange(long markerTime, long time,
                                     long prevTime) {
        // Hook for subclasses; returning false means the base time loop never matches.
        return false;
    }

    protected boolean isValueInRange(float markerVal, float val, float prevVal) {
        return false;
    }

    public boolean dispatchMarkers(final float val,
                                   final float prevVal,
                                   final boolean animated) {
        // Goes through the markers in ascending order and stops at the first one in range. It
        // fires MARKER with the name and, for two or more markers, sends the index as a 0–100
        // position.
        Iterator it = mSortedMarkers.iterator();
        while (it.hasNext()) {
            Number marker = (Number) it.next();
            float markerValue = convertMarkerValue(marker);
            if (isValueInRange(markerValue, val, prevVal)) {
                String markerName = (String) mMarkers.get(marker);
                manager.callJavascript("window.core.triggerEvent('" + proxyId
                        + "', 'MARKER', [" + PSCObjectMapperUtil.writeValueAsString(markerName) + "])");
                if (mSortedMarkers.size() > 1) {
                    float position = (float) (mSortedMarkers.indexOf(marker) * 100)
                            / (float) (mSortedMarkers.size() - 1);
                    getSyncable().dispatchSynchro("markers", position, animated, false);
                }
                return true;
            }
        }
        return false;
    }

    public boolean dispatchMarkers(final long time, final long prevTime, final boolean animated) {
        // Same as the value loop, but marker values are read as seconds and compared in
        // milliseconds.
        Iterator it = mSortedMarkers.iterator();
        while (it.hasNext()) {
            Number marker = (Number) it.next();
            long markerTime = convertMarkerTime(marker);
            if (isValueInRange(markerTime, time, prevTime)) {
                String markerName = (String) mMarkers.get(marker);
                manager.callJavascript("window.core.triggerEvent('" + proxyId
                        + "', 'MARKER', [" + PSCObjectMapperUtil.writeValueAsString(markerName) + "])");
                if (mSortedMarkers.size() > 1) {
                    float position = (float) (mSortedMarkers.indexOf(marker) * 100)
                            / (float) (mSortedMarkers.size() - 1);
                    getSyncable().dispatchSynchro("markers", position, animated, false);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public PSCSyncable getSyncable() {
        // Created once on first use and reused after that.
        if (internalSyncable == null) {
            internalSyncable = new PSCSyncable(this);
        }

        return internalSyncable;
    }

    public boolean isSupported() {
        return true;
    }

    @Override
    public void load() {
        super.load();
        if (isAllocated() && !mMuted)
            reportUnsupported();
    }

    @Override
    public boolean sendSynchronizationStatus(boolean animated, boolean async) {
        // Sends no status and reports false; subclasses override it.
        return false;
    }

    @Override
    public void setMarkers(LinkedHashMap<String, Object> markers) {
        // Same merge rule as in subclasses: non-empty input adds to mMarkers, and null or empty
        // input clears it. The comparator needs every data value to be a Number.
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
        Collections.sort(mSortedMarkers, new Comparator<Number>() {
            @Override
            public int compare(Number o1, Number o2) {
                return Double.compare(o1.doubleValue(), o2.doubleValue());
            }
        });
    }

    @Override
    public void setMuted(Boolean isMuted) {
        // Read before super changes it, so that only a change from muted to unmuted triggers the
        // report.
        boolean prevMuted = mMuted;

        super.setMuted(isMuted);

        if (isAllocated && isLoaded && prevMuted && !isMuted)
            reportUnsupported();
    }

    public void setSFlags(Number value) {
        mSFlags = value.intValue();
    }

    @Override
    public void synchronize(String tag, float value, boolean avoidLoops) {
    }
}
