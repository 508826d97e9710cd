package com.ixvazo.pandasuitesdk.core.ui.views.detector.bleDetector;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Contract for a receiver of BLE scan results, naming the service and characteristics it cares
 * about.
 */
public interface IPSCBLEReceptor{
	/**
	 * The value is passed as an Object, so each implementer must cast it to the type that the
	 * event type gives (see PSCBLEDetectorView).
	 */
	boolean onDeviceBLEDetected(int type, String btRawData, Object btValue);
	String getServiceID();
	ArrayList<UUID> getCharacteristicIds();
}
