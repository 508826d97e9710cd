/*
 * Looks up the app package's string resources by name or by id through the global context,
 * returning null when that context is missing.
 */
package com.ixvazo.pandasuitesdk.core.utils;

import android.content.Context;

public class PSCResourceUtil {
	
	/**
	 * An unknown key resolves to id 0 and gives null.
	 */
	public static String getString(String key) {
		Context context = PSCActivityUtil.getGlobalContext();
		if (context != null) {
			int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
			return id != 0 ? getString(id) : null;
		}
		return null;
	}
	
	/**
	 * A nonexistent id makes Resources throw NotFoundException; the name overload avoids this by
	 * checking for id 0 first.
	 */
	public static String getString(int id) {
		String result = null;
		Context context = PSCActivityUtil.getGlobalContext();
		if (context != null) {
			result = context.getResources().getString(id);
		}
		return result;
	}

}
