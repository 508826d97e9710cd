package com.ixvazo.pandasuitesdk.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Rect;
import android.graphics.RectF;

import com.ixvazo.pandasuitesdk.core.misc.svg.PSCSVGParser;
import com.ixvazo.pandasuitesdk.external.PSCViewer;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PSCUtilRulesTest {

    @Test
    public void md5DigestIsLowerCaseHex() {
        // the publication digest: MD5 of id followed by the password ("null" when there is none)
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", PSCCryptoUtil.getMD5Hash(""));
        // Both digests are 32 lower-case hex characters, so upper-case output fails the
        // comparison.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", PSCCryptoUtil.getMD5Hash("abc"));
    }

    @Test
    public void serverDatesParseInUtcWithOrWithoutMillis() {
        // The two results differ by exactly the 123 ms of the fraction. The trailing Z fixes the
        // result whatever the device's time zone is.
        assertEquals(1451642400123L, PSCDateUtil.getDateLong("2016-01-01T10:00:00.123Z"));
        assertEquals(1451642400000L, PSCDateUtil.getDateLong("2016-01-01T10:00:00Z"));
        // Null and unparseable text both give 0 rather than an exception.
        assertEquals(0L, PSCDateUtil.getDateLong(null));
        assertEquals(0L, PSCDateUtil.getDateLong("yesterday"));
    }

    @Test
    public void aValueHandedToTheCoreComesBackWholeInItsScript() {
        // colours, percents and quotes survive the escaping that puts a value into a script
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("color", "#6C3483");
        value.put("text", "50% \"off\" & more");
        // The Rhino context is tied to this thread and is exited in finally, so a failing script
        // still releases it.
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        try {
            Object result = js.evaluateString(js.initStandardObjects(),
                    "JSON.stringify(" + PSCObjectMapperUtil.writeValueAsJavaScriptString(value) + ")", "test", 1, null);
            // The value that JSON.stringify rebuilds inside the script must equal the Java JSON of
            // the same map, so the escaping can neither add nor drop a character.
            assertEquals(PSCObjectMapperUtil.writeValueAsString(value), result);
            // no value at all is handed as null
            assertEquals("null", js.evaluateString(js.initStandardObjects(),
                    "JSON.stringify(" + PSCObjectMapperUtil.writeValueAsJavaScriptString(null) + ")", "test", 1, null));
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    /** The bounds of the path that SVG path data becomes. */
    private static RectF bounds(String pathData) {
        RectF bounds = new RectF();
        PSCSVGParser.getPath(pathData).computeBounds(bounds, true);
        return bounds;
    }

    @Test
    public void svgPathDataBecomesAPath() {
        // relative line after a moveto, implied repeated values, a compact number list and a close
        RectF bounds = bounds("M10,20 l30-5 0 25 H5.5e0z");
        assertEquals(5.5f, bounds.left, 0.001f);
        assertEquals(15f, bounds.top, 0.001f);
        assertEquals(40f, bounds.right, 0.001f);
        assertEquals(40f, bounds.bottom, 0.001f);
    }

    @Test
    public void svgRepeatedValuesMayStartWithTheirDecimalPoint() {
        // minified: after the line to 10,10.5 comes a second one to .5,20
        RectF bounds = bounds("M0 0L10 10.5.5 20");
        // Only the second point reaches y 20, so a bottom of 20 shows that ".5" began a new
        // number.
        assertEquals(10f, bounds.right, 0.001f);
        assertEquals(20f, bounds.bottom, 0.001f);
    }

    @Test
    public void svgRelativeMovetoStartsItsSubpathAtThePointReached() {
        // the second subpath starts at 20,20 + 10,0; after its close, l0 10 draws down from there
        RectF bounds = bounds("M0 0L20 20m10 0l5 0zl0 10");
        // The second subpath goes 30,20 to 35,20, and z returns to 30,20, not 0,0. So l0 10 ends
        // at 30,30, which is the only way the bottom can reach 30.
        assertEquals(35f, bounds.right, 0.001f);
        assertEquals(30f, bounds.bottom, 0.001f);
    }

    @Test
    public void theIntersectionOfTwoRectsKeepsItsBounds() {
        // x overlaps on 30..50 and y on 20..40.
        Rect overlap = PSCRectUtil.intersection(new Rect(10, 10, 50, 50), new Rect(30, 20, 80, 40));
        assertEquals(new Rect(30, 20, 50, 40), overlap);
        // Rects that do not touch give an all-zero rect, not null.
        assertEquals(new Rect(0, 0, 0, 0), PSCRectUtil.intersection(new Rect(0, 0, 10, 10), new Rect(20, 20, 30, 30)));
    }

    @Test
    public void assetsAreStoredUnderTheirDigestAndReadBack() throws Exception {
        PSCViewer.setApplication(RuntimeEnvironment.getApplication());
        // init() is called before the first store().
        PSCAssetsUtil.init();
        PSCAssetsUtil.store("proj-sample/notes.txt", new ByteArrayInputStream("stored".getBytes(StandardCharsets.UTF_8)));
        // spread over folders by the digest's last characters: ...76b -> b/76/<digest>
        String digest = PSCCryptoUtil.getMD5Hash("proj-sample/notes.txt");
        File file = PSCAssetsUtil.getFile("proj-sample/notes.txt");
        assertEquals(digest, file.getName());
        // The outer folder is the digest's last character and the inner one is characters 29 and
        // 30, so the path is digest[31]/digest[29..30]/digest.
        assertEquals(digest.substring(29, 31), file.getParentFile().getName());
        assertEquals(digest.substring(31), file.getParentFile().getParentFile().getName());
        assertEquals("stored", FileUtils.readFileToString(file, StandardCharsets.UTF_8));

        // getFile() still returns a File after delete(); only the file on disk is gone.
        PSCAssetsUtil.delete("proj-sample/notes.txt");
        assertFalse(PSCAssetsUtil.getFile("proj-sample/notes.txt").exists());
    }
}
