/*
 * Circular progress view with two modes. In the determinate mode, setProgress sets the shown
 * value. In the indeterminate mode, the view spins with a white rim. The rim color captured at
 * construction is put back when the view leaves indeterminate mode.
 */
package com.ixvazo.pandasuitesdk.misc.controls.progressbars;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;

import at.grabner.circleprogress.CircleProgressView;

public class PSCCircularProgressBar extends CircleProgressView {
    private Boolean indeterminate = false;
    private int defaultRimColor = 0;

    public PSCCircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initStyle();
    }

    private void initStyle() {
        Resources resources = getResources();

        // The rim color is captured before any other styling so that leaving indeterminate mode
        // can restore the color the superclass set up.
        defaultRimColor = getRimColor();

        setAutoTextSize(false);
        setTextSize(0);
        setBarWidth(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, resources.getDisplayMetrics())));
        // The 60 dp length is converted to pixels but not rounded, unlike the bar width above.
        setSpinningBarLength(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, resources.getDisplayMetrics()));
        setInnerContourSize(0);
        setOuterContourSize(0);
        setSpinSpeed(8);
        setSeekModeEnabled(false);
    }

    public Boolean isIndeterminate() {
        return indeterminate;
    }

    public void setIndeterminate(Boolean value) {
        if(indeterminate != value) {
            indeterminate = value;

            if(indeterminate) {
                setRimColor(Color.parseColor("#FFFFFFFF"));
                spin();
            } else {
                setRimColor(defaultRimColor);
                stopSpinning();
            }
        }
    }

    public void setProgress(float progress) {
        // Values sent while the view is spinning are dropped and are not kept for when
        // indeterminate mode ends.
        if(!indeterminate) {
            setValue(progress);
        }
    }
}
