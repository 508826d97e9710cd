/*
 * Popup root state stack that adds nothing to PSCLayerStackView beyond its constructor.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import android.content.Context;

public class PSCPopupRootStateStackView extends PSCLayerStackView
{

    public PSCPopupRootStateStackView(Context context)
    {
        super(context);
    }
}
