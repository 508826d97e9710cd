/*
 * Checks that a publish on the stub server reaches a signed-in viewer. Once the server reports a
 * listener for the user, publishing the sample makes the viewer call onPublicationUpdated with the
 * same publication, whose updated date has changed.
 */
package com.ixvazo.pandasuitesdk.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.ixvazo.pandasuitesdk.stubserver.PSCStubServer;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;
import com.ixvazo.pandasuitesdk.test.PSCTestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * In a viewer build (IS_PANDA_VIEWER), the SDK listens to the global socket of the signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class PSCLiveUpdateTest {
    static {
        // The property is set in a static initializer so it is in place when the class loads,
        // before the test signs in.
        System.setProperty("psc.panda.viewer", "true");
    }

    @Test
    public void aPublishedPublicationReachesTheViewer() throws Exception {
        PSCStubServer server = PSCTestServer.get();
        PSCTestHost.start();
        final IPSCPublication publication = PSCPublicationDownloadTest.signInAndSynchronize("pub-sample");
        long before = publication.getUpdatedDate();

        final List<IPSCPublication> updated = new ArrayList<>();
        PSCViewer.getInstance().addPublicationDelegate(new PSCPublicationDelegateAdapter() {
            @Override
            public void onPublicationUpdated(IPSCPublication p) {
                updated.add(p);
            }
        });
        final PSCStubServer backend = server;
        // Publishing only after the server has a listener for "user-free" keeps the event from
        // being sent before anyone can receive it.
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return backend.isListening("user-free");
            }
        });
        server.publish("pub-sample");
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !updated.isEmpty();
            }
        });
        assertEquals(publication, updated.get(0));
        // The date is compared with the one read before the publish.
        assertNotEquals(before, publication.getUpdatedDate());
    }
}
