/*
 * Glide bitmap transformation that draws the source image into a rounded rectangle of the same
 * size, inset by margin on every side. It can also stroke that outline with a border. equals,
 * hashCode and the disk cache key all derive from the four settings. Glide therefore treats two
 * instances with equal settings as one transformation and shares cached output between them.
 */
package com.ixvazo.pandasuitesdk.core.misc.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Glide transformation that clips a bitmap to a rounded rectangle inset by margin and strokes its
 * edge with a border of the given colour and width (all sizes in pixels).
 */
public class RoundedCornersTransformation extends BitmapTransformation {
    private final int radius;
    private final int margin;
    private final String borderColor;
    private final int borderWidth;

    /**
     * The Context is not kept; only the four drawing settings are stored.
     */
    public RoundedCornersTransformation(Context context, int radius, int margin, String borderColor, int borderWidth) {
        this.radius = radius;
        this.margin = margin;
        this.borderColor = borderColor;
        this.borderWidth = borderWidth;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        // The output takes the source's size, not outWidth and outHeight. It is taken from Glide's
        // bitmap pool rather than newly allocated.
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        result.setHasAlpha(true);

        Canvas canvas = new Canvas(result);
        // With a 100x80 source and margin 4, the shape spans from 4,4 to 96,76, and only that
        // rounded area is painted.
        RectF rect = new RectF(margin, margin, width - margin, height - margin);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader maps the source at its own coordinates, so the image is clipped by the shape,
        // not scaled into it.
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, radius, radius, paint);

        if (borderWidth > 0) {
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            // borderColor is parsed only when a border is drawn. It must then be a string
            // Color.parseColor accepts, such as '#RRGGBB'.
            border.setColor(Color.parseColor(borderColor));
            // The stroke is centred on the outline, so half the border width falls outside the
            // shape, into the margin.
            border.setStrokeWidth(borderWidth);
            canvas.drawRoundRect(rect, radius, radius, border);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RoundedCornersTransformation)) {
            return false;
        }
        RoundedCornersTransformation other = (RoundedCornersTransformation) o;
        return other.radius == radius && other.margin == margin && other.borderWidth == borderWidth && other.borderColor.equals(borderColor);
    }

    @Override
    public int hashCode() {
        return key().hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The key lists all four settings. Radius 8, margin 2, colour '#FFFFFF' and width 1 give
        // 'RoundedCornersTransformation(8,2,#FFFFFF,1)'.
        messageDigest.update(key().getBytes(StandardCharsets.UTF_8));
    }

    private String key() {
        return "RoundedCornersTransformation(" + radius + "," + margin + "," + borderColor + "," + borderWidth + ")";
    }
}
