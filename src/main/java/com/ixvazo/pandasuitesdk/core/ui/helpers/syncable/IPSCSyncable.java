/*
 * Contract for objects whose numeric properties can be synchronized: choosing which properties
 * take part, pushing new values in, dispatching local changes to a synchro listener view, and
 * reporting synchronization status.
 */
package com.ixvazo.pandasuitesdk.core.ui.helpers.syncable;

import com.ixvazo.pandasuitesdk.core.ui.views.PSCSynchroListenerView;

import java.util.HashMap;

/**
 * IPSCSyncable.java
 *
 * Représente tout les objet synchronisable.
 */

public interface IPSCSyncable {

    boolean dispatchSynchro(String prop, float newVal, boolean sync, boolean fromParent);

    PSCSynchroListenerView getSynchroListener();

    boolean hasPropertySynchro(String prop);

    boolean sendSynchronizationStatus(boolean status, boolean suspend);

    void setSynchronisableProperties(HashMap properties);

    void synchronize(String prop, float newVal, boolean fromParent);

}
