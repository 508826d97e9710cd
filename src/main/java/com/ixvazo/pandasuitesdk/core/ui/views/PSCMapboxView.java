/*
 * Shows one map tile layer loaded from a local tiles file and keeps its zoom and position in step
 * with other views as percentages, using a lazily created syncable helper. alloc and load each
 * create the map view and load the layer only when both the allocated and loaded states hold, so
 * whichever call comes second does the work; dealloc removes the map. Map scroll, zoom and rotate
 * events push zoom, x and y percentages outward through sendSynchronizationStatus. synchronize
 * applies incoming percentages, or picks a marker from the name-sorted marker list. Map-view work
 * runs inline on the main thread and is posted otherwise.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.ixvazo.pandasuitesdk.core.ui.helpers.PSCAnimatorEntry;
import com.ixvazo.pandasuitesdk.core.ui.helpers.syncable.PSCSyncable;
import com.ixvazo.pandasuitesdk.core.ui.views.mapview.PSCMapView;
import com.ixvazo.pandasuitesdk.core.ui.views.protocol.IPSCSyncableView;
import com.ixvazo.pandasuitesdk.core.utils.PSCAssetsUtil;
import com.github.underscore.Function;
import com.github.underscore.U;
import com.mapbox.mapboxsdk.events.MapListener;
import com.mapbox.mapboxsdk.events.RotateEvent;
import com.mapbox.mapboxsdk.events.ScrollEvent;
import com.mapbox.mapboxsdk.events.ZoomEvent;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.tileprovider.tilesource.ITileLayer;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.mapbox.mapboxsdk.tileprovider.tilesource.TileLayer;
import com.mapbox.mapboxsdk.views.util.Projection;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class PSCMapboxView extends PSCUnitView implements IPSCSyncableView {

    /**
     * Null until createMapView runs, and null again after removeMapView runs.
     */
    private PSCMapView mapView = null;

    /**
     * Set once loadTileLayer finds a tiles file; its bounding box is the reference area for the x
     * and y percentages.
     */
    private TileLayer tileLayer = null;

    private PSCSyncable syncable = null;

    /**
     * Time of the latest incoming synchronize call, or -1 when no reset task is pending;
     * scheduleSyncReset relies on -1 to decide whether to post a new task.
     */
    private long lastSyncTime = -1;

    /**
     * Marker id to frame once the tile layer has loaded.
     */
    private String defMarker = null;

    /**
     * Lower end of the zoom range; the percentage math offsets both ends by 0.99, matching the
     * maximum level set in loadTileLayer.
     */
    private Number minZoom = 0;

    private Number maxZoom = 18;

    /**
     * Last marker announced to JavaScript, so repeated requests for the same marker fire no
     * duplicate MARKER event.
     */
    private String selectedMarker = null;

    /**
     * Marker ids ordered by marker name, rebuilt by setMarkers and indexed by
     * synchronize("markers").
     */
    protected List mSortedMarkers = new ArrayList();

    /**
     * Sync task resetting sync status
     */
    private class SyncResetTask implements Runnable {
        @Override
        public void run() {
            // Re-posts itself every 100 ms until more than 100 ms pass with no sync; with syncs at
            // t=0 and t=80, the run at 100 sees 20 ms and waits, and the run at 200 sees 120 ms
            // and clears the flag. Resetting lastSyncTime to -1 lets the next sync schedule a
            // fresh task.
            long elapsed = System.currentTimeMillis() - lastSyncTime;
            if (elapsed > 100) {
                lastSyncTime = -1;
                getSyncable().setFromSynchro(false);
            } else {
                postDelayed(this, 100);
            }
        }
    }

    public PSCMapboxView(Context context) {
        super(context);
    }

    @Override
    public void alloc() {
        // load() makes the same check, so the map is built no matter which of alloc and load comes
        // last.
        super.alloc();
        if (isLoaded()) {
            if (mapView == null) {
                createMapView();
            }
            loadTileLayer();
        }
    }

    public PSCAnimatorEntry animateDefMarker(final String markerId) {
        // Posted so it runs on the UI thread after any pending map creation; it frames the
        // marker's extent without animation and notifies JavaScript only when the selection
        // changes. Returns null, so callers get no animator.
        post(new Runnable() {
            @Override
            public void run() {
                if (mapView != null) {
                    zoomToMarkerBoundingBox(markerId, false, true, false);
                    if (selectedMarker == null || !selectedMarker.equals(markerId)) {
                        selectedMarker = markerId;
                        manager.callJavascript("window.core.triggerEvent('" + proxyId + "', 'MARKER', ['" + markerId + "'])");
                    }
                }
            }
        });
        return null;
    }

    @Override
    public void dealloc() {
        super.dealloc();
        if (mapView != null) {
            removeMapView();
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With user interaction off, touches never reach the map, so it cannot be panned by hand.
        if (!getUserInteraction()) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public PSCSyncable getSyncable() {
        if (syncable == null) {
            syncable = new PSCSyncable(this);
        }
        return syncable;
    }

    @Override
    public void load() {
        super.load();
        if (isAllocated()) {
            if (mapView == null) {
                createMapView();
            }
            loadTileLayer();
        }
    }

    @Override
    public boolean sendSynchronizationStatus(boolean synchro, boolean force) {
        boolean dispatched = false;

        if (mapView != null) {
            BoundingBox bboxLayer = tileLayer.getBoundingBox();
            BoundingBox bboxMap = mapView.getBoundingBox();
            float zoom = mapView.getZoomLevel();
            PointF layerSW = null;
            PointF layerNE = null;
            PointF mapSW = null;
            PointF mapNE = null;
            if (bboxLayer != null && bboxMap != null) {
                layerSW = Projection.latLongToPixelXY(bboxLayer.getLatSouth(), bboxLayer.getLonWest(), zoom, null);
                layerNE = Projection.latLongToPixelXY(bboxLayer.getLatNorth(), bboxLayer.getLonEast(), zoom, null);
                mapSW = Projection.latLongToPixelXY(bboxMap.getLatSouth(), bboxMap.getLonWest(), zoom, null);
                mapNE = Projection.latLongToPixelXY(bboxMap.getLatNorth(), bboxMap.getLonEast(), zoom, null);
            }

            if (minZoom != null) {
                // Synchronize zoom
                float minZ = minZoom.floatValue() + 0.99f;
                // With minZoom 0 and maxZoom 18, minZ is 0.99 and the span is 18, so zoom 9.99
                // gives 50.
                float zoomValue = (zoom - minZ) * 100f / (maxZoom.floatValue() + 0.99f - minZ);
                if (getSyncable().dispatchSynchro("zoom", zoomValue, synchro, force)) {
                    dispatched = true;
                }
            }
            if (layerSW != null && layerNE != null && mapSW != null && mapNE != null) {
                // Synchronize center
                float synchroX = (mapSW.x - layerSW.x) * 100f / (layerNE.x - layerSW.x - (mapNE.x - mapSW.x));
                if (getSyncable().dispatchSynchro("x", synchroX, synchro, force)) {
                    dispatched = true;
                }
                // Same ratio built from the south edges, then subtracted from 100, so y runs the
                // opposite way from the south-edge offset.
                float synchroY = 100f - (mapSW.y - layerSW.y) * 100f / (layerNE.y - layerSW.y - (mapNE.y - mapSW.y));
                if (getSyncable().dispatchSynchro("y", synchroY, synchro, force)) {
                    dispatched = true;
                }
            }
        }

        return dispatched;
    }

    public void setBounds(String str) {
        if (str != null) {
            str.split(",");
        }
    }

    public void setDefMarker(String id) {
        // Stored for loadTileLayer, and applied at once only if the view is already loaded and
        // allocated.
        defMarker = id;
        if (isLoaded && isAllocated) {
            animateDefMarker(id);
        }
    }

    @Override
    public void setMarkers(LinkedHashMap markers) {
        super.setMarkers(markers);

        // Sort markers
        ArrayList tmpMarkers = new ArrayList();
        Set keys = markers.keySet();
        for (Object key : keys) {
            ArrayList marker = new ArrayList();
            marker.add(key);
            marker.add(markers.get(key));
            tmpMarkers.add(marker);
        }
        Collections.sort(tmpMarkers, new Comparator<ArrayList>() {
            public int compare(ArrayList marker1, ArrayList marker2) {
                return ((String) ((HashMap) marker1.get(1)).get("name")).compareTo(
                        (String) ((HashMap) marker2.get(1)).get("name"));
            }
        });
        mSortedMarkers = U.map(tmpMarkers, new Function<ArrayList, String>() {
            @Override
            public String apply(ArrayList marker) {
                return (String) marker.get(0);
            }
        });
    }

    public void setMaxZoom(Object zoom) {
        // Takes a Number, a numeric String, or null, which restores 18. The map gets the value as
        // given, and only if the view is allocated and loaded.
        if (zoom instanceof String) {
            zoom = Double.valueOf((String) zoom);
        } else if (zoom == null) {
            zoom = 18;
        }
        maxZoom = (Number) zoom;
        if (isAllocated && isLoaded) {
            mapView.setMaxZoomLevel(maxZoom.floatValue());
        }
    }

    public void setMinZoom(Object zoom) {
        if (zoom instanceof String) {
            zoom = Double.valueOf((String) zoom);
        } else if (zoom == null) {
            zoom = 0;
        }
        minZoom = (Number) zoom;
        if (isAllocated && isLoaded) {
            mapView.setMinZoomLevel(minZoom.floatValue());
        }
    }

    @Override
    public void setUserInteraction(Boolean user) {
        super.setUserInteraction(user);
        if (mapView != null) {
            // loadTileLayer also copies mUserInteraction, so a map created later picks up the
            // current flag.
            mapView.isUserInteraction = user;
        }
    }

    @Override
    public void synchronize(String variable, float current, boolean synchro) {
        // Marks the change as coming from synchronization before the map moves; the flag stays set
        // until SyncResetTask clears it.
        getSyncable().setFromSynchro(true);

        if (variable.equals("markers")) {
            // Clamps to 0-100, then maps linearly onto the sorted list. With 5 markers, 50 maps to
            // index 2. With no markers, nothing moves.
            float clamped = Math.max(Math.min(current, 100f), 0f);
            int markerIndex = Math.max(0, Math.round(clamped * (mSortedMarkers.size() - 1) / 100f));
            markerIndex = Math.min(markerIndex, mSortedMarkers.size() - 1);
            // With an empty list the index ends at size() - 1, which is -1, so this check skips
            // it.
            if (markerIndex >= 0) {
                animateDefMarker((String) mSortedMarkers.get(markerIndex));
            }
            scheduleSyncReset();
            return;
        }

        // Computes the same pixel corners as sendSynchronizationStatus, so the pans below invert
        // its formulas.
        BoundingBox layerBbox = tileLayer.getBoundingBox();
        BoundingBox mapBbox = mapView.getBoundingBox();
        float zoom = mapView.getZoomLevel();
        PointF layerSW = null;
        PointF layerNE = null;
        PointF mapSW = null;
        PointF mapNE = null;
        if (layerBbox != null && mapBbox != null) {
            layerSW = Projection.latLongToPixelXY(layerBbox.getLatSouth(), layerBbox.getLonWest(), zoom, null);
            layerNE = Projection.latLongToPixelXY(layerBbox.getLatNorth(), layerBbox.getLonEast(), zoom, null);
            mapSW = Projection.latLongToPixelXY(mapBbox.getLatSouth(), mapBbox.getLonWest(), zoom, null);
            mapNE = Projection.latLongToPixelXY(mapBbox.getLatNorth(), mapBbox.getLonEast(), zoom, null);
        }

        if (variable.equals("x") && layerSW != null && layerNE != null && mapSW != null && mapNE != null) {
            // Pans by the target offset (slack * current / 100) minus the current offset; with a
            // 600 px slack, current 50 and the map already 100 px in, it pans 200 px.
            mapView.panBy((int) ((layerNE.x - layerSW.x - (mapNE.x - mapSW.x)) * current / 100f + layerSW.x - mapSW.x), 0);
        } else if (variable.equals("y") && layerSW != null && layerNE != null && mapSW != null && mapNE != null) {
            // Uses 100 - current to undo the inversion applied to y in sendSynchronizationStatus.
            mapView.panBy(0, (int) ((100f - current) * (layerNE.y - layerSW.y - (mapNE.y - mapSW.y)) / 100f + layerSW.y - mapSW.y));
        } else if (variable.equals("zoom") && minZoom != null) {
            float minZ = minZoom.floatValue() + 0.99f;
            // Inverts the zoom percentage and rounds to a whole level: with range 0-18, 50 gives 9
            // + 0.99, which rounds to 10; the map is only rezoomed if the level differs.
            float newZoom = Math.round(current * (maxZoom.floatValue() + 0.99f - minZ) / 100f + minZ);
            if (zoom != newZoom) {
                mapView.setZoom(newZoom);
            }
        }

        scheduleSyncReset();
    }

    private void scheduleSyncReset() {
        // A burst of syncs keeps a single reset task alive, because the task is posted only when
        // none is pending and every call refreshes the timestamp.
        if (lastSyncTime == -1) {
            postDelayed(new SyncResetTask(), 100);
        }
        lastSyncTime = System.currentTimeMillis();
    }

    public void zoomToMarkerBoundingBox(String id, boolean animate, boolean smoothTile, boolean smoothZoom) {
        // Does nothing unless the marker has an "extent" map; its n/e/s/w values may be numbers or
        // numeric strings. Needs a non-null mapView.
        Object marker = mMarkers.get(id);
        if (marker instanceof LinkedHashMap) {
            Object extent = ((LinkedHashMap) marker).get("extent");
            if (extent instanceof HashMap) {
                Object rawNorth = ((HashMap) extent).get("n");
                Object rawEast = ((HashMap) extent).get("e");
                Object rawSouth = ((HashMap) extent).get("s");
                Object rawWest = ((HashMap) extent).get("w");

                Object north = rawNorth instanceof String ? Double.valueOf((String) rawNorth) : rawNorth;
                Object east = rawEast instanceof String ? Double.valueOf((String) rawEast) : rawEast;
                Object south = rawSouth instanceof String ? Double.valueOf((String) rawSouth) : rawSouth;
                Object west = rawWest instanceof String ? Double.valueOf((String) rawWest) : rawWest;

                mapView.zoomToBoundingBox(new BoundingBox(((Number) north).doubleValue(), ((Number) east).doubleValue(),
                        ((Number) south).doubleValue(), ((Number) west).doubleValue()), animate, smoothTile, smoothZoom, false);
            }
        }
    }

    // Private methods

    private void removeMapView() {
        // Also clears tileLayer, so a later alloc or load rebuilds both.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                removeView(mapView);
                mapView = null;
                tileLayer = null;
            }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    private void loadTileLayer() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mapView != null) {
                    // Expects data to hold a "resources" map; only the first "deepzoom" entry is
                    // used, and its "data" path is resolved to a local file.
                    Object resources = data.get("resources");
                    Object deepZooms = ((HashMap) resources).get("deepzoom");
                    if (deepZooms instanceof ArrayList) {
                        Object deepZoom = ((ArrayList) deepZooms).get(0);
                        if (deepZoom instanceof HashMap) {
                            Object tilePath = ((HashMap) deepZoom).get("data");
                            if (tilePath instanceof String) {
                                File tileFile = PSCAssetsUtil.getFile((String) tilePath);
                                if (tileFile != null) {
                                    tileLayer = new MBTilesLayer(tileFile);
                                    mapView.setTileSource(new ITileLayer[]{tileLayer});
                                    // Limits scrolling to the layer's box, which is also the
                                    // reference box for the x and y percentages.
                                    mapView.setScrollableAreaLimit(tileLayer.getBoundingBox());
                                    mapView.setMinZoomLevel(minZoom.floatValue());
                                    // The 0.99 offset lets the map reach fractional zooms just
                                    // below the next whole level, matching the range used for the
                                    // zoom percentage.
                                    mapView.setMaxZoomLevel(maxZoom.floatValue() + 0.99f);
                                    mapView.setCenter(mapView.getTileProvider().getCenterCoordinate());

                                    // Tiles still loading are drawn transparent, so the parent's
                                    // transparent background shows through.
                                    mapView.getMapOverlay().setDrawLoadingTile(false);
                                    mapView.getMapOverlay().setLoadingBackgroundColor(Color.TRANSPARENT);
                                    mapView.getMapOverlay().setLoadingLineColor(Color.TRANSPARENT);
                                    mapView.isUserInteraction = mUserInteraction;

                                    // Every pan, zoom or rotation reports the new state outward,
                                    // with synchro set to true.
                                    mapView.addListener(new MapListener() {
                                        @Override
                                        public void onRotate(RotateEvent e) {
                                            sendSynchronizationStatus(true, false);
                                        }

                                        @Override
                                        public void onScroll(ScrollEvent e) {
                                            sendSynchronizationStatus(true, false);
                                        }

                                        @Override
                                        public void onZoom(ZoomEvent e) {
                                            sendSynchronizationStatus(true, false);
                                        }
                                    });

                                    // The default marker can only be framed once the layer and its
                                    // zoom range are in place.
                                    if (defMarker != null) {
                                        zoomToMarkerBoundingBox(defMarker, false, true, false);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    private void createMapView() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                mapView = new PSCMapView(getContext(), null);
                mapView.setVerticalScrollBarEnabled(false);
                mapView.setHorizontalScrollBarEnabled(false);
                mapView.setBackgroundColor(0x1ffffff);
                setBackgroundColor(Color.TRANSPARENT);
                addView(mapView, new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }
}
