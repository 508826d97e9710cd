package com.ixvazo.pandasuitesdk.core.ui.views.detector.bleDetector;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Contract for a receiver of BLE scan results, naming the service and characteristics it cares
 * about.
 */
public interface IPSCBLEReceptor{
	/**
	 * The scan result is passed as an Object, so each implementer must cast it to the type it
	 * expects.
	 */
	boolean onDeviceBLEDetected(int rssi, String serviceUUID, Object scanResult);
	String getServiceID();
	ArrayList<UUID> getCharacteristicIds();
}
