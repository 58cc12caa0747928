/*
 * Part of the sensor stand-in in stubs/ (not of the app): the sensors in radio range. advertise()
 * delivers each sensor's scan record to every running scan of the app whose filters let it through,
 * and a connection to one of their addresses is handed to that sensor.
 */
package ru.zenvevel.vib.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.List;

public class SensorsInRange {

    public static final List<FakeSensor> sensors = new ArrayList<>();

    public static void clear() {
        sensors.clear();
    }

    public static <T extends FakeSensor> T add(T sensor) {
        sensors.add(sensor);
        return sensor;
    }

    private static BluetoothAdapter adapter() {
        Context context = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The device the radio reports for {@code sensor}: its name, and its connections go to it. */
    public static BluetoothDevice device(FakeSensor sensor) {
        BluetoothDevice device = adapter().getRemoteDevice(sensor.address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(sensor.name);
        shadow.setGattConnectionInterceptor(gatt -> {
            ShadowSensorGatt gattShadow = Shadow.extract(gatt);
            gattShadow.sensor = sensor;
            sensor.attach(gatt, gattShadow.getGattCallback());
        });
        return device;
    }

    /** One advertisement of every sensor in range, to each running scan that lets it through. */
    public static void advertise() {
        ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        for (FakeSensor sensor : new ArrayList<>(sensors)) {
            ScanResult result = new ScanResult(device(sensor), ScanRecord.parseFromBytes(sensor.scanRecord()),
                    sensor.rssi, System.nanoTime());
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
                if (scan.scanCallback() == null) continue;
                boolean passes = scan.scanFilters() == null || scan.scanFilters().isEmpty();
                for (ScanFilter filter : scan.scanFilters()) passes |= filter.matches(result);
                if (passes) scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }
}
