package com.ixvazo.pandasuitesdk.core.utils;

import android.content.Context;

public class PSCResourceUtil {
	
	/**
	 * An unknown key resolves to id 0, which makes the getString(int) call throw
	 * Resources.NotFoundException.
	 */
	public static String getString(String key) {
		Context context = PSCActivityUtil.getGlobalContext();
		if (context != null) {
			int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
			return getString(id);
		}
		return null;
	}
	
	public static String getString(int id) {
		String result = null;
		Context context = PSCActivityUtil.getGlobalContext();
		if (context != null) {
			result = context.getResources().getString(id);
		}
		return result;
	}

}
