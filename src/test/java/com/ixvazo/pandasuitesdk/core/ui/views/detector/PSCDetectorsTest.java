/*
 * Checks that each sensor detector of the sensors world turns its dot to its own colour once its
 * source reports. Robolectric shadows supply accelerometer and rotation-vector events, a simulated
 * location fix, a ranged beacon and a BLE scan result. MicrophoneStandIn supplies a sound level,
 * and a PNG file supplies camera frames. Sensors, permissions, Bluetooth and the camera image are
 * all set up before the sample is shown, and each reading is followed by dotTurns, which polls the
 * dot's colour.
 */
package com.ixvazo.pandasuitesdk.core.ui.views.detector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCCameraView;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;
import com.ixvazo.pandasuitesdk.stubs.MicrophoneStandIn;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.ModelSpecificDistanceCalculator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.view.CameraView;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PSCDetectorsTest {
    @Test
    public void eachDetectorHandsItsSourcesReadingToItsSensor() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are added to Robolectric's sensor manager, because the events sent later
        // reach only listeners registered on added sensors.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(rotation);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter bluetooth = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter is set on and enabled so a BLE scan, and the scan callbacks used below, can
        // start.
        shadowOf(bluetooth).setState(BluetoothAdapter.STATE_ON);
        shadowOf(bluetooth).setEnabled(true);

        // what the camera films
        File picture = File.createTempFile("camera", ".png");
        Bitmap scene = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.rgb(0x20, 0x80, 0xC0));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            scene.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // decoded here first, so the natives start on this thread rather than the camera's
        BitmapFactory.decodeFile(picture.getPath());
        System.setProperty(Fotoapparat.IMAGE_PROPERTY, picture.getPath());

        final IPSCManager manager = PSCPublicationDisplayTest.showSample();
        manager.getProjectFolderActivity().goToView("world-sensors");
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The blow detector running is taken as the sign that the world is loaded before
                // any reading is sent.
                return manager.getView("blowDetector") instanceof PSCBlowDetectorView && ((PSCBlowDetectorView) manager.getView("blowDetector")).getIsSensorRunning();
            }
        });

        // shake: one reading of 2 g
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 2 * SensorManager.GRAVITY_EARTH}).build());
        // With 2 × GRAVITY_EARTH along z only, the acceleration is about 19.6 m/s².
        dotTurns(manager, "shake", "#E74C3C");

        // motion: lying flat, then tipped 30 degrees (a turn about x) past the 15 degree marker
        shadowOf(sensors).sendSensorEventToListeners(rotation(rotation, 0, 0));
        // Axis 0 at -30 degrees sets x to sin(-15°), about -0.259, which is 30 degrees from the
        // flat reading before it.
        shadowOf(sensors).sendSensorEventToListeners(rotation(rotation, 0, -30));
        dotTurns(manager, "motion", "#3498DB");

        // compass: a first heading, then one 30 degrees further, past the marker at 200 (the first is 180)
        shadowOf(sensors).sendSensorEventToListeners(rotation(rotation, 2, 40));
        // z is sin 20° (about 0.342) for the first heading and sin 5° (about 0.087) for this one,
        // so the two readings are 30 degrees apart.
        shadowOf(sensors).sendSensorEventToListeners(rotation(rotation, 2, 10));
        dotTurns(manager, "compass", "#2ECC71");

        // location: a fix 30 m from the marker (its name has a quote), inside its 100 m radius
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8586);
        fix.setLongitude(2.2946);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        dotTurns(manager, "location", "#F39C12");

        // blow: silence counts for nothing (the sensor only counts blows), then a loud sound
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // After 300 ms of silence the dot must still be white.
        assertEquals(Color.WHITE, dotColour(manager, "blow"));
        // 20000 is close to the 32767 peak of a 16-bit sample. The level is reset to 0 afterwards
        // so later readings are quiet.
        MicrophoneStandIn.setLevel((short) 20000);
        dotTurns(manager, "blow", "#9B59B6");
        MicrophoneStandIn.setLevel((short) 0);

        // beacon: the library ranges a beacon of the sensor's namespace about a metre away
        Beacon.setDistanceCalculator(new ModelSpecificDistanceCalculator(context, null));
        // Tx power is the expected RSSI at one metre, so an RSSI equal to it, both -59, places the
        // beacon about a metre away.
        Beacon beacon = new Beacon.Builder().setId1("0x00112233445566778899").setId2("0x000000000001").setTxPower(-59).setRssi(-59).build();
        // Every ranging notifier registered with the library's manager is called directly with the
        // beacon, as if a real scan had ranged it.
        for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(context).getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), new Region("psc-beacons", null, null, null));
        }
        dotTurns(manager, "beacon", "#1ABC9C");

        // BLE: the scan finds a device of the sensor's service
        for (ScanCallback callback : shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks()) {
            // Each scan callback on the shadow scanner gets a result for a fixed device at -50
            // dBm, with no scan record and a timestamp of 0.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(bluetooth.getRemoteDevice("00:11:22:33:44:55"), null, -50, 0));
        }
        dotTurns(manager, "ble", "#34495E");

        // camera: the camera component shows what the camera films
        final CameraView camera = ((PSCCameraView) manager.getView("sensors-camera")).getInternalCameraView();
        // The pixel at (10, 10) must equal the fill written into the PNG the camera reads.
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return camera.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) camera.getDrawable()).getBitmap().getPixel(10, 10) == Color.rgb(0x20, 0x80, 0xC0);
            }
        });
    }

    /** A rotation vector event for a turn of the given degrees about x (tip) or z (heading) axis. */
    private static SensorEvent rotation(Sensor sensor, int axis, double degrees) {
        // Only one vector component is set, to sin(degrees / 2), which describes a turn of that
        // many degrees about that axis. The other components stay 0.
        float[] values = new float[3];
        values[axis] = (float) Math.sin(Math.toRadians(degrees) / 2);
        return SensorEventBuilder.newBuilder(sensor, values).build();
    }

    private static int dotColour(IPSCManager manager, String sensor) {
        View dot = (View) manager.getView("sensors-" + sensor + "-dot");
        // A missing dot or a non-colour background gives 0. No opaque parsed colour equals 0, so
        // dotTurns keeps waiting.
        return dot != null && dot.getBackground() instanceof ColorDrawable ? ((ColorDrawable) dot.getBackground()).getColor() : 0;
    }

    private static void dotTurns(final IPSCManager manager, final String sensor, String colour) {
        final int expected = Color.parseColor(colour);
        // The limit passed to waitFor here is 20000.
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dotColour(manager, sensor) == expected;
            }
        }, 20000);
    }
}
