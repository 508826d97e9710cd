/*
 * Checks that the content provider serves a file from an extracted archive folder, reports its
 * MIME type, and refuses a path that climbs out of that folder. An HTML page is written inside the
 * extract folder and a second file beside it; a URI that reaches that second file through ".."
 * must fail to open.
 */
package com.ixvazo.pandasuitesdk.core.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.net.Uri;

import com.ixvazo.pandasuitesdk.core.utils.PSCAssetsUtil;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HtmlFileProviderTest {
    @Test
    public void servesAFileOfAnExtractedArchiveAndNothingOutsideIt() throws Exception {
        PSCTestHost.start();
        // an archive of a project, extracted where the download puts it
        File folder = new File(PSCAssetsUtil.getFilePath("proj-html/extracts/page.zip"));
        FileUtils.writeStringToFile(new File(folder, "docs/index.html"), "<p>inside</p>", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(folder.getParentFile(), "secret.txt"), "outside", StandardCharsets.UTF_8);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        try (InputStream in = resolver.openInputStream(Uri.parse("content://com.ixvazo.pandasuitesdk/15/proj-html/extracts/page-extract/docs/index.html"))) {
            assertEquals("<p>inside</p>", IOUtils.toString(in, StandardCharsets.UTF_8));
        }
        // The provider's reported type for the .html file must be text/html.
        assertEquals("text/html", resolver.getType(Uri.parse("content://com.ixvazo.pandasuitesdk/15/proj-html/extracts/page-extract/docs/index.html")));
        try {
            // The ".." segment resolves to secret.txt next to the extract folder. Opening it must
            // throw FileNotFoundException, which the empty catch accepts.
            resolver.openInputStream(Uri.parse("content://com.ixvazo.pandasuitesdk/13/proj-html/extracts/page-extract/../secret.txt"));
            fail("a path out of the archive folder was served");
        } catch (FileNotFoundException expected) {
        }
    }
}
