// Stand-in for at.grabner:CircleProgressView (not served): a ring that draws its value (0-100) as an
// arc over a rim, or a turning arc while spinning, in the colours and sizes its setters give.
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint spinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float value = 0;
    private float spinningBarLength = 42;
    private float spinSpeed = 2.8f;
    private float spinStart = 0;
    private boolean spinning = false;
    private boolean autoTextSize = true;
    private int textSize = 10;
    private float innerContourSize = 1;
    private float outerContourSize = 1;
    private boolean seekModeEnabled = true;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (Paint paint : new Paint[]{rimPaint, barPaint, spinPaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(40);
        }
        rimPaint.setColor(Color.parseColor("#AAEEEEEE"));
        barPaint.setColor(Color.parseColor("#5588FF"));
        spinPaint.setColor(Color.parseColor("#5588FF"));
    }

    public int getRimColor() {
        return rimPaint.getColor();
    }

    public void setRimColor(int color) {
        rimPaint.setColor(color);
        invalidate();
    }

    /**
     * Only the first colour is used, so the bar is one solid colour here, unlike the library,
     * where several colours make a gradient along the bar.
     */
    public void setBarColor(int... colors) {
        barPaint.setColor(colors[0]);
        invalidate();
    }

    public void setSpinBarColor(int color) {
        spinPaint.setColor(color);
        invalidate();
    }

    public void setBarWidth(int width) {
        for (Paint paint : new Paint[]{rimPaint, barPaint, spinPaint}) {
            paint.setStrokeWidth(width);
        }
        invalidate();
    }

    /**
     * autoTextSize and textSize are stored, but this stub draws no value text, unlike the library,
     * which writes the value inside the ring.
     */
    public void setAutoTextSize(boolean autoTextSize) {
        this.autoTextSize = autoTextSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setSpinningBarLength(float length) {
        spinningBarLength = length;
    }

    public void setInnerContourSize(float size) {
        innerContourSize = size;
    }

    public void setOuterContourSize(float size) {
        outerContourSize = size;
    }

    public void setSpinSpeed(float speed) {
        spinSpeed = speed;
    }

    public void setSeekModeEnabled(boolean enabled) {
        seekModeEnabled = enabled;
    }

    public void setValue(float value) {
        this.value = Math.max(0, Math.min(100, value));
        invalidate();
    }

    public float getValue() {
        return value;
    }

    public boolean isSpinning() {
        return spinning;
    }

    public void spin() {
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = rimPaint.getStrokeWidth() / 2f;
        RectF oval = new RectF(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(oval, 0, 360, false, rimPaint);
        if (spinning) {
            // the bar length is given in pixels along the circle
            float sweep = (float) (spinningBarLength * 360 / (Math.PI * Math.max(1, oval.width())));
            canvas.drawArc(oval, spinStart, sweep, false, spinPaint);
            spinStart = (spinStart + spinSpeed) % 360;
            postInvalidateOnAnimation();
        } else {
            canvas.drawArc(oval, -90, value * 3.6f, false, barPaint);
        }
    }
}
