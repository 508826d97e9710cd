package com.ixvazo.pandasuitesdk.core.ui.views.detector;

import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.view.CameraView;

/**
 * A view that shows the camera: where the preview goes, what processes its frames, and which
 * lens ("front" or "back") it wants.
 */
public interface IPSCCameraReceptor {
    /**
     * If this is null, the camera detector skips this receptor and opens no camera for it.
     */
    CameraView getInternalCameraView();

    FrameProcessor getFrameProcessor();

    /**
     * Passed as-is to the camera builder's lens choice.
     */
    String getLensPosition();
}
