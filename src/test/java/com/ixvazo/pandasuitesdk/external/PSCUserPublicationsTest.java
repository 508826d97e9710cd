/*
 * Tests that synchronizing the free user's publication list follows the server, with changes made
 * by editing the copied backend.json and republishing, and that confirming a sharing adds the
 * publication as shared. publications() reduces the list to a sorted map of id to shared flag, so
 * the comparisons ignore list order. setUp resets the server data, so the edits made by one test
 * do not reach the next.
 */
package com.ixvazo.pandasuitesdk.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixvazo.pandasuitesdk.core.publications.PSCPublicationsManager;
import com.ixvazo.pandasuitesdk.stubserver.PSCStubServer;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;
import com.ixvazo.pandasuitesdk.test.PSCTestServer;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PSCUserPublicationsTest {
    private IPSCUser user;
    /**
     * The same server instance that PSCTestServer keeps for the whole run; publish goes through
     * it.
     */
    private PSCStubServer server;

    /** Publication id -> shared flag, as the user's list has it now. */
    private TreeMap<String, Boolean> publications() {
        // A TreeMap sorts by id, so assertEquals compares content alone; two entries with one id
        // would collapse into one.
        TreeMap<String, Boolean> result = new TreeMap<>();
        for (IPSCPublication publication : user.getPublications()) {
            // The id is read through the manager's model of each publication.
            result.put(PSCPublicationsManager.getInstance().getModel(publication).getId(), publication.isShared());
        }
        return result;
    }

    /**
     * The same wait as in PSCPublicationDownloadTest's helper, without signing in again.
     */
    private void synchronize() {
        final boolean[] done = {false};
        user.synchronize(new IPSCUser.PSCUserSynchronizeCallback() {
            @Override
            public void onComplete() {
                done[0] = true;
            }
        }, true);
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
    }

    @Before
    public void setUp() {
        server = PSCTestServer.get();
        PSCTestHost.start();
        user = PSCUserTest.signIn("free@example.com", "free-pass");
    }

    @Test
    public void synchronizeMergesSharedAndDropped() throws Exception {
        synchronize();
        TreeMap<String, Boolean> expected = new TreeMap<>();
        expected.put("pub-sample", false);
        expected.put("pub-shared", true);
        assertEquals(expected, publications());
        // Kept so the check after the republish can show that the date changed.
        long date = PSCPublicationsManager.getInstance().getPublication("pub-sample").getUpdatedDate();

        // the shared publication is dropped on the server and re-dated: the list follows
        File backend = new File(PSCTestServer.data(), "backend.json");
        String data = FileUtils.readFileToString(backend, StandardCharsets.UTF_8);
        // The replace only matches this exact spacing in backend.json. If the text differs,
        // nothing changes and the check that pub-shared was dropped fails.
        FileUtils.writeStringToFile(backend, data.replace("\"shared_publications\": [\"pub-shared\"]", "\"shared_publications\": []"), StandardCharsets.UTF_8);
        // Republishing on the server gives pub-sample its new updated date.
        server.publish("pub-sample");
        synchronize();
        expected.remove("pub-shared");
        assertEquals(expected, publications());
        assertNotEquals(date, PSCPublicationsManager.getInstance().getPublication("pub-sample").getUpdatedDate());

        // nothing is downloaded yet, so the cached list is empty and cleaning it keeps the list
        assertTrue(user.getPublicationsCached().isEmpty());
        user.cleanPublicationsCache();
        assertEquals(expected, publications());
    }

    @Test
    public void confirmingASharingAddsThePublication() throws Exception {
        synchronize();
        // The publication, the invited email and the token that the server data expects for this
        // sharing.
        JSONObject sharing = new JSONObject().put("publicationId", "pub-gift").put("email", "free@example.com").put("token", "gift-token");
        assertTrue(user.isSharingValid(sharing));

        PSCUserTest.Result wrongToken = new PSCUserTest.Result();
        // The copy made through toString keeps the forged token out of sharing, since put changes
        // a JSONObject in place.
        user.confirmSharing(new JSONObject(sharing.toString()).put("token", "forged"), wrongToken);
        // A wrong token is reported as Unknown, not as a distinct type.
        assertEquals(PSCException.PSCExceptionType.Unknown, wrongToken.await().error.getType());

        PSCUserTest.Result confirmed = new PSCUserTest.Result();
        user.confirmSharing(sharing, confirmed);
        assertNull(confirmed.await().error);
        synchronize();
        assertEquals(Boolean.TRUE, publications().get("pub-gift"));
        // A sharing that is already confirmed is no longer valid.
        assertFalse(user.isSharingValid(sharing));
    }
}
