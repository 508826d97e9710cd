/*
 * Unit view whose measured size can be capped, and whose unhandled taps, double taps and flings
 * pass to the parent through PSCPropagatorUtil. Each gesture handler tries the superclass first
 * and propagates only when it returns false.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import android.content.Context;
import android.view.MotionEvent;

import com.ixvazo.pandasuitesdk.core.utils.PSCPropagatorUtil;

public class PSCContentView extends PSCUnitView {
    private int maximumWidth = 0;
    private int maximumHeight = 0;

    public PSCContentView(Context context) {
        super(context);
    }

    /**
     * Notified when a double-tap occurs.
     *
     * @param e The down motion event of the first tap of the double-tap.
     * @return true if the event is consumed, else false
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return super.onDoubleTap(e) || PSCPropagatorUtil.onDoubleTap(e, this.getParent());
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling with a null start or end event is refused without reaching the superclass or the
        // parent.
        return e1 != null && e2 != null && (super.onFling(e1, e2, velocityX, velocityY)
                || PSCPropagatorUtil.onFling(e1, e2, velocityX, velocityY, this.getParent()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = this.getMeasuredWidth();
        int measuredHeight = this.getMeasuredHeight();
        // A limit of 0 means no cap; otherwise the measured size is lowered to the limit, so 800
        // measured with a 600 maximum gives 600, and a smaller measurement stays as it is.
        if (this.maximumWidth != 0) {
            measuredWidth = Math.min(measuredWidth, this.maximumWidth);
        }
        if (this.maximumHeight != 0) {
            measuredHeight = Math.min(measuredHeight, this.maximumHeight);
        }

        this.setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return super.onSingleTapConfirmed(e) || PSCPropagatorUtil.onSingleTapConfirmed(e, this.getParent());
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return super.onSingleTapUp(e) || PSCPropagatorUtil.onSingleTapUp(e, this.getParent());
    }

    public void setMaximumHeight(int maximumHeight) {
        this.maximumHeight = maximumHeight;
        // requestLayout makes the new cap take effect on the next measure pass.
        this.requestLayout();
    }

    public void setMaximumWidth(int maximumWidth) {
        this.maximumWidth = maximumWidth;
        this.requestLayout();
    }
}
