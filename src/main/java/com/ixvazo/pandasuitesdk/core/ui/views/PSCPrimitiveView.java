package com.ixvazo.pandasuitesdk.core.ui.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.ixvazo.pandasuitesdk.core.misc.svg.PSCSVGParser;
import com.ixvazo.pandasuitesdk.core.ui.helpers.PSCAnimatorEntry;
import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.jdeferred.Promise;

/**
 * Draws a filled and optionally stroked shape: given shape bounds, a base ellipse or SVG path, or
 * a rounded rectangle.
 */
public class PSCPrimitiveView extends PSCUnitView {

    /**
     * Shape path.
     */
    private Path shapePath = null;

    /**
     * Base path.
     */
    private Path basePath = null;

    /**
     * Fill painter.
     */
    private Paint fillPaint = null;

    /**
     * Stroke painter.
     */
    private Paint strokePaint = null;

    /**
     * Identifies if it's complex path or not.
     */
    private Boolean complexPath = false;

    /**
     * Shape bounds hash map.
     */
    private LinkedHashMap shapeBounds = null;

    /**
     * Border color.
     */
    private int borderColor = 0;

    /**
     * Border weight.
     */
    private float borderWeight = 0;

    /**
     * Corner radius.
     */
    private Integer cornerRadius = 0;

    /**
     * Background color.
     */
    private int backgroundColor = 0;

    /**
     * Default constructor.
     *
     * @param context
     */
    public PSCPrimitiveView(Context context)
    {
        super(context);
        // Lets children draw outside the view's bounds.
        this.setClipChildren(false);
    }

    /**
     * Paint the filling of the paths.
     *
     * @return fillPaint
     */
    private Paint createFillPaint(Paint fillPaint)
    {
        if (fillPaint == null)
        {
            fillPaint = new Paint();
        }
        else
        {
            // The paint is reset and rebuilt every draw, so values set earlier are not kept.
            fillPaint.reset();
        }

        // Utility methods for creating the fill paint.
        fillPaint.setColor(backgroundColor);
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth(borderWeight);
        fillPaint.setStyle(Paint.Style.FILL);
        return fillPaint;
    }

    /**
     * Paint the stroke of paths.
     *
     * @param strokePaint
     */
    private Paint createStrokePaint(Paint strokePaint)
    {
        if (strokePaint == null)
        {
            strokePaint = new Paint();
        }
        else
        {
            strokePaint.reset();
        }

        // Utility methods for creating the stroke paint.
        strokePaint.setColor(borderColor);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(borderWeight);
        strokePaint.setStyle(Paint.Style.STROKE);
        return strokePaint;
    }

    /**
     * Handles background hash.
     *
     * @param endHash background hash object.
     */
    @Override
    public PSCAnimatorEntry animateBackground(final LinkedHashMap endHash)
    {
        // Gives the starting color.
        final int startColor = this.backgroundColor;
        // Gives the next color to be used.
        final int endColor = getColorFromHash(endHash);
        // Start values are captured now, so the animation runs from the state at creation, not at
        // start.
        PSCAnimatorEntry animation = new PSCAnimatorEntry(this, "animateBackground");
        // Adds a callback for the animation.
        animation.updateCallbacks.add(new PSCAnimatorEntry.OnUpdateCallback()
        {
            @Override
            public boolean onUpdate(ValueAnimator animator)
            {
                float f = animator.getAnimatedFraction();
                // Updates corresponding color.
                setBackground((int) mArgbEvaluator.evaluate(f, startColor, endColor));
                return true;
            }
        });

        return animation;
    }

    /**
     * Handles border properties.
     *
     * @param dictionary

     */
    public PSCAnimatorEntry animateBorder(final LinkedHashMap dictionary)
    {
        final float startBorderWeight = this.borderWeight;
        // Retrieves weight at the end of animation.
        final float endBorderWeight = ((Number) dictionary.get("weight")).floatValue();
        // Gives the starting color.
        final int startColor = this.borderColor;
        // Gives the next color to be used.
        final int endColor = getColorFromHash(dictionary);
        PSCAnimatorEntry animation = new PSCAnimatorEntry(this, "animateBorder");
        // Adds a callback for the animation
        animation.updateCallbacks.add(new PSCAnimatorEntry.OnUpdateCallback()
        {
            @Override
            public boolean onUpdate(ValueAnimator animator)
            {
                float fraction = animator.getAnimatedFraction();
                // Updates border weight.
                setBorderWeight(startBorderWeight + (endBorderWeight - startBorderWeight) * fraction);
                // Updates border color.
                setBorderColor((int) mArgbEvaluator.evaluate(fraction, startColor, endColor));
                return true;
            }
        });
        return animation;
    }

    /**
     * Handles corner radius animation.
     *
     * @param radius
     */
    public PSCAnimatorEntry animateCornerRadius(final Integer radius)
    {
        final float startCornerRadius = cornerRadius;
        final float endCornerRadius = radius;
        PSCAnimatorEntry animation = new PSCAnimatorEntry(this, "animateCornerRadius");
        animation.updateCallbacks.add(new PSCAnimatorEntry.OnUpdateCallback()
        {
            @Override
            public boolean onUpdate(ValueAnimator animator)
            {
                float fraction = animator.getAnimatedFraction();
                // Updates corner radius for the current fraction.
                setCornerRadius((int) (startCornerRadius + fraction * (endCornerRadius - startCornerRadius)));
                return true;
            }
        });

        return animation;
    }

    /**
     * Animates the shape bounds from the current ones to the given ones.
     *
     * @param endHash shape bounds.
     */
    public PSCAnimatorEntry animateShapeBounds(final LinkedHashMap endHash)
    {
        // Starting left value.
        final float startLeft = ((Number) this.shapeBounds.get("left")).floatValue();
        // Retrieves left value at end of animation.
        final float endLeft = ((Number) endHash.get("left")).floatValue();
        // Requires current shapeBounds with numeric left, top, width and height; null bounds throw
        // here.
        float startTop = ((Number) this.shapeBounds.get("top")).floatValue();
        float endTop = ((Number) endHash.get("top")).floatValue();
        float startWidth = ((Number) this.shapeBounds.get("width")).floatValue();
        float endWidth = ((Number) endHash.get("width")).floatValue();
        float startHeight = ((Number) this.shapeBounds.get("height")).floatValue();
        float endHeight = ((Number) endHash.get("height")).floatValue();
        PSCAnimatorEntry animation = new PSCAnimatorEntry(this, "animateShapeBounds");
        // Adds callback for the animation.
        animation.updateCallbacks.add(new PSCAnimatorEntry.OnUpdateCallback()
        {
            @Override
            public boolean onUpdate(ValueAnimator animator)
            {
                float f = animator.getAnimatedFraction();
                // Updates values of left, top, width and height.
                setShapeBoundsLeft(startLeft + (endLeft - startLeft) * f);
                setShapeBoundsTop(startTop + (endTop - startTop) * f);
                setShapeBoundsWidth(startWidth + (endWidth - startWidth) * f);
                setShapeBoundsHeight(startHeight + (endHeight - startHeight) * f);
                // Unlike the other animations this callback returns false.
                return false;
            }
        });

        return animation;
    }

    /**
     * Animation is using the scale transform from base class when not complex
     * path, otherwise the clipRect transform.
     *
     * @param dictionary transform hash.
     */
    @Override
    public PSCAnimatorEntry animateTransform(LinkedHashMap dictionary)
    {
        PSCAnimatorEntry retValue = null;

        // Complex paths animate with the clip rect transform, simple ones with scaling.
        if (complexPath == true)
        {
            // Call animation's clip rect from core.
            retValue = this.getClipRectAnimateTransform(dictionary);
        }
        else
        {
            // Call animation's scale from core.
            retValue = this.getScaleAnimateTransform(dictionary);
        }

        return retValue;
    }

    /**
     * Dispatches touch event in case the ui is interactive.
     *
     * @param event
     * @return
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent event)
    {
        if (getUserInteraction())
        {
            return super.dispatchTouchEvent(event);
        }

        return false;
    }

    /**
     * Gives transform height.
     *
     * @param checkNested boolean flag.
     */
    @Override
    protected int getTransformHeight(Boolean checkNested)
    {
        if (checkNested == true && this.complexPath == false)
        {
            HashMap statesImportantInfo = (HashMap) data.get("statesInfo");

            if (statesImportantInfo != null)
            {
                Number height = (Number) statesImportantInfo.get("height");
                // Clamped to 1..2048; for example 0 gives 1 and 5000 gives 2048.
                return Math.min(Math.max(height.intValue(), 1), 2048);
            }
        }

        return super.getTransformHeight(checkNested);
    }

    /**
     * Gives transform width ratio.
     *
     * @return width ratio.
     */
    @Override
    protected float getTransformRatioX()
    {
        // Returns width from states information.
        return ((float) this.getTransformWidth(false) / this.getTransformWidth());
    }

    /**
     * Gives transform height ratio.
     *
     * @return height ratio.
     */
    @Override
    protected float getTransformRatioY()
    {
        // Returns height from states information.
        return ((float) this.getTransformHeight(false) / this.getTransformHeight());
    }

    /**
     * Gets transform width.
     *
     * @param checkNested boolean flag.
     * @return
     */
    @Override
    protected int getTransformWidth(Boolean checkNested)
    {
        if (checkNested == true && this.complexPath == false)
        {
            HashMap statesImportantInfo = (HashMap) data.get("statesInfo");
            if (statesImportantInfo != null)
            {
                Number width = (Number) statesImportantInfo.get("width");
                // Clamped to 1..2048, same as the height.
                return Math.min(Math.max(width.intValue(), 1), 2048);
            }
        }

        return super.getTransformWidth(checkNested);
    }

    /**
     * Initializes the pool object.
     *
     * @param manager
     * @param proxyId
     * @param data
     * @return
     */
    @Override
    public Promise initializePoolObject(IPSCManager manager, String proxyId, HashMap data)
    {
        super.initializePoolObject(manager, proxyId, data);

        // Builds basePath from "stype"; data must contain "stype" or this throws.
        this.buildBasePath();

        // Security check if statesInfo key exists.
        HashMap statesImportantInfo = (HashMap) data.get("statesInfo");
        if (statesImportantInfo != null)
        {
            // Must be a Boolean if present; without it the previous value is kept.
            Boolean complexPath = (Boolean) statesImportantInfo.get("complexPath");

            if (complexPath != null)
            {
                this.complexPath = complexPath;
            }
        }
        return null;
    }

    /**
     * Manipulates canvas before actual draw.
     *
     * @param canvas
     */
    @Override
    protected void manipulateCanvas(Canvas canvas)
    {
        // Order of choice: shape bounds, then base path, then a rounded rectangle.
        if (hasNumericBounds(shapeBounds) == true && basePath != null)
        {
            shapePath = transformShapePath(shapePath);
        }
        else if (basePath != null)
        {
            shapePath = transformScaledPath(shapePath, borderWeight);
        }
        else
        {
            if (shapePath == null)
            {
                shapePath = new Path();
            }
            else
            {
                // Resets shape path for update.
                shapePath.reset();
            }

            // Adds a round rectangle to our path.
            shapePath.addRoundRect(new RectF(borderWeight / 2, borderWeight / 2, this.getCurrentWidth() - (borderWeight / 2), this.getCurrentHeight() - (borderWeight / 2)), cornerRadius, cornerRadius, Path.Direction.CW);
        }

        // Fill first, stroke on top, so the border stays visible over the background.
        canvas.drawPath(shapePath, createFillPaint(fillPaint));
        // If there is a border to be drawn, we draw it.
        if (borderWeight != 0)
        {
            canvas.drawPath(shapePath, createStrokePaint(strokePaint));
        }

        super.manipulateCanvas(canvas);
    }

    /**
     * Handles background hash.
     *
     * @param dictionary background hash.
     */
    @Override
    public void setBackground(LinkedHashMap dictionary)
    {
        // The view's own background is cleared; the colour is drawn as the shape fill instead.
        this.setBackgroundColor(Color.TRANSPARENT);
        // Gets parsed color from hash.
        backgroundColor = getColorFromHash(dictionary);
    }

    public void setBorder(LinkedHashMap dictionary)
    {
        if (dictionary != null && dictionary.size() > 0)
        {
            // A non-empty dictionary must contain a numeric "weight", or this throws.
            borderWeight = ((Number) dictionary.get("weight")).floatValue();
            borderColor = getColorFromHash(dictionary);
        }
        else
        {
            // Defaults border's weight and color.
            borderWeight = 0;
            borderColor = 0;
        }
    }

    public void setBorderColor(int borderColor)
    {
        this.borderColor = borderColor;
    }

    public void setBorderWeight(float borderWeight)
    {
        this.borderWeight = borderWeight;
    }

    /**
     * Handles corner radius property.
     *
     * @param radius number of corner radius.
     */
    public void setCornerRadius(Integer radius)
    {
        cornerRadius = radius;
    }

    /**
     * Sets shape bounds; an empty hash clears them.
     *
     * @param dictionary hash object.
     */
    public void setShapeBounds(LinkedHashMap dictionary)
    {
        if (dictionary != null && dictionary.size() == 0)
        {
            // An empty hash is treated like null, so hasNumericBounds fails and the path falls
            // back to the base path or rectangle.
            dictionary = null;
        }
        this.shapeBounds = dictionary;
    }

    public void setShapeBoundsHeight(float height)
    {
        // Throws if shape bounds are null.
        shapeBounds.put("height", height);
    }

    public void setShapeBoundsLeft(float left)
    {
        shapeBounds.put("left", left);
    }

    public void setShapeBoundsTop(float top)
    {
        shapeBounds.put("top", top);
    }

    public void setShapeBoundsWidth(float width)
    {
        shapeBounds.put("width", width);
    }

    /**
     * Sets the transform property of the Core.
     *
     * @param transform hash.
     */
    @Override
    public void setTransform(LinkedHashMap transform)
    {
        super.setTransform(transform);

        // Sets HARDWARE layer type when enabling hardware acceleration.
        if (enableHardwareAcceleration() == true)
        {
            setDefaultLayerType(View.LAYER_TYPE_HARDWARE);
        }
    }

    /**
     * Handles corner radius property.
     *
     * @param cornerRadius number of corner radius.
     */
    public void setCornerRadius(int cornerRadius)
    {
        this.cornerRadius = cornerRadius;
    }

    /**
     * Handles background hash.
     *
     * @param color
     */
    public void setBackground(int color)
    {
        this.backgroundColor = color;
    }

    /**
     * Translates, scales and transforms a path based on its desired size.
     *
     * @param paint
     */
    private Path transformScaledPath(Path path, float borderWeight)
    {
        RectF oval = new RectF();

        // Retrieves the current width and height.
        float width = this.getCurrentWidth();
        float height = this.getCurrentHeight();

        if (path == null)
        {
            path = new Path();
        }
        else
        {
            // Resets shape path for update.
            path.reset();
        }
        // Sets the new path to our path object.
        path.set(basePath);

        // Fills oval in shapePath.
        path.computeBounds(oval, true);

        Matrix matrix = new Matrix();
        // Scales the path to the view minus the border, then shifts by half the border so the
        // stroke stays inside; for example width 100 and border 4 scales to 96 and offsets by 2.
        matrix.setScale((width - borderWeight) / oval.width(), (height - borderWeight) / oval.height());
        matrix.postTranslate(borderWeight / 2, borderWeight / 2);
        path.transform(matrix);
        return path;
    }

    /**
     * Translates, scales and transforms a path based on the set shapeBounds hash object.
     *
     * @param path
     */
    private Path transformShapePath(Path path)
    {
        // With no "shape" key the path is moved to the origin first; otherwise it is placed at the
        // bounds' left and top after scaling.
        Boolean fromShape = !data.containsKey("shape");

        if (path == null)
        {
            path = new Path();
        }
        else
        {
            // Resets shape path for update.
            path.reset();
        }
        // Sets the new path to our path object.
        path.set(basePath);

        RectF bounds = new RectF();
        // Fills oval in shapePath.
        path.computeBounds(bounds, true);

        if (fromShape == true)
        {
            path.offset(-bounds.left, -bounds.top);
        }

        Matrix matrix = new Matrix();

        // Bounds are divided by the view's scale so the later scale transform does not apply
        // twice.
        float scaleX = (((Number) shapeBounds.get("width")).floatValue() / this.getScaleX()) / bounds.width();
        float scaleY = (((Number) shapeBounds.get("height")).floatValue() / this.getScaleY()) / bounds.height();
        matrix.setScale(scaleX, scaleY);
        path.transform(matrix);

        if (fromShape == false)
        {
            path.offset(((Number) shapeBounds.get("left")).floatValue(), ((Number) shapeBounds.get("top")).floatValue());
        }

        return path;
    }

    /**
     * Builds the base path from the shape type ("ellipse" or an SVG "path").
     */
    private void buildBasePath()
    {
        String stype = (String) data.get("stype");

        if (stype.equals("ellipse"))
        {
            basePath = new Path();
            // Circle of radius 50 in a 100 by 100 box; drawing rescales it to the view.
            basePath.addCircle(50, 50, 50, Path.Direction.CCW);
            basePath.close();
        }
        else if (stype.equals("path"))
        {
            try
            {
                basePath = PSCSVGParser.getPath((String) data.get("path"));
            }
            catch (Exception e)
            {
                // A path that cannot be parsed leaves no base path, so the rounded rectangle is
                // drawn instead.
                basePath = null;
            }
        }
        else
        {
            basePath = null;
        }

        if (basePath != null)
        {
            RectF oval = new RectF();
            // Fills oval in shapePath.
            basePath.computeBounds(oval, true);
        }
    }

    /**
     * Checks for numeric bounds. All values must be numbers.
     *
     * @param hash shapeBounds of object to be checked.
     * @return true if bounds are correct, false otherwise.
     */
    private boolean hasNumericBounds(LinkedHashMap hash)
    {
        boolean returnValue = false;
        if (hash != null)
        {
            // Missing keys or non-numeric values give false.
            Boolean validLeft = hash.get("left") instanceof Number;
            Boolean validTop = hash.get("top") instanceof Number;
            Boolean validWidth = hash.get("width") instanceof Number;
            Boolean validHeight = hash.get("height") instanceof Number;

            returnValue = validLeft && validTop && validWidth && validHeight;
        }

        return returnValue;
    }
}
