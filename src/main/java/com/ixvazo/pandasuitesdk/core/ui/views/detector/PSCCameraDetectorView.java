package com.ixvazo.pandasuitesdk.core.ui.views.detector;

import android.content.Context;

import java.util.ArrayList;

import io.fotoapparat.Fotoapparat;

/**
 * Opens the camera for its IPSCCameraReceptor delegates: each one's camera view shows the preview
 * of the lens it asks for, and its frame processor gets the frames.
 */
public class PSCCameraDetectorView extends PSCBaseDetectorView {
    private final ArrayList<Fotoapparat> cameras = new ArrayList<>();

    public PSCCameraDetectorView(Context context) {
        super(context);
    }

    @Override
    protected boolean onStartSensor() {
        // One camera is built per receptor, each with its own view, lens and frame processor.
        for (IPSCCameraReceptor receptor : getDelegates(IPSCCameraReceptor.class)) {
            if (receptor.getInternalCameraView() == null) {
                continue;
            }
            Fotoapparat camera = Fotoapparat.with(getContext())
                    .into(receptor.getInternalCameraView())
                    .lensPosition(receptor.getLensPosition())
                    .frameProcessor(receptor.getFrameProcessor())
                    .build();
            // Started cameras are kept so that onStopSensor stops exactly these.
            camera.start();
            cameras.add(camera);
        }
        // Reports success even when no receptor had a view and nothing was opened.
        return true;
    }

    @Override
    protected void onStopSensor() {
        for (Fotoapparat camera : cameras) {
            camera.stop();
        }
        // Cleared so a restart does not stop the old cameras a second time.
        cameras.clear();
    }
}
