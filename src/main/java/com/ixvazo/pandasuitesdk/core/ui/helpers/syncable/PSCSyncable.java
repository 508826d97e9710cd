/*
 * Shared synchronization logic that a pool object delegates to. It keeps the names of the
 * properties that take part and forwards value and status pushes to the pool when the pool is an
 * IPSCSyncableView. It reports local changes to the manager's "synchroListener" view. The
 * mFromSynchro flag, set through setFromSynchro, holds back that report while a synchronized value
 * is being applied.
 */
package com.ixvazo.pandasuitesdk.core.ui.helpers.syncable;

import com.ixvazo.pandasuitesdk.core.pool.IPSCPoolObject;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCSynchroListenerView;
import com.ixvazo.pandasuitesdk.core.ui.views.protocol.IPSCSyncableView;

import java.util.HashMap;

/**
 * PSCSyncable.java
 *
 * Cette class permet de mutualiser des fonctions entre les objets synchronisable.
 */

public class PSCSyncable implements IPSCSyncable {
    private IPSCPoolObject      pool;
    private PSCSynchroListenerView  synchroListener               = null;
    /**
     * Only the presence of a value is tested, so a property mapped to false still counts as
     * synchronized.
     */
    private HashMap<String, Boolean> synchronisableProperties     =  new HashMap<String, Boolean>();

    // Variables de contrôle de synchro
    protected boolean           mFromSynchro;

    public interface Handler {
        void synchronize(String prop, float newVal, boolean fromParent);
        boolean sendSynchronizationStatus(boolean status, boolean suspend);
    }

    public PSCSyncable(IPSCPoolObject pPool) {
        // Construction des variables
        pool = pPool;
        mFromSynchro         = false;
    }

    /**
     * Returns true only when the listener was notified. The flag is read before it is reset. With
     * mFromSynchro true, a call with sync false returns false and then clears the flag, while a
     * call with sync true returns false and leaves it set.
     */
    public boolean dispatchSynchro(String prop, float newVal, boolean sync, boolean fromParent) {
        boolean dispatch = false;
        // Si la synchro est active et si l'on synchronise cette variable
        if ((!mFromSynchro) && (this.hasPropertySynchro(prop))) {
            this.getSynchroListener().onObjectSynced(pool, prop, newVal, fromParent);
            dispatch = true;

        }

        if (!sync)  {
            mFromSynchro = false;
        }

        return dispatch;
    }

    public PSCSynchroListenerView getSynchroListener() {
        // Looked up once through the pool's manager and cached; a null result is not cached, so
        // the lookup is retried on the next call.
        if (synchroListener == null) {
            synchroListener = (PSCSynchroListenerView) pool.getManager().getView("synchroListener");
        }

        return synchroListener;
    }

    public boolean hasPropertySynchro(String prop) {
        return ((synchronisableProperties.size() > 0) && (synchronisableProperties.get(prop) != null));
    }

    public boolean isFromSynchro() {
        return mFromSynchro;
    }

    public boolean sendSynchronizationStatus(boolean status, boolean suspend) {
        boolean    ret = false;
        // When the pool is not an IPSCSyncableView this returns false, and synchronize below does
        // nothing.
        if (pool instanceof IPSCSyncableView) {
            ret = ((IPSCSyncableView) pool).sendSynchronizationStatus(status, suspend);
        }

        return ret;
    }

    public void setFromSynchro(boolean pFromSynchro) {
        mFromSynchro = pFromSynchro;
    }

    /**
     * Replaces the whole map. It must not be null, because hasPropertySynchro calls size() on it.
     */
    public void setSynchronisableProperties(HashMap pProperties) {
        synchronisableProperties = pProperties;
    }

    public void synchronize(String prop, float newVal, boolean fromParent) {
        if (pool instanceof IPSCSyncableView) {
            ((IPSCSyncableView) pool).synchronize(prop, newVal, fromParent);
        }
    }
}
