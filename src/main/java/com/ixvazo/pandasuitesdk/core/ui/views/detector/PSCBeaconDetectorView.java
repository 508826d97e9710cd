/*
 * Ranges every beacon in range through the application-wide AltBeacon manager, which this view
 * binds to as a BeaconConsumer. Starting adds the Eddystone-UID parser if it is missing and binds.
 * Once the beacon service connects, this view registers as range notifier and ranges a region with
 * no identifiers. Each ranging goes first, unchanged, to the scanner delegate and is then matched
 * against the IPSCBeaconReceptor delegates. Stopping undoes the steps in reverse order: notifier,
 * ranging, binding.
 */
package com.ixvazo.pandasuitesdk.core.ui.views.detector;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import java.util.Collection;

/**
 * Ranges Eddystone-UID beacons through AltBeacon. Each IPSCBeaconReceptor delegate gets the
 * distance of the beacon its identifiers match, and the one whose beacon is the closest of all is
 * told so; the scanner delegate (set by PSCBeaconManager) gets every ranging as it comes.
 */
public class PSCBeaconDetectorView extends PSCBaseDetectorView implements BeaconConsumer, RangeNotifier {
    static final String EDDYSTONE_UID_LAYOUT = "s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19";
    /**
     * Null identifiers make the region match any beacon, so filtering is done per receptor in
     * matches.
     */
    private final Region region = new Region("psc-beacons", null, null, null);
    private RangeNotifier scannerDelegate = null;

    public PSCBeaconDetectorView(Context context) {
        super(context);
    }

    public void setBeaconScannerDelegate(RangeNotifier delegate) {
        scannerDelegate = delegate;
    }

    private BeaconManager beaconManager() {
        return BeaconManager.getInstanceForApplication(getContext().getApplicationContext());
    }

    @Override
    protected boolean onStartSensor() {
        BeaconManager manager = beaconManager();
        boolean known = false;
        // The parser list is shared across the application, so the layout is added only when no
        // parser has it yet; otherwise every restart would add another copy.
        for (BeaconParser parser : manager.getBeaconParsers()) {
            known |= EDDYSTONE_UID_LAYOUT.equals(parser.getLayout());
        }
        if (!known) {
            manager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(EDDYSTONE_UID_LAYOUT));
        }
        manager.bind(this);
        // Binding is asynchronous and ranging begins in onBeaconServiceConnect, so true here only
        // means the bind was requested.
        return true;
    }

    @Override
    protected void onStopSensor() {
        BeaconManager manager = beaconManager();
        manager.removeRangeNotifier(this);
        try {
            manager.stopRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            // the beacon service is gone already
        }
        manager.unbind(this);
    }

    @Override
    public void onBeaconServiceConnect() {
        beaconManager().addRangeNotifier(this);
        try {
            beaconManager().startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            // Without ranging there is nothing to report, so the view stops, which removes the
            // notifier and unbinds.
            stopSensor();
        }
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        if (scannerDelegate != null) {
            scannerDelegate.didRangeBeaconsInRegion(beacons, region);
        }
        IPSCBeaconReceptor closestReceptor = null;
        Beacon closestBeacon = null;
        // Each receptor gets the nearest of the beacons it matches, and the receptor whose match
        // is nearest overall is then told it is the closest. Example: A matches beacons at 2.0 m
        // and 3.5 m and gets 2.0, B matches one at 1.2 m and gets 1.2, so only B gets
        // onBeaconClosestDetected. On equal distances the strict comparison keeps the earlier
        // receptor.
        for (IPSCBeaconReceptor receptor : getDelegates(IPSCBeaconReceptor.class)) {
            Beacon match = null;
            for (Beacon beacon : beacons) {
                if (matches(receptor, beacon) && (match == null || beacon.getDistance() < match.getDistance())) {
                    match = beacon;
                }
            }
            if (match != null) {
                receptor.onBeaconDetected(match.getDistance());
                if (closestBeacon == null || match.getDistance() < closestBeacon.getDistance()) {
                    closestBeacon = match;
                    closestReceptor = receptor;
                }
            }
        }
        if (closestReceptor != null) {
            closestReceptor.onBeaconClosestDetected(closestBeacon.getDistance());
        }
    }

    /**
     * A null or empty wanted id matches anything; any other id is compared, ignoring case, with
     * the beacon's identifier at the same index, and a beacon with too few identifiers fails.
     */
    private static boolean matches(IPSCBeaconReceptor receptor, Beacon beacon) {
        String[] wanted = {receptor.getId1(), receptor.getId2(), receptor.getId3()};
        for (int i = 0; i < wanted.length; i++) {
            if (wanted[i] == null || wanted[i].isEmpty()) {
                continue;
            }
            if (beacon.getIdentifiers().size() <= i || !beacon.getIdentifier(i).toString().equalsIgnoreCase(wanted[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Context getApplicationContext() {
        return getContext().getApplicationContext();
    }

    @Override
    public void unbindService(ServiceConnection connection) {
        getContext().getApplicationContext().unbindService(connection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        return getContext().getApplicationContext().bindService(intent, connection, flags);
    }
}
