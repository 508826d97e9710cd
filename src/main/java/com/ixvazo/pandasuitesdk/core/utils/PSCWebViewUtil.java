/*
 * Turns on web-view debugging options when the app runs in a debug mode.
 */
package com.ixvazo.pandasuitesdk.core.utils;

import android.os.Build;
import android.webkit.WebView;

import java.lang.reflect.Method;

public class PSCWebViewUtil {
	
	private static final String ALLOW_UNIVERSAL_ACCESS_FROM_FILE = "allow-universal-access-from-file";
	private static final String ANIMATABLE_XWALK_VIEW = "animatable-xwalk-view";
	private static final String REMOTE_DEBUGGING = "remote-debugging";
	
	/**
	 * With the XWalk debug flag set, XWalkPreferences is looked up by name and given the
	 * animatable-view and universal file-access settings, plus remote debugging in app debug
	 * builds. Any reflection failure is only printed. Otherwise, a debug app on KitKat or later
	 * enables WebView contents debugging.
	 */
	public static void init() {
		if (PSCApplicationUtil.isXWalkDebug()) {
			try {
	  			Class<?> xWalkPreferencesClass = Class.forName("org.xwalk.core.XWalkPreferences");
	  			Method setValueMethod = xWalkPreferencesClass.getDeclaredMethod("setValue", String.class, boolean.class);
	  			setValueMethod.invoke(null, ANIMATABLE_XWALK_VIEW, true);
				setValueMethod.invoke(null, ALLOW_UNIVERSAL_ACCESS_FROM_FILE, true);
				if (PSCApplicationUtil.isAppDebug()) {
					setValueMethod.invoke(null, REMOTE_DEBUGGING, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (PSCApplicationUtil.isAppDebug() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(true);
		} 
	}

}
