/*
 * Registers this view for location updates from the GPS and network providers, whichever exist on
 * the device, with delivery on the main looper. Each fix is passed unchanged to the
 * IPSCLocationReceptor delegates. Start succeeds when at least one provider was registered, and
 * stopping removes every registration in one call.
 */
package com.ixvazo.pandasuitesdk.core.ui.views.detector;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Hands the device's locations (GPS and network) to its IPSCLocationReceptor delegates.
 */
public class PSCLocationDetectorView extends PSCBaseDetectorView implements LocationListener {
    public PSCLocationDetectorView(Context context) {
        super(context);
    }

    private LocationManager locationManager() {
        return (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    @Override
    protected boolean onStartSensor() {
        boolean started = false;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // A refused permission throws SecurityException and skips only this provider; start
            // fails only if neither provider was registered.
            try {
                if (locationManager().getAllProviders().contains(provider)) {
                    // Updates come at most every 1000 ms and after at least 1 m of movement.
                    locationManager().requestLocationUpdates(provider, 1000, 1, this, Looper.getMainLooper());
                    started = true;
                }
            } catch (SecurityException e) {
                // location permission refused: this provider stays silent
            }
        }
        return started;
    }

    @Override
    protected void onStopSensor() {
        locationManager().removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        for (IPSCLocationReceptor receptor : getDelegates(IPSCLocationReceptor.class)) {
            receptor.onLocationUpdated(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
