/*
 * Part of the sensor stand-in in stubs/ (not of the app): a Robolectric shadow of BluetoothGatt that
 * hands every call of the app to the FakeSensor it is connected to. Robolectric's own shadow keeps
 * the services unordered and answers on the caller's thread; the app picks services by position and
 * expects its callbacks on another thread.
 */
package ru.zenvevel.vib.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;

@Implements(BluetoothGatt.class)
public class ShadowSensorGatt extends ShadowBluetoothGatt {

    FakeSensor sensor;
    @RealObject
    BluetoothGatt gatt;

    @Implementation
    @Override
    protected boolean connect() {
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (sensor != null) sensor.disconnect(gatt);
    }

    @Implementation
    @Override
    protected void close() {
        if (sensor != null) sensor.close(gatt);
    }

    @Implementation
    @Override
    protected boolean requestMtu(int mtu) {
        sensor.requestMtu(mtu);
        return true;
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        sensor.discoverServices();
        return true;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return new ArrayList<>(sensor.services);
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        sensor.write(characteristic, characteristic.getValue());
        return true;
    }

    @Implementation
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        characteristic.setValue(value);
        sensor.write(characteristic, value);
        return BluetoothStatusCodes.SUCCESS;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        sensor.read(characteristic);
        return true;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        sensor.writeDescriptor(descriptor, descriptor.getValue());
        return true;
    }

    @Implementation
    @Override
    protected int writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
        sensor.writeDescriptor(descriptor, value);
        return BluetoothStatusCodes.SUCCESS;
    }
}
