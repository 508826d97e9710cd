/*
 * Runs beacon detection on remote request and reports the beacons it ranges to the current user's
 * socket channel. didReceivedBeaconDataUpdate starts or stops a detector view that has this object
 * as its ranging delegate, and each ranging callback is throttled to one report every two seconds.
 * A self-rescheduling main-thread task stops detection once sixty seconds pass without a new start
 * request. detectionStartTime and lastEchoTime are shared between the callbacks and that task.
 */
package com.ixvazo.pandasuitesdk.core.misc;

import android.os.Handler;
import android.os.Looper;

import com.ixvazo.pandasuitesdk.core.socketio.PSCGlobalSocketIO;
import com.ixvazo.pandasuitesdk.core.ui.views.detector.PSCBeaconDetectorView;
import com.ixvazo.pandasuitesdk.core.users.PSCUserInternal;
import com.ixvazo.pandasuitesdk.core.utils.PSCActivityUtil;
import com.ixvazo.pandasuitesdk.external.IPSCUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class PSCBeaconManager implements RangeNotifier {

    private static PSCBeaconManager instance;
    private PSCBeaconDetectorView detectorView = null;

    private Handler handler = null;
    /**
     * -1 means no stop task is pending; otherwise it holds the time of the latest start request.
     */
    private long detectionStartTime = -1;
    /**
     * Starting at -1 lets the first ranging callback always pass the throttle.
     */
    private long lastEchoTime = -1;
    public static final int ECHO_INTERVAL_TIME_MILLIS = 2000;
    public static final int DETECTION_STOP_TIME_MILLIS = 60000;

    public PSCBeaconManager() {
        // Bound to the main looper, so the stop task and any stop it triggers run on the UI
        // thread.
        handler = new Handler(Looper.getMainLooper());
    }

    public static PSCBeaconManager getInstance() {
        if(instance == null) {
            instance = new PSCBeaconManager();
        }

        return(instance);
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        // Example: after a send at 0 ms, callbacks at 1500 and 2100 ms give only one more send, at
        // 2100. The time is stamped before the user check, so a callback with no user still uses
        // up the interval.
        if(System.currentTimeMillis() - lastEchoTime > ECHO_INTERVAL_TIME_MILLIS) {
            lastEchoTime = System.currentTimeMillis();

            IPSCUser currentUser = PSCUserInternal.getCurrentUser();
            if(currentUser != null) {
                ArrayList<HashMap> datas = new ArrayList<HashMap>();
                for(Beacon beacon: beacons) {
                    // Only beacons with this service UUID and type code are reported; the list may
                    // be empty and is still sent.
                    if(beacon.getServiceUuid() == 0xfeaa && beacon.getBeaconTypeCode() == 0x00) {
                        HashMap<String, Object> beaconData = new HashMap<String, Object>();
                        beaconData.put("name", beacon.getBluetoothName());
                        beaconData.put("id1", beacon.getId1().toHexString());
                        beaconData.put("id2", beacon.getId2().toHexString());
                        beaconData.put("distance", beacon.getDistance());

                        datas.add(beaconData);
                    }
                }

                // Payload shape: {key: beacon, data: {action: status, beacons: [...]}}, echoed on
                // the current user's id.
                HashMap<String, Object> echoData = new HashMap<>();
                echoData.put("key", "beacon");

                HashMap<String, Object> subEchoData = new HashMap<>();
                subEchoData.put("action", "status");
                subEchoData.put("beacons", datas);

                echoData.put("data", subEchoData);

                PSCGlobalSocketIO.getInstance().echoChannel(currentUser.getId(), echoData);
            }
        }
    }

    public void didReceivedBeaconDataUpdate(HashMap dataUpdate) {
        if(dataUpdate != null && dataUpdate.get("action") != null) {
            // The action must be a String or the cast throws; actions other than the two below are
            // ignored.
            String action = (String)dataUpdate.get("action");

            if(action.equals("startDetect")) {
                // The detector view is created once and then reused for every later start.
                if (detectorView == null) {
                    detectorView = new PSCBeaconDetectorView(PSCActivityUtil.getGlobalContext());
                    detectorView.setBeaconScannerDelegate(this);
                }

                detectorView.startSensor();

                // Each start refreshes the stop deadline.
                scheduleStopDetection();
            } else if(action.equals("stopDetect")) {
                if(detectorView != null) {
                    detectorView.stopSensor();
                }
            }
        }
    }

    /**
     * Posts a task only when none is pending; later starts just move detectionStartTime forward,
     * which the pending task reads when it fires.
     */
    private void scheduleStopDetection() {
        if(detectionStartTime == -1) {
            handler.postDelayed(new StopDetectTask(), DETECTION_STOP_TIME_MILLIS);
        }
        detectionStartTime = System.currentTimeMillis();
    }

    private class StopDetectTask implements Runnable {

        @Override
        public void run() {
            // Example: start at 0 s and again at 30 s. The task fires at 60 s with 30 s elapsed
            // and reposts, then fires at 120 s with 90 s elapsed and stops. Each repost waits a
            // full interval, not the remaining time.
            if(System.currentTimeMillis() - detectionStartTime > DETECTION_STOP_TIME_MILLIS) {
                // Reset before stopping so that the next start posts a new task.
                detectionStartTime = -1;

                HashMap<String, String> datas = new HashMap<String, String>();
                datas.put("action", "stopDetect");
                didReceivedBeaconDataUpdate(datas);
            } else {
                handler.postDelayed(this, DETECTION_STOP_TIME_MILLIS);
            }
        }

    }

}
