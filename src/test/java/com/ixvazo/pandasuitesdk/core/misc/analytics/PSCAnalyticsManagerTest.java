/*
 * End-to-end test that analytics events from the SDK, a download, and from a project, a tap, reach
 * the providers that the current channel configures. It synchronizes a channel built from link
 * parameters, makes it current, then signs in, downloads and displays a publication, and taps a
 * unit. Afterwards it polls the Mixpanel client's local SQLite queue until it finds the expected
 * event names and the URL-encoded referring link.
 */
package com.ixvazo.pandasuitesdk.core.misc.analytics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvazo.pandasuitesdk.core.channels.PSCChannelInternal;
import com.ixvazo.pandasuitesdk.core.ui.activity.PSCProjectFolderActivity;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCUnitEventsTest;
import com.ixvazo.pandasuitesdk.external.IPSCChannel;
import com.ixvazo.pandasuitesdk.external.IPSCPublication;
import com.ixvazo.pandasuitesdk.external.PSCChannelTest;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDownloadTest;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;
import com.ixvazo.pandasuitesdk.test.PSCTestServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PSCAnalyticsManagerTest {
    @Test
    public void eventsOfTheSdkAndOfAProjectReachTheChannelsProviders() throws Exception {
        PSCTestServer.get();
        AppCompatActivity host = PSCTestHost.start();
        IPSCChannel channel = PSCChannelInternal.getChannel(new JSONObject()
                .put(":channel_id", "channel-demo").put(":channel_token", "channel-token")
                .put("~referring_link", "https://example.com/invite"));
        // The test requires synchronize to return null before continuing.
        assertNull(PSCChannelTest.synchronize(channel));
        // the current channel's configuration registers one Google and one Mixpanel provider, and
        // the link that brought the channel is their referrer
        PSCChannelInternal.setCurrentChannel(channel);
        // Right after it is set, the manager must report no change for this channel.
        assertFalse(PSCAnalyticsManager.getInstance().hasChangedForChannel(channel));

        IPSCPublication publication = PSCPublicationDownloadTest.signInAndSynchronize("pub-sample");
        PSCPublicationDownloadTest.download(publication);
        final PSCProjectFolderActivity viewer = PSCPublicationDisplayTest.display(host, publication);
        // The unit appears only after the displayed project builds it, so the tap waits for it.
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return viewer.getProject().manager.getView("cover-next") != null;
            }
        });
        PSCUnitEventsTest.gesture((View) viewer.getProject().manager.getView("cover-next"), 0);

        // the Mixpanel client queues its hits in its own database until it can send them
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String events = mixpanelEvents();
                // The Download event comes from the SDK, Next and User Interaction from the tap,
                // and the encoded referring link must be attached to the queued data.
                return events.contains("\"Download\"") && events.contains("\"Next\"") && events.contains("User Interaction")
                        && events.contains("example.com%2Finvite");
            }
        });
    }

    /**
     * Joins the data column of every row in the client's events table. It returns an empty string
     * while the database file is missing or cannot be queried yet, so the polling loop keeps
     * waiting.
     */
    private static String mixpanelEvents() {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("mixpanel");
        if (!file.exists()) {
            return "";
        }
        StringBuilder events = new StringBuilder();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT data FROM events", null)) {
            while (cursor.moveToNext()) {
                events.append(cursor.getString(0));
            }
        } catch (RuntimeException notYetCreated) {
            return "";
        }
        return events.toString();
    }
}
