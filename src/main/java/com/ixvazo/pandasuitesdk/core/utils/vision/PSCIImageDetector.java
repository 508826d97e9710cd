/*
 * Contract for detectors that scan byte frames of a given size and report recognized images
 * through a registered callback.
 */
package com.ixvazo.pandasuitesdk.core.utils.vision;

import com.ixvazo.pandasuitesdk.core.ui.views.PSCRecognizerView;

public interface PSCIImageDetector {
    void detectImages(byte[] frame, int width, int height);
    void setDetectedCallback(PSCRecognizerView.PSCRecognizerDetectedCallback callback);
}
