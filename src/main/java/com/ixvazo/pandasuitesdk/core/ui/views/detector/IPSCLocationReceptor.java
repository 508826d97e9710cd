/*
 * Callback through which a view receives each new device location.
 */
package com.ixvazo.pandasuitesdk.core.ui.views.detector;

import android.location.Location;

/**
 * Receives the device's location.
 */
public interface IPSCLocationReceptor {
    void onLocationUpdated(Location location);
}
