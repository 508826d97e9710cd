package com.ixvazo.pandasuitesdk.core.ui.views.detector;

/**
 * Receives the distance (m) of the beacon its identifiers name (null matches any), and whether
 * it is the closest of the beacons in range.
 */
public interface IPSCBeaconReceptor {
    /**
     * A null or empty id is a wildcard. Ids are compared case-insensitively with the beacon's
     * identifier at the same position.
     */
    String getId1();

    String getId2();

    String getId3();

    void onBeaconDetected(double distance);

    /**
     * In each ranging, only the delegate whose matched beacon is nearest gets this call.
     */
    boolean onBeaconClosestDetected(double accuracy);
}
