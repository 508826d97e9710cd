/*
 * Gives fixed status colours for error, notify, success and warning. Each hex string is parsed on
 * every call into an opaque ARGB int.
 */
package com.ixvazo.pandasuitesdk.core.utils;

import android.graphics.Color;

public class PSCColorUtil {
    public static int getError() {
        return Color.parseColor("#f4635b");
    }

    public static int getNotify() {
        return Color.parseColor("#1895fb");
    }

    public static int getSuccess() {
        return Color.parseColor("#48c17b");
    }

    public static int getWarning() {
        return Color.parseColor("#f19251");
    }
}
