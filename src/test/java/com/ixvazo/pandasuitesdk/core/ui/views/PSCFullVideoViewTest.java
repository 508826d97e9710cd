package com.ixvazo.pandasuitesdk.core.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PSCFullVideoViewTest {
    @Test
    public void aFullScreenVideoOpensTheVideoActivityOnTheProjectsDownloadedFile() {
        final IPSCManager manager = PSCPublicationDisplayTest.showSampleWorld("world-media", "film-open");
        PSCUnitEventsTest.gesture((View) manager.getView("film-open"), 0);
        final Intent[] started = {null};
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(manager.getProjectFolderActivity()).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertEquals(PSCVideoViewActivity.class.getName(), started[0].getComponent().getClassName());
        File video = new File(started[0].getStringExtra(PSCVideoViewActivity.EXTRA_PATH));
        assertEquals(PSCAssetsUtil.getFile("proj-sample/clip.mp4"), video);
        assertTrue(video.isFile());
    }
}
