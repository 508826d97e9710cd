/*
 * Reports whether the device currently has a connected active network. When there is no active
 * network it returns false.
 */
package com.ixvazo.pandasuitesdk.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class PSCConnectionUtil {
    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) PSCActivityUtil.getGlobalContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
