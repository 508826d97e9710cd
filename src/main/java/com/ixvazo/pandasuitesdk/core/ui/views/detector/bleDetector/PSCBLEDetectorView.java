/*
 * Scans for Bluetooth LE devices that advertise any delegate's service, connects over GATT to the
 * first result, and enables notifications on each delegate's listed characteristics. Events reach
 * the IPSCBLEReceptor delegates on the main thread through deliver. The scan callback and the GATT
 * connection are the shared state: a non-null gatt means a connection is in place, so later scan
 * results are ignored. Stopping ends the scan, closes the connection and reports the device lost.
 * sendBLEMessage writes to the connected device.
 */
package com.ixvazo.pandasuitesdk.core.ui.views.detector.bleDetector;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.ixvazo.pandasuitesdk.core.ui.views.detector.PSCBaseDetectorView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Finds, through a Bluetooth LE scan, the device that advertises the service of its
 * IPSCBLEReceptor delegates, connects to it and follows its characteristics. The delegates are told
 * (onDeviceBLEDetected type): 0 a characteristic's numeric value, keyed by its UUID; 1 the UUID of
 * a characteristic that notified (a marker); 2 the device found (true) or lost (false); 3 the
 * connection opened or closed. Messages are written to characteristics by UUID.
 */
@SuppressLint("MissingPermission")
public class PSCBLEDetectorView extends PSCBaseDetectorView {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt = null;
    private ScanCallback scanCallback = null;

    public PSCBLEDetectorView(Context context) {
        super(context);
    }

    /**
     * Null when the device has no Bluetooth service; each caller checks for this.
     */
    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isBLESupported() {
        return adapter() != null && getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @Override
    protected boolean onStartSensor() {
        BluetoothAdapter adapter = adapter();
        // Without an enabled adapter and an LE scanner, returning false leaves the base class
        // marked as not running.
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            return false;
        }
        List<ScanFilter> filters = new ArrayList<>();
        // Builds one filter per delegate that has a service id; with an empty list Android scans
        // without filtering.
        for (IPSCBLEReceptor receptor : getDelegates(IPSCBLEReceptor.class)) {
            if (receptor.getServiceID() != null) {
                // getServiceID must be a UUID string, because ParcelUuid.fromString throws on
                // anything else.
                filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(receptor.getServiceID())).build());
            }
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                onDeviceFound(result);
            }
        };
        adapter.getBluetoothLeScanner().startScan(filters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        return true;
    }

    @Override
    protected void onStopSensor() {
        BluetoothAdapter adapter = adapter();
        if (scanCallback != null && adapter != null && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        scanCallback = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
            // Loss is reported only when a connection existed, with found (2) and connection (3)
            // both false.
            deliver(2, null, false);
            deliver(3, null, false);
        }
    }

    private void onDeviceFound(ScanResult result) {
        // Only the first result is used: this check drops results that arrive before the scan
        // stops.
        if (gatt != null) {
            return;
        }
        BluetoothAdapter adapter = adapter();
        if (scanCallback != null && adapter != null && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        deliver(2, null, true);
        BluetoothDevice device = result.getDevice();
        // autoConnect false asks for a direct connection now rather than waiting for the device to
        // appear.
        gatt = device.connectGatt(getContext(), false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                boolean connected = newState == BluetoothProfile.STATE_CONNECTED;
                deliver(3, null, connected);
                // Services are discovered only once the link is up; a disconnect also reports the
                // device lost (2, false).
                if (connected) {
                    g.discoverServices();
                } else {
                    deliver(2, null, false);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                for (IPSCBLEReceptor receptor : getDelegates(IPSCBLEReceptor.class)) {
                    // Characteristics are looked up in the delegate's own service, and a missing
                    // service or characteristic is skipped.
                    BluetoothGattService service = receptor.getServiceID() == null ? null : g.getService(UUID.fromString(receptor.getServiceID()));
                    List<UUID> ids = receptor.getCharacteristicIds() == null ? Collections.<UUID>emptyList() : receptor.getCharacteristicIds();
                    for (UUID id : ids) {
                        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(id);
                        if (characteristic != null) {
                            g.setCharacteristicNotification(characteristic, true);
                        }
                    }
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
                onCharacteristicValue(characteristic.getUuid(), characteristic.getValue());
            }
        });
    }

    /**
     * A characteristic notified: a marker for its UUID, and its value when the bytes read as a
     * number.
     */
    void onCharacteristicValue(UUID uuid, byte[] value) {
        String id = uuid.toString().toLowerCase();
        // The marker (1) is posted before the value (0) on the same handler, so delegates receive
        // them in that order.
        deliver(1, id, null);
        try {
            // The bytes are read as UTF-8 text and trimmed: "23.5\n" gives 23.5f, while "on"
            // throws and leaves only the marker.
            deliver(0, id, Float.parseFloat(new String(value, StandardCharsets.UTF_8).trim()));
        } catch (NumberFormatException e) {
            // not a number: only the marker counts
        }
    }

    private void deliver(final int type, final String raw, final Object value) {
        // Posting moves every delegate call onto the main thread, whatever thread the event came
        // from; delegates are looked up when the post runs.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IPSCBLEReceptor receptor : getDelegates(IPSCBLEReceptor.class)) {
                    receptor.onDeviceBLEDetected(type, raw, value);
                }
            }
        });
    }

    public void sendBLEMessage(String characteristicId, String value, boolean withResponse) {
        // The text is sent as its UTF-8 bytes.
        sendBLEMessage(characteristicId, value.getBytes(StandardCharsets.UTF_8), withResponse);
    }

    /**
     * Writes value to the characteristic of that UUID on the connected device, if any.
     */
    public void sendBLEMessage(String characteristicId, byte[] value, boolean withResponse) {
        if (gatt == null) {
            return;
        }
        // characteristicId must be a UUID string, because UUID.fromString throws
        // IllegalArgumentException otherwise.
        UUID id = UUID.fromString(characteristicId);
        // The first discovered service that has this characteristic gets the write; if no service
        // has it, nothing is written.
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(id);
            if (characteristic != null) {
                // With a response, the default write type is used, in which the device
                // acknowledges the write; otherwise the write is not acknowledged.
                characteristic.setWriteType(withResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                characteristic.setValue(value);
                gatt.writeCharacteristic(characteristic);
                return;
            }
        }
    }
}
