/*
 * Button preset with a white background, a 1 dp border and a 4 dp corner radius. The preset runs
 * after the superclass constructor, so it replaces those three values even when the superclass has
 * already set them.
 */
package com.ixvazo.pandasuitesdk.misc.controls.buttons;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;

import mehdi.sakout.fancybuttons.FancyButton;

public class PSCButton extends FancyButton {
    public PSCButton(Context context) {
        super(context);

        initStyle();
    }

    public PSCButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        initStyle();
    }

    private void initStyle() {
        Resources resources = getResources();

        setBackgroundColor(Color.parseColor("#FFFFFFFF"));
        // Dip values become pixels through the display density and are then rounded. For example,
        // 1 dp at density 2.0 becomes 2 px.
        setBorderWidth(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics())));
        setRadius(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, resources.getDisplayMetrics())));
    }
}
