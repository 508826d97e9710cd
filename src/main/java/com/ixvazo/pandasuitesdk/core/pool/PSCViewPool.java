/*
 * Keeps reusable view objects in per-identifier stacks and builds new ones when no cached object
 * is on hand. dequeueObject pops a cached object for an identifier or falls back to
 * instantiateWithIdentifier, which maps the identifier string to a concrete view class.
 * enqueueObject hands an object back, creating its stack on first use and capping its size at
 * MAX_POOL_OBJECT_COUNT. releaseMemory empties every stack. All of these share the pools map,
 * usually reached through the instance that getInstance creates lazily.
 */
package com.ixvazo.pandasuitesdk.core.pool;

import android.content.Context;
import android.graphics.Color;

import com.ixvazo.pandasuitesdk.core.ui.views.PSCAnalyticsListenerView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCAudioView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCBodyMovinView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCCameraView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCDataProviderView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCDragNDropView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCFullVideoView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCGalleryView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCGraphicWorldView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCHtmlView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCImageView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCInAppPurchaseView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCLayerStackView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCLayoutView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCMapboxView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCModuleListenerView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCModuleView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCPopupRootStateStackView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCPopupView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCPrimitiveView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCProjectListenerView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCRecognizerView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCRootWorldView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCScrollableView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCSequenceView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCSynchroListenerView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCTextView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCTimerView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCUnitView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCVideoView;
import com.ixvazo.pandasuitesdk.core.ui.views.detector.PSCAccelerometerDetectorView;
import com.ixvazo.pandasuitesdk.core.ui.views.detector.PSCBeaconDetectorView;
import com.ixvazo.pandasuitesdk.core.ui.views.detector.PSCBlowDetectorView;
import com.ixvazo.pandasuitesdk.core.ui.views.detector.PSCCameraDetectorView;
import com.ixvazo.pandasuitesdk.core.ui.views.detector.PSCLocationDetectorView;
import com.ixvazo.pandasuitesdk.core.ui.views.detector.PSCMotionDetectorView;
import com.ixvazo.pandasuitesdk.core.ui.views.detector.PSCNetworkDetectorView;
import com.ixvazo.pandasuitesdk.core.ui.views.detector.bleDetector.PSCBLEDetectorView;
import com.ixvazo.pandasuitesdk.core.ui.views.sensor.PSCBLESensorView;
import com.ixvazo.pandasuitesdk.core.ui.views.sensor.PSCBeaconSensorView;
import com.ixvazo.pandasuitesdk.core.ui.views.sensor.PSCBlowSensorView;
import com.ixvazo.pandasuitesdk.core.ui.views.sensor.PSCCompassSensorView;
import com.ixvazo.pandasuitesdk.core.ui.views.sensor.PSCLocationSensorView;
import com.ixvazo.pandasuitesdk.core.ui.views.sensor.PSCMotionSensorView;
import com.ixvazo.pandasuitesdk.core.ui.views.sensor.PSCShakeSensorView;
import com.ixvazo.pandasuitesdk.core.utils.PSCActivityUtil;

import java.util.HashMap;
import java.util.Stack;

/**
 * Class Singleton to manage the reusable view.
 */
public class PSCViewPool {

    /**
     * Identifier keys with two roles: instantiateWithIdentifier matches them to pick a view class,
     * and the pools map is keyed by them. UNIT_VIEW has no branch of its own, so "Unit" reaches
     * the final else and yields a PSCUnitView.
     */
    public static final String UNIT_VIEW = "Unit";
    public static final String TEXT_VIEW = "Text";
    public static final String AUDIO_VIEW = "Audio";
    public static final String VIDEO_VIEW = "Video";
    public static final String FULL_VIDEO_VIEW = "FullVideo";
    public static final String CAMERA_VIEW = "Camera";
    public static final String HORIZONTAL_GALLERY_VIEW = "HGallery";
    public static final String VERTICAL_GALLERY_VIEW = "VGallery";
    public static final String SYNCHRO_LISTENER_VIEW = "SynchroListener";
    public static final String ANALYTICS_LISTENER_VIEW = "AnalyticsListener";
    public static final String ACCELEROMETER_DETECTOR_VIEW = "AccelerometerDetector";
    public static final String BLOW_DETECTOR_VIEW = "BlowDetector";
    public static final String LOCATION_DETECTOR_VIEW = "LocationDetector";
    public static final String MOTION_DETECTOR_VIEW = "MotionDetector";
    public static final String NETWORK_DETECTOR_VIEW = "NetworkDetector";
    public static final String BEACON_DETECTOR_VIEW = "BeaconDetector";
    public static final String BLE_DETECTOR_VIEW = "BLEDetector";
    public static final String CAMERA_DETECTOR_VIEW = "CameraDetector";
    public static final String IMAGE_VIEW = "Image";
    public static final String HTML_VIEW = "HTML";
    /**
     * Matching uses String.equals, which is case-sensitive, so only the exact lowercase
     * "bodymovin" selects PSCBodyMovinView. A caller passing "Bodymovin" would get the PSCUnitView
     * fallback instead.
     */
    public static final String BODYMOVIN_VIEW = "bodymovin";
    public static final String TIMER_VIEW = "Timer";
    public static final String SEQUENCE_VIEW = "Sequence";
    public static final String GRAPHIC_WORLD_VIEW = "GraphicWorld";
    public static final String LAYER_STACK_VIEW = "LayerStack";
    public static final String LAYOUT_VIEW = "Layout";
    public static final String POPUP_VIEW = "Popup";
    public static final String POPUP_ROOT_STATE_STACK_VIEW = "PopupRootStateStack";
    public static final String DRAG_N_DROP_VIEW = "DragNDrop";
    public static final String MAPBOX_VIEW = "Mapbox";
    public static final String HORIZONTAL_SCROLL_VIEW = "HScroll";
    public static final String VERTICAL_SCROLL_VIEW = "VScroll";
    public static final String HORIZONTAL_VERTICAL_SCROLL_VIEW = "HVScroll";
    public static final String WORLD_VIEW = "World";
    public static final String PRIMITIVE_VIEW = "Primitive";
    public static final String MODULE_VIEW = "Module";
    public static final String DATA_PROVIDER_VIEW = "DataProvider";
    public static final String IN_APP_PURCHASE_VIEW = "InAppPurchase";
    public static final String RECOGNIZER_VIEW = "Recognizer";

    /**
     * These listener identifiers are matched near the end of the chain in
     * instantiateWithIdentifier. As with every key, an unmatched spelling gives a unit view rather
     * than an error.
     */
    public static final String MODULE_LISTENER_VIEW = "ModuleListener";
    public static final String PROJECT_LISTENER_VIEW = "ProjectListener";

    public static final String MOTION_SENSOR_VIEW = "MotionSensor";
    public static final String COMPASS_SENSOR_VIEW = "CompassSensor";
    public static final String LOCATION_SENSOR_VIEW = "LocationSensor";
    public static final String BLOW_SENSOR_VIEW = "BlowSensor";
    public static final String SHAKE_SENSOR_VIEW = "ShakeSensor";
    public static final String BEACON_SENSOR_VIEW = "BeaconSensor";
    public static final String BLE_SENSOR_VIEW = "BLESensor";

    /**
     * Set on the first getInstance call and returned by every later call, so callers going through
     * getInstance share one pools map.
     */
    private static PSCViewPool instance;

    /**
     * Per-identifier limit checked in enqueueObject: once a stack holds 1000 objects, further
     * objects for that identifier are not stored. For example, the 1001st enqueue of "Text" is
     * dropped while other identifiers keep their own count.
     */
    public static final int MAX_POOL_OBJECT_COUNT = 1000;

    /**
     * Maps each identifier to a LIFO stack of idle objects. Entries are added only by
     * enqueueObject; dequeueObject reads but never creates them, and releaseMemory removes them
     * all.
     */
    private HashMap<String, Stack<IPSCPoolObject>> pools;

    public static PSCViewPool getInstance() {
        if (instance == null) {
            instance = new PSCViewPool();
        }
        return instance;
    }

    /**
     * Starts with an empty map. An object built directly here has its own pools, separate from the
     * one reached through getInstance.
     */
    public PSCViewPool() {
        pools = new HashMap<>();
    }
    /**
     * The pools fill only through enqueueObject, so dequeueObject works before or without init,
     * falling back to instantiation while a stack is missing or empty.
     */
    public void init() {
        setUpPools();
    }
    private void setUpPools() {
    }

    /**
     * Always builds a new object and never reads or writes the pools. A null context is replaced
     * by the project folder activity, and if that is also null, by the global context. A null
     * identifier throws NullPointerException at the first equals call. The result is never null,
     * because the final else supplies a PSCUnitView for any unmatched identifier.
     */
    public IPSCPoolObject instantiateWithIdentifier(String identifier, Context context) {
        if (context == null) {
            context = PSCActivityUtil.getProjectFolderActivity();
            if (context == null) {
                context = PSCActivityUtil.getGlobalContext();
            }
        }
        IPSCPoolObject obj;
        if (identifier.equals(TEXT_VIEW)) {
            obj = new PSCTextView(context);
        } else if (identifier.equals(AUDIO_VIEW)) {
            obj = new PSCAudioView(context);
        } else if (identifier.equals(FULL_VIDEO_VIEW)) {
            obj = new PSCFullVideoView(context);
        } else if (identifier.equals(VIDEO_VIEW)) {
            obj = new PSCVideoView(context);
        } else if (identifier.equals(CAMERA_VIEW)) {
            obj = new PSCCameraView(context);
        } else if (identifier.equals(HORIZONTAL_GALLERY_VIEW)) {
            // HGallery and VGallery share PSCGalleryView and differ only in the second constructor
            // argument: 0 for the horizontal identifier and 1 for the vertical one.
            obj = new PSCGalleryView(context, 0);
        } else if (identifier.equals(VERTICAL_GALLERY_VIEW)) {
            obj = new PSCGalleryView(context, 1);
        } else if (identifier.equals(SYNCHRO_LISTENER_VIEW)) {
            obj = new PSCSynchroListenerView(context);
        } else if (identifier.equals(ANALYTICS_LISTENER_VIEW)) {
            obj = new PSCAnalyticsListenerView(context);
        } else if (identifier.equals(ACCELEROMETER_DETECTOR_VIEW)) {
            obj = new PSCAccelerometerDetectorView(context);
        } else if (identifier.equals(BLOW_DETECTOR_VIEW)) {
            obj = new PSCBlowDetectorView(context);
        } else if (identifier.equals(LOCATION_DETECTOR_VIEW)) {
            obj = new PSCLocationDetectorView(context);
        } else if (identifier.equals(MOTION_DETECTOR_VIEW)) {
            obj = new PSCMotionDetectorView(context);
        } else if (identifier.equals(NETWORK_DETECTOR_VIEW)) {
            obj = new PSCNetworkDetectorView(context);
        } else if (identifier.equals(BEACON_DETECTOR_VIEW)) {
            obj = new PSCBeaconDetectorView(context);
        } else if (identifier.equals(BLE_DETECTOR_VIEW)) {
            obj = new PSCBLEDetectorView(context);
        } else if (identifier.equals(CAMERA_DETECTOR_VIEW)) {
            obj = new PSCCameraDetectorView(context);
        } else if (identifier.equals(IMAGE_VIEW)) {
            obj = new PSCImageView(context);
        } else if (identifier.equals(HTML_VIEW)) {
            obj = new PSCHtmlView(context);
        } else if (identifier.equals(BODYMOVIN_VIEW)) {
            obj = new PSCBodyMovinView(context);
        } else if (identifier.equals(TIMER_VIEW)) {
            obj = new PSCTimerView(context);
        } else if (identifier.equals(SEQUENCE_VIEW)) {
            obj = new PSCSequenceView(context);
        } else if (identifier.equals(GRAPHIC_WORLD_VIEW)) {
            obj = new PSCGraphicWorldView(context);
        } else if (identifier.equals(LAYER_STACK_VIEW)) {
            obj = new PSCLayerStackView(context);
        } else if (identifier.equals(LAYOUT_VIEW)) {
            obj = new PSCLayoutView(context);
        } else if (identifier.equals(POPUP_VIEW)) {
            obj = new PSCPopupView(context);
        } else if (identifier.equals(POPUP_ROOT_STATE_STACK_VIEW)) {
            obj = new PSCPopupRootStateStackView(context);
        } else if (identifier.equals(DRAG_N_DROP_VIEW)) {
            obj = new PSCDragNDropView(context);
        } else if (identifier.equals(MAPBOX_VIEW)) {
            obj = new PSCMapboxView(context);
        } else if (identifier.equals(HORIZONTAL_SCROLL_VIEW)) {
            // The scrollable takes the directions it does not scroll: horizontal turns vertical
            // scrolling off, vertical turns horizontal off, and both directions pass no flag.
            obj = new PSCScrollableView(context, PSCScrollableView.noScrollVFlag);
        } else if (identifier.equals(VERTICAL_SCROLL_VIEW)) {
            obj = new PSCScrollableView(context, PSCScrollableView.noScrollHFlag);
        } else if (identifier.equals(HORIZONTAL_VERTICAL_SCROLL_VIEW)) {
            obj = new PSCScrollableView(context, PSCScrollableView.allScrollFlag);
        } else if (identifier.equals(WORLD_VIEW)) {
            // This is the only branch that configures the view after building it. The transparent
            // background is applied only here, so a world view that dequeueObject takes from a
            // stack keeps whatever background it had when it was enqueued.
            obj = new PSCRootWorldView(context);
            ((PSCRootWorldView) obj).setBackgroundColor(Color.TRANSPARENT);
        } else if (identifier.equals(PRIMITIVE_VIEW)) {
            obj = new PSCPrimitiveView(context);
        } else if (identifier.equals(MOTION_SENSOR_VIEW)) {
            obj = new PSCMotionSensorView(context);
        } else if (identifier.equals(COMPASS_SENSOR_VIEW)) {
            obj = new PSCCompassSensorView(context);
        } else if (identifier.equals(LOCATION_SENSOR_VIEW)) {
            obj = new PSCLocationSensorView(context);
        } else if (identifier.equals(BLOW_SENSOR_VIEW)) {
            obj = new PSCBlowSensorView(context);
        } else if (identifier.equals(SHAKE_SENSOR_VIEW)) {
            obj = new PSCShakeSensorView(context);
        } else if (identifier.equals(BEACON_SENSOR_VIEW)) {
            obj = new PSCBeaconSensorView(context);
        } else if (identifier.equals(BLE_SENSOR_VIEW)) {
            obj = new PSCBLESensorView(context);
        } else if (identifier.equals(MODULE_VIEW)) {
            obj = new PSCModuleView(context);
        } else if (identifier.equals(DATA_PROVIDER_VIEW)) {
            obj = new PSCDataProviderView(context);
        } else if (identifier.equals(IN_APP_PURCHASE_VIEW)) {
            obj = new PSCInAppPurchaseView(context);
        } else if (identifier.equals(RECOGNIZER_VIEW)) {
            obj = new PSCRecognizerView(context);
        } else if (identifier.equals(MODULE_LISTENER_VIEW)) {
            obj = new PSCModuleListenerView(context);
        } else if (identifier.equals(PROJECT_LISTENER_VIEW)) {
            obj = new PSCProjectListenerView(context);
        } else {
            // Fallback for "Unit" and for any identifier not listed above, such as a misspelled or
            // differently cased key.
            obj = new PSCUnitView(context);
        }
        return obj;
    }
    /**
     * Returns the most recently enqueued object first. For example, after enqueueing A and then B
     * under "Text", calls return B, then A, then a freshly built PSCTextView once the stack is
     * empty. The context is used only in that fallback; a popped object keeps the context it was
     * built with and is returned as it was stored, with no reset. A null identifier gets null from
     * the map and then fails inside instantiateWithIdentifier.
     */
    public IPSCPoolObject dequeueObject(String identifier, Context context) {
        Stack<IPSCPoolObject> objects;
        objects = pools.get(identifier);
        // A missing stack means nothing was ever enqueued under this identifier, or releaseMemory
        // has run since. An empty stack means every cached object has already been handed out.
        // Both cases build a new object.
        if (objects == null || objects.empty()) {
            return instantiateWithIdentifier(identifier, context);
        }
        return objects.pop();
    }
    /**
     * Neither the object's class nor its identity is checked. An object stored under a
     * non-matching identifier will later be returned for that identifier, and the same instance
     * enqueued twice is popped twice. A null object is pushed like any other and would come back
     * from dequeueObject as null.
     */
    public void enqueueObject(IPSCPoolObject object, String identifier) {
        Stack<IPSCPoolObject> objects;
        objects = pools.get(identifier);
        // The stack for an identifier is created on its first enqueue and reused afterwards, so an
        // identifier stays in the map until releaseMemory runs.
        if (objects == null) {
            objects = new Stack<>();
            pools.put(identifier, objects);
        }
        // Objects beyond the limit are silently dropped, with no error; the caller does not learn
        // whether the push happened.
        if (objects.size() < MAX_POOL_OBJECT_COUNT) {
            objects.push(object);
        }
    }
    /**
     * Drops every stack along with its references to cached objects, so later dequeues build new
     * objects and each identifier's count against MAX_POOL_OBJECT_COUNT starts again from zero.
     * The shared instance itself stays in place.
     */
    public void releaseMemory() {
        pools.clear();
    }

}
