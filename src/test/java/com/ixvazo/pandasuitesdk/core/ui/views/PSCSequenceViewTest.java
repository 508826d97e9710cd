/*
 * Opens the second world and waits until the sequence unit has created its child. It checks that
 * this child is the GLES 2 view and that the downloaded archive was unpacked into three numbered
 * PNG frames. It then checks that seeking by frame updates both the frame index and the current
 * time.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.core.ui.views.opengl.PSCOpenGLES2View;
import com.ixvazo.pandasuitesdk.core.utils.PSCAssetsUtil;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PSCSequenceViewTest {
    @Test
    public void aSequenceSetsUpItsGlViewOverTheExtractedFramesAndSeeks() {
        final IPSCManager manager = PSCPublicationDisplayTest.showSample();
        manager.getProjectFolderActivity().goToView("world-second");
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return manager.getView("second-frames") instanceof PSCSequenceView && ((PSCSequenceView) manager.getView("second-frames")).getChildCount() > 0;
            }
        });
        PSCSequenceView sequence = (PSCSequenceView) manager.getView("second-frames");
        // no GLES 3 here: the GLES 2 view draws the PNG frames the download extracted
        assertTrue(sequence.getChildAt(0) instanceof PSCOpenGLES2View);
        // The path built from the zip's name is used as a directory: the frames are looked up
        // inside it as frame_0.png to frame_2.png.
        File frames = new File(PSCAssetsUtil.getFilePath("proj-sample/textures/frames.zip"));
        for (int i = 0; i < 3; i++) {
            assertTrue(new File(frames, "frame_" + i + ".png").isFile());
        }
        assertEquals(0, sequence.getFrame());

        sequence.setFrame(2);
        assertEquals(2, sequence.getFrame());
        // Seeking by frame also moves the time: frame 2 reads back as 1000.
        assertEquals(1000, sequence.getCurrentTime());
    }
}
