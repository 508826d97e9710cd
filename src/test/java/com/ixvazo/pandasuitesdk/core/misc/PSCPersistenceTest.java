/*
 * Tests that PSCPersistence saves the signed-in user, data providers and project resources as
 * files in the app's files directory and that a new instance reads them back. Saves run
 * asynchronously, so tests poll the global file for a marker before checking. A new instance
 * followed by init() models a later start of the app.
 */
package com.ixvazo.pandasuitesdk.core.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvazo.pandasuitesdk.core.users.PSCUserModel;
import com.ixvazo.pandasuitesdk.core.utils.PSCAssetsUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCFileUtil;
import com.ixvazo.pandasuitesdk.external.PSCViewer;
import com.ixvazo.pandasuitesdk.stubs.AndroidKeyStoreStandIn;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PSCPersistenceTest {
    /**
     * File name of the global store; stored() resolves it against the files directory.
     */
    private static final File GLOBAL = new File(".__ps__com.ixvazo.pandasuitesdk.psc_global");

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        PSCViewer.setApplication(RuntimeEnvironment.getApplication());
        // stored data is read back from the disk from the second start on
        new PSCPersistence().init();
    }

    /**
     * Maps a store file name to its path in the app's files directory.
     */
    private static File stored(File name) {
        return new File(PSCFileUtil.getFilesDirPath(), name.getPath());
    }

    private static PSCUserModel user() {
        LinkedHashMap entries = new LinkedHashMap();
        entries.put("_id", "user-free");
        entries.put("email", "free@example.com");
        return new PSCUserModel(entries);
    }

    /**
     * Polls until the global file exists and contains text, which shows that the asynchronous save
     * has finished.
     */
    private static void waitForStored(final String text) {
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() throws IOException {
                return stored(GLOBAL).exists() && FileUtils.readFileToString(stored(GLOBAL), StandardCharsets.UTF_8).contains(text);
            }
        });
    }

    /**
     * Builds a new instance and runs init(), so it holds only what the disk contains, as after a
     * restart.
     */
    private static PSCPersistence reloaded() {
        PSCPersistence persistence = new PSCPersistence();
        persistence.init();
        return persistence;
    }

    @Test
    public void theSignedInPasswordIsStoredSealedAndReadBack() throws IOException {
        new PSCPersistence().persistUserModel(user(), "free-pass");
        waitForStored("user-free");
        // The password must not appear in the file's text, yet the reloaded instance returns it,
        // so init must turn the stored form back into the password.
        assertFalse(FileUtils.readFileToString(stored(GLOBAL), StandardCharsets.UTF_8).contains("free-pass"));
        assertEquals("free-pass", reloaded().getUserPassword());
    }

    @Test
    public void aSaveAskedWhileAnotherWaitsIsWrittenWithIt() {
        PSCPersistence persistence = new PSCPersistence();
        // a save right after another waits for the interval; the user's is asked for meanwhile
        persistence.synchronize();
        persistence.persistDataProvider("news", new TreeMap<String, Object>(Collections.singletonMap("title", "Hello")));
        persistence.persistUserModel(user(), "free-pass");
        waitForStored("user-free");
        // The user can be read after a reload only if the pending save also wrote the user model.
        assertEquals("user-free", reloaded().getUserModel().getId());
    }

    @Test
    public void aDamagedFileLeavesTheOthersReadable() throws IOException {
        new PSCPersistence().persistUserModel(user(), "free-pass");
        waitForStored("user-free");
        // Replaces the news data-provider file with truncated JSON; the reload must still read the
        // user from the global file.
        FileUtils.writeStringToFile(stored(new File(".__ps__dp_news")), "{\"title\": \"Hel", StandardCharsets.UTF_8);
        assertEquals("user-free", reloaded().getUserModel().getId());
    }

    @Test
    public void theResourcesOfAReplacedVersionAreRemoved() throws IOException {
        PSCPersistence persistence = new PSCPersistence();
        // Writes a resource file that is then recorded as the only resource of proj-old version 1.
        PSCAssetsUtil.store("proj-old/notes.txt", new ByteArrayInputStream("old".getBytes(StandardCharsets.UTF_8)));
        persistence.persistMetadata("proj-old", 1L, "{}");
        persistence.persistResources("proj-old", 1L, new TreeSet<>(Collections.singleton("proj-old/notes.txt")));
        // the first version that replaces another is the first one in the garbage
        persistence.addProjectInGarbage("proj-old");
        // Cleaning for proj-new version 2 must report success and delete the file listed for the
        // replaced project.
        assertTrue(persistence.cleanUnusedResources("proj-new", 2L));
        assertFalse(PSCAssetsUtil.getFile("proj-old/notes.txt").exists());
    }
}
