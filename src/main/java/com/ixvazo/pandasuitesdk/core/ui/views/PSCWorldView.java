package com.ixvazo.pandasuitesdk.core.ui.views;

import android.content.Context;

/**
 * A unit that holds a world: its children are drawn within its own frame.
 */
public class PSCWorldView extends PSCUnitView {
    public PSCWorldView(Context context) {
        super(context);
        // Children that reach past this frame are cut off at its edges rather than drawn outside
        // it.
        setClipChildren(true);
    }
}
