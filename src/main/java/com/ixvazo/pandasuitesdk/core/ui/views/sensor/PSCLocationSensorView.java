/*
 * Checks each location update against every marker's lat/lng and radius and fires MARKER events to
 * JavaScript. Markers map their data maps to marker names. markerStates remembers, per marker
 * name, whether the last update was inside, and the enter and exit flags use it to fire only on
 * crossings. Without those flags a marker fires on each update while inside. clear resets the
 * remembered states.
 */
package com.ixvazo.pandasuitesdk.core.ui.views.sensor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import com.ixvazo.pandasuitesdk.core.ui.views.detector.IPSCLocationReceptor;
import com.ixvazo.pandasuitesdk.core.utils.PSCActivityUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCObjectMapperUtil;
import com.github.underscore.U;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class PSCLocationSensorView extends PSCSensorView implements IPSCLocationReceptor {

    /**
     * Inside or outside result of the previous update for each marker name, read to detect enter
     * and exit crossings.
     */
    private HashMap<String, Boolean> markerStates = new HashMap<>();

    public PSCLocationSensorView(Context context) {
        super(context);
    }

    @Override
    public void clear() {
        super.clear();

        // Forgetting the states makes every marker count as outside on the next update.
        markerStates = new HashMap<>();
    }

    @Override
    public  boolean isSupported() {
        return PSCActivityUtil.getGlobalContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    @Override
    public void setMarkers(LinkedHashMap<String,Object> markers) {
        if (markers != null && markers.size() > 0) {
            for (String marker : markers.keySet()) {
                this.mMarkers.put(((HashMap<String, Object>) markers.get(marker)).get("data"), marker);
            }
        } else {
            this.mMarkers = new HashMap<>();
        }
        // Here mSortedMarkers holds the data maps in the map's key order, unsorted.
        this.mSortedMarkers = new ArrayList<>(U.keys(this.mMarkers));
    }

    @Override
    public void onLocationUpdated(Location location) {
        for(Object data : this.mMarkers.keySet()) {
            HashMap<String, Object> markerData = (HashMap<String, Object>) data;
            // -1 marks a coordinate that was not read, so a marker whose lat or lng is absent, of
            // another type, or exactly -1 is skipped; a numeric string is parsed, and other
            // strings throw NumberFormatException.
            double cLatitude = -1;
            double cLongitude = -1;

            Object latitude = markerData.get("lat");
            Object longitude = markerData.get("lng");

            if(latitude instanceof String) {
                cLatitude = Double.parseDouble((String) latitude);
            }

            else if(latitude instanceof Number) {
                cLatitude = ((Number) latitude).doubleValue();
            }

            if(longitude instanceof String) {
                cLongitude = Double.parseDouble((String) longitude);
            }

            else if(longitude instanceof Number) {
                cLongitude = ((Number) longitude).doubleValue();
            }

            if(cLatitude == -1 || cLongitude == -1) {
                continue;
            }

            // A Location is built for the marker so distanceTo gives the distance to it in meters.
            Location currPos = new Location(location.getProvider());
            currPos.setLatitude(cLatitude);
            currPos.setLongitude(cLongitude);

            Boolean wasInside = this.markerStates.get(this.mMarkers.get(data));

            // A marker with no recorded state counts as outside.
            if(wasInside == null) {
                wasInside = false;
            }

            Object rawEnter = markerData.get("enter");
            Boolean enter = false;

            Object rawExit = markerData.get("exit");
            Boolean exit = false;

            // Enter or exit values that are not Booleans count as false.
            if(rawEnter != null && rawEnter instanceof Boolean) {
                enter = (Boolean) rawEnter;
            }

            if(rawExit != null && rawExit instanceof Boolean) {
                exit = (Boolean) rawExit;
            }

            Object radiusObject = markerData.get("radius");
            double detectionDistance = -1;

            if(radiusObject instanceof String) {
                detectionDistance = Double.parseDouble((String) radiusObject);
            } else if(radiusObject instanceof Number) {
                detectionDistance = ((Number) radiusObject).doubleValue();
            }

            // A marker without its own radius uses the detectionDistance setting from the view's
            // data.
            if(detectionDistance == -1) {
                detectionDistance = ((Number) this.data.get("detectionDistance")).doubleValue();
            }

            // Inside means strictly closer than the radius: 100 m away with a 100 m radius is
            // outside.
            Boolean inside = location.distanceTo(currPos) < detectionDistance;

            // Without enter or exit flags the event fires on each update while inside. With enter
            // it fires when moving from outside to inside, and with exit when moving from inside
            // to outside. With both flags set, both crossings fire.
            if((inside && !enter && !exit) || (inside && enter && !wasInside) || (!inside && exit && wasInside)) {
                // trigger
                manager.callJavascript("window.core.triggerEvent('"+proxyId+"', 'MARKER', ["+PSCObjectMapperUtil.writeValueAsString(this.mMarkers.get(data))+"])");
            }

            // The state is stored after the check, so the next update compares against this one.
            this.markerStates.put((String) this.mMarkers.get(data), inside);
        }
    }
}
