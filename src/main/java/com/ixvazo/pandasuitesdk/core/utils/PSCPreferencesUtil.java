/*
 * Reads and writes booleans, ints and strings in one private SharedPreferences file named by
 * PSC_VIEWER_PREFS_KEY, through the global context from PSCActivityUtil. Without that context, the
 * setters and remove do nothing and the getters return their default. Writes use apply, so they
 * reach memory at once and disk asynchronously.
 */
package com.ixvazo.pandasuitesdk.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PSCPreferencesUtil {
	
	private static final String PSC_VIEWER_PREFS_KEY = "com.ixvazo.pandasuitesdk.prefs";

	/**
	 * Missing keys read as false here, as -1 from getInt and as null from getString, so a stored
	 * -1 int reads the same as a missing one.
	 */
	public static Boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public static int getInt(String key) {
		return getInt(key, -1);
	}

	public static String getString(String key) {
		return getString(key, null);
	}

	/**
	 * Each call opens its own editor and applies a single change; nothing is batched.
	 */
	public static void remove(String key) {
		Context context = PSCActivityUtil.getGlobalContext();
		if (context != null) {
			SharedPreferences.Editor editor = context.getSharedPreferences(PSC_VIEWER_PREFS_KEY, Context.MODE_PRIVATE).edit();
			editor.remove(key);
			editor.apply();
		}
	}

	public static void setBoolean(String key, Boolean value) {
		Context context = PSCActivityUtil.getGlobalContext();
		if (context != null) {
			SharedPreferences.Editor editor = context.getSharedPreferences(PSC_VIEWER_PREFS_KEY, Context.MODE_PRIVATE).edit();
			editor.putBoolean(key, value);
			editor.apply();
		}
	}

	public static void setInt(String key, int value) {
		Context context = PSCActivityUtil.getGlobalContext();
		if (context != null) {
			SharedPreferences.Editor editor = context.getSharedPreferences(PSC_VIEWER_PREFS_KEY, Context.MODE_PRIVATE).edit();
			editor.putInt(key, value);
			editor.apply();
		}
	}

	public static void setString(String key, String value) {
		Context context = PSCActivityUtil.getGlobalContext();
		if (context != null) {
			SharedPreferences.Editor editor = context.getSharedPreferences(PSC_VIEWER_PREFS_KEY, Context.MODE_PRIVATE).edit();
			editor.putString(key, value);
			editor.apply();
		}
	}

	public static Boolean getBoolean(String key, Boolean defaultValue) {
		Context context = PSCActivityUtil.getGlobalContext();
		return context != null ? context.getSharedPreferences(PSC_VIEWER_PREFS_KEY, Context.MODE_PRIVATE).getBoolean(key, defaultValue) : defaultValue;
	}

	/**
	 * If the key holds a value of another type, SharedPreferences throws ClassCastException rather
	 * than returning the default.
	 */
	public static int getInt(String key, int defaultValue) {
		Context context = PSCActivityUtil.getGlobalContext();
		return context != null ? context.getSharedPreferences(PSC_VIEWER_PREFS_KEY, Context.MODE_PRIVATE).getInt(key, defaultValue) : defaultValue;
	}

	public static String getString(String key, String defaultValue) {
		Context context = PSCActivityUtil.getGlobalContext();
		return context != null ? context.getSharedPreferences(PSC_VIEWER_PREFS_KEY, Context.MODE_PRIVATE).getString(key, defaultValue) : defaultValue;
	}
	
}
