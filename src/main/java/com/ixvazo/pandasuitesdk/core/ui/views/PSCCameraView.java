/*
 * Fills the view with a Fotoapparat CameraView and links it to a detector view and to preview
 * receivers, both found by id through the manager. The detector id is "cameraDetector" unless one
 * is given, and it is resolved lazily on first use; alloc and dealloc ask that detector to
 * synchronize its delegates. Preview target ids come from the "previewTargets" data list or from
 * setPreviewTargets, and the frame processor hands each camera frame to every target that resolves
 * to an IPSCCameraPreviewReceptor.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.ixvazo.pandasuitesdk.core.pool.IPSCPoolObject;
import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.core.ui.views.detector.IPSCCameraPreviewReceptor;
import com.ixvazo.pandasuitesdk.core.ui.views.detector.IPSCCameraReceptor;
import com.ixvazo.pandasuitesdk.core.ui.views.detector.PSCCameraDetectorView;

import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.view.CameraView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jdeferred.Promise;

public class PSCCameraView extends PSCGraphicWorldView implements IPSCCameraReceptor {
    public static final String LENS_BACK_POSITION = "back";
    public static final String LENS_FRONT_POSITION = "front";


    private CameraView cameraView = null;
    private String cameraDetectorId = null;

    private String lensPosition = LENS_BACK_POSITION;
    private PSCCameraDetectorView cameraDetector = null;
    /**
     * Copy-on-write, so the frame processor iterates over a snapshot and a concurrent
     * setPreviewTargets cannot break that iteration.
     */
    private final CopyOnWriteArrayList<String> previewTargets = new CopyOnWriteArrayList<>();

    public PSCCameraView(Context context) {
        this(context, "cameraDetector");
    }

    public PSCCameraView(Context context, String cameraDetectorId) {
        super(context);
        this.initCamera(context, cameraDetectorId);
    }

    @Override
    public void alloc() {
        super.alloc();
        if (this.getCameraDetector() != null) {
            this.getCameraDetector().synchronizeDelegates();
        }
    }

    @Override
    public void dealloc() {
        super.dealloc();
        if (this.getCameraDetector() != null) {
            this.getCameraDetector().synchronizeDelegates();
        }
    }

    public PSCCameraDetectorView getCameraDetector() {
        // The lookup repeats until the manager returns a view, and the result is cached after
        // that; the cast expects the id to name a PSCCameraDetectorView.
        if (this.cameraDetector == null) {
            this.cameraDetector = (PSCCameraDetectorView) this.manager.getView(this.cameraDetectorId);
        }
        return this.cameraDetector;
    }

    @Override
    public FrameProcessor getFrameProcessor() {
        return new FrameProcessor() {
            @Override
            public void process(Frame frame) {
                // Targets are looked up by id on every frame, so ids whose views do not exist yet
                // are skipped and picked up once they do.
                for (String id : PSCCameraView.this.previewTargets) {
                    final IPSCPoolObject target = PSCCameraView.this.manager.getView(id);
                    if (target != null && target instanceof IPSCCameraPreviewReceptor) {
                        ((IPSCCameraPreviewReceptor) target).onPreviewFrame(frame);
                    }
                }
            }
        };
    }

    @Override
    public CameraView getInternalCameraView() {
        return this.cameraView;
    }

    @Override
    public String getLensPosition() {
        return lensPosition;
    }

    @Override
    public Promise initializePoolObject(IPSCManager manager, String proxyId, HashMap data) {
        super.initializePoolObject(manager, proxyId, data);

        final Object value = data.get("previewTargets");

        // A missing or non-list value leaves the current targets unchanged.
        if (value != null && value instanceof ArrayList) {
            this.setPreviewTargets((ArrayList<String>) value);
        }

        return null;
    }

    /**
     * Stores the lens string as given, without checking it against the two constants.
     */
    public void setPosition(String lensPosition) {
        this.lensPosition = lensPosition;
    }

    public void setPreviewTargets(ArrayList<String> targets) {
        // Replaces all targets, and null clears them. Duplicates are kept, so a repeated id gets
        // each frame twice. A frame processed between the clear and the adds may reach no targets
        // or only some of them.
        this.previewTargets.clear();
        if (targets != null) {
            for (String id : targets) {
                this.previewTargets.add(id);
            }
        }
    }

    private void initCamera(Context context, String detectorId) {
        this.cameraDetectorId = detectorId;
        this.cameraView = new CameraView(context);
        this.cameraView.setVisibility(View.VISIBLE);
        this.addView(this.cameraView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }
}
