/*
 * Stand-in for a wireless sensor (hardware): part of the sensor stand-in in stubs/, not of the app.
 * It advertises a scan record, takes a GATT connection, lists its services in a fixed order (the
 * sensor's own service with characteristics 0-3, each with a 0x2902 descriptor), and answers on its
 * own thread, as a real Bluetooth stack does. Each model says what it advertises, reads and sends.
 */
package ru.zenvevel.vib.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public abstract class FakeSensor {

    public static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name;
    public final String address;
    public int rssi = -50;
    public int serial;

    /** Every value the app wrote, per characteristic of the sensor's service. */
    public final List<List<byte[]>> writes = new ArrayList<>();
    public final List<BluetoothGattService> services = new ArrayList<>();
    public volatile boolean connected;

    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sensor-radio");
        t.setDaemon(true);
        return t;
    });
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback callback;

    protected FakeSensor(String name, String address, int serial) {
        this.name = name;
        this.address = address;
        this.serial = serial;
        for (int i = 0; i < serviceCount(); i++) {
            BluetoothGattService service = new BluetoothGattService(
                    UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", 0x1800 + i)),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            if (i == sensorServiceIndex()) {
                for (int c = 0; c < 4; c++) {
                    BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                            UUID.fromString(String.format("6e40%04x-b5a3-f393-e0a9-e50e24dcca9e", c + 1)),
                            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                    characteristic.addDescriptor(new BluetoothGattDescriptor(CCC_DESCRIPTOR,
                            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                    service.addCharacteristic(characteristic);
                    writes.add(new ArrayList<>());
                }
            }
            services.add(service);
        }
    }

    /** The raw advertisement (31 bytes) as ScannerBTLE reads it. */
    public abstract byte[] scanRecord();

    /** Position of the sensor's own service in the discovered list. */
    protected int sensorServiceIndex() {
        return 2;
    }

    protected int serviceCount() {
        return sensorServiceIndex() + 1;
    }

    /** A write of the app to characteristic {@code index}; acknowledged after this returns. */
    protected void onWrite(int index, byte[] value) {
    }

    /** The answer to a read of characteristic {@code index}. */
    protected byte[] onRead(int index) {
        return new byte[0];
    }

    /** Called once the app has the connection; a model may start sending here. */
    protected void onConnected() {
    }

    public BluetoothGattCharacteristic characteristic(int index) {
        return services.get(sensorServiceIndex()).getCharacteristics().get(index);
    }

    public int indexOf(BluetoothGattCharacteristic characteristic) {
        return services.get(sensorServiceIndex()).getCharacteristics().indexOf(characteristic);
    }

    /** The last value written to characteristic {@code index}, or null. */
    public byte[] lastWrite(int index) {
        List<byte[]> list = writes.get(index);
        synchronized (list) {
            return list.isEmpty() ? null : list.get(list.size() - 1);
        }
    }

    /** Sends a notification or indication on characteristic {@code index}, from the radio thread. */
    public void send(int index, byte[] value) {
        BluetoothGattCharacteristic characteristic = characteristic(index);
        radio.execute(() -> {
            if (!connected) return;
            characteristic.setValue(value);
            callback.onCharacteristicChanged(gatt, characteristic, value);
        });
    }

    /** Runs {@code task} on the radio thread after {@code delayMs}. */
    protected void later(long delayMs, Runnable task) {
        radio.execute(() -> {
            try {
                TimeUnit.MILLISECONDS.sleep(delayMs);
            } catch (InterruptedException e) {
                return;
            }
            task.run();
        });
    }

    /** Waits until the radio thread has run what it was given, the app's callbacks and their pauses too. */
    public void awaitRadio() throws Exception {
        radio.submit(() -> { }).get(5, TimeUnit.SECONDS);
    }

    // ---- what ShadowSensorGatt hands on -------------------------------------------------------

    void attach(BluetoothGatt gatt, BluetoothGattCallback callback) {
        this.gatt = gatt;
        this.callback = callback;
        connected = true;
        radio.execute(() -> {
            callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            onConnected();
        });
    }

    void requestMtu(int mtu) {
        radio.execute(() -> callback.onMtuChanged(gatt, mtu, BluetoothGatt.GATT_SUCCESS));
    }

    void discoverServices() {
        radio.execute(() -> callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
    }

    void write(BluetoothGattCharacteristic characteristic, byte[] value) {
        byte[] copy = value == null ? new byte[0] : value.clone();
        radio.execute(() -> {
            int index = indexOf(characteristic);
            if (index >= 0) {
                synchronized (writes.get(index)) {
                    writes.get(index).add(copy);
                }
                onWrite(index, copy);
            }
            callback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        });
    }

    void read(BluetoothGattCharacteristic characteristic) {
        radio.execute(() -> {
            byte[] value = onRead(indexOf(characteristic));
            characteristic.setValue(value);
            callback.onCharacteristicRead(gatt, characteristic, value, BluetoothGatt.GATT_SUCCESS);
        });
    }

    void writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
        radio.execute(() -> {
            if (!connected) return; // a closed gatt delivers no more callbacks
            descriptor.setValue(value);
            callback.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
        });
    }

    // A client that is no longer the current one ends only its own connection, as on Android.
    void disconnect(BluetoothGatt client) {
        if (client != gatt) return;
        radio.execute(() -> {
            if (!connected) return;
            connected = false;
            callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        });
    }

    void close(BluetoothGatt client) {
        if (client != gatt) return;
        connected = false;
        callback = new BluetoothGattCallback() { }; // a closed gatt gets no more callbacks
    }

    /** Little-endian 16-bit value into {@code record} at {@code offset}. */
    protected static void putShort(byte[] record, int offset, int value) {
        record[offset] = (byte) value;
        record[offset + 1] = (byte) (value >> 8);
    }

    /** An advertisement: flags, then one manufacturer-data structure filling the 31 bytes. */
    protected static byte[] emptyRecord() {
        byte[] record = new byte[31];
        record[0] = 2;
        record[1] = ScanRecord.DATA_TYPE_FLAGS;
        record[2] = 6;
        record[3] = 27;
        record[4] = (byte) ScanRecord.DATA_TYPE_MANUFACTURER_SPECIFIC_DATA;
        return record;
    }
}
