/*
 * Reduces urls to parts of their structure using android.net.Uri.
 */
package com.ixvazo.pandasuitesdk.core.utils;

import android.net.Uri;

import java.util.Locale;

public class PSCUrlUtil {

	/**
	 * Keeps scheme, host and path, and drops port, user info, query and fragment; a missing part
	 * is formatted as the text null.
	 */
	public static String getCleanUrlString(String url) {
		if (url != null) {
			final Uri uri = Uri.parse(url);
			return uri != null ? String.format(Locale.ENGLISH, "%s://%s%s", uri.getScheme(), uri.getHost(), uri.getPath()) : null;
		}
		return null;
	}

	public static String getCleanUrlStringWithoutScheme(String url) {
		if (url != null) {
			final Uri uri = Uri.parse(url);
			return uri != null ? String.format(Locale.ENGLISH, "%s%s", uri.getHost(), uri.getPath()) : null;
		}
		return null;
	}

	/**
	 * Returns only the last path segment, or null when the path is empty.
	 */
	public static String getReduceUrlString(String url) {
		if (url != null) {
			final Uri uri = Uri.parse(url);
			return uri != null ? uri.getLastPathSegment() : null;
		}
		return null;
	}

}
