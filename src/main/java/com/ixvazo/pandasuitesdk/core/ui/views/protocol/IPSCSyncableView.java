package com.ixvazo.pandasuitesdk.core.ui.views.protocol;

import com.ixvazo.pandasuitesdk.core.ui.helpers.syncable.PSCSyncable;

/**
 * Generic for all views
 */
public interface IPSCSyncableView {

    // High level
    boolean sendSynchronizationStatus(boolean animate, boolean send);
    /**
     * Applies an incoming sync value for the named action; autoStop is passed through by each
     * view.
     */
    void synchronize(String actionName, float value, boolean autoStop);
    // Medium  level
    PSCSyncable getSyncable();
}
