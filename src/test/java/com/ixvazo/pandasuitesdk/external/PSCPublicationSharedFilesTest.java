/*
 * Checks that downloading a publication whose files are already on disk, after a download of
 * another publication of the same project, ends as downloaded without ever passing through
 * Downloading. The pro account is used, since its list holds both publications.
 */
package com.ixvazo.pandasuitesdk.external;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixvazo.pandasuitesdk.core.publications.PSCPublicationsManager;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;
import com.ixvazo.pandasuitesdk.test.PSCTestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PSCPublicationSharedFilesTest {
    @Test
    public void aDownloadThatFindsNothingMissingFetchesNoZip() {
        PSCTestServer.get();
        PSCTestHost.start();
        // two publications of one project: once the first is downloaded, the second misses no file
        IPSCPublication shared = PSCPublicationDownloadTest.signInAndSynchronize("pro@example.com", "pro-pass", "pub-shared");
        // Downloading must appear for the first publication, so its files really were fetched
        // here.
        assertTrue(PSCPublicationDownloadTest.download(shared).states.contains(IPSCPublication.PSCPublicationDownloadState.Downloading));
        IPSCPublication gift = PSCPublicationsManager.getInstance().getPublication("pub-gift");
        assertFalse(gift.isDownloaded());

        PSCPublicationDownloadTest.Download again = PSCPublicationDownloadTest.download(gift);
        assertNull(again.error);
        // Without a Downloading state, yet still ending downloaded, the files that the first
        // download stored are the ones being reused.
        assertFalse(again.states.contains(IPSCPublication.PSCPublicationDownloadState.Downloading));
        assertTrue(gift.isDownloaded());
    }
}
