package ru.zenvevel.vib.devicesActivity;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/***
 * Инкапсулирует в себе BluetoothDevice и несколько дополнительных параметров:
 * RSSI, последняя скорость, имя и статус
 */
public class BTLEDevice {

    private final BluetoothDevice bluetoothDevice;
    private int rssi;
    private String velocity;
    private String name;
    /**
     * Starts at 1; the constructor does not set it.
     */
    private int status = 1;


    public BTLEDevice(BluetoothDevice bluetoothDevice, int rssi, String velocity, String name) {
        this.bluetoothDevice = bluetoothDevice;
        this.rssi = rssi;
        this.velocity = velocity;
        this.name = name;
    }

    /**
     * Delegates to the wrapped device, so bluetoothDevice must not be null.
     */
    public String getAddress() {
        return bluetoothDevice.getAddress();
    }

    /**
     * Returns the name given to the constructor, not one read from the device. Without
     * BLUETOOTH_CONNECT (API 31+) or BLUETOOTH (older) it returns "" instead, and the stored name
     * may itself be null.
     */
    public String getName(Context context) {
        String nameBTDevice = "";
        boolean isAndroid12 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
        // Без разрешения на доступ к функциям Bluetooth возвращаем пустое имя
        if (isAndroid12) {
            if (context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                return nameBTDevice;
            }
        } else {
            if (context.checkSelfPermission(android.Manifest.permission.BLUETOOTH)
                    != PackageManager.PERMISSION_GRANTED) {
                return nameBTDevice;
            }
        }

        return name;
    }

    public void setRSSI(int rssi) {
        this.rssi = rssi;
    }

    public int getRSSI() {
        return rssi;
    }

    public void setVelocity(String velocity) {
        this.velocity = velocity;
    }

    public String getVelocity() {
        return velocity;
    }

    public void setStatus(int status){
        this.status = status;
    }

    public int getStatus(){
        return status;
    }
}
