package com.ixvazo.pandasuitesdk.core.ui.views.detector;

import android.content.Context;

import com.ixvazo.pandasuitesdk.core.pool.IPSCPoolObject;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCPObjectView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the detectors: one Android source (a sensor, the microphone, ...) shared by the objects
 * whose ids the core gives as delegates. While started, each reading goes to the delegates that
 * take it.
 */
public class PSCBaseDetectorView extends PSCPObjectView {
    /**
     * Raw map shared with whoever set it; only its keys are read, and they must be Strings or the
     * cast in getDelegates throws.
     */
    private HashMap delegates = new HashMap();
    private boolean sensorRunning = false;

    public PSCBaseDetectorView(Context context) {
        super(context);
    }

    /**
     * The keys of delegates are the ids of the objects that receive the readings.
     */
    public void setDelegates(HashMap delegates) {
        // Null becomes an empty map, so getDelegates never has to check for null.
        this.delegates = delegates == null ? new HashMap() : delegates;
    }

    public HashMap getDelegates() {
        return delegates;
    }

    /**
     * The registered delegates that are of type receptor (unregistered ids are skipped).
     */
    protected <T> ArrayList<T> getDelegates(Class<T> receptor) {
        ArrayList<T> result = new ArrayList<>();
        for (Object id : delegates.keySet()) {
            // With no manager, or an id that names no view, the id is skipped. An empty result
            // means the reading reaches no one.
            IPSCPoolObject object = manager != null ? manager.getView((String) id) : null;
            if (receptor.isInstance(object)) {
                result.add(receptor.cast(object));
            }
        }
        return result;
    }

    /**
     * True only after onStartSensor reported success and before the next stop.
     */
    public boolean getIsSensorRunning() {
        return sensorRunning;
    }

    public void startSensor() {
        if (!sensorRunning) {
            // Calling start again while running does nothing. A failed start leaves the flag
            // false, so a later call can try again.
            sensorRunning = onStartSensor();
        }
    }

    public void stopSensor() {
        if (sensorRunning) {
            // The flag is cleared before onStopSensor, so a stop reached again from inside it does
            // nothing.
            sensorRunning = false;
            onStopSensor();
        }
    }

    /**
     * Starts again with the delegates as they are now (after one was allocated or released).
     */
    public void synchronizeDelegates() {
        // Only restarts a running detector. Subclasses that read delegates at start (camera, BLE
        // scan filters) need the restart to see changes. If the restart fails, the detector ends
        // up stopped.
        if (sensorRunning) {
            onStopSensor();
            sensorRunning = onStartSensor();
        }
    }

    @Override
    public void clear() {
        // Releases the source before the view itself is cleared.
        stopSensor();
        super.clear();
    }

    /**
     * Starts listening to the source; false when the device lacks it.
     */
    protected boolean onStartSensor() {
        return true;
    }

    protected void onStopSensor() {
    }
}
