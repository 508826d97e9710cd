/*
 * Presses the film-open unit in the media world. It checks that the next started activity is
 * PSCVideoViewActivity and that its path extra points at the project's clip.mp4.
 * waitForStartedActivity polls the project folder activity for that intent. The file is compared
 * with PSCAssetsUtil's resolution of the same relative path, and it must exist on disk.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.ixvazo.pandasuitesdk.core.ui.activity.video.PSCVideoViewActivity;
import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.core.utils.PSCAssetsUtil;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PSCFullVideoViewTest {
    @Test
    public void aFullScreenVideoOpensTheVideoActivityOnTheProjectsDownloadedFile() {
        IPSCManager manager = PSCPublicationDisplayTest.showSampleWorld("world-media", "film-open");
        PSCUnitEventsTest.gesture((View) manager.getView("film-open"), 0);
        Intent started = PSCTestHost.waitForStartedActivity(manager.getProjectFolderActivity());
        assertEquals(PSCVideoViewActivity.class.getName(), started.getComponent().getClassName());
        File video = new File(started.getStringExtra(PSCVideoViewActivity.EXTRA_PATH));
        assertEquals(PSCAssetsUtil.getFile("proj-sample/clip.mp4"), video);
        assertTrue(video.isFile());
    }
}
