/*
 * Turns each incoming push message into a system notification that opens the app's launch
 * activity. The text comes from the message extra of the data bundle. The title and icon come from
 * the app's label and icon, falling back to a built-in icon and a fixed title when the application
 * info cannot be read. A missing context, package manager, launch intent, pending intent or
 * notification manager ends the call without a notification.
 */
package com.ixvazo.pandasuitesdk.core.misc.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.ixvazo.pandasuitesdk.R;
import com.ixvazo.pandasuitesdk.core.utils.PSCApplicationUtil;
import com.google.android.gms.gcm.GcmListenerService;

public class PSCGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {

        // Get message
        final String message = data.getString("message");

        final Context context = getApplicationContext();
        if (context == null) {
            return;
        }

        // Get package manager
        final PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return;
        }

        final Intent launchIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null) {
            return;
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and updates its extras
        // each time.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (contentIntent == null) {
            return;
        }

        // Defaults
        int icon = R.drawable.psc_icon_info40dp;
        String title = ":-)";

        // Get application info
        ApplicationInfo info = null;
        try {
            // Any lookup failure is swallowed and leaves info null, which keeps the defaults.
            info = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (Exception ex) {
        }

        // Get specific icon and title
        if (info != null) {
            icon = info.icon;
            title = (String)packageManager.getApplicationLabel(info);
        }

        // Get notification manager
        final NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification channel ID is the application ID, and the fixed notification ID 1 means
        // each new message replaces the notification shown before it.
        if (notificationManager == null) {
            return;
        }

        // Build notification
        final Notification notification = new NotificationCompat.Builder(this, PSCApplicationUtil.getApplicationId())
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(contentIntent)
                .build();

        // Send notification
        notificationManager.notify(1, notification);
    }
}
