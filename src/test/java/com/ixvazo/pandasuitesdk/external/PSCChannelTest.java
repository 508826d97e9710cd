/*
 * Checks how channels are built, synchronized against the stub test server and removed. A channel
 * comes from link data with plain or ":"-prefixed keys, or from the host's resources for the
 * default channel. Synchronizing then fills its name, publications, type, colours, styles and icon
 * from the server, or reports an error. Removal and synchronization both finish later, so the
 * tests wait on their results.
 */
package com.ixvazo.pandasuitesdk.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.net.Uri;

import com.ixvazo.pandasuitesdk.BuildConfig;
import com.ixvazo.pandasuitesdk.core.channels.PSCChannelInternal;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;
import com.ixvazo.pandasuitesdk.test.PSCTestServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PSCChannelTest {

    /**
     * Runs one synchronization and blocks until either callback has fired, then returns the
     * reported exception, or null on success. The one-element arrays let the anonymous callback
     * write results that this method reads afterwards. Both callbacks set done[0], so the wait
     * ends on failure as well as on success.
     */
    public static PSCException synchronize(IPSCChannel channel) {
        final PSCException[] error = {null};
        final boolean[] done = {false};
        channel.synchronize(new IPSCChannel.PSCChannelSynchronizeCallback() {
            @Override
            public void onComplete() {
                done[0] = true;
            }

            @Override
            public void onError(PSCException exception) {
                error[0] = exception;
                done[0] = true;
            }
        }, true);
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
        return error[0];
    }

    @Before
    public void setUp() {
        PSCTestServer.get();
        PSCTestHost.start();
    }

    @Test
    public void channelFromLinkDataSynchronizesAndIsRemoved() throws Exception {
        // the ":"-prefixed keys of a link stand for the plain ones
        IPSCChannel channel = PSCChannelInternal.getChannel(new JSONObject()
                .put(":channel_id", "channel-demo").put(":channel_token", "channel-token").put("channel_name", "Demo"));
        assertNull(synchronize(channel));

        // The server's answer replaces the link's "Demo" with "Demo channel", and its two
        // publications make the channel Multiple.
        assertEquals("Demo channel", channel.getName());
        assertEquals(2, channel.getPublications().size());
        assertEquals(IPSCChannel.PSCChannelType.Multiple, channel.getType());
        assertEquals(Color.parseColor("#1690F5"), channel.getColors().get("PandaAppearanceColorDefault"));
        // the icon's colour is one digit short, so it is left out
        assertFalse(channel.getColors().containsKey("PandaAppearanceColorIcon"));
        assertEquals(Uri.parse("http://127.0.0.1/logo.png"), channel.getStyles().get("PandaAppearanceStyleNavBarCenterView"));
        // The icon address is the data host followed by a resource path.
        assertEquals(BuildConfig.PSC_DATA_HOST + "/resource/icon-channel-2x_fill_200_200", channel.getIconUrl());
        assertTrue(PSCChannelInternal.getChannels().contains(channel));

        PSCChannelInternal.setCurrentChannel(channel);
        assertEquals(channel, PSCChannelInternal.getCurrentChannel());

        // Removal finishes later, so the test waits until the channel leaves the list rather than
        // checking at once.
        channel.remove();
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !PSCChannelInternal.getChannels().contains(channel);
            }
        });
    }

    @Test
    public void theHostsResourcesNameTheDefaultChannel() {
        IPSCChannel channel = PSCChannelInternal.getDefaultChannel();
        assertEquals("Home channel", channel.getName());
        assertNull(synchronize(channel));
        // A single publication here gives the Single type.
        assertEquals(IPSCChannel.PSCChannelType.Single, channel.getType());
        assertEquals(1, channel.getPublications().size());
        // the same channel each time
        assertEquals(channel, PSCChannelInternal.getDefaultChannel());
    }

    @Test
    public void aWrongTokenIsRefused() throws Exception {
        IPSCChannel channel = PSCChannelInternal.getChannel(new JSONObject()
                .put("channel_id", "channel-demo").put("channel_token", "forged").put("channel_name", "Demo"));
        // A forged token makes synchronize return an exception of type Unknown. A null return
        // would fail here with a NullPointerException.
        assertEquals(PSCException.PSCExceptionType.Unknown, synchronize(channel).getType());
    }
}
