/*
 * Wraps the platform BLE scanner for MainActivity. start runs an unfiltered, balanced-mode scan
 * after a permission check. Each result's raw advertisement record is turned into a hex string.
 * The device name then picks fixed character offsets to decode a serial number plus a velocity or
 * battery level into a label. Results stronger than the RSSI threshold are posted to
 * MainActivity.addDevice. stop halts the scan with the same callback instance, and mScanning
 * records which of the two ran last.
 */
package ru.zenvevel.vib.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;

import ru.zenvevel.vib.devicesActivity.MainActivity;
import ru.zenvevel.vib.utilites.Utils;

public class ScannerBTLE {

    private static final String TAG = ScannerBTLE.class.getSimpleName();

    private final BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning;
    private final Handler mHandler;
    private final ScanCallback scanCallback;
    /**
     * A result is kept only if its RSSI is strictly greater than this value. With -80, a device at
     * -80 is dropped and one at -79 is kept.
     */
    private final int signalStrength;

    private final MainActivity ma;

    public ScannerBTLE(MainActivity ma, int signalStrength){
        this.ma = ma;

        // A Handler made with no arguments binds to the constructing thread's looper, and
        // addDevice calls are posted there.
        mHandler = new Handler();

        this.signalStrength = signalStrength;

        BluetoothManager bluetoothManager = (BluetoothManager) ma.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                BluetoothDevice device = result.getDevice();
                int rssi = result.getRssi();
                // Each record byte becomes two uppercase hex characters, so byte n sits at
                // characters 2n and 2n+1. requireNonNull throws if the result has no scan record.
                String advertiseManufacterString = bytesToHex(Objects.requireNonNull(result.getScanRecord()).getBytes());

                // The permission is checked before any call to device.getName, which needs it on
                // API 31 and later. Without it the result is dropped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ma.getApplicationContext().checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                    } else {
                        Log.d(TAG,"FIRST RETURN");
                        return;
                    }
                }
                else {
                    if (ma.getApplicationContext().checkSelfPermission(android.Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
                    } else {
                        Log.d(TAG,"SECOND RETURN");
                        return;
                    }
                }



                // Если имя устройства подходит то добавляем его в список
                if(device.getName() != null) {


                    // Named devices that match none of the branches keep this label.
                    String infoOfDevice = "0";
                if(device.getName().equals("ViPen")) {

                    /*

                    get Velocity

                     */

                    String hexSymbolVelocity = advertiseManufacterString.substring(42, 46);


                    // Characters 42 to 45 are record bytes 21 and 22, passed as four hex digits to
                    // Utils.getVelocityBased.
                    String velocity = Utils.getVelocityBased(hexSymbolVelocity);




                    /*

                    get Serial

                    */

                    // calculate high and low bytes for serial number
                    String serialHexLow = advertiseManufacterString.substring(58, 62);
                    // Characters 58 to 61 hold bytes 29 and 30 in little-endian order. The second
                    // byte is the high one, so the two halves are swapped.
                    String serialHexHigh = serialHexLow.substring(2, 4);
                    serialHexLow = serialHexLow.substring(0, 2);


                    // Example: "3412" splits into low "34" and high "12". That gives "1234", which
                    // is 4660 decimal.
                    int hexToDec = Integer.valueOf(serialHexHigh.concat(serialHexLow), 16);

                    StringBuilder serial = new StringBuilder(String.valueOf(hexToDec));

                    // The serial is left-padded to four digits, so 0x0007 shows as "0007". Values
                    // above 9999, up to 65535, keep five digits.
                    while(serial.length() < 4)
                        serial.insert(0,"0");



                    infoOfDevice = "S/N: "+ serial + " " +
                            "Скорость: " + velocity + " мм/с";
                    }
                    // The ViP-2 layout differs: the battery is byte 29 and the serial is bytes 15
                    // and 16.
                    if(device.getName().equals("ViP-2")) {

                        int batter;

                        /*

                        get Battery

                         */

                        String hexSymbolBattery = advertiseManufacterString.substring(58, 60);

                        // One byte gives 0 to 255. shortValue leaves that range unchanged.
                        batter = Integer.valueOf(hexSymbolBattery.substring(0, 2),16).shortValue();



                            /*

                            get Serial

                         */

                        // calculate high and low bytes for serial number
                        String serialHexLow = advertiseManufacterString.substring(30, 34);
                        // Characters 30 to 33 hold bytes 15 and 16, little-endian as in the ViPen
                        // case.
                        String serialHexHigh = serialHexLow.substring(2, 4);
                        serialHexLow = serialHexLow.substring(0, 2);




                        String serial;

                        int hexToDec = Integer.valueOf(serialHexHigh.concat(serialHexLow), 16);


                        StringBuilder builderSerial = new StringBuilder(String.valueOf(hexToDec));

                    while(builderSerial.length() < 4)
                        builderSerial.insert(0,"0");

                    serial = builderSerial.toString();

                    // A value above 100 means charging, and subtracting 128 clears the top bit.
                    // For example, 0xD0 = 208 shows as charging 80%.
                    if (batter > 100){
                        batter -= 128;

                        infoOfDevice = "S/N: " + serial + " " +
                                "Батарея: " + "зарядка" + " " + batter + "%";
                    }
                    else{
                        infoOfDevice = "S/N: " + serial + " " +
                                "Батарея: " + batter + "%";
                    }

                }
                // ViPin uses the same velocity and serial offsets as ViPen.
                if(device.getName().equals("ViPin")) {

                    /*

                    get Velocity

                     */

                    String hexSymbolVelocity = advertiseManufacterString.substring(42, 46);


                    String velocity = Utils.getVelocityBased(hexSymbolVelocity);




                    /*

                    get Serial

                    */

                    // calculate high and low bytes for serial number
                    String serialHexLowSec = advertiseManufacterString.substring(58, 62);
                    String serialHexHighSec = serialHexLowSec.substring(2, 4);
                    serialHexLowSec = serialHexLowSec.substring(0, 2);


                    int hexToDec = Integer.valueOf(serialHexHighSec.concat(serialHexLowSec), 16);

                    StringBuilder serial = new StringBuilder(String.valueOf(hexToDec));

                    while(serial.length() < 4)
                        serial.insert(0,"0");



                    infoOfDevice = "S/N: "+ serial + " " +
                            "Скорость: " + velocity + " мм/с";
                }
                else if(device.getName().contains("ViB-")) {

                // Matches any name containing "ViB-", not only an exact name.
                int batter;

                /*

                get Battery

                 */

                String hexSymbolBattery = advertiseManufacterString.substring(34, 38);

                // Of the four characters taken, only the first two, byte 17, are used as the
                // battery level.
                batter = Integer.valueOf(hexSymbolBattery.substring(0, 2),16).shortValue();



                    /*

                    get Serial

                 */

                // calculate high and low bytes for serial number
                String serialHexLow = advertiseManufacterString.substring(30, 34);
                // The serial comes from bytes 15 and 16, little-endian, the same as ViP-2.
                String serialHexHigh = serialHexLow.substring(2, 4);
                serialHexLow = serialHexLow.substring(0, 2);




                String serial;

                int hexToDec = Integer.valueOf(serialHexHigh.concat(serialHexLow), 16);


                StringBuilder builderSerial = new StringBuilder(String.valueOf(hexToDec));

                while(builderSerial.length() < 4)
                    builderSerial.insert(0,"0");

                serial = builderSerial.toString();

                // The same charging encoding as ViP-2, where 0xD0 shows as charging 80%.
                if (batter > 100){
                    batter -= 128;

                    infoOfDevice = "S/N: " + serial + " " +
                            "Батарея: " + "зарядка" + " " + batter + "%";
                }
                else{
                    infoOfDevice = "S/N: " + serial + " " +
                            "Батарея: " + batter + "%";
                }

            }


                // Unnamed devices never reach this point, so they are never listed, whatever their
                // signal.
                if (rssi > signalStrength)
                {
                    // The lambda needs an effectively final copy of the label, because
                    // infoOfDevice is reassigned above.
                    String finalInfo = infoOfDevice;
                    // addDevice runs later on the handler's thread, not inside the scan callback.
                    mHandler.post(() -> ma.addDevice(device,rssi, finalInfo));
                }

            }
        }

        };

    }


    public boolean isScanning() {

        return mScanning;

    }

    public void start() {

           // The scanner object is null while Bluetooth is off, and that case only logs an error.
           BluetoothLeScanner bluetoothScanner =
                   mBluetoothAdapter.getBluetoothLeScanner();



            if (bluetoothScanner != null) {
                    // An empty filter list reports every advertisement. Filtering by name happens
                    // in the callback instead.
                    ArrayList<ScanFilter> filter = new ArrayList<>();

                    // A report delay of 0 delivers each result as it is seen rather than in
                    // batches.
                    ScanSettings settings = new ScanSettings.Builder().
                            setScanMode(ScanSettings.SCAN_MODE_BALANCED).
                            setReportDelay(0).build();

                // Without the permission start returns silently, and mScanning keeps its old
                // value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ma.getApplicationContext().checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                    } else
                        return;
                }
                else {
                    if (ma.getApplicationContext().checkSelfPermission(android.Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
                    } else
                        return;
                }

                    bluetoothScanner.startScan(filter, settings, scanCallback );
                    mScanning = true;

                    Log.d(TAG, "scan started");
                } else {
                    Log.e(TAG, "could not get scanner object");
                }

    }


    public void stop(){

            // The same scanCallback instance passed to startScan must be given here for the scan
            // to be matched and stopped.
            BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

            if (bluetoothLeScanner != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ma.getApplicationContext().checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                    } else
                        return;
                }
                else {
                    if (ma.getApplicationContext().checkSelfPermission(android.Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
                    } else
                        return;
                }
                bluetoothLeScanner.stopScan(scanCallback);
                mScanning = false;

                Log.d("My", "scan stopped");
                } else {
                    Log.e("My", "could not get scanner object");
                }

    }



    /**
     * The lookup table is indexed by the 4-bit values 0 to 15.
     */
    final private static byte[] HEX_ARRAY = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
    /**
     * Returns an empty string for an empty array. For example, bytes {0x0A, -1} become "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        byte[] hexChars = new byte[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking maps negative bytes to 0–255. Without it, v >>> 4 on a sign-extended int
            // would index past the table.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars, StandardCharsets.UTF_8);
    }

}
