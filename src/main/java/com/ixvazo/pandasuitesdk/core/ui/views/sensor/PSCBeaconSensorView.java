/*
 * Turns beacon distance readings into a 0–100 "accuracy" sync value relative to a radius, and into
 * MARKER events for distance bands. Markers are keyed by band data holding min and max, kept
 * sorted by min then max, and each reading is matched against them. An event fires only when the
 * matching band's marker differs from the one sent before. Readings and closest-beacon
 * notifications are ignored while muted.
 */
package com.ixvazo.pandasuitesdk.core.ui.views.sensor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ixvazo.pandasuitesdk.core.ui.views.detector.IPSCBeaconReceptor;
import com.ixvazo.pandasuitesdk.core.utils.PSCActivityUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCObjectMapperUtil;
import com.github.underscore.U;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class PSCBeaconSensorView extends PSCSensorView implements IPSCBeaconReceptor {

  protected Number mProfil = 0;      // Js profil value
  protected String mId1 = null;      // Enterprise ID
  protected String mId2 = null;      // Service ID
  protected String mId3 = null;      // Characteristics ID
  protected double mRadius = 20.0;   // Radius in meters (default = 20m)

  /**
   * -1 means no reading yet; sendSynchronizationStatus sends nothing until onBeaconDetected stores
   * a distance.
   */
  private double lastDistance = -1.0;
  /**
   * Marker name last sent, so repeated readings in the same band send no new event.
   */
  private String lastMarker = null;

  public PSCBeaconSensorView(Context context) {
    super(context);
  }

  // **********************************************************************************************************
  // State management
  // **********************************************************************************************************
  @Override
  public boolean isSupported() {
    return  Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && PSCActivityUtil.getGlobalContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
  }

  // **********************************************************************************************************
  // UI Lifecycle management
  // **********************************************************************************************************
  @Override
  public void dealloc() {
    super.dealloc();
    // Clearing lastMarker makes the next reading in any band send its MARKER event again; unload
    // does the same reset.
    this.lastMarker = null;
  }

  @Override
  public void unload() {
    super.unload();
    this.lastMarker = null;
  }

  // **********************************************************************************************************
  // Getters & Setters
  // **********************************************************************************************************
  public void setProfil(Number data) { mProfil = data ;}

  @Override
  public String getId1() {
    return mId1;
  }
  public void setId1(String id) { mId1 = id; }
  @Override
  public String getId2() { return  mId2; }
  public void setId2(String id) { mId2 = id; }
  @Override
  public String getId3() { return  mId3; }
  public void setId3(String id) { mId3 = id; }

  public void setRadius(Number radius) {
    if (radius==null) {
      mRadius = 0.0;
    } else  {
      mRadius = radius.doubleValue();
    }
  }
  @Override
  @SuppressWarnings("unchecked")
  public void setMarkers(LinkedHashMap<String,Object> data) {
    // Each entry's data map, holding min and max, becomes the key and the entry's key the marker
    // name; entries are added into the existing map, and only null or empty input replaces it.
    if (data!=null && data.size()>0) {
      for (String key : data.keySet()) {
        mMarkers.put(((HashMap<String,Object>)data.get(key)).get("data"), key);
      }
    } else {
      mMarkers = new HashMap<>();
    }
    // Sort markers
    mSortedMarkers = new ArrayList<HashMap<String,Object>>(U.keys(mMarkers));
    Collections.sort(mSortedMarkers, new Comparator<HashMap<String,Object>>() {
      @Override
      public int compare(HashMap<String, Object> obj1, HashMap<String, Object> obj2) {
        double diff = ((Number) obj1.get("min")).doubleValue()-((Number) obj2.get("min")).doubleValue();
        if (diff==0) {
          diff = ((Number) obj1.get("max")).doubleValue()-((Number) obj2.get("max")).doubleValue();
        }
        // The double difference is mapped to -1, 0 or 1 rather than cast, so small fractional
        // differences are not truncated to 0.
        return (diff<0) ? (-1) : ((diff>0) ? (1) : (0));
      }
    });
  }

  // **********************************************************************************************************
  // Markers management
  // **********************************************************************************************************
  public boolean dispatchMarkers(double distance, boolean animate) {
    // Exit if muted
    if (mMuted) return false;
    // Get corresponding marker
    for (HashMap<String,Object> key : (ArrayList<HashMap<String,Object>>) mSortedMarkers) {
      double min = ((Number) key.get("min")).doubleValue();
      double max = ((Number) key.get("max")).doubleValue();
      // Bands are half-open: with bands [0, 5) and [5, 10), a distance of 5 falls in the second.
      if (distance>=min && distance<max) {
        // Get marker
        String marker = (String) mMarkers.get(key);
        // Dispatch only if changed
        if (marker.equals(lastMarker)==false) {
          manager.callJavascript("window.core.triggerEvent('"+proxyId+"', 'MARKER', ["+PSCObjectMapperUtil.writeValueAsString(marker)+"])");
          // Dispatch sync data
          if (mSortedMarkers.size()>1) {
            // The sync value is the band's position in the sorted list as a percentage: with three
            // bands the second gives 100*1/2 = 50. It is skipped with a single band, where the
            // divisor would be zero.
            getSyncable().dispatchSynchro("markers", (float) (100*mSortedMarkers.indexOf(key))/(mSortedMarkers.size()-1), animate, false);
          }
          // Save last marker
          lastMarker = marker;
        }
        // Return found
        return true;
      }
    }
    // Return not found
    return false;
  }

  // **********************************************************************************************************
  // IPSCBeaconReceptor implementation
  // **********************************************************************************************************
  @Override
  public boolean onBeaconClosestDetected(double accuracy) {
    // Returns false when muted and true once the event is sent.
    if (mMuted) return false;
    // JS handler
    manager.callJavascript("window.core.triggerEvent('"+proxyId+"', 'DEVICE_BEACON_CLOSEST')");
    return true;
  }

  @Override
  public void onBeaconDetected(double distance) {
    // Exit if muted
    if (mMuted) return;
    // Dispatch sync data
    lastDistance = distance;
    // The distance is stored first because sendSynchronizationStatus reads it from the field.
    sendSynchronizationStatus(false, false);
    // Dispatch markers
    dispatchMarkers(lastDistance, false);
  }

  @Override
  public boolean sendSynchronizationStatus(boolean animate, boolean send) {
    if (lastDistance!=-1.0) {
      // Distance as a percentage of the radius, clamped to 0–100: radius 20 and distance 5 give
      // 25, while distance 30 gives 150 and is clamped to 100.
      double pc = lastDistance * 100.0 / mRadius;
      pc = Math.min(Math.max(0.0, pc), 100.0);
      return getSyncable().dispatchSynchro("accuracy", (float) pc, animate, send);
    } else {
      return false;
    }
  }
}
