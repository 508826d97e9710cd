/*
 * Runs image-marker recognition on a live camera feed shown full screen. initializePoolObject
 * builds an ORB detector on a background thread from the "resources" list. open adds a camera
 * detector view and a camera view to the "overview" container and names this view as the camera's
 * preview target. Frames passed to onPreviewFrame go to the detector through a one-thread executor
 * that keeps at most one frame waiting. The detection callback counts consecutive hits per marker;
 * once a marker reaches its "nMatches" threshold it fires a MARKER JavaScript event and closes.
 * open and close always run on the main thread, and the attached flag makes repeated calls no-ops.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixvazo.pandasuitesdk.core.misc.debug.PSCDebug;
import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.core.ui.views.detector.IPSCCameraPreviewReceptor;
import com.ixvazo.pandasuitesdk.core.ui.views.detector.PSCCameraDetectorView;
import com.ixvazo.pandasuitesdk.core.ui.views.protocol.IPSCFullScreenView;
import com.ixvazo.pandasuitesdk.core.utils.PSCAssetsUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCThreadUtil;
import com.ixvazo.pandasuitesdk.core.utils.vision.PSCIImageDetector;
import com.ixvazo.pandasuitesdk.core.utils.vision.PSCOpenCVORBDetector;

import io.fotoapparat.preview.Frame;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class PSCRecognizerView extends PSCPObjectView implements IPSCCameraPreviewReceptor, IPSCFullScreenView {
  /**
   * One worker thread with a fair queue of capacity one, so at most one frame is being analysed
   * and one is waiting; further submissions are rejected.
   */
  private ThreadPoolExecutor executor;
  /**
   * Serves both as the pool size and as the queue-length cap checked in onPreviewFrame.
   */
  private int maxQueuedFrames = 1;
  private boolean attached = false;
  /**
   * Set in open when the shared "cameraDetector" view was running, so close can restart it.
   */
  private boolean sensorWasRunning = false;
  private PSCIImageDetector imageDetector = null;

  /**
   * Together with detectionCounts this tracks consecutive detections; a different marker id resets
   * the counts.
   */
  private String lastMarkerId = null;
  private HashMap<String, Number> detectionCounts;

  private PSCCameraView cameraView;
  private PSCCameraDetectorView cameraDetectorView;

  /**
   * Suffixed with the pool id in initializePoolObject, e.g. id "r1" gives "cameraDetectorr1",
   * keeping it apart from the shared "cameraDetector".
   */
  private String detectorId = "cameraDetector";

  public PSCRecognizerView(Context context) {
    super(context);
    cameraView = null;
    cameraDetectorView = null;
    detectionCounts = new HashMap<String, Number>();
    // Core and maximum size are equal, so the 5000 ms keep-alive never retires the single thread.
    executor = new ThreadPoolExecutor(maxQueuedFrames, maxQueuedFrames, 5000, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1, true));
  }

  /* DEFERRED ACTION FOR PSC OBJECT EVENT */
  public void initProcess() {}

  /* ACTION FOR PSC OBJECT METHODS */
  public void capture() {
    // Capturing simply shows the camera; recognition starts once frames arrive.
    open();
  }

  @Override
  public void close() {
    // The camera view is removed and the detector's sensor stopped before both are unregistered
    // and cleared, and both references are then set to null.
    final Runnable closeAction = new Runnable() {
      public void run() {
        if (attached) {
          manager.getProjectFolderActivity().unregisterFullScreenView(PSCRecognizerView.this);

          ViewGroup overview = (ViewGroup) manager.getView("overview");
          overview.removeView(cameraView);
          overview.setBackgroundColor(Color.TRANSPARENT);

          cameraDetectorView.stopSensor();
          manager.unregisterView(cameraDetectorView.getProxyId());
          cameraDetectorView.clear();
          cameraDetectorView = null;

          manager.unregisterView(cameraView.getProxyId());
          cameraView.clear();
          cameraView = null;

          // Restarts the shared detector that was running before open, stopping it with an empty
          // delegate map and restoring its saved delegates before starting it again.
          if (sensorWasRunning) {
            PSCCameraDetectorView oldDetector = (PSCCameraDetectorView) manager.getView("cameraDetector");
            HashMap oldDelegates = oldDetector.getDelegates();
            oldDetector.setDelegates(new HashMap<>());
            oldDetector.stopSensor();
            oldDetector.setDelegates(oldDelegates);
            oldDetector.startSensor();
          }

          // Cleared last, so a second close does nothing.
          attached = false;
        }
      }
    };

    // View changes must happen on the main thread; from any other thread the action is posted to
    // the main looper.
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      closeAction.run();
    } else {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        public void run() {
          closeAction.run();
        }
      });
    }
  }

  @Override
  public Promise initializePoolObject(final IPSCManager manager, final String id, final HashMap data) {

    // Resolved only once the detector exists, or at once when no usable resource file is found.
    final Deferred deferred = new DeferredObject();
    super.initializePoolObject(manager, id, data);

    // Appends on every call, so initializing twice would append the id twice.
    detectorId += id;
    // Must come before the resource loop, which reads per-marker sensitivity from mMarkers.
    setMarkers((LinkedHashMap<String, Object>) data.get("markers"));

    Object resources = data.get("resources");
    if (resources != null && resources instanceof ArrayList) {
      final ArrayList<ArrayList> detectorInputs = new ArrayList<ArrayList>();

      // Each resource is a list of marker id then asset path; entries whose file is missing are
      // skipped, and each kept input is [marker id, File, sensitivity].
      for (ArrayList<Object> resource : ((ArrayList<ArrayList<Object>>) resources)) {
        File file = PSCAssetsUtil.getFile((String)resource.get(1));

        if (file != null && file.exists()) {
          ArrayList<Object> input = new ArrayList<Object>();
          input.add(resource.get(0));
          input.add(file);

          // Markers absent from mMarkers keep the default sensitivity of 1.
          Number sensitivity = 1;
          Object markerData = mMarkers.get(resource.get(0));
          if (markerData instanceof HashMap) {
            sensitivity = (Number)((HashMap<String, Object>) markerData).get("sensitivity");
          }
          input.add(sensitivity);
          detectorInputs.add(input);
        }
      }

      if (!detectorInputs.isEmpty()) {
        // Until this runs, imageDetector is null and onPreviewFrame drops every frame.
        PSCThreadUtil.runOnBackgroundThread(new Runnable() {
          public void run() {
            imageDetector = new PSCOpenCVORBDetector(detectorInputs);
            imageDetector.setDetectedCallback(new PSCRecognizerDetectedCallback() {
              public void onDetectedImage(String markerId) {
                Object markerData = mMarkers.get(markerId);
                if (markerData instanceof HashMap) {
                  Number nMatches = 1;
                  HashMap<String, Object> marker = (HashMap<String, Object>) markerData;
                  if (marker.get("nMatches") instanceof Number) {
                    nMatches = (Number)marker.get("nMatches");
                  }

                  // Only uninterrupted runs of the same marker count toward its threshold.
                  if ( lastMarkerId != null && !lastMarkerId.equals(markerId)) {
                    detectionCounts.clear();
                  }

                  if (!detectionCounts.containsKey(markerId)) {
                    detectionCounts.put(markerId, 0);
                  }
                  detectionCounts.put(markerId, detectionCounts.get(markerId).intValue() + 1);

                  PSCDebug.log().trace("onDetectedImage %s %d/%d", markerId, detectionCounts.get(markerId), nMatches);

                  // Example with nMatches 3 and detections A, A, B, B, B: A reaches 2, B clears
                  // the counts and then reaches 3, which fires. An nMatches of 1 fires on the
                  // first hit.
                  if (nMatches.intValue() == 1 || detectionCounts.get(markerId).intValue() >= nMatches.intValue()) {
                    manager.callJavascript("window.core.triggerEvent('" + id + "', 'MARKER', ['" + markerId + "'])");
                    detectionCounts.clear();
                    // close handles any calling thread, so calling it from the detector callback
                    // is allowed.
                    if (attached) {
                      close();
                    }
                  }

                  // Updated after the threshold check so the next detection compares against this
                  // marker.
                  lastMarkerId = markerId;
                }
              }
            });

            deferred.resolve(null);
          }
        });
      } else {
        deferred.resolve(null);
      }
    } else {
      // No resources list: no detector either.
      deferred.resolve(null);
    }

    return deferred.promise();
  }

  /* GENERIC ACCESSOR METHODS / HOOKS */
  @Override
  public boolean isAttached() {
    return attached;
  }

  /* HELPER METHODS */
  @Override
  public void onPreviewFrame(final Frame frame) {
    // With one frame already queued the new frame is dropped; the catch covers the case where the
    // queue fills between this check and execute.
    if (imageDetector != null && executor.getQueue().size() < maxQueuedFrames) {
      try {
        executor.execute(new Runnable() {
          public void run() {
            imageDetector.detectImages(frame.getImage(), frame.getSize().width, frame.getSize().height);
          }
        });
      } catch (RejectedExecutionException rejectedExecution) {
        // HANDLE ERROR IF NECESSARY
      }
    }
  }

  @Override
  public void open() {
    final Runnable openAction = new Runnable() {
      public void run() {
        if (!attached) {
          PSCCameraDetectorView oldDetector = (PSCCameraDetectorView) manager.getView("cameraDetector");
          // Captured before the new detector starts, so close knows whether to restart the shared
          // one.
          sensorWasRunning = oldDetector != null && oldDetector.getIsSensorRunning();

          manager.getProjectFolderActivity().registerFullScreenView(PSCRecognizerView.this);

          ViewGroup overview = (ViewGroup) manager.getView("overview");
          overview.setBackgroundColor(Color.BLACK);

          cameraDetectorView = new PSCCameraDetectorView(getContext());

          // The camera view is built with the same detectorId, pairing it with this detector view.
          cameraDetectorView.initializePoolObject(manager, detectorId, new HashMap<String, Object>());
          manager.registerView(cameraDetectorView.getProxyId(), cameraDetectorView);

          cameraView = new PSCCameraView(getContext(), detectorId);
          // The camera's proxy id is this view's proxy id followed by "camera".
          cameraView.initializePoolObject(manager, proxyId+"camera", new HashMap<String, Object>());
          manager.registerView(cameraView.getProxyId(), cameraView);
          cameraView.load();
          cameraView.alloc();

          ArrayList<String> cameraPreviewTargets = new ArrayList<String>();
          cameraPreviewTargets.add(proxyId);

          cameraView.setPreviewTargets(cameraPreviewTargets);

          FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
          lp.gravity = Gravity.CENTER;

          overview.addView(cameraView, lp);

          // The delegate map is keyed by the camera view's proxy id.
          HashMap delegates = new HashMap();
          delegates.put(cameraView.getProxyId(), 0);

          cameraDetectorView.setDelegates(delegates);
          cameraDetectorView.startSensor();

          // Set only after every view is added and the sensor has started.
          attached = true;
        }
      }
    };

    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      openAction.run();
    } else {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        public void run() {
          openAction.run();
        }
      });
    }
  }

  @Override
  public void setMarkers(LinkedHashMap<String, Object> markers) {
    // Re-indexes markers by the "id" inside each entry's "data" map, not by the outer key, e.g.
    // {"k1": {"data": {"id": "m7"}}} becomes {"m7": {...}}; entries without a nested data map are
    // dropped.
    mMarkers = new HashMap<>();
    if (markers != null && markers.size() > 0) {
      for (String markerId : markers.keySet()) {
        Object markerData = markers.get(markerId);
        if (markerData instanceof HashMap) {
          markerData = ((HashMap<String, Object>) markerData).get("data");
          if (markerData instanceof HashMap) {
            mMarkers.put(((HashMap<String, Object>) markerData).get("id"),markerData);
          }
        }
      }
    }
  }

  /**
   * Base callback with a no-op default; the detector calls onDetectedImage with the recognised
   * marker id.
   */
  public static class PSCRecognizerDetectedCallback {
    public void onDetectedImage(String imageId) {}
  }
}
