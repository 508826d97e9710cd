/*
 * Displays an image in a graphic-world container by lazily creating a child ImageView on the UI
 * thread and passing it to PSCImageLoaderUtil at the view's transform size. A crop map places and
 * scales that child, and a cropping path (ellipse or SVG) or a corner radius clips the canvas in
 * manipulateCanvas. A stroked border is drawn over the children in dispatchDraw. The animate
 * methods return PSCAnimatorEntry objects whose per-frame callbacks interpolate linearly from the
 * current values to the targets. Loading starts from alloc, setSource or constructChildren once
 * the view is allocated, and load results finish the promise depending on available memory.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import com.ixvazo.pandasuitesdk.core.misc.debug.PSCDebug;
import com.ixvazo.pandasuitesdk.core.misc.svg.PSCSVGParser;
import com.ixvazo.pandasuitesdk.core.pool.PSCPriority;
import com.ixvazo.pandasuitesdk.core.ui.helpers.PSCAnimatorEntry;
import com.ixvazo.pandasuitesdk.core.utils.PSCDeviceUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCImageLoaderUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCThreadUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class PSCImageView extends PSCGraphicWorldView {
    private ImageView imageView = null;
    /**
     * Shape in its own coordinate space; buildInsetShapePath stretches it to the current size
     * using pathBounds.
     */
    private Path croppingPath = null;
    /**
     * Recomputed only when croppingPath is set to a non-null shape, and used as the divisor when
     * scaling that shape.
     */
    private RectF pathBounds = null;
    private String source = null;
    private Integer cornerRadius = 0;
    private int borderColor = 0;
    private float borderWeight = 0;
    /**
     * Read through the "left", "top", "width" and "height" keys, and stored even while no image
     * view exists so createImageView can apply it later.
     */
    private LinkedHashMap crop = null;
    private Path clipPath = null;
    private Path borderPath = null;
    private Paint borderPaint = null;

    public PSCImageView(Context context) {
        super(context);
        mHandleDeferredAlloc = true;
    }

    /**
     * Crop-map width over statesInfo width, used as the child's scale in setCrop; for example a
     * crop width of 200 against a states width of 400 gives 0.5. With no statesInfo both sides
     * read the crop map, so the ratio is 1.
     */
    private float getCropTransformRatioX() {
        return (float) getCropWidth(false) / (float) getCropWidth(true);
    }

    private float getCropTransformRatioY() {
        return (float) getCropHeight(false) / (float) getCropHeight(true);
    }

    @Override
    public void alloc() {
        isAllocated = true;
        // isLoaded is passed as hasChanged, so an existing child reloads only when the view is
        // already loaded, while a missing child is always created and loaded.
        loadImage(isLoaded);
    }

    public void load() {
        super.load();

        // Creating the child adds a view to this container, so it is posted to the UI thread.
        PSCThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createImageView();
            }
        });
    }

    /**
     * The hash must carry a numeric "weight". Each frame interpolates the weight linearly and
     * blends the colors with mArgbEvaluator; for example a weight going from 2 to 6 is 3 at
     * fraction 0.25. The setters called here do not request a redraw.
     */
    public PSCAnimatorEntry animateBorder(LinkedHashMap hash) {
        final float startWeight = borderWeight;
        final float endWeight = ((Number) hash.get("weight")).floatValue();
        final int startColor = borderColor;
        final int endColor = getColorFromHash(hash);

        PSCAnimatorEntry entry = new PSCAnimatorEntry(this, "animateBorder");
        entry.updateCallbacks.add(new PSCAnimatorEntry.OnUpdateCallback() {
            @Override
            public boolean onUpdate(ValueAnimator tAnimation) {
                float fraction = tAnimation.getAnimatedFraction();

                setBorderWeight((startWeight + (endWeight - startWeight) * fraction));
                setBorderColor((Integer) mArgbEvaluator.evaluate(fraction, startColor, endColor));

                return true;
            }
        });

        return entry;
    }

    /**
     * The interpolated radius is truncated to int, so 0 to 10 at fraction 0.55 gives 5. Because
     * the argument is a primitive int, the int overload of setCornerRadius is chosen, and that
     * overload stores the value without invalidating.
     */
    public PSCAnimatorEntry animateCornerRadius(Integer target) {
        final int startRadius = cornerRadius;
        final int endRadius = target;
        PSCAnimatorEntry entry = new PSCAnimatorEntry(this, "animateCornerRadius");
        entry.updateCallbacks.add(new PSCAnimatorEntry.OnUpdateCallback() {
            @Override
            public boolean onUpdate(ValueAnimator tAnimation) {
                float fraction = tAnimation.getAnimatedFraction();
                setCornerRadius((int) (startRadius + ((endRadius - startRadius) * fraction)));
                return true;
            }
        });

        return entry;
    }

    public PSCAnimatorEntry animateCrop(final LinkedHashMap target) {
        // The crop is stored before any early return so a later createImageView call can apply
        // it through setCrop once the image view exists.
        crop = target;

        if (imageView == null) {
            return null;
        }

        // Before the first layout the child has no size to scale from, so the crop is applied
        // directly on the UI thread and no animation entry is returned.
        if (!ViewCompat.isLaidOut(imageView) && imageView.getWidth() + imageView.getHeight() == 0) {
            PSCThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setCrop(target);
                }
            });
            return null;
        }

        final boolean isCropEmpty = target == null || target.size() == 0;
        final float startX = imageView.getX();
        // Targets move the child to the crop offset and scale it by the crop size over its
        // laid-out size; for example a crop width of 100 on a 400-wide child gives endScaleX 0.25.
        // An empty crop returns the child to the origin at scale 1.
        final float endX = isCropEmpty ? 0 : ((Number) target.get("left")).floatValue();
        final float startY = imageView.getY();
        final float endY = isCropEmpty ? 0 : ((Number) target.get("top")).floatValue();
        final float startScaleX = imageView.getScaleX();
        final float endScaleX = isCropEmpty ? 1 : (float) getCropWidth(false) / imageView.getWidth();
        final float startScaleY = imageView.getScaleY();
        final float endScaleY = isCropEmpty ? 1 : (float) getCropHeight(false) / imageView.getHeight();

        PSCAnimatorEntry entry = new PSCAnimatorEntry(this, "animateCrop");
        // The clipping shape is switched in this hook rather than in the frame callback, so frames
        // keep the old clip while the child moves.
        entry.hookAfter.add(new Runnable() {

            @Override
            public void run() {
                setCroppingPath(target);
                invalidate();
            }
        });
        entry.updateCallbacks.add(new PSCAnimatorEntry.OnUpdateCallback() {
            @Override
            public boolean onUpdate(ValueAnimator tAnimation) {
                float fraction = tAnimation.getAnimatedFraction();

                // removeImageView can clear the child on the UI thread while the animation is
                // running.
                if (imageView != null) {
                    imageView.setX(startX + ((endX - startX) * fraction));
                    imageView.setY(startY + ((endY - startY) * fraction));
                    imageView.setScaleX(startScaleX + ((endScaleX - startScaleX) * fraction));
                    imageView.setScaleY(startScaleY + ((endScaleY - startScaleY) * fraction));
                }

                return false;
            }
        });

        return entry;
    }

    /**
     * Multi-crop states use the superclass animation. Before layout the transform is applied at
     * once and null is returned. Otherwise a scale-based animation is built.
     */
    public PSCAnimatorEntry animateTransform(LinkedHashMap hash) {
        if (isCrop()) {
            return super.animateTransform(hash);
        }

        if (!ViewCompat.isLaidOut(this) && getWidth() + getHeight() == 0) {
            setTransform(hash);
            return null;
        }

        return getScaleAnimateTransform(hash);
    }

    protected void constructChildren() {
        super.constructChildren();

        // hasChanged is false, so an existing child is not reloaded; only a missing child is
        // created and loaded.
        if (!isAllocated) {
            return;
        }

        loadImage(false);
    }

    public void dealloc() {
        PSCImageLoaderUtil.unload(imageView);
        super.dealloc();
    }

    /**
     * The border is drawn after the children so it sits over the image. The rectangle is inset by
     * half the stroke width so the stroke stays inside the bounds: a weight of 4 insets by 2, and
     * the stroke spreads 2 on each side.
     */
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (borderWeight != 0) {
            canvas.drawPath(buildInsetShapePath(borderPath, borderWeight), buildBorderPaint(borderPaint));
        }
    }

    /**
     * Returning false when interaction is disabled keeps touches from this view and all of its
     * children.
     */
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        if (!getUserInteraction()) {
            return false;
        }

        return super.dispatchTouchEvent(motionEvent);
    }

    public String getSource() {
        return source;
    }

    /**
     * For a non-crop view asked for states, the height comes from statesInfo and falls back to the
     * superclass when statesInfo is missing.
     */
    protected int getTransformHeight(Boolean useStates) {
        if (!isCrop() && useStates) {
            HashMap hash = (HashMap) data.get("statesInfo");
            if (hash != null) {
                return ((Number) hash.get("height")).intValue();
            }
        }

        return super.getTransformHeight(useStates);
    }

    /**
     * Current transform width over the states width; for example 300 against 600 gives 0.5.
     */
    protected float getTransformRatioX() {
        if (!isCrop()) {
            return (float) getTransformWidth(false) / (float) getTransformWidth();
        }

        return super.getTransformRatioX();
    }

    protected float getTransformRatioY() {
        if (!isCrop()) {
            return (float) getTransformHeight(false) / (float) getTransformHeight();
        }

        return super.getTransformRatioY();
    }

    protected int getTransformWidth(Boolean useStates) {
        if (!isCrop() && useStates) {
            HashMap hash = (HashMap) data.get("statesInfo");
            if (hash != null) {
                return ((Number) hash.get("width")).intValue();
            }
        }

        return super.getTransformWidth(useStates);
    }

    /**
     * True only when statesInfo exists and its "multiCrop" value is true.
     */
    protected boolean isCrop() {
        return data.get("statesInfo") != null && (Boolean) ((HashMap) data.get("statesInfo")).get("multiCrop");
    }

    /**
     * A cropping shape or a non-zero radius replaces the parent's canvas handling with a clip to
     * the shape path.
     */
    protected void manipulateCanvas(Canvas canvas) {
        if (croppingPath != null || cornerRadius != 0) {
            canvas.clipPath(buildShapePath(clipPath));
        } else {
            super.manipulateCanvas(canvas);
        }
    }

    /**
     * A null or empty hash clears the border, and dispatchDraw skips a zero weight. No redraw is
     * requested here.
     */
    public void setBorder(LinkedHashMap hash) {
        if (hash != null && hash.size() > 0) {
            borderWeight = ((Number) hash.get("weight")).floatValue();
            borderColor = getColorFromHash(hash);
        } else {
            borderWeight = 0;
            borderColor = 0;
        }
    }

    public void setBorderColor(int color) {
        this.borderColor = color;
    }

    public void setBorderWeight(float value) {
        this.borderWeight = value;
    }

    /**
     * Boxed overload; unlike the int overload, it also requests a redraw.
     */
    public void setCornerRadius(Integer value) {
        this.cornerRadius = value;
        invalidate();
    }

    /**
     * With an empty crop, the child takes the transform size at the origin with scale 1. Otherwise
     * the child is sized to the states size, placed at left/top and scaled by the crop ratio. For
     * example, states width 400 and crop width 200 give a 400-wide child at scale 0.5, so 200
     * pixels show. The pivot at 0 keeps scaling anchored at the top-left corner.
     */
    public void setCrop(final LinkedHashMap value) {
        crop = value;

        if (imageView == null) {
            return;
        }

        final boolean isCropEmpty = value == null || value.size() == 0;
        final int cropWidth = isCropEmpty ? getTransformWidth() : getCropWidth(true);
        final int cropHeight = isCropEmpty ? getTransformHeight() : getCropHeight(true);
        final int cropX = isCropEmpty ? 0 : ((Number) value.get("left")).intValue();
        final int cropY = isCropEmpty ? 0 : ((Number) value.get("top")).intValue();
        final float cropScaleX = isCropEmpty ? 1 : getCropTransformRatioX();
        final float cropScaleY = isCropEmpty ? 1 : getCropTransformRatioY();

        // The layout params are the ones set in createImageView, so this must run after the
        // view is added.
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = cropWidth;
        params.height = cropHeight;

        imageView.setLayoutParams(params);
        imageView.setX(cropX);
        imageView.setY(cropY);
        imageView.setScaleX(cropScaleX);
        imageView.setScaleY(cropScaleY);

        setCroppingPath(value);
    }

    /**
     * "ellipse" builds a circle whose bounds run from 0 to 100, "path" parses the SVG "content",
     * and any other type or an empty map clears the shape. pathBounds is left as it was when the
     * shape is cleared, but it is then unused.
     */
    public void setCroppingPath(LinkedHashMap path) {
        if (!(path == null || path.size() == 0)) {
            String type = (String) path.get("type");
            switch (type) {
                case "ellipse":
                    croppingPath = new Path();
                    croppingPath.addCircle(50, 50, 50, Path.Direction.CCW);
                    croppingPath.close();
                    break;
                case "path":
                    croppingPath = PSCSVGParser.getPath((String) path.get("content"));
                    break;
                default:
                    croppingPath = null;
                    break;
            }
        } else {
            croppingPath = null;
        }
        if (croppingPath != null) {
            pathBounds = new RectF();
            croppingPath.computeBounds(pathBounds, true);
        }
    }

    public void setSource(String value) {
        // Setting the same non-null string again counts as unchanged, so an existing child is not
        // reloaded.
        Boolean hasChanged = source == null || !source.equals(value);
        source = value;

        // Before allocation the source is only stored, and alloc loads it later.
        if (!isAllocated) {
            return;
        }

        loadImage(hasChanged);
    }

    public void unload() {
        super.unload();
        removeImageView();
    }

    /**
     * The loader is released on the calling thread, while detaching the child and clearing the
     * field happen on the UI thread.
     */
    private void removeImageView() {
        PSCImageLoaderUtil.unload(imageView);
        if (imageView != null) {
            PSCThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeView(imageView);
                    imageView = null;
                }
            });
        }
    }

    /**
     * With no child yet, the child is created and loaded on the UI thread whatever hasChanged
     * says. An existing child reloads only on change, on the calling thread.
     */
    private void loadImage(Boolean hasChanged) {
        final Runnable loader = new Runnable() {
            @Override
            public void run() {
                PSCImageLoaderUtil.load(imageView, source, getTransformWidth(), getTransformHeight(), new PSCImageLoaderUtil.PSCImageLoadListener() {
                    @Override
                    public void onLoadFailed(Exception e) {
                        PSCDebug.log().e(e, "Image load failed (%s): %s", getProxyId(), source);
                        // A failure finishes the promise as failed only when memory is short.
                        // isAllocated is cleared, so setSource stops loading until alloc runs
                        // again.
                        if (!PSCDeviceUtil.isEnoughMemoryAvailable(0, PSCPriority.IMMEDIATE)) {
                            finishPromise(false, mPriority);
                        }

                        isAllocated = false;
                    }

                    @Override
                    public void onLoadSuccess(Bitmap bitmap) {
                        PSCDebug.log().v("Image Loaded (%s): %s", getProxyId(), source);
                        // The bitmap size is divided by 1048576 (2^20) before the memory check. A
                        // null bitmap counts as success.
                        if (bitmap == null || PSCDeviceUtil.isEnoughMemoryAvailable(PSCImageLoaderUtil.getBitmapSize(bitmap) / 1048576, mPriority)) {
                            finishPromise(true, mPriority);
                        } else {
                            finishPromise(false, mPriority);
                        }
                    }
                }, mPriority);
            }
        };

        if (imageView == null) {
            PSCThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    createImageView();
                    loader.run();
                }
            });
        } else if (hasChanged) {
            loader.run();
        }
    }

    private Path buildShapePath(Path reuse) {
        return buildInsetShapePath(reuse, 0);
    }

    public void setCornerRadius(int value) {
        this.cornerRadius = value;
    }

    /**
     * A cropping shape is scaled from its bounds to the current size and ignores the inset; for
     * example 100x100 bounds in a 300x200 view scale by 3 and 2. Without a shape, a rectangle
     * rounded by cornerRadius is inset by half the inset on every side.
     */
    private Path buildInsetShapePath(Path reuse, float inset) {
        final float halfInsetSize = inset / 2;
        // A reused path is reset first so earlier contours do not build up.
        Path path = reuse == null ? new Path() : reuse;
        if (reuse != null) {
            path.reset();
        }

        if (croppingPath != null) {
            Matrix matrix = new Matrix();
            matrix.setScale(getCurrentWidth() / pathBounds.width(), getCurrentHeight() / pathBounds.height());
            croppingPath.transform(matrix, path);
        } else {
            path.addRoundRect(
                    new RectF(halfInsetSize, halfInsetSize, getCurrentWidth() - halfInsetSize, getCurrentHeight() - halfInsetSize),
                    cornerRadius,
                    cornerRadius,
                    Path.Direction.CW
            );
        }
        return path;
    }

    /**
     * With useStates, the statesInfo width is preferred. The fallback reads the crop map, which
     * must then be non-null.
     */
    private int getCropWidth(Boolean useStates) {
        if (useStates) {
            HashMap hash = (HashMap) data.get("statesInfo");
            if (hash != null) {
                return ((Number) hash.get("width")).intValue();
            }
        }

        return ((Number) crop.get("width")).intValue();
    }

    private Paint buildBorderPaint(Paint reuse) {
        Paint paint = reuse == null ? new Paint() : reuse;
        if (reuse != null) {
            paint.reset();
        }

        paint.setColor(borderColor);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(borderWeight);
        paint.setStyle(Paint.Style.STROKE);

        return paint;
    }

    // Creates and attaches the image view if it does not exist yet
    private void createImageView() {
        // Bound data uses CENTER_CROP, which fills and trims; otherwise FIT_XY stretches the
        // image. A pivot of 0 makes the scale set in setCrop and animateCrop anchor at the
        // top-left, matching their X/Y offsets, and setCrop applies any crop stored earlier.
        if (imageView == null) {
            imageView = new ImageView(getContext());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(
                    data.containsKey("binded") ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_XY
            );
            imageView.setPivotX(0);
            imageView.setPivotY(0);
            addView(imageView);
            setCrop(crop);
        }
    }

    private int getCropHeight(Boolean useStates) {
        if (useStates) {
            HashMap hash = (HashMap) data.get("statesInfo");
            if (hash != null) {
                return ((Number) hash.get("height")).intValue();
            }
        }

        return ((Number) crop.get("height")).intValue();
    }
}
