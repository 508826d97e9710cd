/*
 * Tests publication downloads against the test server: each test resets the server data and the
 * host, signs in, synchronizes the user's list, then downloads, cancels or cleans a publication.
 * Download records the states, error and end that a download callback reports, and its await keeps
 * the main looper turning through PSCTestHost.waitFor until the callback ends. The static helpers
 * signInAndSynchronize and download are also used by other test classes, so changes to them reach
 * those tests too.
 */
package com.ixvazo.pandasuitesdk.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ixvazo.pandasuitesdk.core.publications.PSCPublicationsManager;
import com.ixvazo.pandasuitesdk.core.utils.PSCAssetsUtil;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;
import com.ixvazo.pandasuitesdk.test.PSCTestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PSCPublicationDownloadTest {
    /**
     * The "pub-sample" publication of the free account, fetched again by setUp before each test.
     */
    private IPSCPublication publication;

    /** What a download callback received. */
    public static class Download extends IPSCPublication.PSCPublicationDownloadCallback {
        /**
         * Consecutive repeats are dropped by onProgress, so progress reports Preparing, Preparing,
         * Downloading leave [Preparing, Downloading]. onComplete appends without that check, so
         * the last entry is always the state at completion.
         */
        final List<IPSCPublication.PSCPublicationDownloadState> states = new ArrayList<>();
        /**
         * Stays null when the download succeeds.
         */
        PSCException error;
        /**
         * Set by either onComplete or onError; await polls it.
         */
        boolean done;

        @Override
        public void onProgress(IPSCPublication publication) {
            IPSCPublication.PSCPublicationDownloadState state = publication.getDownloadState();
            if (states.isEmpty() || states.get(states.size() - 1) != state) {
                states.add(state);
            }
        }

        @Override
        public void onComplete(IPSCPublication publication) {
            states.add(publication.getDownloadState());
            done = true;
        }

        @Override
        public void onError(IPSCPublication publication, PSCException exception) {
            error = exception;
            done = true;
        }

        /**
         * Waits up to 60 seconds, throwing AssertionError on timeout. It returns this so a caller
         * can chain straight to error or states.
         */
        Download await() {
            PSCTestHost.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return done;
                }
            }, 60000);
            return this;
        }
    }

    /**
     * Uses the free account that the sample server data defines.
     */
    public static IPSCPublication signInAndSynchronize(String publicationId) {
        return signInAndSynchronize("free@example.com", "free-pass", publicationId);
    }

    /**
     * Waits for the synchronize callback before asking the manager, so getPublication looks in the
     * list the server just sent. The one-element array lets the anonymous callback set a flag the
     * waiting code reads.
     */
    static IPSCPublication signInAndSynchronize(String email, String password, String publicationId) {
        IPSCUser user = PSCUserTest.signIn(email, password);
        final boolean[] synced = {false};
        user.synchronize(new IPSCUser.PSCUserSynchronizeCallback() {
            @Override
            public void onComplete() {
                synced[0] = true;
            }
        }, true);
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return synced[0];
            }
        });
        return PSCPublicationsManager.getInstance().getPublication(publicationId);
    }

    /**
     * Starts the download with false as its second argument and blocks until the callback ends.
     */
    public static Download download(IPSCPublication publication) {
        Download download = new Download();
        publication.download(download, false);
        return download.await();
    }

    @Before
    public void setUp() {
        // get copies the sample data back over the server's data, so the edits another test made
        // are gone. start must run before signing in, because it initializes the viewer.
        PSCTestServer.get();
        PSCTestHost.start();
        publication = signInAndSynchronize("pub-sample");
    }

    @Test
    public void downloadBuildsTheZipStoresTheFilesAndCleans() {
        // Filled by the viewer's publication delegate, separately from the download callback.
        final List<String> events = new ArrayList<>();
        PSCViewer.getInstance().addPublicationDelegate(new PSCPublicationDelegateAdapter() {
            @Override
            public void onPublicationDownloadStart(IPSCPublication p) {
                events.add("start");
            }

            @Override
            public void onPublicationDownloadFinish(IPSCPublication p) {
                events.add("finish");
            }
        });
        Download download = download(publication);
        assertEquals(null, download.error);
        // Only the first and last states are pinned; Downloading and Caching are checked for
        // presence alone.
        assertEquals(IPSCPublication.PSCPublicationDownloadState.Preparing, download.states.get(0));
        assertTrue(download.states.contains(IPSCPublication.PSCPublicationDownloadState.Downloading));
        assertTrue(download.states.contains(IPSCPublication.PSCPublicationDownloadState.Caching));
        assertEquals(IPSCPublication.PSCPublicationDownloadState.Finished, download.states.get(download.states.size() - 1));
        assertTrue(publication.isDownloaded());
        assertTrue(PSCAssetsUtil.getFile("proj-sample/cover.png").isFile());
        // The finish event is waited for rather than asserted at once, so it may arrive after the
        // callback's onComplete.
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains("finish");
            }
        });
        assertEquals("start", events.get(0));

        // The wait below needs both the flag and the file on disk to be gone.
        publication.cleanCache();
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !publication.isDownloaded() && !PSCAssetsUtil.getFile("proj-sample/cover.png").exists();
            }
        });
    }

    @Test
    public void aPublicationTheManagerDoesNotHoldIsNotRemovedAndRefusesToDownload() {
        // A new PSCPublication that no manager holds. Removing it must not throw, and downloading
        // it must fail with NotAllowed.
        IPSCPublication unknown = new PSCPublication();
        PSCPublicationsManager.getInstance().removePublication(unknown);
        assertEquals(PSCException.PSCExceptionType.NotAllowed, download(unknown).error.getType());
    }

    @Test
    public void cancelStopsADownload() {
        final Download download = new Download();
        publication.download(download, false);
        // Waiting for Preparing makes the cancel reach a download that is already under way.
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return download.states.contains(IPSCPublication.PSCPublicationDownloadState.Preparing);
            }
        });
        publication.cancelDownload();
        assertEquals(PSCException.PSCExceptionType.CanceledByUser, download.await().error.getType());
        assertFalse(publication.isDownloaded());
        // and the publication downloads again afterwards
        assertEquals(null, download(publication).error);
        assertTrue(publication.isDownloaded());
        // Removes the files again, so the downloaded publication does not stay on disk after the
        // test.
        publication.cleanCache();
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !publication.isDownloaded();
            }
        });
    }

    @Test
    public void withoutConnectionTheDownloadFails() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, Robolectric's ConnectivityManager reports that no
        // connection is available.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // a publication no other test here downloads, whose metadata nothing has cached
        IPSCPublication shared = PSCPublicationsManager.getInstance().getPublication("pub-shared");
        assertEquals(PSCException.PSCExceptionType.NoInternetConnection, download(shared).error.getType());
    }
}
