/*
 * Bound service that owns a single GATT connection. A client binds, gets the instance through the
 * binder, and calls initialize before connect. A successful connection starts service discovery by
 * itself. Read, notification and indication data are stored in static fields of the sensor screen
 * class before an ACTION_DATA_AVAILABLE broadcast with no extras is sent, so receivers must read
 * those fields. Unbinding closes the connection, after which every operation returns without doing
 * anything.
 */
package ru.zenvevel.vib.servicesActivity;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.UUID;

import ru.zenvevel.vib.ViB.ActivityBTLEServicesViB;

/**
 * Привязываемый сервис соединения с датчиком (экран ActivityBTLEServicesViB): подключение по адресу,
 * чтение, запись и уведомления; о событиях GATT сообщает широковещательными Intent-ами.
 */
public class Service_BTLE_GATT extends Service {

    public static final String ACTION_GATT_DISCONNECTED = "ru.zenvevel.vib.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "ru.zenvevel.vib.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "ru.zenvevel.vib.ACTION_DATA_AVAILABLE";

    /**
     * The standard Bluetooth Client Characteristic Configuration descriptor, which a peripheral
     * checks before sending notifications or indications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new BTLeServiceBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;

    public class BTLeServiceBinder extends Binder {
        public Service_BTLE_GATT getService() {
            return Service_BTLE_GATT.this;
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery starts automatically after connecting. getSupportedGattServices
                // becomes useful only after ACTION_GATT_SERVICES_DISCOVERED.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast, so listeners just wait.
            if (status == BluetoothGatt.GATT_SUCCESS) sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The bytes are stored before the broadcast, so a receiver always finds the value
                // that caused it.
                ActivityBTLEServicesViB.DATA_FROM_READING_VIB = characteristic.getValue();
                sendBroadcast(new Intent(ACTION_DATA_AVAILABLE));
            }
        }

        /** Индикации приходят по характеристике, которую кнопки экрана кладут в CHARACTER_2; остальное - уведомления. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BluetoothGattCharacteristic indicated = ActivityBTLEServicesViB.CHARACTER_2;
            // Characteristics are compared by UUID rather than by object identity.
            if (indicated != null && indicated.getUuid().equals(characteristic.getUuid())) {
                ActivityBTLEServicesViB.DATA_FROM_INDICATIONS_VIB = characteristic.getValue();
            } else {
                ActivityBTLEServicesViB.DATA_FROM_NOTIFICATIONS_VIB = characteristic.getValue();
            }
            sendBroadcast(new Intent(ACTION_DATA_AVAILABLE));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (mBluetoothGatt != null) {
            // close releases the connection. Setting the field to null makes later calls return
            // early instead of using a closed handle.
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        return super.onUnbind(intent);
    }

    /** Берёт адаптер Bluetooth; false, если его нет. */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // getAdapter returns null on devices without Bluetooth, and then this method reports
        // false.
        if (manager != null) mBluetoothAdapter = manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        // Returns false if initialize has not supplied an adapter. A true result only means the
        // request was issued; the outcome arrives in onConnectionStateChange.
        if (mBluetoothAdapter == null || address == null) return false;
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // autoConnect false asks for a direct connection attempt rather than waiting in the
        // background for the device.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return true;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null before connect or after unbind, so callers must check for it.
        if (mBluetoothGatt == null) return null;
        return mBluetoothGatt.getServices();
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null) return;
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /** Включает или выключает уведомления (индикации) характеристики, в том числе в её дескрипторе 0x2902. */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt == null) return;
        // This call only routes incoming values to the callback on the phone. The device starts
        // sending only after the descriptor write below.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) return;
        // If the characteristic supports indication, indications are requested; otherwise
        // notifications are.
        boolean indicate = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
        descriptor.setValue(!enabled ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                : indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /** Записывает характеристику, которую кнопки экрана кладут в CHARACTER, со значением, заданным ими. */
    public void writeCharacteristic() {
        if (mBluetoothGatt == null || ActivityBTLEServicesViB.CHARACTER == null) return;
        // The caller must set the value on this characteristic before calling.
        mBluetoothGatt.writeCharacteristic(ActivityBTLEServicesViB.CHARACTER);
    }
}
