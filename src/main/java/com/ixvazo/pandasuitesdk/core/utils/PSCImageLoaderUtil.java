/*
 * Wraps Glide to load a path into an ImageView as a bitmap, to clear Glide's memory and disk
 * caches, and to work out downscaled sizes that keep a decoded bitmap within the device's maximum
 * texture size. Every load goes through the six-argument load. That method builds the request on a
 * background thread via PSCThreadUtil, then hands it back to the UI thread for into(). Glide is
 * always fetched with the global context from PSCActivityUtil, so that context must be set before
 * these methods run.
 */
package com.ixvazo.pandasuitesdk.core.utils;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.ixvazo.pandasuitesdk.core.pool.PSCPriority;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.util.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PSCImageLoaderUtil {

	/**
	 * Callback for load: onLoadSuccess gets the decoded bitmap, or null when the path was null;
	 * onLoadFailed gets Glide's exception, which may itself be null.
	 */
	public interface PSCImageLoadListener{
		void onLoadSuccess(Bitmap resource);
		void onLoadFailed(Exception e);
	}

	/**
	 * Maps SDK priorities one-to-one onto Glide's; any unmatched value falls back to NORMAL.
	 */
	private static Priority toGlidePriority(PSCPriority priority) {
		switch (priority) {
			case LOW:
				return Priority.LOW;
			case NORMAL:
				return Priority.NORMAL;
			case HIGH:
				return Priority.HIGH;
			case IMMEDIATE:
				return Priority.IMMEDIATE;
			default:
				return Priority.NORMAL;
		}
	}

	/**
	 * The memory clear and the disk clear run on different threads, so they may complete in either
	 * order.
	 */
	public static void clearCaches()  {
		clearMemoryCache(false);
		clearDiskCache();
	}

	public static void clearDiskCache() {
		// Glide's disk cache clear must not run on the main thread, hence the background hop.
		PSCThreadUtil.runOnBackgroundThread(new Runnable() {
			@Override
			public void run() {
				Glide.get(PSCActivityUtil.getGlobalContext()).clearDiskCache();
			}
		});
	}

	public static void clearMemoryCache(boolean gc) {
		// Glide's memory clear must run on the main thread; the optional gc is requested right
		// after posting, possibly before the clear has run.
		PSCThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Glide.get(PSCActivityUtil.getGlobalContext()).clearMemory();
			}
		});
		if (gc) gc(false);
	}

	public static void gc(boolean finalize) {
		System.gc();
		if (finalize) System.runFinalization();
	}

	/**
	 * Returns the bytes the bitmap occupies, or 0 for null. From KitKat the allocation size is
	 * used, falling back to height times row bytes if that call throws a NullPointerException;
	 * older versions use Glide's own size helper.
	 */
	public static int getBitmapSize(Bitmap bitmap) {
		if (bitmap != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				try {
					return bitmap.getAllocationByteCount();
				} catch (NullPointerException e) {
					return bitmap.getHeight() * bitmap.getRowBytes();
				}
			}
			return Util.getBitmapByteSize(bitmap);
		}

		return 0;
	}

	/**
	 * Returns null when both sides already fit in maxPixel; otherwise the longer side becomes
	 * maxPixel and the other is scaled in proportion and truncated. Example: 4000x3000 with
	 * maxPixel 2048 gives a factor of 1.953125 and a size of 2048x1536. Equal sides take the
	 * height branch.
	 */
	public static Point getDownscaleSize(int originalWidth, int originalHeight, int maxPixel) {
		if (originalWidth <= maxPixel && originalHeight <= maxPixel)
			return null;

		if (originalWidth > originalHeight) {
			float scaled = (float)originalWidth / (float)maxPixel;
			return new Point(maxPixel, (int)((float)originalHeight / scaled));

		} else {
			float scaled = (float)originalHeight / (float)maxPixel;
			return new Point((int)((float)originalWidth / scaled), maxPixel);
		}
	}

	/**
	 * Matches urls ending with -&lt;density&gt;x_&lt;fit|fill&gt;_&lt;width&gt;_&lt;height&gt;,
	 * optionally followed by _&lt;width&gt;x&lt;height&gt;.
	 */
	private static final Pattern SIZED_URL_PATTERN = Pattern.compile(".*-([12])x_(fit|fill)_([0-9]+)_([0-9]+)(_([0-9]+)x([0-9]+))?");

	/**
	 * Reads the size encoded in a url and downscales it like getDownscaleSize; a url that doesn't
	 * match gives null. When the trailing _WxH group is present it wins over the fit/fill pair,
	 * and either pair is multiplied by the density. Example: a url ending -2x_fit_800_600 with
	 * maxPixel 1024 gives 1600x1200, then 1024x768.
	 */
	public static Point getDownscaleSizeWithUrl(String url, int maxPixel) {
		Matcher matcher = SIZED_URL_PATTERN.matcher(url);

		if (matcher.matches()) {
			int pixelDensity = Integer.valueOf(matcher.group(1));
			int width, height;

			if (matcher.group(5) != null) {
				width = pixelDensity * Integer.valueOf(matcher.group(6));
				height = pixelDensity * Integer.valueOf(matcher.group(7));
			} else {
				width = pixelDensity * Integer.valueOf(matcher.group(3));
				height = pixelDensity * Integer.valueOf(matcher.group(4));
			}

			return getDownscaleSize(width, height, maxPixel);
		}

		return null;
	}

	/**
	 * Only debug builds get a custom Glide instance, with verbose logging; other builds keep
	 * Glide's default setup.
	 */
	public static void init() {
		if (PSCApplicationUtil.isAppDebug()) {
			GlideBuilder builder = new GlideBuilder();
			builder.setLogLevel(Log.VERBOSE);
			Glide.init(PSCActivityUtil.getGlobalContext(), builder);
		}
	}

	/**
	 * Width and height of -1 never exceed the texture limit, so no size override is applied.
	 */
	public static void load(final ImageView imageView, final String imagePath) {
		load(imageView, imagePath, -1, -1, null, PSCPriority.NORMAL);
	}

	public static void unload(ImageView imageView) {
		if (imageView != null) {
			Glide.with(PSCActivityUtil.getGlobalContext())
					.clear(imageView);
		}
	}

	public static void load(final ImageView imageView, final String imagePath, final int width, final int height) {
		load(imageView, imagePath, width, height, null, PSCPriority.NORMAL);
	}

	public static void load(final ImageView imageView, final String imagePath, final int width, final int height, final PSCImageLoadListener listener) {
		load(imageView, imagePath, width, height, listener, PSCPriority.NORMAL);
	}

	/**
	 * The request is built off the UI thread and only into() is posted back, because Glide binds a
	 * view target on the main thread. A null imageView does nothing, and no listener is called.
	 */
	public static void load(final ImageView imageView, final String imagePath, final int width, final int height, final PSCImageLoadListener listener, final PSCPriority priority) {

		if (imageView != null) {

			PSCThreadUtil.runOnBackgroundThread(new Runnable() {
				@Override
				public void run() {
					if (imagePath != null) {
						final RequestBuilder<Bitmap> builder = Glide.with(PSCActivityUtil.getGlobalContext()).asBitmap();
						RequestOptions options = new RequestOptions().priority(toGlidePriority(priority));
						// The size is overridden only when a requested side exceeds the max
						// texture size; smaller or -1 sizes load at Glide's default size.
						if (width > PSCDeviceUtil.getMaxTextureSize() || height > PSCDeviceUtil.getMaxTextureSize()) {
							Point downscaleSize = getDownscaleSize(width, height, PSCDeviceUtil.getMaxTextureSize());
							if (downscaleSize != null) options = options.override(downscaleSize.x, downscaleSize.y);
						}
						final RequestBuilder request = (listener != null) ? builder.apply(options).listener(new RequestListener<Bitmap>() {

							// Returning false in both callbacks lets Glide carry on with its
							// normal handling, so the bitmap is still set on the view.
							@Override
							public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
								listener.onLoadSuccess(resource);
								return false;
							}

							@Override
							public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
								listener.onLoadFailed(e);
								return false;
							}

						}).load(PSCAssetsUtil.getFilePath(imagePath)) :
								builder.apply(options).load(PSCAssetsUtil.getFilePath(imagePath));
						PSCThreadUtil.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								request.into(imageView);
							}
						});
					} else {
						// A null path clears the view and reports success with a null bitmap; this
						// callback is not posted to the UI thread.
						unload(imageView);
						if (listener != null) listener.onLoadSuccess(null);
					}
				}
			});

		}

	}

}
