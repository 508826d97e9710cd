/*
 * A unit view that overrides onObjectLoaded to do nothing, so loaded-object messages have no
 * effect here.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import android.content.Context;

import java.util.HashMap;

public class PSCListenerView extends PSCUnitView {

    public PSCListenerView(Context context)
    {
        super(context);
    }

    public void onObjectLoaded(String id, String type, HashMap message) {}
}
