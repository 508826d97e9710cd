package com.ixvazo.pandasuitesdk.core.ui.views.detector;

import io.fotoapparat.preview.Frame;

/**
 * Receives the camera's preview frames.
 */
public interface IPSCCameraPreviewReceptor {
    /**
     * Each call carries a single preview frame.
     */
    void onPreviewFrame(Frame frame);
}
