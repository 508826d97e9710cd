/*
 * Tracks which layer of a stack is current and converts it to and from a 0–100 "states" offset
 * that is shared through the syncable helper. layer records the chosen id and dispatches its
 * position. synchronize does the reverse: it maps an offset to a stack index and asks the
 * JavaScript side to show that layer. onObjectLoaded raises a MARKER event for the loaded stack
 * once this view is allocated.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import android.content.Context;

import com.ixvazo.pandasuitesdk.core.ui.helpers.syncable.PSCSyncable;
import com.ixvazo.pandasuitesdk.core.ui.views.protocol.IPSCSyncableView;

import java.util.ArrayList;
import java.util.HashMap;

public class PSCLayerStackView extends PSCGraphicWorldView implements IPSCSyncableView {
    protected PSCSyncable internalSyncable = null;
    protected String mCurrentId = null;
    public PSCLayerStackView(Context context)
    {
        super(context);
    }

    //region Override
    @Override
    public PSCSyncable getSyncable() {
        // Created on first use, so every caller shares one helper bound to this view.
        if (internalSyncable == null) {
            internalSyncable = new PSCSyncable(this);
        }
        return internalSyncable;
    }

    public void layer(String layerId, Number duration, Boolean fromView)
    {
        mCurrentId = layerId;
        sendSynchronizationStatus(fromView == null ? false : fromView, false);
    }

    @Override
    public void onObjectLoaded(String id, String type, HashMap message) {
        if (isAllocated) {
            triggerMarker((String)message.get("stackId"));
        }
    }
    //endregion


    //region Class Specific
    @Override
    public boolean sendSynchronizationStatus(boolean force, boolean loop) {
        ArrayList stacks = (ArrayList)data.get("stacks");

        // At least two stacks are needed, because the divisor below is stacksCount - 1.
        if (stacks != null && stacks.size() > 1) {
            int stacksCount = stacks.size();
            int currentItem = stacks.indexOf(mCurrentId);
            // Spreads indexes evenly over 0–100, for example index 2 of 5 stacks gives 2 * 100 / 4
            // = 50.
            int normalisedOffset = currentItem * 100 / (stacksCount - 1);

            return getSyncable().dispatchSynchro("states", normalisedOffset, force, loop);
        }
        return false;
    }

    @Override
    public void synchronize(String type, float offset, boolean animate) {
        ArrayList stacks = (ArrayList)data.get("stacks");

        int stacksCount = stacks.size();

        float clampedOffset = Math.max(Math.min(offset, 100), 0);
        // For example, offset 60 with 4 stacks gives index 2, and offset 100 gives 4, which the
        // next lines clamp to 3.
        int currentItem = (int)(clampedOffset * stacksCount / 100);
        int lastItem = stacksCount - 1;
        currentItem = Math.min(currentItem, lastItem);
        currentItem = Math.max(currentItem, 0);

        String newStackId = (String)stacks.get(currentItem);
        // Acts only when the layer changes, so repeated offsets that map to the same stack do
        // nothing.
        if (mCurrentId == null || !mCurrentId.equals(newStackId)) {
            getSyncable().setFromSynchro(true);
            mCurrentId = newStackId;

            // The script call passes the numeric index as layerId with fromView true, and a
            // duration of 0 when animate is set.
            manager.callJavascript("window.core.triggerFunction('"+ proxyId + "', 'layer', [{ layerId: "+ currentItem +", fromView: true}, " + (animate ? "0" : "undefined") + "])");
        }
    }

    protected void triggerMarker(String markerId)
    {
        manager.callJavascript("window.core.triggerEvent('"+ proxyId + "', 'MARKER', ['" + markerId + "'])");
    }
    //endregion
}
