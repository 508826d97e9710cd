/*
 * Bridges a script-driven project runtime to native pooled views. The script sends transactions
 * such as create, attach, load, set or read properties, call methods and animate; these are
 * dispatched by name to the internal* methods, which look up view objects by id in the views map.
 * Results and events go back as JavaScript strings through callJavascript, e.g. triggerEvent for
 * listeners and animations, and transactionCompleted once every creation promise of a batch is
 * done. Start-up runs window.main, then core.instantiate; internalCoreInstantiated answers with
 * core.initialize, and internalCoreInitialized hands the options to the constructor's callback.
 * Animations share animatorManagers and killedAnimations between the caller, the animateAll worker
 * thread and animator listeners.
 */
package com.ixvazo.pandasuitesdk.core.ui.manager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ixvazo.pandasuitesdk.core.misc.debug.PSCDebug;
import com.ixvazo.pandasuitesdk.core.pool.IPSCPoolObject;
import com.ixvazo.pandasuitesdk.core.pool.PSCViewPool;
import com.ixvazo.pandasuitesdk.core.ui.activity.PSCProjectFolderActivity;
import com.ixvazo.pandasuitesdk.core.ui.activity.webview.PSCWebViewActivity;
import com.ixvazo.pandasuitesdk.core.ui.helpers.PSCAnimatorEntry;
import com.ixvazo.pandasuitesdk.core.ui.helpers.PSCAnimatorManager;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCAnalyticsListenerView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCAudioView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCBodyMovinView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCCameraView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCDataProviderView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCDragNDropView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCFullVideoView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCGalleryView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCHtmlView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCImageView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCInAppPurchaseView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCLayerStackView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCLayoutView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCListenerView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCMapboxView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCModuleListenerView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCModuleView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCPObjectView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCPopupView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCPrimitiveView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCProjectListenerView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCRecognizerView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCScrollableView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCSequenceView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCSynchroListenerView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCTextView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCTimeManagmentView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCTimerView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCUnitView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCVideoView;
import com.ixvazo.pandasuitesdk.core.ui.views.detector.PSCBaseDetectorView;
import com.ixvazo.pandasuitesdk.core.ui.views.protocol.IPSCSyncableView;
import com.ixvazo.pandasuitesdk.core.ui.views.sensor.PSCBLESensorView;
import com.ixvazo.pandasuitesdk.core.ui.views.sensor.PSCBeaconSensorView;
import com.ixvazo.pandasuitesdk.core.ui.views.sensor.PSCBlowSensorView;
import com.ixvazo.pandasuitesdk.core.ui.views.sensor.PSCCompassSensorView;
import com.ixvazo.pandasuitesdk.core.ui.views.sensor.PSCMotionSensorView;
import com.ixvazo.pandasuitesdk.core.ui.views.sensor.PSCSensorView;
import com.ixvazo.pandasuitesdk.core.ui.views.sensor.PSCShakeSensorView;
import com.ixvazo.pandasuitesdk.core.utils.PSCDeviceUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCImageLoaderUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCObjectMapperUtil;
import com.ixvazo.pandasuitesdk.core.ws.PSCWebServices;
import com.github.underscore.Function;
import com.github.underscore.U;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;

public class PSCManager implements IPSCManager {

    /**
     * Receives the options passed to internalCoreInitialized; the default onCompleted does
     * nothing, so only an overriding instance reacts to the end of start-up.
     */
    public static class PSCManagerInitializedCallback {
        public void onCompleted(HashMap parameters) {}
    }

    /**
     * Receives the result of a callJavascript call; the default onComplete ignores it.
     * internalWindowLoaded uses one to send core.instantiate after window.main.
     */
    public static class PSCManagerJavascriptCallback {
        public void onComplete(String value) {}
    }

    /**
     * Every live proxy keyed by object id. addView keeps the first object registered under an id,
     * and removeView and clear are the only paths that drop entries.
     */
    private HashMap<String, IPSCPoolObject> views;
    private PSCProjectFolderActivity projectFolderActivity;
    /**
     * Animation uids marked by internalKillAnimate. The end listener built in internalAnimate
     * consumes a mark, flagging the manager killed instead of firing the 'animate' event.
     */
    private HashMap<String, Boolean> killedAnimations;
    /**
     * Child object id to parent object id, filled by addNeedAllocations and consumed once by
     * internalCreateProxy when that child is created.
     */
    private HashMap<String, String> pendingAllocations;
    /**
     * Animator managers by animation uid. internalAnimate fills the map from the animateAll worker
     * thread while listeners remove entries, so it is wrapped by Collections.synchronizedMap.
     * Iterating its values still needs synchronized(animatorManagers), as that wrapper requires.
     */
    private Map<String, PSCAnimatorManager> animatorManagers;
    private PSCManagerInitializedCallback initializedCallback;
    private String folderId;
    /**
     * True when the project folder is taller than wide. The constructor sets it once, and
     * internalWindowLoaded uses it to pick the screen size sent to the script.
     */
    private boolean isPortrait;

    protected String mRawData = null;

    /**
     * Parses rawData once, only to derive orientation; when readValue gives null, isPortrait stays
     * false.
     */
    public PSCManager(String folderId, String rawData, PSCManagerInitializedCallback initializedCallback) {

        // init members
        views = new HashMap<>();
        projectFolderActivity = null;
        killedAnimations = new HashMap<>();
        pendingAllocations = new HashMap<>();
        animatorManagers = Collections.synchronizedMap(new HashMap<String, PSCAnimatorManager>());
        this.initializedCallback = null;

        // save params
        this.folderId = folderId;
        isPortrait = false;

        mRawData = rawData;

        this.initializedCallback = initializedCallback;

        // determine orientation from the folder size
        ArrayList objects = PSCObjectMapperUtil.readValue(
            rawData,
            ArrayList.class
        );

        // The data is read as a JSON array whose first element holds a folders list. Each folder
        // whose _id equals folderId has its data map checked for numeric width and height; if
        // several match, the last one decides.
        if(objects != null) {
            ArrayList folders = (ArrayList) ((LinkedHashMap) objects.get(0)).get("folders");

            if(folders != null) {
                for(Object rawFolder : folders) {
                    LinkedHashMap folder = (LinkedHashMap) rawFolder;

                    if(folder.get("_id").equals(folderId)) {
                        Object data = folder.get("data");

                        // The instanceof HashMap test also accepts a LinkedHashMap, since
                        // LinkedHashMap is a HashMap subclass.
                        if(data != null && data instanceof HashMap) {
                            HashMap<String, Object> hData = (HashMap<String, Object>) data;

                            Object w = hData.get("width");
                            Object h = hData.get("height");

                            // Sizes are compared as ints. Width 768 and height 1024 give portrait;
                            // equal sizes or non-numeric values leave isPortrait false.
                            if(w instanceof Number && h instanceof Number) {

                                // save isPortrait
                                isPortrait = ((Number) w).intValue() < ((Number) h).intValue();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Records that childId should be allocated through parentId. internalCreateProxy reads this
     * only when the child is created, so a call made after that has no effect on the child. A
     * later call for the same child replaces the parent.
     */
    public void addNeedAllocations(String childId, String parentId) {
        pendingAllocations.put(childId, parentId);
    }

    /**
     * Registers a proxy without telling the script side. An id already present keeps its first
     * object and the new one is ignored.
     */
    protected void addView(String aObjectId, IPSCPoolObject object) {
        if(!views.containsKey(aObjectId)) {
            views.put(aObjectId, object);
        }
    }

    /**
     * Sends script with no result callback.
     */
    public void callJavascript(String rawJS) {
        callJavascript(rawJS, null);
    }

    public void callJavascript(String rawJS, PSCManagerJavascriptCallback callback) {}

    /**
     * Drops the activity first, so later calls that need it become no-ops, then clears every view
     * and empties the map. An exception from one view's clear is logged; it also ends the loop
     * before views.clear() runs, so the map keeps its entries.
     */
    public void clear() {

        projectFolderActivity = null;

        try {
            if(views != null) {
                for(IPSCPoolObject v : views.values()) {
                    v.clear();
                }

                views.clear();
            }
        }
        catch(Exception e) {
            Log.e("PSCManager", "Clear Failed", e);
        }
    }

    /**
     * Forwards the warning to each view, then clears the image loader's memory cache. Anything
     * thrown by a view silently ends the forwarding loop, but the cache clear still runs.
     */
    public void didReceiveMemoryWarning() {

        PSCDebug.log().w("Did Receive Memory Warning");

        // forward to views
        try {
            if(views != null) {
                for(IPSCPoolObject v : views.values()) {
                    v.didReceiveMemoryWarning();
                }
            }
        }
        catch(Throwable e) {
            // ignored
        }

        // clean image loader memory cache
        PSCImageLoaderUtil.clearMemoryCache(true);
    }

    /**
     * Shared with internalAnimate and its listeners. A caller that iterates the returned map must
     * synchronize on it.
     */
    public Map<String, PSCAnimatorManager> getAnimatorManagerHashMap() {
        return animatorManagers;
    }

    public PSCProjectFolderActivity getProjectFolderActivity() {
        return projectFolderActivity;
    }

    /**
     * Returns null for an id that was never registered or has been removed. Each internal* method
     * either null-checks the result or relies on instanceof, which is false for null.
     */
    public IPSCPoolObject getView(String aObjectId) {
        return views.get(aObjectId);
    }

    /**
     * Links an object event to the script. When the object runs the registered Runnable,
     * triggerEvent is sent with the object id and key, e.g. ('btn1', 'tap'). An id with no view
     * gets no listener.
     */
    protected void internalAddEventListener(final String objectId, final String key) {

        // add event on object
        IPSCPoolObject obj = getView(objectId);

        if(obj != null) {
            obj.addEventListener(key, new Runnable() {
                @Override
                public void run() {
                    callJavascript("window.core.triggerEvent('" + objectId + "', '" + key + "')");
                }
            });
        }
    }

    /**
     * Attaches objectId's unit under toObjectId's unit. The unit is first detached from any
     * current parent, so it never sits in two parents. Both ids must name PSCUnitView proxies; a
     * missing child does nothing.
     */
    protected void internalAddProxy(String toObjectId, String objectId, Number zIndex) {

        // get unit
        PSCUnitView unit = (PSCUnitView) getView(objectId);

        if(unit != null) {

            // remove parent
            if(unit.getParent() != null) {
                ((ViewGroup) unit.getParent()).removeView(unit);
            }

            // get parent
            PSCUnitView parent = (PSCUnitView) getView(toObjectId);

            // When the target parent is unknown, the unit stays detached after the removal above.
            if(parent != null) {

                // get correct index
                int index = -1;

                // The scan runs only when setZindex reports false and a zIndex was given. The unit
                // goes before the first child whose zIndex is greater: with children at 1, 3 and 5
                // and zIndex 4, index becomes 2. With no greater child, -1 is passed on.
                if(!unit.setZindex(zIndex) && zIndex != null) {
                    int childCount = parent.getChildCount();

                    for(int i = 0; i < childCount; i++) {
                        View child = parent.getChildAt(i);

                        // Only PSCUnitView children take part in the comparison; other children
                        // are passed over.
                        if(child instanceof PSCUnitView && ((PSCUnitView) child).getZindex() > zIndex.intValue()) {
                            index = i;
                            break;
                        }
                    }
                }

                // add parent
                parent.addChildView(unit, index);
            }
        }
    }

    /**
     * Builds one animator manager for animationUID from a map of object id to a list of {property,
     * value} changes. The manager is registered in animatorManagers, set to animationDuration
     * seconds and returned unstarted. When nothing could be animated, it fires the proxy's
     * 'animate' event and returns null instead. Reached through internalAnimateAll, it runs on the
     * animateAll worker thread.
     */
    protected PSCAnimatorManager internalAnimate(final String animationUID, final String proxyId, LinkedHashMap<String, ArrayList<LinkedHashMap>> objects, Number animationDuration) {

        // create animatorManager
        final PSCAnimatorManager animatorManager = new PSCAnimatorManager();

        // add animatorManager to hashMap
        getAnimatorManagerHashMap().put(animationUID, animatorManager);

        // walk objects
        Iterator<Map.Entry<String, ArrayList<LinkedHashMap>>> objectIterator = objects.entrySet().iterator();

        while(objectIterator.hasNext()) {

            Map.Entry<String, ArrayList<LinkedHashMap>> objectEntry = objectIterator.next();
            final String objectId = objectEntry.getKey();
            final IPSCPoolObject object = getView(objectId);

            // An id without a registered view is logged and skipped; the other objects still
            // contribute entries.
            if(object != null) {

                // The object first receives the full list of property names being animated, e.g.
                // ['opacity', 'transform'], before any entry is built.
                ArrayList<LinkedHashMap> graphicProperties = objectEntry.getValue();

                // set Animating ON
                object.propertiesToAnimate(
                    U.map(
                        graphicProperties,
                        new Function<LinkedHashMap, String>() {
                            public String apply(LinkedHashMap context) {
                                return (String) context.get("property");
                            }
                        }
                    )
                );

                // walk properties
                for(LinkedHashMap graphicProperty : graphicProperties) {
                    String property = (String) graphicProperty.get("property");
                    final Object value = graphicProperty.get("value");
                    // The property name becomes a method name by capitalising its first letter:
                    // 'opacity' gives 'animateOpacity'. An empty name throws
                    // StringIndexOutOfBoundsException here. The first branch whose name and view
                    // type both match wins, so the same name on different view types is tried in
                    // the order written.
                    final String getter = "animate" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
                    PSCAnimatorEntry entry = null;

                    if(getter.equals("animateBackground") && object instanceof PSCUnitView) {
                        entry = ((PSCUnitView) object).animateBackground((LinkedHashMap) value);
                    }
                    else if(getter.equals("animateOpacity") && object instanceof PSCUnitView) {
                        entry = ((PSCUnitView) object).animateOpacity((Number) value);
                    }
                    else if(getter.equals("animateTransform") && object instanceof PSCUnitView) {
                        entry = ((PSCUnitView) object).animateTransform((LinkedHashMap) value);
                    }
                    else if(getter.equals("animateUserInteraction") && object instanceof PSCUnitView) {
                        entry = ((PSCUnitView) object).animateUserInteraction((Boolean) value);
                    }
                    else if(getter.equals("animateZindex") && object instanceof PSCUnitView) {
                        ((PSCUnitView) object).setZindex((Number) value);
                    }
                    else if(getter.equals("animateIncludeInLayout") && object instanceof PSCUnitView) {
                        ((PSCUnitView) object).setIncludeInLayout((Boolean) value);
                    }
                    else if(getter.equals("animateDefaultContentOffset") && object instanceof PSCScrollableView) {
                        entry = ((PSCScrollableView) object).animateDefaultContentOffset((ArrayList) value);
                    }
                    else if(getter.equals("animateContentSize") && object instanceof PSCScrollableView) {
                        entry = ((PSCScrollableView) object).animateContentSize((ArrayList) value);
                    }
                    else if(getter.equals("animateIsUserScroll") && object instanceof PSCScrollableView) {
                        entry = ((PSCScrollableView) object).animateIsUserScroll((Boolean) value);
                    }
                    else if(getter.equals("animateIsUserScroll") && object instanceof PSCGalleryView) {
                        entry = ((PSCGalleryView) object).animateIsUserScroll((Boolean) value);
                    }
                    else if(getter.equals("animateDefaultIndex") && object instanceof PSCGalleryView) {
                        entry = ((PSCGalleryView) object).animateDefaultIndex((Number) value);
                    }
                    else if(getter.equals("animateIsUserScroll") && object instanceof PSCLayoutView) {
                        entry = ((PSCLayoutView) object).animateIsUserScroll((Boolean) value);
                    }
                    else if(getter.equals("animateBorder") && object instanceof PSCPrimitiveView) {
                        entry = ((PSCPrimitiveView) object).animateBorder((LinkedHashMap) value);
                    }
                    else if(getter.equals("animateCornerRadius") && object instanceof PSCPrimitiveView) {
                        // The corner radius is truncated to an int, so 4.7 becomes 4.
                        entry = ((PSCPrimitiveView) object).animateCornerRadius(((Number) value).intValue());
                    }
                    else if(getter.equals("animateShapeBounds") && object instanceof PSCPrimitiveView) {
                        entry = ((PSCPrimitiveView) object).animateShapeBounds((LinkedHashMap) value);
                    }
                    else if(getter.equals("animateCornerRadius") && object instanceof PSCImageView) {
                        entry = ((PSCImageView) object).animateCornerRadius(((Number) value).intValue());
                    }
                    else if(getter.equals("animateCrop") && object instanceof PSCImageView) {
                        entry = ((PSCImageView) object).animateCrop((LinkedHashMap) value);
                    }
                    else if(getter.equals("animateVolume") && object instanceof PSCVideoView) {
                        entry = ((PSCVideoView) object).animateVolume((Number) value);
                    }
                    else if(getter.equals("animateRate") && object instanceof PSCVideoView) {
                        entry = ((PSCVideoView) object).animateRate((Number) value);
                    }
                    else if(getter.equals("animateVolume") && object instanceof PSCAudioView) {
                        entry = ((PSCAudioView) object).animateVolume((Number) value);
                    }
                    else if(getter.equals("animateRate") && object instanceof PSCAudioView) {
                        entry = ((PSCAudioView) object).animateRate((Number) value);
                    }
                    else if(getter.equals("animateDefMarker") && object instanceof PSCMapboxView) {
                        entry = ((PSCMapboxView) object).animateDefMarker((String) value);
                    }
                    else if(getter.equals("animateMIds") && object instanceof PSCModuleView) {
                        entry = ((PSCModuleView) object).animateMIds((ArrayList) value);
                    }
                    else {
                        try {
                            // An unmatched name and type pair is only logged. The try block keeps
                            // a failure while logging from aborting the walk over the remaining
                            // properties.
                            PSCDebug.log().w("ANIMATION %s not implemented in %s", getter, object.getClass().getSimpleName());
                        }
                        catch(Exception e) {}
                    }

                    // entry
                    if(entry != null) {
                        // Only branches that return an entry feed the manager; a null result adds
                        // nothing.
                        animatorManager.addEntry(entry);
                    }
                }
            }
            else {
                PSCDebug.log().w("view (%s) is null !", objectId);
            }
        }

        // No entry means nothing to animate. This happens, for instance, when only zindex or
        // includeInLayout changed, since both are applied at once without an entry. The manager
        // then leaves the map and the proxy's 'animate' event fires before null is returned.
        if(animatorManager.hasEntries()) {

            // get animator
            ValueAnimator animator = animatorManager.getValueAnimator();
            // The duration is given in seconds and converted to milliseconds: 0.25 gives 250 ms
            // and 1.5 gives 1500 ms, with fractions of a millisecond truncated.
            animator.setDuration((long) (animationDuration.floatValue() * 1000));
            animator.addListener(new AnimatorListenerAdapter() {

                // A cancel only removes the manager from the map. Android still calls
                // onAnimationEnd after onAnimationCancel, so the logic below also runs.
                public void onAnimationCancel(Animator animation) {
                    getAnimatorManagerHashMap().remove(animationUID);
                }

                // A kill mark from internalKillAnimate makes the end silent. The manager is
                // flagged killed, which also stops AnimateAllCompletionRunnable from running its
                // after-hook. The mark is removed, and the manager stays in animatorManagers.
                // Without a mark, the manager leaves the map and the proxy's 'animate' event
                // fires.
                public void onAnimationEnd(Animator animation) {

                    // check if the animation have been killed
                    if(killedAnimations.containsKey(animationUID)) {

                        // set internalKilledAnimation
                        animatorManager.killed = true;

                        // remove from killedAnimation
                        killedAnimations.remove(animationUID);
                    }
                    else {

                        // remove animatorManager from hashMap
                        getAnimatorManagerHashMap().remove(animationUID);

                        // call javascript
                        PSCDebug.log().trace("AnimatorManager (onAnimationEnd) %s", animationUID);

                        callJavascript("window.core.triggerEvent('" + proxyId + "', 'animate')");
                    }
                }
            });

            // compare with others animatorManager
            if(!animatorManagers.isEmpty()) {

                Set<PSCAnimatorEntry> entries = animatorManager.getEntries();

                // Iterating a synchronizedMap's values must hold its lock. Removals through the
                // map by listeners on other threads wait until this loop ends.
                synchronized(animatorManagers) {
                    for (PSCAnimatorManager otherManager : animatorManagers.values()) {
                        // do not affect the currently managed PSCAnimatorManager
                        if (!animatorManager.equals(otherManager)) {
                            for (PSCAnimatorEntry entry : entries) {
                                // A null result means the other manager has no matching entry and
                                // is left untouched.
                                PSCAnimatorEntry foundEntry = otherManager.getMatchingEntry(entry);
                                if (foundEntry != null) {
                                    otherManager.removeEntry(foundEntry);
                                }
                            }
                        }
                    }
                }
            }

            // The returned manager has its listener attached but is not started.
            // AnimateAllRunnable passes it to StartAnimationsRunnable, which starts it on the main
            // thread.
            return animatorManager;
        }
        else {

            // remove animatorManager from hashMap
            getAnimatorManagerHashMap().remove(animationUID);

            // call javascript
            callJavascript("window.core.triggerEvent('" + proxyId + "', 'animate')");

            // no animation
            return null;
        }
    }

    /**
     * Hands the whole batch to AnimateAllRunnable on a new thread named 'animateAll' and returns
     * at once. The 'animateAll' event for animationAllUID is sent later by
     * AnimateAllCompletionRunnable.
     */
    protected void internalAnimateAll(String animationAllUID, ArrayList<LinkedHashMap> animations, Number animationDuration) {

        AnimateAllRunnable animateRunnable = new AnimateAllRunnable(
            this,
            animations,
            animationDuration,
            animationAllUID
        );

        new Thread(animateRunnable, "animateAll").start();
    }

    /**
     * Dispatches a script method call to the view registered as objectId, reading arguments by
     * position from params. The first branch whose method name and view type both match runs. A
     * missing object or an unmatched pair does nothing and logs nothing. A branch that reads
     * params.get(n) expects at least n+1 items.
     */
    protected void internalCallMethod(final String objectId, final String method, final ArrayList params) {
        final IPSCPoolObject object = getView(objectId);

        if(method.equals("onObjectLoaded") && object instanceof PSCListenerView) {
            ((PSCListenerView) object).onObjectLoaded(
                (String) params.get(0),
                (String) params.get(1),
                (HashMap) params.get(2)
            );
        }
        else if(method.equals("startSensor") && object instanceof PSCBaseDetectorView) {
            ((PSCBaseDetectorView) object).startSensor();
        }
        else if(method.equals("stopSensor") && object instanceof PSCBaseDetectorView) {
            ((PSCBaseDetectorView) object).stopSensor();
        }
        else if(method.equals("refreshDropTargetUnits") && object instanceof PSCDragNDropView) {
            ((PSCDragNDropView) object).refreshDropTargetUnits(
                (ArrayList) params.get(0)
            );
        }
        else if(method.equals("resetDrop") && object instanceof PSCDragNDropView) {
            ((PSCDragNDropView) object).resetDrop(
                (String) params.get(0)
            );
        }

        else if(method.equals("layer") && object instanceof PSCLayerStackView) {
            // playMove is optional: with only two params it defaults to false.
            Boolean playMove = params.size() > 2 ? (Boolean) params.get(2) : Boolean.FALSE;

            ((PSCLayerStackView) object).layer(
                (String) params.get(0),
                (Number) params.get(1),
                playMove
            );
        }
        else if(method.equals("layer") && object instanceof PSCLayoutView) {
            Boolean playMove = params.size() > 2 ? (Boolean) params.get(2) : Boolean.FALSE;

            ((PSCLayoutView) object).layer(
                (String) params.get(0),
                (Number) params.get(1),
                playMove
            );
        }
        else if(method.equals("reload") && object instanceof PSCLayoutView) {
            ((PSCLayoutView) object).reload();
        }
        else if(method.equals("refresh") && object instanceof PSCLayoutView) {
            ((PSCLayoutView) object).refresh(
                (Number) params.get(0)
            );
        }

        else if(method.equals("open") && object instanceof PSCPopupView) {
            ((PSCPopupView) object).open(
                (String) params.get(0)
            );
        }
        else if(method.equals("close") && object instanceof PSCPopupView) {
            ((PSCPopupView) object).close(
                (String) params.get(0)
            );
        }

        else if(method.equals("open") && object instanceof PSCFullVideoView) {
            ((PSCFullVideoView) object).open();
        }
        else if(method.equals("close") && object instanceof PSCFullVideoView) {
            ((PSCFullVideoView) object).close();
        }

        else if(method.equals("play") && object instanceof PSCVideoView) {
            ((PSCVideoView) object).play();
        }
        else if(method.equals("stop") && object instanceof PSCVideoView) {
            ((PSCVideoView) object).stop(
                (Boolean) params.get(0)
            );
        }
        else if(method.equals("togglePlayPause") && object instanceof PSCVideoView) {
            ((PSCVideoView) object).togglePlayPause();
        }
        else if(method.equals("rewind") && object instanceof PSCVideoView) {
            ((PSCVideoView) object).rewind(
                (Number) params.get(0)
            );
        }
        else if(method.equals("forward") && object instanceof PSCVideoView) {
            ((PSCVideoView) object).forward(
                (Number) params.get(0)
            );
        }
        else if(method.equals("toggleFullscreen") && object instanceof PSCVideoView) {
            ((PSCVideoView) object).toggleFullscreen();
        }

        else if(method.equals("play") && object instanceof PSCAudioView) {
            ((PSCAudioView) object).play();
        }
        else if(method.equals("stop") && object instanceof PSCAudioView) {
            ((PSCAudioView) object).stop();
        }
        else if(method.equals("pause") && object instanceof PSCAudioView) {
            ((PSCAudioView) object).pause();
        }
        else if(method.equals("relaunch") && object instanceof PSCAudioView) {
            ((PSCAudioView) object).relaunch();
        }
        else if(method.equals("retrieveSource") && object instanceof PSCAudioView) {
            ((PSCAudioView) object).retrieveSource(
                (LinkedHashMap) params.get(0)
            );
        }

        else if(method.equals("play") && object instanceof PSCTimeManagmentView) {
            ((PSCTimeManagmentView) object).play();
        }
        else if(method.equals("stop") && object instanceof PSCTimeManagmentView) {
            ((PSCTimeManagmentView) object).stop();
        }
        else if(method.equals("pause") && object instanceof PSCTimeManagmentView) {
            ((PSCTimeManagmentView) object).pause();
        }
        else if(method.equals("relaunch") && object instanceof PSCTimeManagmentView) {
            ((PSCTimeManagmentView) object).relaunch();
        }

        else if(method.equals("rewind") && object instanceof PSCTimeManagmentView) {
            ((PSCTimeManagmentView) object).rewind(
                (Number) params.get(0)
            );
        }
        else if(method.equals("forward") && object instanceof PSCTimeManagmentView) {
            ((PSCTimeManagmentView) object).forward(
                (Number) params.get(0)
            );
        }
        else if(method.equals("logView") && object instanceof PSCAnalyticsListenerView) {
            ((PSCAnalyticsListenerView) object).logView(
                (String) params.get(0)
            );
        }
        else if(method.equals("logEvent") && object instanceof PSCAnalyticsListenerView) {
            ((PSCAnalyticsListenerView) object).logEvent(
                (String) params.get(0),
                (String) params.get(1),
                (String) params.get(2)
            );
        }

        else if(method.equals("changeLocation") && object instanceof PSCHtmlView) {
            ((PSCHtmlView) object).changeLocation(
                (String) params.get(0)
            );
        }
        else if(method.equals("sendEvent") && object instanceof PSCHtmlView) {
            // The argument list is optional, so params of just ['ready'] send 'ready' with an
            // empty list.
            ArrayList args = params.size() > 1 ? (ArrayList) params.get(1) : new ArrayList();

            ((PSCHtmlView) object).sendEvent(
                (String) params.get(0),
                args
            );
        }

        else if(method.equals("sendEvent") && object instanceof PSCBodyMovinView) {
            ArrayList args = params.size() > 1 ? (ArrayList) params.get(1) : new ArrayList();

            ((PSCBodyMovinView) object).sendEvent(
                (String) params.get(0),
                args
            );
        }

        else if(method.equals("capture") && object instanceof PSCRecognizerView) {
            ((PSCRecognizerView) object).capture();
        }
        else if(method.equals("initProcess") && object instanceof PSCRecognizerView) {
            ((PSCRecognizerView) object).initProcess();
        }

        else if(method.equals("sendEvent") && object instanceof PSCBLESensorView) {
            // Unlike the list-based sendEvent branches, BLE events take a map, which defaults to
            // an empty map.
            HashMap args = params.size() > 1 ? (HashMap) params.get(1) : new HashMap();

            ((PSCBLESensorView) object).sendEvent(
                (String) params.get(0),
                args
            );
        }
        else if(method.equals("sendData") && object instanceof PSCBLESensorView) {
            ((PSCBLESensorView) object).sendData(
                (String) params.get(0),
                params.get(1)
            );
        }

        else if(method.equals("download") && object instanceof PSCModuleView) {
            ((PSCModuleView) object).download();
        }
        else if(method.equals("cancel") && object instanceof PSCModuleView) {
            ((PSCModuleView) object).cancel();
        }
        else if(method.equals("delete") && object instanceof PSCModuleView) {
            ((PSCModuleView) object).delete();
        }

        else if(method.equals("onSchemaUpdated") && object instanceof PSCDataProviderView) {
            ((PSCDataProviderView) object).onSchemaUpdated(params.get(0));
        }
        else if(method.equals("refresh") && object instanceof PSCDataProviderView) {
            ((PSCDataProviderView) object).refresh();
        }

        else if(method.equals("buy") && object instanceof PSCInAppPurchaseView) {
            ((PSCInAppPurchaseView) object).buy();
        }
        else if(method.equals("restore") && object instanceof PSCInAppPurchaseView) {
            ((PSCInAppPurchaseView) object).restore();
        }
        else if(method.equals("unitChangeProperties") && object instanceof PSCModuleListenerView) {
            ((PSCModuleListenerView) object).unitChangeProperties(
                (String) params.get(0),
                (Boolean) params.get(1)
            );
        }

        else if(method.equals("vibrate") && object instanceof PSCProjectListenerView) {
            ((PSCProjectListenerView) object).vibrate(
                (String) params.get(0)
            );
        }

        else if(method.equals("sendSynchronizationStatus") && object instanceof IPSCSyncableView) {
            ((IPSCSyncableView) object).sendSynchronizationStatus(
                (Boolean) params.get(0),
                (Boolean) params.get(1)
            );
        }
    }

    /**
     * Without an attached activity, the language change is dropped.
     */
    protected void internalChangeLanguage(final String lang) {
        if(projectFolderActivity != null) {
            projectFolderActivity.changeLanguage(lang);
        }
    }

    /**
     * removeView changes the view hierarchy. It runs directly on the main thread; called from any
     * other thread, it is posted to the main looper and finishes after this method returns.
     */
    protected void internalClear(final String objectId) {
        // remove on the UI thread
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            removeView(objectId);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    removeView(objectId);
                }
            });
        }
    }

    /**
     * Last start-up step: passes the script's options to the callback given to the constructor.
     */
    protected void internalCoreInitialized(HashMap options) {
        initializedCallback.onCompleted(options);
    }

    /**
     * Answers the script's instantiation by asking it to initialize.
     */
    protected void internalCoreInstantiated() {
        callJavascript("window.core.initialize()");
    }

    /**
     * Creates and registers the proxy for objectId from its data map and returns the promise of
     * its initialization, or null when nothing new was created. An existing proxy whose getData()
     * is null is initialized again with the new data. An existing initialized proxy, or null data,
     * leaves everything unchanged. Each pool dequeue receives the current projectFolderActivity.
     */
    protected Promise internalCreateProxy(final String objectId, HashMap data) {

        // don't create twice
        IPSCPoolObject proxy = getView(objectId);

        if(proxy == null && data != null) {

            // get view pool
            PSCViewPool pool = PSCViewPool.getInstance();

            // create
            String type = (String) data.get("type");
            // Selection order matters. Fixed singleton ids come first, then stype values, then
            // type 'primitive' and 'dataProvider', then the sensor stypes, and anything else falls
            // back to a generic 'Unit'. For example, type 'primitive' with stype 'image' gets an
            // 'Image' object, not 'Primitive'.
            String stype = (String) data.get("stype");

            // get pool object
            if(objectId.equals("synchroListener")) {
                proxy = pool.dequeueObject("SynchroListener", projectFolderActivity);
            }
            else if(objectId.equals("analyticsListener")) {
                proxy = pool.dequeueObject("AnalyticsListener", projectFolderActivity);
            }
            else if(objectId.equals("accelerometerDetector")) {
                proxy = pool.dequeueObject("AccelerometerDetector", projectFolderActivity);
            }
            else if(objectId.equals("blowDetector")) {
                proxy = pool.dequeueObject("BlowDetector", projectFolderActivity);
            }
            else if(objectId.equals("locationDetector")) {
                proxy = pool.dequeueObject("LocationDetector", projectFolderActivity);
            }
            else if(objectId.equals("motionDetector")) {
                proxy = pool.dequeueObject("MotionDetector", projectFolderActivity);
            }
            else if(objectId.equals("networkDetector")) {
                proxy = pool.dequeueObject("NetworkDetector", projectFolderActivity);
            }
            else if(objectId.equals("beaconDetector")) {
                proxy = pool.dequeueObject("BeaconDetector", projectFolderActivity);
            }
            else if(objectId.equals("bleDetector")) {
                proxy = pool.dequeueObject("BLEDetector", projectFolderActivity);
            }
            else if(objectId.equals("cameraDetector")) {
                proxy = pool.dequeueObject("CameraDetector", projectFolderActivity);
            }
            else if(objectId.equals("moduleListener")) {
                proxy = pool.dequeueObject("ModuleListener", projectFolderActivity);
            }
            else if(objectId.equals("projectListener")) {
                proxy = pool.dequeueObject("ProjectListener", projectFolderActivity);
            }
            else if(stype.equals("audio")) {
                proxy = pool.dequeueObject("Audio", projectFolderActivity);
            }
            else if(stype.equals("image")) {
                proxy = pool.dequeueObject("Image", projectFolderActivity);
            }
            else if(stype.equals("video")) {
                proxy = pool.dequeueObject("FullVideo", projectFolderActivity);
            }
            else if(stype.equals("videoplayer")) {
                proxy = pool.dequeueObject("Video", projectFolderActivity);
            }
            else if(stype.equals("camera")) {
                proxy = pool.dequeueObject("Camera", projectFolderActivity);
            }
            else if(stype.equals("sequence")) {
                proxy = pool.dequeueObject("Sequence", projectFolderActivity);
            }
            else if(stype.equals("timer")) {
                proxy = pool.dequeueObject("Timer", projectFolderActivity);
            }
            else if(stype.equals("html")) {
                proxy = pool.dequeueObject("HTML", projectFolderActivity);
            }
            else if(stype.equals("bodymovin")) {
                proxy = pool.dequeueObject("bodymovin", projectFolderActivity);
            }
            else if(stype.equals("Text")) {
                proxy = pool.dequeueObject("Text", projectFolderActivity);
            }
            else if(stype.equals("layerstack")
                || stype.equals("button")
                || stype.equals("group")
                || stype.equals("statestack")) {
                // button, group and statestack all receive the LayerStack pool object from this
                // branch.
                proxy = pool.dequeueObject("LayerStack", projectFolderActivity);
            }
            else if(stype.equals("flexbox")
                || stype.equals("list")
                || stype.equals("collection")) {
                proxy = pool.dequeueObject("Layout", projectFolderActivity);
            }
            else if(stype.equals("popup")
                || stype.equals("popupss")) {
                proxy = pool.dequeueObject("Popup", projectFolderActivity);
            }
            else if(stype.equals("popUpRootStateStack")) {
                proxy = pool.dequeueObject("PopupRootStateStack", projectFolderActivity);
            }
            else if(stype.equals("dragdrop")) {
                proxy = pool.dequeueObject("DragNDrop", projectFolderActivity);
            }
            else if(stype.equals("graphicWorld")) {
                proxy = pool.dequeueObject("GraphicWorld", projectFolderActivity);
            }
            else if(stype.equals("statestack")) {
                proxy = pool.dequeueObject("GraphicWorld", projectFolderActivity);
            }
            else if(stype.equals("imagehd")) {
                proxy = pool.dequeueObject("Mapbox", projectFolderActivity);
            }
            else if(stype.equals("group")) {
                proxy = pool.dequeueObject("GraphicWorld", projectFolderActivity);
            }
            else if(stype.equals("scrollable")) {

                // determine scrollFlags
                int scrollFlags = 0;

                // A missing or non-numeric scrollFlags throws inside the try and leaves the flags
                // at 0.
                try {
                    scrollFlags = ((Number) data.get("scrollFlags")).intValue();
                }
                catch(Exception e) {

                }

                // bit 1: horizontal, bit 2: vertical
                boolean horizontal = (scrollFlags & 1) != 0;
                boolean vertical = (scrollFlags & 2) != 0;

                // Flags 3 select GraphicWorld, 1 selects HScroll and 2 selects VScroll. 0,
                // including missing flags, selects HVScroll.
                if(horizontal && vertical) {
                    proxy = pool.dequeueObject("GraphicWorld", projectFolderActivity);
                }
                else if(horizontal) {
                    proxy = pool.dequeueObject("HScroll", projectFolderActivity);
                }
                else if(vertical) {
                    proxy = pool.dequeueObject("VScroll", projectFolderActivity);
                }
                else {
                    proxy = pool.dequeueObject("HVScroll", projectFolderActivity);
                }
            }
            else if(stype.equals("gallery")) {
                // Any direction other than 1 gives a horizontal gallery, e.g. 0 or 2 give
                // HGallery.
                Number direction = (Number) data.get("direction");

                // direction 1 is vertical
                if(direction.intValue() != 1) {
                    proxy = pool.dequeueObject("HGallery", projectFolderActivity);
                }
                else {
                    proxy = pool.dequeueObject("VGallery", projectFolderActivity);
                }
            }
            else if(stype.equals("TMWorld")) {
                proxy = pool.dequeueObject("World", projectFolderActivity);
            }
            else if(stype.equals("module")) {
                proxy = pool.dequeueObject("Module", projectFolderActivity);
            }
            else if(stype.equals("inapppurchase")) {
                proxy = pool.dequeueObject("InAppPurchase", projectFolderActivity);
            }
            else if(stype.equals("recognizer")) {
                proxy = pool.dequeueObject("Recognizer", projectFolderActivity);
            }
            else if(type.equals("primitive")) {
                proxy = pool.dequeueObject("Primitive", projectFolderActivity);
            }
            else if(type.equals("dataProvider")) {
                proxy = pool.dequeueObject("DataProvider", projectFolderActivity);
            }
            else if(stype.equals("motionsensor")) {
                proxy = pool.dequeueObject("MotionSensor", projectFolderActivity);
            }
            else if(stype.equals("compasssensor")) {
                proxy = pool.dequeueObject("CompassSensor", projectFolderActivity);
            }
            else if(stype.equals("locationsensor")) {
                proxy = pool.dequeueObject("LocationSensor", projectFolderActivity);
            }
            else if(stype.equals("blowsensor")) {
                proxy = pool.dequeueObject("BlowSensor", projectFolderActivity);
            }
            else if(stype.equals("shakesensor")) {
                proxy = pool.dequeueObject("ShakeSensor", projectFolderActivity);
            }
            else if(stype.equals("beaconsensor")) {
                proxy = pool.dequeueObject("BeaconSensor", projectFolderActivity);
            }
            else if(stype.equals("blesensor")) {
                proxy = pool.dequeueObject("BLESensor", projectFolderActivity);
            }
            else {
                proxy = pool.dequeueObject("Unit", projectFolderActivity);
            }

            // call initializePool
            Promise deferred = proxy.initializePoolObject(this, objectId, data);

            // register proxy
            addView(objectId, proxy);

            // need allocations of childs
            if(pendingAllocations.containsKey(objectId)) {
                // By this point the proxy is already initialized and registered in views. A
                // pending allocation is consumed once. The child is allocated when its parent
                // accepts it through childWillBeAllocated, or right away if the parent is not
                // registered. If the parent declines, alloc is not called here, and ids with no
                // pending entry are not allocated here at all.
                String parentUID = pendingAllocations.get(objectId);

                pendingAllocations.remove(objectId);

                // check if the parent alloc the child
                IPSCPoolObject parent = getView(parentUID);

                if(parent != null) {
                    if(parent.childWillBeAllocated(proxy)) {
                        proxy.alloc();
                    }
                }
                else {
                    // no parent
                    proxy.alloc();
                }
            }

            // The promise is returned whether or not allocation happened; internalTransaction
            // waits on it before reporting completion.
            return deferred;
        }
        // update variables
        else if(proxy != null && proxy.getData() == null) {
            // This re-initialization's promise is discarded, so a transaction does not wait for
            // it.
            proxy.initializePoolObject(this, objectId, data);
        }

        // no promise
        return null;
    }

    protected void internalWorldCreated(final String objectId) {
    }

    /**
     * Returns 0 when no activity is attached.
     */
    protected int internalGetCurrentWorldIndex() {
        if(projectFolderActivity != null) {
            return projectFolderActivity.getCurrentWorldIndex();
        }
        return 0;
    }

    /**
     * Reads one property from objectId's view. The name becomes a getter by capitalising its first
     * letter: 'time' gives 'getTime'. A missing object returns null; an unsupported name and type
     * pair also returns null, after a warning.
     */
    protected Object internalGetProperty(String objectId, String property) {

        // get object
        IPSCPoolObject object = getView(objectId);

        if(object != null) {

            // get property
            String getter = "get" + Character.toUpperCase(property.charAt(0)) + property.substring(1);

            // userInteraction is read from any PSCUnitView, position from video or audio,
            // isPlaying from time-managed views, frame from sequences and time from timers.
            if(getter.equals("getUserInteraction") && object instanceof PSCUnitView) {
                return ((PSCUnitView) object).getUserInteraction();
            }
            else if(getter.equals("getPosition") && object instanceof PSCVideoView) {
                return ((PSCVideoView) object).getPosition();
            }
            else if(getter.equals("getPosition") && object instanceof PSCAudioView) {
                return ((PSCAudioView) object).getPosition();
            }
            else if(getter.equals("getIsPlaying") && object instanceof PSCTimeManagmentView) {
                return ((PSCTimeManagmentView) object).getIsPlaying();
            }
            else if(getter.equals("getFrame") && object instanceof PSCSequenceView) {
                return ((PSCSequenceView) object).getFrame();
            }
            else if(getter.equals("getTime") && object instanceof PSCTimerView) {
                return ((PSCTimerView) object).getTime();
            }

            // error
            else {
                try {
                    PSCDebug.log().w("GETTER %s not implemented in %s", getter, object.getClass().getSimpleName());
                }
                catch(Exception e) {}
            }
        }

        return null;
    }

    /**
     * Navigation is dropped when no activity is attached.
     */
    protected void internalGoToView(final String viewId) {
        if(projectFolderActivity != null) {
            projectFolderActivity.goToView(viewId);
        }
    }

    /**
     * Only marks the uid; the running animator is not stopped here. When it ends,
     * internalAnimate's listener sees the mark, flags the manager killed and skips the 'animate'
     * event.
     */
    protected void internalKillAnimate(String animationUID) {
        PSCDebug.log().trace("internalKillAnimate (%s)", animationUID);
        killedAnimations.put(animationUID, true);
    }

    /**
     * An unknown id is ignored; the object's own load does the work.
     */
    protected void internalLoad(String objectId) {

        // call object
        IPSCPoolObject object = getView(objectId);

        if(object != null) {

            // call load
            object.load();
        }
    }

    /**
     * A null url opens nothing.
     */
    protected void internalOpenUrl(String url) {
        if (url != null) {
            PSCWebViewActivity.show(url);
        }
    }

    protected void internalRemoveEventListener(String objectId, String key) {

        // remove event on View
        IPSCPoolObject obj = getView(objectId);

        if(obj != null) {
            obj.removeEventListener(key);
        }
    }

    /**
     * Both ids must name PSCUnitView views. If either view is missing, nothing changes.
     */
    protected void internalRemoveProxy(String toObjectId, String objectId) {

        // remove child from parent
        PSCUnitView parent = (PSCUnitView) getView(toObjectId);
        IPSCPoolObject unit = getView(objectId);

        if(parent != null && unit != null && unit instanceof PSCUnitView) {

            // remove unit
            parent.removeChildView(
                (PSCUnitView) unit
            );
        }
    }

    /**
     * Applies one property to objectId's view. The name becomes a setter by capitalising its first
     * letter: 'opacity' gives 'setOpacity'. The first branch whose name and view type both match
     * runs. Unlike getters, an unmatched pair is ignored without a log. Each value is cast to the
     * type its setter expects.
     */
    protected void internalSetProperty(String objectId, String property, Object value) {

        // call object
        IPSCPoolObject object = getView(objectId);

        if(object != null) {

            // get property
            String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);

            if(setter.equals("setBackground") && object instanceof PSCUnitView) {
                ((PSCUnitView) object).setBackground((LinkedHashMap) value);
            }
            else if(setter.equals("setHidden") && object instanceof PSCUnitView) {
                ((PSCUnitView) object).setHidden((Boolean) value);
            }
            else if(setter.equals("setMarkers") && object instanceof PSCUnitView) {
                ((PSCUnitView) object).setMarkers((LinkedHashMap) value);
            }
            else if(setter.equals("setOpacity") && object instanceof PSCUnitView) {
                // Opacity may arrive as text: '0.5' is parsed to 0.5f, while text like 'abc'
                // prints the NumberFormatException and leaves opacity unchanged.
                try {
                    Object newValue = value;

                    if(value instanceof String) {
                        newValue = Float.valueOf((String) value);
                    }

                    ((PSCUnitView) object).setOpacity((Number) newValue);
                }
                catch(NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            else if(setter.equals("setTransform") && object instanceof PSCUnitView) {
                ((PSCUnitView) object).setTransform((LinkedHashMap) value);
            }
            else if(setter.equals("setUserInteraction") && object instanceof PSCUnitView) {
                ((PSCUnitView) object).setUserInteraction((Boolean) value);
            }
            else if(setter.equals("setAnchorPoint") && object instanceof PSCUnitView) {
                ((PSCUnitView) object).setAnchorPoint((ArrayList) value);
            }
            else if(setter.equals("setMuted") && object instanceof PSCUnitView) {
                ((PSCUnitView) object).setMuted((Boolean) value);
            }
            else if(setter.equals("setZindex") && object instanceof PSCUnitView) {
                ((PSCUnitView) object).setZindex((Number) value);
            }
            else if(setter.equals("setIncludeInLayout") && object instanceof PSCUnitView) {
                ((PSCUnitView) object).setIncludeInLayout((Boolean) value);
            }
            else if(setter.equals("setHidden") && object instanceof PSCPObjectView) {
                ((PSCPObjectView) object).setHidden((Boolean) value);
            }
            else if(setter.equals("setMarkers") && object instanceof PSCPObjectView) {
                ((PSCPObjectView) object).setMarkers((LinkedHashMap) value);
            }
            else if(setter.equals("setMuted") && object instanceof PSCPObjectView) {
                ((PSCPObjectView) object).setMuted((Boolean) value);
            }
            else if(setter.equals("setSource") && object instanceof PSCTextView) {
                ((PSCTextView) object).setSource((LinkedHashMap) value);
            }
            else if(setter.equals("setMainUrl") && object instanceof PSCHtmlView) {
                ((PSCHtmlView) object).setMainUrl((String) value);
            }
            else if(setter.equals("setIsOnline") && object instanceof PSCHtmlView) {
                ((PSCHtmlView) object).setIsOnline((Boolean) value);
            }
            else if(setter.equals("setIsZoom") && object instanceof PSCHtmlView) {
                ((PSCHtmlView) object).setIsZoom((Boolean) value);
            }
            else if(setter.equals("setIsScroll") && object instanceof PSCHtmlView) {
                ((PSCHtmlView) object).setIsScroll((Boolean) value);
            }
            else if(setter.equals("setContentSize") && object instanceof PSCScrollableView) {
                ((PSCScrollableView) object).setContentSize((ArrayList) value);
            }
            else if(setter.equals("setDefaultContentOffset") && object instanceof PSCScrollableView) {
                ((PSCScrollableView) object).setDefaultContentOffset((ArrayList) value);
            }
            else if(setter.equals("setScrollFlags") && object instanceof PSCScrollableView) {
                ((PSCScrollableView) object).setScrollFlags(((Number) value).intValue());
            }
            else if(setter.equals("setIsUserScroll") && object instanceof PSCScrollableView) {
                ((PSCScrollableView) object).setIsUserScroll((Boolean) value);
            }
            else if(setter.equals("setSnapMarkers") && object instanceof PSCScrollableView) {
                ((PSCScrollableView) object).setSnapMarkers((LinkedHashMap) value);
            }
            else if(setter.equals("setIsUserScroll") && object instanceof PSCGalleryView) {
                ((PSCGalleryView) object).setIsUserScroll((Boolean) value);
            }
            else if(setter.equals("setDefaultIndex") && object instanceof PSCGalleryView) {
                ((PSCGalleryView) object).setDefaultIndex((Number) value);
            }
            else if(setter.equals("setIsUserScroll") && object instanceof PSCLayoutView) {
                ((PSCLayoutView) object).setIsUserScroll((Boolean) value);
            }
            else if(setter.equals("setBorder") && object instanceof PSCPrimitiveView) {
                ((PSCPrimitiveView) object).setBorder((LinkedHashMap) value);
            }
            else if(setter.equals("setCornerRadius") && object instanceof PSCPrimitiveView) {
                ((PSCPrimitiveView) object).setCornerRadius(((Number) value).intValue());
            }
            else if(setter.equals("setShapeBounds") && object instanceof PSCPrimitiveView) {
                ((PSCPrimitiveView) object).setShapeBounds((LinkedHashMap) value);
            }
            else if(setter.equals("setBorder") && object instanceof PSCImageView) {
                ((PSCImageView) object).setBorder((LinkedHashMap) value);
            }
            else if(setter.equals("setCornerRadius") && object instanceof PSCImageView) {
                ((PSCImageView) object).setCornerRadius(((Number) value).intValue());
            }
            else if(setter.equals("setCrop") && object instanceof PSCImageView) {
                ((PSCImageView) object).setCrop((LinkedHashMap) value);
            }
            else if(setter.equals("setCroppingPath") && object instanceof PSCImageView) {
                ((PSCImageView) object).setCroppingPath((LinkedHashMap) value);
            }
            else if(setter.equals("setSource") && object instanceof PSCImageView) {
                ((PSCImageView) object).setSource((String) value);
            }
            else if(setter.equals("setVolume") && object instanceof PSCVideoView) {
                ((PSCVideoView) object).setVolume((Number) value);
            }
            else if(setter.equals("setMaxVolume") && object instanceof PSCVideoView) {
                ((PSCVideoView) object).setMaxVolume((Number) value);
            }
            else if(setter.equals("setMinVolume") && object instanceof PSCVideoView) {
                ((PSCVideoView) object).setMinVolume((Number) value);
            }
            else if(setter.equals("setRate") && object instanceof PSCVideoView) {
                ((PSCVideoView) object).setRate((Number) value);
            }
            else if(setter.equals("setMaxRate") && object instanceof PSCVideoView) {
                ((PSCVideoView) object).setMaxRate((Number) value);
            }
            else if(setter.equals("setMinRate") && object instanceof PSCVideoView) {
                ((PSCVideoView) object).setMinRate((Number) value);
            }
            else if(setter.equals("setPosition") && object instanceof PSCVideoView) {
                ((PSCVideoView) object).setPosition((Number) value);
            }
            else if(setter.equals("setPosition") && object instanceof PSCCameraView) {
                ((PSCCameraView) object).setPosition((String) value);
            }
            else if(setter.equals("setPreviewTargets") && object instanceof PSCCameraView) {
                ((PSCCameraView) object).setPreviewTargets((ArrayList) value);
            }
            else if(setter.equals("setIsLoop") && object instanceof PSCAudioView) {
                ((PSCAudioView) object).setIsLoop((Boolean) value);
            }
            else if(setter.equals("setVolume") && object instanceof PSCAudioView) {
                ((PSCAudioView) object).setVolume((Number) value);
            }
            else if(setter.equals("setMaxVolume") && object instanceof PSCAudioView) {
                ((PSCAudioView) object).setMaxVolume((Number) value);
            }
            else if(setter.equals("setMinVolume") && object instanceof PSCAudioView) {
                ((PSCAudioView) object).setMinVolume((Number) value);
            }
            else if(setter.equals("setRate") && object instanceof PSCAudioView) {
                ((PSCAudioView) object).setRate((Number) value);
            }
            else if(setter.equals("setMaxRate") && object instanceof PSCAudioView) {
                ((PSCAudioView) object).setMaxRate((Number) value);
            }
            else if(setter.equals("setMinRate") && object instanceof PSCAudioView) {
                ((PSCAudioView) object).setMinRate((Number) value);
            }
            else if(setter.equals("setPosition") && object instanceof PSCAudioView) {
                ((PSCAudioView) object).setPosition((Number) value);
            }
            else if(setter.equals("setRepeatCount") && object instanceof PSCTimeManagmentView) {
                ((PSCTimeManagmentView) object).setRepeatCount((Number) value);
            }
            else if(setter.equals("setDuration") && object instanceof PSCTimeManagmentView) {
                ((PSCTimeManagmentView) object).setDuration((Number) value);
            }
            else if(setter.equals("setIsAutoPlay") && object instanceof PSCTimeManagmentView) {
                ((PSCTimeManagmentView) object).setIsAutoPlay((Boolean) value);
            }
            else if(setter.equals("setAutoStart") && object instanceof PSCSequenceView) {
                ((PSCSequenceView) object).setAutoStart(value);
            }
            else if(setter.equals("setFrame") && object instanceof PSCSequenceView) {
                ((PSCSequenceView) object).setFrame((Number) value);
            }
            else if(setter.equals("setResourceData") && object instanceof PSCSequenceView) {
                ((PSCSequenceView) object).setResourceData((HashMap) value);
            }
            else if(setter.equals("setTime") && object instanceof PSCTimerView) {
                ((PSCTimerView) object).setTime((Number) value);
            }
            else if(setter.equals("setDefMarker") && object instanceof PSCMapboxView) {
                ((PSCMapboxView) object).setDefMarker((String) value);
            }
            else if(setter.equals("setMinZoom") && object instanceof PSCMapboxView) {
                ((PSCMapboxView) object).setMinZoom(value);
            }
            else if(setter.equals("setMaxZoom") && object instanceof PSCMapboxView) {
                ((PSCMapboxView) object).setMaxZoom(value);
            }
            else if(setter.equals("setBounds") && object instanceof PSCMapboxView) {
                ((PSCMapboxView) object).setBounds((String) value);
            }
            else if(setter.equals("setLinks") && object instanceof PSCSynchroListenerView) {
                ((PSCSynchroListenerView) object).setLinks((HashMap) value);
            }
            else if(setter.equals("setObjectsReverse") && object instanceof PSCSynchroListenerView) {
                ((PSCSynchroListenerView) object).setObjectsReverse((HashMap) value);
            }
            else if(setter.equals("setDelegates") && object instanceof PSCBaseDetectorView) {
                ((PSCBaseDetectorView) object).setDelegates((HashMap) value);
            }
            else if(setter.equals("setSFlags") && object instanceof PSCSensorView) {
                ((PSCSensorView) object).setSFlags((Number) value);
            }
            else if(setter.equals("setDuration") && object instanceof PSCShakeSensorView) {
                ((PSCShakeSensorView) object).setDuration((Number) value);
            }
            else if(setter.equals("setIsVelocity") && object instanceof PSCShakeSensorView) {
                ((PSCShakeSensorView) object).setIsVelocity((Boolean) value);
            }
            else if(setter.equals("setDuration") && object instanceof PSCBlowSensorView) {
                ((PSCBlowSensorView) object).setDuration((Number) value);
            }
            else if(setter.equals("setIsVelocity") && object instanceof PSCBlowSensorView) {
                ((PSCBlowSensorView) object).setIsVelocity((Boolean) value);
            }
            else if(setter.equals("setId1") && object instanceof PSCBeaconSensorView) {
                ((PSCBeaconSensorView) object).setId1((String) value);
            }
            else if(setter.equals("setId2") && object instanceof PSCBeaconSensorView) {
                ((PSCBeaconSensorView) object).setId2((String) value);
            }
            else if(setter.equals("setId3") && object instanceof PSCBeaconSensorView) {
                ((PSCBeaconSensorView) object).setId3((String) value);
            }
            else if(setter.equals("setProfil") && object instanceof PSCBeaconSensorView) {
                ((PSCBeaconSensorView) object).setProfil((Number) value);
            }
            else if(setter.equals("setRadius") && object instanceof PSCBeaconSensorView) {
                ((PSCBeaconSensorView) object).setRadius((Number) value);
            }
            else if(setter.equals("setCharacteristicIds") && object instanceof PSCBLESensorView) {
                ((PSCBLESensorView) object).setCharacteristicIds((ArrayList) value);
            }
            else if(setter.equals("setServiceID") && object instanceof PSCBLESensorView) {
                ((PSCBLESensorView) object).setServiceID((String) value);
            }
            else if(setter.equals("setIsCentral") && object instanceof PSCBLESensorView) {
                ((PSCBLESensorView) object).setIsCentral((Boolean) value);
            }
            else if(setter.equals("setIsPeripheral") && object instanceof PSCBLESensorView) {
                ((PSCBLESensorView) object).setIsPeripheral((Boolean) value);
            }
            else if(setter.equals("setMinX") && object instanceof PSCMotionSensorView) {
                ((PSCMotionSensorView) object).setMinX((Number) value);
            }
            else if(setter.equals("setMaxX") && object instanceof PSCMotionSensorView) {
                ((PSCMotionSensorView) object).setMaxX((Number) value);
            }
            else if(setter.equals("setMinY") && object instanceof PSCMotionSensorView) {
                ((PSCMotionSensorView) object).setMinY((Number) value);
            }
            else if(setter.equals("setMaxY") && object instanceof PSCMotionSensorView) {
                ((PSCMotionSensorView) object).setMaxY((Number) value);
            }
            else if(setter.equals("setIsAccelerometer") && object instanceof PSCMotionSensorView) {
                ((PSCMotionSensorView) object).setIsAccelerometer((Boolean) value);
            }
            else if(setter.equals("setMotionType") && object instanceof PSCMotionSensorView) {
                ((PSCMotionSensorView) object).setMotionType((Number) value);
            }
            else if(setter.equals("setMinValue") && object instanceof PSCCompassSensorView) {
                ((PSCCompassSensorView) object).setMinValue((Number) value);
            }
            else if(setter.equals("setMaxValue") && object instanceof PSCCompassSensorView) {
                ((PSCCompassSensorView) object).setMaxValue((Number) value);
            }
            else if(setter.equals("setDraggable") && object instanceof PSCDragNDropView) {
                ((PSCDragNDropView) object).setDraggable((Number) value);
            }
            else if(setter.equals("setMax") && object instanceof PSCDragNDropView) {
                ((PSCDragNDropView) object).setMax((Number) value);
            }
            else if(setter.equals("setMIds") && object instanceof PSCModuleView) {
                ((PSCModuleView) object).setMIds((ArrayList) value);
            }
            else if(setter.equals("setProductId") && object instanceof PSCInAppPurchaseView) {
                ((PSCInAppPurchaseView) object).setProductId((String) value);
            }
            else if(setter.equals("setConsumable") && object instanceof PSCInAppPurchaseView) {
                ((PSCInAppPurchaseView) object).setConsumable((Boolean) value);
            }
            else if(setter.equals("setSynchronisableProperties") && object instanceof IPSCSyncableView) {
                ((IPSCSyncableView) object).getSyncable().setSynchronisableProperties((HashMap) value);
            }
        }
    }

    /**
     * Runs a batch of script calls in list order, each a map with functionName and an args list
     * read by position. Only createProxy yields promises. Once all of them are done, or at once
     * when there are none, transactionCompleted is sent with callbackUID. Unknown function names
     * are skipped. An 'animate' entry throws a RuntimeException, which stops the rest of the batch
     * and sends no completion.
     */
    protected void internalTransaction(ArrayList<LinkedHashMap> transactions, final String callbackUID) {

        List<Promise> promises = new ArrayList<>();

        // call transactions
        for(LinkedHashMap transaction : transactions) {
            Promise promise = null;

            // For example, {functionName: 'setProperty', args: ['img1', 'opacity', 0.5]} leads to
            // internalSetProperty('img1', 'opacity', 0.5).
            String functionName = (String) transaction.get("functionName");
            ArrayList params = (ArrayList) transaction.get("args");

            if(functionName.equals("createProxy")) {
                promise = internalCreateProxy((String) params.get(0), (HashMap) params.get(1));
            }
            else if(functionName.equals("addProxy")) {
                internalAddProxy((String) params.get(0), (String) params.get(1), (Number) params.get(2));
            }
            else if(functionName.equals("removeProxy")) {
                internalRemoveProxy((String) params.get(0), (String) params.get(1));
            }
            else if(functionName.equals("load")) {
                internalLoad((String) params.get(0));
            }
            else if(functionName.equals("unload")) {
                internalUnload((String) params.get(0));
            }
            else if(functionName.equals("clear")) {
                internalClear((String) params.get(0));
            }
            else if(functionName.equals("callMethod")) {
                internalCallMethod((String) params.get(0), (String) params.get(1), (ArrayList) params.get(2));
            }
            else if(functionName.equals("setProperty")) {
                internalSetProperty((String) params.get(0), (String) params.get(1), params.get(2));
            }
            else if(functionName.equals("getProperty")) {
                internalGetProperty((String) params.get(0), (String) params.get(1));
            }
            else if(functionName.equals("addEventListener")) {
                internalAddEventListener((String) params.get(0), (String) params.get(1));
            }
            else if(functionName.equals("removeEventListener")) {
                internalRemoveEventListener((String) params.get(0), (String) params.get(1));
            }
            else if(functionName.equals("animateAll")) {
                // animateAll returns once its worker thread is started, so the transaction can
                // complete before the animations do.
                internalAnimateAll((String) params.get(0), (ArrayList) params.get(1), (Number) params.get(2));
            }
            else if(functionName.equals("animate")) {
                /**
                 *  The animate function is not implemented in the internalTransaction
                 */
                throw new RuntimeException("PSCManager: animate not implemented");
            }

            // add promise to list
            if(promise != null) {
                promises.add(promise);
            }
        }

        // walk promises OK
        if(promises.isEmpty()) {
            // With no creation promises, the completion is sent before this method returns.
            callJavascript("window.core.transactionCompleted('" + callbackUID + "')");
        }
        else {

            DefaultDeferredManager dm = new DefaultDeferredManager();

            // when from jdeferred resolves only after every promise resolves. If any promise is
            // rejected, done never runs and no completion is sent for callbackUID.
            dm.when(promises.toArray(new Promise[promises.size()])).done(new DoneCallback<MultipleResults>() {

                @Override
                public void onDone(MultipleResults result) {
                    callJavascript("window.core.transactionCompleted('" + callbackUID + "')");
                }
            });
        }
    }

    protected void internalUnload(String objectId) {

        // call object
        IPSCPoolObject object = getView(objectId);

        if(object != null) {

            // call unload
            object.unload();
        }
    }

    /**
     * Starts the script runtime as window.main(host, dataHost, popeyeHost, folderId, x, y). The
     * screen size used depends on the folder's orientation. core.instantiate is sent from the
     * completion callback of that call rather than right after it.
     */
    protected void internalWindowLoaded() {

        Point screenSize = PSCDeviceUtil.getScreenSize(isPortrait);

        callJavascript("window.main('" + PSCWebServices.PSC_HOST() + "', '" + PSCWebServices.PSC_DATA_HOST() + "', '" + PSCWebServices.PSC_POPEYE_HOST() + "', '" + folderId + "', " + screenSize.x + ", " + screenSize.y + ")", new PSCManagerJavascriptCallback() {

            @Override
            public void onComplete(String value) {
                // The options are concatenated as script literals: the OpenGL ES 3 support flag
                // and the screen density.
                callJavascript("window.core.instantiate(undefined, { supportOpenGLES3: " + PSCDeviceUtil.supportOpenGLES3() + ", screenDensity: " + PSCDeviceUtil.getScreenDensity() + " })");
            }
        });
    }

    /**
     * Forwards the activity result to every registered view, whatever the request code.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for(IPSCPoolObject v : views.values()) {
            v.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Registers a view created outside createProxy and announces it to the script. An id already
     * present is neither replaced nor announced again.
     */
    public void registerView(String aObjectId, IPSCPoolObject object) {
        if(!views.containsKey(aObjectId)) {
            addView(aObjectId, object);
            callJavascript("window.core.registerViewProxy('" + aObjectId + "')");
        }
    }

    /**
     * Clears the view, drops it from the map and detaches it from its parent. An unknown id does
     * nothing. internalClear makes sure this runs on the main thread.
     */
    protected void removeView(String aObjectId) {
        IPSCPoolObject subView = views.get(aObjectId);
        if(subView != null) {
            subView.clear();
            views.remove(aObjectId);

            // Only PSCUnitView proxies are detached from a parent view; other pool objects are
            // just cleared and dropped.
            if(subView instanceof PSCUnitView) {
                PSCUnitView unit = (PSCUnitView) subView;
                if (unit.getParent() != null) {
                    ((ViewGroup) unit.getParent()).removeView(unit);
                }
            }
        }
    }

    /**
     * Every pool dequeue in internalCreateProxy receives this activity, and the language,
     * navigation and world-index calls use it; clear resets it to null.
     */
    public void setProjectFolderActivity(PSCProjectFolderActivity projectFolderActivity) {
        this.projectFolderActivity = projectFolderActivity;
    }

    /**
     * Acts only on registered ids, so repeated calls for one id send a single unregisterViewProxy.
     */
    public void unregisterView(String aObjectId) {
        if(views.containsKey(aObjectId)) {
            removeView(aObjectId);
            callJavascript("window.core.unregisterViewProxy('" + aObjectId + "')");
        }
    }
}
