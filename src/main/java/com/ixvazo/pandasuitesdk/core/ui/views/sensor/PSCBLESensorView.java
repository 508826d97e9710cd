/*
 * Bridges a BLE detector view and the JavaScript side. Incoming device notifications become sync
 * values or MARKER, online and pairing events. Outgoing sync values, raw data and JSON events go
 * to characteristics through the detector. The detector is looked up lazily by name from the
 * manager and cached. Markers map characteristic UUID strings to marker names, and the online flag
 * is kept even while muted so it can be replayed on unmute. Muting blocks outgoing sends and most
 * incoming events, but pairing events are sent regardless.
 */
package com.ixvazo.pandasuitesdk.core.ui.views.sensor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ixvazo.pandasuitesdk.core.ui.views.detector.bleDetector.IPSCBLEReceptor;
import com.ixvazo.pandasuitesdk.core.ui.views.detector.bleDetector.PSCBLEDetectorView;
import com.ixvazo.pandasuitesdk.core.utils.PSCActivityUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCObjectMapperUtil;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;

public class PSCBLESensorView extends PSCSensorView implements IPSCBLEReceptor {
  private static final String TAG = PSCBLESensorView.class.getSimpleName();
  private String serviceID;
  private PSCBLEDetectorView bleDetector = null;
  private ArrayList<UUID> characteristicIds = null;
  /**
   * Last online state from a type 2 notification; it is kept while muted so setMuted can replay it
   * when unmuting.
   */
  private Boolean online = true;

  public PSCBLESensorView(Context context) {
    super(context);
  }

  // **********************************************************************************************************
  // UtilsList
  // **********************************************************************************************************
  private byte[] toBytes(Object value) {
    // Strings starting with "0x" are read as hex pairs, e.g. "0x0A1B" gives {0x0A, 0x1B}; any
    // other string is sent as its UTF-8 bytes.
    if (value instanceof String) {
      String strValue = ((String) value);
      if (strValue.startsWith("0x")) {
        // Convert to bytes
        strValue = strValue.substring(2);  // strip off "0x" prefix
        int len = strValue.length();
        // Two hex digits make one byte, so the array is half the digit count.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
          data[i / 2] = (byte) ((Character.digit(strValue.charAt(i), 16) << 4)
              + Character.digit(strValue.charAt(i + 1), 16));
        }
        return data;
      } else {
        // Convert to UTF8
        return strValue.getBytes(Charset.forName("UTF-8"));
      }
    }
    // Numbers are truncated by intValue and written as four big-endian bytes: 258 gives {0, 0, 1,
    // 2}, and 2.7 is sent as 2.
    if (value instanceof Number ) {
      int intValue = ((Number) value).intValue();
      return new byte[] {
          (byte)(intValue >>> 24),
          (byte)(intValue >>> 16),
          (byte)(intValue >>> 8),
          (byte)intValue };
    }
    // Null and any other type produce an empty payload.
    return new byte[] { };
  }

  // **********************************************************************************************************
  // State management
  // **********************************************************************************************************
  @Override
  public  boolean isSupported() {
    // The checks run in order and stop at the first failure, so the detector is only looked up on
    // API 21 or later with the BLE feature present.
    return  Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
        PSCActivityUtil.getGlobalContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) &&
        getBLEDetector() != null && getBLEDetector().isBLESupported();
  }

  // **********************************************************************************************************
  // UI Lifecycle management
  // **********************************************************************************************************
  public PSCBLEDetectorView getBLEDetector() {
    // The detector is fetched from the manager by the name "bleDetector" on first use and cached;
    // a null result is not cached, so later calls try again.
    if( bleDetector == null) {

      bleDetector = (PSCBLEDetectorView) manager.getView("bleDetector");
    }
    return bleDetector;
  }

  // **********************************************************************************************************
  // Getters & Setters : View
  // **********************************************************************************************************
  @Override
  public ArrayList<UUID> getCharacteristicIds() {
    return this.characteristicIds;
  }

  /**
   * Strings that are not valid UUIDs are skipped with a stack trace; null clears the list, while
   * an empty list gives an empty list rather than null.
   */
  public void setCharacteristicIds(ArrayList<String> characteristicIds) {
    if(characteristicIds != null) {
      this.characteristicIds = new ArrayList<>();
      for (String characteristicId : characteristicIds) {
        try {
          this.characteristicIds.add(UUID.fromString(characteristicId));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } else {
      this.characteristicIds = null;
    }
  }

  @Override
  public String getServiceID() {
    return this.serviceID;
  }

  public void setServiceID(String serviceID) {
    this.serviceID = serviceID;
  }

  public void setIsPeripheral(Boolean peripheral) {
    // Not implemented
    peripheral.booleanValue();
  }

  public void setIsCentral(Boolean central) {
    // Not implemented
    central.booleanValue();
  }


  @Override
  public void setMarkers(LinkedHashMap<String,Object> markers) {
    // Each marker's data.uid is parsed and stored in UUID.toString form, which is lower case, as
    // the key for the marker name; a type 1 notification looks its raw data up in this map.
    // Entries with missing fields or a bad UUID are skipped. Entries are added into the existing
    // map, and only null or empty input replaces it with a new one.
    if (markers != null && markers.size() > 0) {
      for (String markerKey : markers.keySet()) {
        try {
          HashMap<String,Object> markerData = (HashMap<String,Object>) markers.get(markerKey);
          HashMap<String,Object> data = (HashMap<String,Object>) markerData.get("data");
          String characteristic = (String) data.get("uid");
          UUID uuid = UUID.fromString(characteristic);
          mMarkers.put(uuid.toString(), markerKey);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } else {
      mMarkers = new HashMap<>();
    }
  }

  @Override
  public void setMuted(Boolean muted) {
    // The previous muted state is read before the superclass updates it, so the unmute transition
    // can be detected.
    Boolean hadMuted = mMuted;
    super.setMuted(muted);
    if (isAllocated && isLoaded) {
      // Going from muted to unmuted on a loaded view replays the stored online state, because
      // OBJECT_ONLINE and OBJECT_OFFLINE events are not sent while muted.
      if (hadMuted && !muted) {
        onDeviceBLEDetected(2, null, online);
      }
    }
  }

  // **********************************************************************************************************
  // IPSCBLEReceptor implementation
  // **********************************************************************************************************

  /**
   * Handles a BLE notification: 0 = sync value, 1 = marker, 2 = online state, 3 = pairing state.
   */
  @Override
  public boolean onDeviceBLEDetected(int type, String btRawData, Object btValue) {
    // For type 0, btValue must be a Float, since the cast unboxes it; the from-synchro flag is
    // cleared before dispatching, whereas synchronize sets it.
    if (!mMuted && type == 0) {
      // HACK Magnetic
      getSyncable().setFromSynchro(false);
      getSyncable().dispatchSynchro(btRawData, (float) btValue, false, false);
    } else if (!mMuted && type == 1) {
      String marker = (String) mMarkers.get(btRawData);
      if (marker != null) {
        // The marker name is JSON-encoded to form the event's argument array.
        manager.callJavascript("window.core.triggerEvent('" + proxyId + "', 'MARKER', [" + PSCObjectMapperUtil.writeValueAsString(marker) + "])");
      }
    } else if (type == 2) {
      if (!mMuted) {
        String event = ((Boolean) btValue) ? "OBJECT_ONLINE" : "OBJECT_OFFLINE";
        manager.callJavascript("window.core.triggerEvent('" + proxyId + "', '" + event + "')");
      }
      // Stored even while muted, so the state is current when setMuted replays it.
      online = (Boolean) btValue;
    } else if (type == 3) {
      // Pairing events are sent whether or not the view is muted.
      String event = ((Boolean) btValue) ? "OBJECT_PAIR_CONNECTED" : "OBJECT_PAIR_DISCONNECTED";
      manager.callJavascript("window.core.triggerEvent('" + proxyId + "', '" + event + "')");
    }

    return false;
  }

  // **********************************************************************************************************
  // Sync INTERACTIONS
  // **********************************************************************************************************

  @Override
  public void synchronize(String action, float value, boolean autoStop) {
    if (mMuted) return;
    // The from-synchro flag is set even when the action is not a UUID and nothing is sent.
    getSyncable().setFromSynchro(true);
    try {
      // Only UUID actions are sent
      UUID.fromString(action);
      if (getBLEDetector() != null) {
        // The value goes as text with eight decimals and Locale.ENGLISH, so the decimal mark is a
        // dot: 0.5 becomes "0.50000000".
        getBLEDetector().sendBLEMessage(action.toLowerCase(), String.format(Locale.ENGLISH, "%.8f", value), false);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public boolean sendSynchronizationStatus(boolean animate, boolean send) {
    // HACK Not working ATM
    return false;
  }

  // **********************************************************************************************************
  // SEND DATA
  // **********************************************************************************************************
  public void sendData(String uid, Object data) {
    if (mMuted) return;
    if (getBLEDetector() != null) {
      // The characteristic id is lower-cased and the data encoded by toBytes.
      getBLEDetector().sendBLEMessage(uid.toLowerCase(), toBytes(data), false);
    }
  }

  public void sendEvent(String uid, HashMap data) {
    if (mMuted) return;
    // The data is wrapped under the key "v" before JSON encoding, e.g. {"v": {...}}; nothing is
    // sent if encoding returns null.
    HashMap<String, Object> json = new HashMap<>();
    json.put("v", data);
    if (getBLEDetector() != null) {
      String value = PSCObjectMapperUtil.writeValueAsString(json);
      if (value != null) {
        getBLEDetector().sendBLEMessage(uid.toLowerCase(), value, true);
      }
    }
  }
}
