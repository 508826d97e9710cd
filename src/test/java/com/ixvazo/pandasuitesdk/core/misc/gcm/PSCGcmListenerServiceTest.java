/*
 * Checks that a push message handled by PSCGcmListenerService becomes a notification whose text is
 * the message and whose tap opens the host's launcher activity. A launcher is first registered
 * with Robolectric's package manager, which gives the service an activity to resolve.
 */
package com.ixvazo.pandasuitesdk.core.misc.gcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvazo.pandasuitesdk.external.PSCViewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PSCGcmListenerServiceTest {
    @Test
    public void aMessageBecomesANotificationThatOpensTheLaunchActivity() {
        PSCViewer.setApplication(RuntimeEnvironment.getApplication());
        Context context = RuntimeEnvironment.getApplication();
        // the host's launch activity
        ComponentName launcher = new ComponentName(context, AppCompatActivity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers the activity with a MAIN/LAUNCHER filter so the package manager can resolve it
        // as the launcher.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender").putExtra("message", "New issue out");
        // Creating the service and starting it with the receive intent delivers the message.
        Robolectric.buildService(PSCGcmListenerService.class, message).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is read back under id 1 from the shadow NotificationManager.
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("New issue out", shadowOf(notification).getContentText().toString());
        // The saved intent behind the notification's content intent must name the registered
        // launcher component.
        assertEquals(launcher, shadowOf(notification.contentIntent).getSavedIntent().getComponent());
    }
}
