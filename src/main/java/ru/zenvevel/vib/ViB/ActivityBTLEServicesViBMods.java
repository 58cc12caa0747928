/*
 * Connects to one BLE vibration device chosen on an earlier screen and acts as the hub for its
 * measurement screens. The connection runs as a fixed chain of steps. A scan filtered by address
 * finds the device and connectGatt opens it. onConnectionStateChange requests a larger MTU, and
 * onMtuChanged starts service discovery. onServicesDiscovered enables indications on
 * characteristic_3, and onDescriptorWrite then enables notifications on characteristic_0. Incoming
 * packets are reassembled through the shared static counters index, last_package and
 * quantity_of_packages, and decoded into static fields of the Scz, Vibration and Balancing
 * screens, chosen by the isBalancing and onSecretMenu flags. Two background threads run alongside:
 * one reads characteristic_1 about once a minute, and one closes the screen if no connection is
 * reported within 15 s.
 */
package ru.zenvevel.vib.ViB;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import ru.zenvevel.vib.R;
import ru.zenvevel.vib.ViB.ViBBalancing.Measurement;
import ru.zenvevel.vib.devicesActivity.MainActivity;
import ru.zenvevel.vib.utilites.Utils;

/**
 * Other screens read and write the public static fields below directly. They are the only channel
 * between this activity's GATT callbacks and those screens, so a field's meaning must stay the
 * same in every screen that uses it.
 */
public class ActivityBTLEServicesViBMods extends AppCompatActivity {;
    /**
     * Shared with the other screens. Set when the connection is opened, again in
     * onServicesDiscovered, and set to null in onDestroy, so it is null before the connection is
     * opened and after teardown.
     */
    public static BluetoothGatt gatt_local = null;
    /**
     * Holds the last value delivered to onCharacteristicRead, whichever characteristic was read.
     * It is empty until the first read completes.
     */
    public static byte[] DATA_FROM_READING_VIB_LOCAL = {};
    /**
     * Four raw bytes that Utils.getCoef turns into the Dx value. Both the Scz header parser and
     * the balancing header parser overwrite it, so it always holds the most recent header of
     * either kind.
     */
    public static byte[] local_byte_array_dx = new byte[4];
    /**
     * Running total of received packet lengths. It is reset to 0 by any packet shorter than 236
     * bytes and at the end of a Scz transfer. Inside this class it is only ever accumulated and
     * reset.
     */
    public static int sum;
    /**
     * Position of the current packet within a transfer, counted from 1. Each packet on the parsed
     * paths increments it first, so a value of 1 marks the header packet.
     */
    public static int index;  //  указатель
    /**
     * Packet count taken from the header by Utils.get_quantity_of_package. It stays 0 until a
     * header has been parsed, and the "stop" check in onCharFunction ignores the count while it is
     * 0.
     */
    public static int quantity_of_packages; // общее число пакетов
    public static int quantity_of_packages2;
    /**
     * Sequence guard for data packets. A packet is accepted only when its own number equals
     * last_package + 1, and the value 0 also lets the Scz header branch re-parse its coefficients.
     */
    public static int last_package; // номер последнего принятого пакета
    /**
     * characteristic_0 through characteristic_3 are the first four characteristics of the device's
     * third service, taken by position in onServicesDiscovered. Indications arrive on 3 and
     * notifications on 0; writes of 0x02 0x00 go to 1, which is also the characteristic read by
     * the wake-up thread; writes of 0x10 0x00 go to 2.
     */
    public static BluetoothGattCharacteristic characteristic_0;
    public static BluetoothGattCharacteristic characteristic_1;
    public static BluetoothGattCharacteristic characteristic_2;
    public static BluetoothGattCharacteristic characteristic_3;
    /**
     * Five-character hex samples cut out of data packets. They wait here until the final packet of
     * a transfer, when they are converted or discarded.
     */
    public static ArrayList<String> array_for_indication = new ArrayList<>();
    /**
     * Nothing in this class sets it back to 0, so the follow-up write in onCharacteristicWrite
     * fires at most once while the value stays 1.
     */
    public static int firstWriteHandled; // для отслеживания первого выполнения characteristic write
    /**
     * Coefficients of channels 2 and 3 from the last Scz header. They are also copied into the
     * matching fields of the Scz screen.
     */
    public static float COEF_ViB2; public static float COEF_ViB3;
    /**
     * isBalancing chooses the balancing parser in onCharacteristicChanged. secondStopper switches
     * onCharacteristicWrite to its stop path. isViBWakeUpping is 1 only around the periodic read.
     * shouldViBWakeUpping enables that periodic read.
     */
    public static int isBalancing = 0; public static int secondStopper = 0; public static volatile int isViBWakeUpping = 0; public static int shouldViBWakeUpping = 1;
    /**
     * onCreate overwrites EXTRA_NAME, EXTRA_ADDRESS and EXTRA_BATTERY with the values received
     * under those keys, so afterwards they hold the device's name, address and battery text rather
     * than key strings. This is why the launch methods below pass the keys as literals.
     */
    public static int onSecretMenu; public static boolean isSettingMenu = false; public static String EXTRA_NAME = "android.aviles.bletutorial.Activity_BTLE_Services.NAME"; public static String EXTRA_BATTERY = "android.aviles.bletutorial.Activity_BTLE_Services.BATTERY";
    public static String EXTRA_ADDRESS = "android.aviles.bletutorial.Activity_BTLE_Services.ADDRESS"; public static String LARGE_NAME = "";
    /**
     * The default adapter is fetched while the activity object is being built and is later used
     * for starting and stopping the scan.
     */
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * A single thread instance. A Thread may be started only once, so a second connection in
     * balancing mode makes start throw, and the catch in onConnectionStateChange starts a fresh
     * instance instead.
     */
    newBalancingThreed threadMyStartBalance = new newBalancingThreed();
    /**
     * The action of every intent sent by broadcastUpdate.
     */
    String ACTION_GATT_SERVICES = "com.example.bluetooth.le.ACTION_GATT_SERVICES";
    /**
     * Low-latency scanning that reports every match at once (report delay 0). One advertisement is
     * enough for a match, so the first packet from the filtered address triggers onScanResult.
     */
    private final ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).
            setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE).setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT).setReportDelay(0).build();
    /**
     * onCreate adds one filter holding the chosen address, so only that device is reported.
     */
    private final List filters = new ArrayList<>(); // лист для конкретного устройства
    private boolean started = false; // был ли подключен
    byte [] local_byte_array_freq = new byte[4];
    /**
     * type_of_graph is the first of the three Scz channels whose flag byte equals 1.
     * local_int_array_channels holds each channel's byte right after its flag byte.
     */
    private int type_of_graph = 0; int[] local_int_array_channels = new int[3];
    /**
     * Set to 1 only by handler_new. destroyThread reads it 15 s after onCreate to decide whether
     * to close the screen.
     */
    private int didDeviceConnected = 0;
    private destroyIfNotconnect destroyThread = new destroyIfNotconnect();

    /**
     * In balancing mode, waits 2.5 s after connecting and then enables the back button and the
     * shared button gate. It runs on the UI thread because it touches views.
     */
    public class newBalancingThreed extends  Thread{
        @Override
        public void run() {
            try {
                Thread.sleep(2500);
            } catch (InterruptedException e) {
                Log.d("My", "To short time");
            }
            // findViewById and view changes must run on the main thread, and this thread is not
            // it.
            runOnUiThread(() -> {
                if (key_of_first_connection == 1) {
                    key_of_first_connection = 0;
                }
                ImageButton button_back = findViewById(R.id.button_back);
                button_back.setClickable(true);
                activate_buttons = 1;


            });

        }
    }

    /**
     * 0 until the first successful descriptor write. That first success (characteristic_3's
     * indications) sets it to 1 and queues characteristic_0's descriptor, so the callback for the
     * second write lands in the else branch. onDestroy sets it back to 0.
     */
    int descriptorKey = 0;

    /**
     * Set to 0 once the connection is ready and back to 1 on every teardown path.
     */
    private static int key_of_first_connection = 1;
    /**
     * Gate checked by the mode buttons, the back button and the five-tap listener. It is 1 only
     * after a handler or the balancing thread has reported the device ready, and it is set to 0 on
     * teardown.
     */
    private static int activate_buttons;  //для CallBack

    /**
     * Receives the empty message posted at the end of onServicesDiscovered. GATT callbacks do not
     * arrive on the main thread, so the UI changes are routed here through the main looper.
     * Setting didDeviceConnected here is what stops destroyThread from closing the screen.
     */
    Handler handler_new = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (key_of_first_connection == 1) {
                key_of_first_connection = 0;
            }
            ImageButton button_back = findViewById(R.id.button_back);
            button_back.setClickable(true);
            ImageButton activate_balancing = findViewById(R.id.activate_balancing);
            ImageButton activate_scz = findViewById(R.id.activate_scz);
            ImageButton activate_vibration = findViewById(R.id.activate_vibration);
            activate_balancing.setAlpha(1f);
            activate_scz.setAlpha(1f);
            activate_vibration.setAlpha(1f);
            activate_buttons = 1;
            didDeviceConnected = 1;



        }
    };

    /**
     * Posted from the balancing parsers after a header packet or at the end of a transfer. It
     * re-enables the buttons and sets Measurement.canIStart to 1.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            ImageButton button_back = findViewById(R.id.button_back);
            button_back.setClickable(true);
            activate_buttons = 1;
            Measurement.canIStart = 1;

        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Any non-success status, whatever the new state, takes the failure branch below.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    broadcastUpdate("connected");
                    // This permission check recurs throughout the file: BLUETOOTH_CONNECT from
                    // Android 12 (S) on, BLUETOOTH before it. Whenever the check fails, the
                    // callback returns and the rest of its steps never run.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (getApplicationContext().checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    } else {
                        if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }
                    // In balancing mode the buttons are enabled by the delayed thread rather than
                    // by handler_new's message alone.
                    if (isBalancing == 1){
                        if (threadMyStartBalance.isAlive()) {
                            threadMyStartBalance.interrupt();
                        }
                        try {
                            threadMyStartBalance.start();
                        } catch (Exception e) {
                            new newBalancingThreed().start();
                        }
                    }
                    // 517 is the largest ATT MTU the platform accepts. The data packets parsed
                    // below are 236 bytes or longer, and service discovery starts only in
                    // onMtuChanged, so a failed MTU request stops the whole setup chain.
                    gatt.requestMtu(517);
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    broadcastUpdate("disconnected");
                    gatt.disconnect();
                    // After close this gatt object cannot be reused. gatt_local may still point to
                    // it until onServicesDiscovered or onDestroy replaces it.
                    gatt.close();
                }
            } else {
                // gatt_local is used after gatt was closed. Failures here, including a write
                // through that closed gatt, are swallowed, so finishFunction runs unless a
                // permission check returns first.
                broadcastUpdate("crashed");
                gatt.disconnect();
                gatt.close();
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (getApplicationContext().checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    } else {
                        if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }
                    try {
                        Thread.sleep(150);
                    } catch (InterruptedException e) {
                        Log.d("My", "To short time");
                    }
                    // The same two bytes sent to characteristic_1 on the stop path of
                    // onCharacteristicWrite and in onDestroy.
                    byte[] value = new byte[]{
                            0x02, 0x00};
                    // From Android 13 (TIRAMISU) the value is passed with the call. Older versions
                    // store it on the characteristic object before writing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        gatt_local.writeCharacteristic(characteristic_1, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    } else {
                        characteristic_1.setValue(value);
                        characteristic_1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        gatt_local.writeCharacteristic(characteristic_1);
                    }

                    try {
                        Thread.sleep(150);
                    } catch (InterruptedException e) {
                        Log.d("My", "To short time");
                    }
                    gatt_local.disconnect();
                    gatt_local.close();
                } catch (Exception ignored) {
                }

                finishFunction();
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Replaces the handle kept from connectGatt with the one the callback delivers.
            gatt_local = gatt;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("discovered");
                List<BluetoothGattService> services = gatt.getServices();
                // The service and characteristics are chosen by position, not by UUID. A device
                // exposing fewer than three services, or fewer than four characteristics in that
                // service, makes get throw here.
                BluetoothGattService uartService = services.get(2);
                List<BluetoothGattCharacteristic> characteristics = uartService.getCharacteristics();
                // The same object as characteristic_3, assigned a few lines below.
                BluetoothGattCharacteristic local_characteristic = characteristics.get(3);  //обработчик
                characteristic_0 = characteristics.get(0);
                characteristic_1 = characteristics.get(1);
                characteristic_2 = characteristics.get(2);
                characteristic_3 = characteristics.get(3);
                // With properties equal to 0, no descriptor is written and handler_new is never
                // posted, so the buttons stay disabled and destroyThread closes the screen after
                // 15 s.
                if (local_characteristic.getProperties() != 0) {
                    final byte[] value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                    // The first descriptor of characteristic_3 is taken by position, unlike the
                    // UUID lookup used for characteristic_0 in onDescriptorWrite.
                    BluetoothGattDescriptor descriptor = characteristic_3.getDescriptors().get(0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (getApplicationContext().checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    } else {
                        if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }

                    // This only tells the local stack to deliver changes. The device starts
                    // sending them once the descriptor write below succeeds.
                    boolean registered = gatt.setCharacteristicNotification(characteristic_3, true);

                    if (!registered) {
                        broadcastUpdate("setCharacteristicNotification error");
                    }


                    // The Android 13 call returns an int status code, which is logged as is; the
                    // older calls return booleans that are checked separately.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            Log.d("My", "To short time");
                        }

                        int result1 = gatt.writeDescriptor(descriptor, value);
                        broadcastUpdate("writeDescriptor " + result1);
                    } else {
                        final boolean
                                result = descriptor.setValue(value);
                        if (!result) {
                            broadcastUpdate("descriptor.setValue error");
                        }
                        final boolean result2 = gatt.writeDescriptor(descriptor);
                        if (!result2) {
                            broadcastUpdate("gatt.writeDescriptor error");
                        }


                    }

                    // Posted as soon as the descriptor write is issued, not when it is confirmed.
                    // The buttons can therefore become active before onDescriptorWrite has run.
                    handler_new.sendEmptyMessage(0);

                }


            }


        }

        @Override
        public void onCharacteristicRead(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            DATA_FROM_READING_VIB_LOCAL = characteristic.getValue();
            // The same read result feeds either the secret menu or the settings screen, chosen by
            // flags set before the read. Any parse failure in the secret-menu path is dropped.
            if (onSecretMenu == 1) {
                try {
                    ActivitySecretMenuViB.new_number = Utils.getNumberOfDevice(Utils.hexToString(DATA_FROM_READING_VIB_LOCAL));
                } catch (Exception ignored) {}
            }
            else if (isSettingMenu) {
                // An empty value leaves the settings strings unchanged.
                if (characteristic.getValue().length == 0){

                } else {
                    String fromBytesToHex = Utils.hexToString(characteristic.getValue());
                    SettingViBScz.numberString = Utils.getNumberOfDevice(fromBytesToHex);
                    SettingViBScz.versionString = Utils.getVersionOfDevice(fromBytesToHex);
                    int bat = Utils.get_bat(fromBytesToHex);
                    // A raw value above 100 is shown with the зарядка prefix after subtracting
                    // 128. For example, 178 becomes "зарядка 50%", while 85 stays "85%".
                    if (bat > 100) {
                        bat = bat - 128;
                        SettingViBScz.batteryString = "зарядка "+bat + "%";
                    }
                    else {
                        SettingViBScz.batteryString = bat + "%";
                    }
                }
            }
            Log.d("My", "Was on onCharacteristicRead");

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Stop path. It waits 150 ms, clears secondStopper so the callback for its own write
            // takes the else branch, writes 0x02 0x00 to characteristic_1, waits again, and then
            // re-enables the buttons of all three mode screens.
            if (secondStopper == 1){
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    Log.d("My", "To short time");
                }
                secondStopper = 0;
                // A missing permission returns here with secondStopper already cleared, so the
                // stop write is not retried.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (getApplicationContext().checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                } else {
                    if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                byte[] value = new byte[]{
                        0x02, 0x00};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gatt_local.writeCharacteristic(characteristic_1, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                } else {
                    characteristic_1.setValue(value);
                    characteristic_1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    gatt_local.writeCharacteristic(characteristic_1);
                }
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    Log.d("My", "To short time");
                }
                ActivityBTLEServicesViBScz.activate_buttons = 1;
                ActivityBTLEServicesViBBalancing.activate_buttons = 1;
                ActivityBTLEServicesViBVibration.activate_buttons = 1;
            }
            else {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // firstWriteHandled is set before the follow-up write, so that write's own
                    // callback lands in the else branch. Only the first successful write while
                    // firstWriteHandled is 0 triggers the two bytes to characteristic 2, 1.25 s later.
                    if (firstWriteHandled == 0) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Log.d("TAG", "To short time");
                        }
                        Log.d("TAG", "firstWriteHandled = 0");

                        firstWriteHandled = 1;
                        broadcastUpdate("characteristic written " + characteristic.getUuid().toString());
                        byte[] value = new byte[]{
                                0x10,
                                0x00};
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            Log.d("TAG", "To short time");
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            if (getApplicationContext().checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            // This path writes through the callback's gatt, while the Scz
                            // follow-up in onCharFunction uses gatt_local.
                            gatt.writeCharacteristic(characteristic_2, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        } else {
                            characteristic_2.setValue(value);
                            characteristic_2.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            gatt.writeCharacteristic(characteristic_2);
                        }
                    }  else {
                        // Every later successful write lands here, since firstWriteHandled is
                        // never reset in this class.
                        broadcastUpdate("characteristic written WITHOUT KEY_KEY " + characteristic.getUuid().toString());
                    }

                } else {
                    broadcastUpdate("characteristic write error");
                }
            }
        }

        // Plain integer comparisons used by the packet parsers. compearing_bigger is ">=" and
        // compearing_bigger_simple is ">".
        public boolean compearing(int a, int b) {
            return a == b;
        }
        public boolean compearing_bigger_simple(int a, int b) {
            return a > b;
        }
        public boolean compearing_bigger(int a, int b) {
            return a >= b;
        }
        public boolean compearing_smaller(int a, int b) {
            return a < b;
        }


        // Scz/vibration parser shared by both onCharacteristicChanged overloads, each of which
        // calls it only on its own SDK range. Packets from characteristic_0 are handed to the Scz
        // and Vibration screens unchanged. Packets from characteristic_3 are reassembled into a
        // graph of velocity samples.
        void onCharFunction(byte[] bytes, BluetoothGattCharacteristic characteristic){

            // Characteristics are matched by UUID, so the parser works for any object carrying the
            // same UUID as the stored ones.
            if (characteristic.getUuid().equals(characteristic_0.getUuid())){
                Log.d("My", "OnCharChanged 0000");
                String fromHexToString = Utils.hexToString(bytes);
                ActivityBTLEServicesViBScz.valueFunction = bytes;
                ActivityBTLEServicesViBScz.keyWithoutGraph = true;
                ActivityBTLEServicesViBVibration.valueFunction = bytes;
                ActivityBTLEServicesViBVibration.keyWithoutGraph = true;

                // This logs the last read value, not the packet just received.
                Log.d("My","I GOT THAT: " + Arrays.toString(DATA_FROM_READING_VIB_LOCAL));
                Log.d("My", "Before");
                Log.d("My", "After");
                Log.d("My", "NUMBER of device: " + Utils.getNumberOfDevice(fromHexToString));

            }
            else{
                Log.d("My", "TRYING DRAW GRAPH");
                Log.d("My", "char uuid = " + characteristic.getUuid());
                Log.d("My", "char_3 uuid = " + characteristic_3.getUuid());
                Log.d("My", "Activity_BTLE_Services_ViB_scz.plus = " + ActivityBTLEServicesViBScz.plus);
                Log.d("My", "Activity_BTLE_Services_ViB_scz.array_for_indication_for_graph.isEmpty() = " + ActivityBTLEServicesViBScz.array_for_indication_for_graph.isEmpty());
                // The single & evaluates all three tests. A characteristic_3 packet is processed
                // only while the Scz screen's plus is 0 and its graph buffer is empty; otherwise
                // the packet is dropped without touching the counters.
                if (characteristic.getUuid().equals(characteristic_3.getUuid()) & ActivityBTLEServicesViBScz.plus == 0 & ActivityBTLEServicesViBScz.array_for_indication_for_graph.isEmpty()) {
                    Log.d("My", "OnCharChanged 3333");
                    sum = sum + bytes.length;

                    index++;
                    Log.d("My","Index: " + index);
                    Log.d("My","Quon all: " + quantity_of_packages);
                    Log.d("My","All pack: " + Arrays.toString(bytes));

                    // A packet shorter than 236 bytes resets the transfer and is then tested with
                    // index 0. If quantity_of_packages is still 0 at that point, the "index equals
                    // count" branch is the one taken.
                    if (bytes.length < 236) {
                        sum = 0;
                        index = 0;
                    }

                    // A packet numbered past the declared count is ignored, unless no count is
                    // known yet.
                    if (compearing_bigger_simple(index, quantity_of_packages) & !compearing(quantity_of_packages, 0)) {
                        Log.d("My", "I tried to stop");


                    } else if (compearing(index, 1)) {
                        if (last_package == 0) {
                            byte[] local_byte_array1 = new byte[4];
                            byte[] local_byte_array2 = new byte[4]; // array размером 4 байта для преобразования в float
                            byte[] local_byte_array3 = new byte[4]; // array размером 4 байта для преобразования в float

                            // i runs from 16 to 19. Freq comes from bytes 12-15 and Dx from 20-23.
                            // Channel 1 has coef 24-27, rms 32-35, excess 36-39 and freq 40-43.
                            // Channels 2 and 3 repeat that block 44 and 88 bytes further on, so
                            // the header reaches byte 131, well inside the 236-byte minimum.
                            for (int i = 16; i < 20; i++) {

                                local_byte_array_freq[i - 16] = bytes[i - 4];
                                local_byte_array_dx[i - 16] = bytes[i + 4];
                                local_byte_array1[i - 16] = bytes[i + 8];

                                ActivityBTLEServicesViBScz.local_byte_array_freq11[i - 16] = bytes[i+24];
                                ActivityBTLEServicesViBScz.local_byte_array_rms1[i - 16] = bytes[i+16];
                                ActivityBTLEServicesViBScz.local_byte_array_excess1[i - 16] = bytes[i+20];
                                local_byte_array2[i - 16] = bytes[i + 52];


                                ActivityBTLEServicesViBScz.local_byte_array_freq12[i - 16] = bytes[i+68];
                                ActivityBTLEServicesViBScz.local_byte_array_rms2[i - 16] = bytes[i+60];
                                ActivityBTLEServicesViBScz.local_byte_array_excess2[i - 16] = bytes[i+64];
                                local_byte_array3[i - 16] = bytes[i + 96];


                                ActivityBTLEServicesViBScz.local_byte_array_freq13[i - 16] = bytes[i+112];
                                ActivityBTLEServicesViBScz.local_byte_array_rms3[i - 16] = bytes[i+104];
                                ActivityBTLEServicesViBScz.local_byte_array_excess3[i - 16] = bytes[i+108];
                            }
                            // If none of the flag bytes at 16, 60 and 104 equals 1, type_of_graph
                            // keeps its value from the previous header.
                            if (bytes[16] == 1){
                                type_of_graph = 0;
                            }
                            else if (bytes[60] == 1){
                                type_of_graph = 1;
                            }
                            else if (bytes[104] == 1){
                                type_of_graph = 2;
                            }
                            Log.d("My", "Type of graph: " + type_of_graph);
                            local_int_array_channels[0] = bytes[17];
                            local_int_array_channels[1] = bytes[61];
                            local_int_array_channels[2] = bytes[105];
                            quantity_of_packages = Utils.get_quantity_of_package(Utils.hexToString(bytes));


                            // Utils.getCoef turns each four-byte group into a float. Channel 1's
                            // coefficient goes straight to the Scz screen; channels 2 and 3 are
                            // also kept here.
                            ActivityBTLEServicesViBScz.COEF_ViB1 = Utils.getCoef(local_byte_array1);
                            COEF_ViB2 = Utils.getCoef(local_byte_array2); COEF_ViB3 = Utils.getCoef(local_byte_array3);
                            ActivityBTLEServicesViBScz.COEF_ViB2 = COEF_ViB2; ActivityBTLEServicesViBScz.COEF_ViB3 = COEF_ViB3;
                            Log.d("My", "local_byte_array1: " + Arrays.toString(local_byte_array1));
                            Log.d("My", "local_byte_array2: " + Arrays.toString(local_byte_array2));
                            Log.d("My", "local_byte_array3: " + Arrays.toString(local_byte_array3));
                            Log.d("My", "UPDATED COEFS: "+ COEF_ViB2 + " "+ COEF_ViB3);
                        }
                        ActivityBTLEServicesViBScz.Dx = String.valueOf(Utils.getCoef(local_byte_array_dx));

                        ActivityBTLEServicesViBScz.Freq = String.valueOf(Utils.getCoef(local_byte_array_freq));
                        // Each header appends three entries to arrayOfRms and three to
                        // arrayOfFreq, in channel order 1, 2, 3. Nothing here clears these lists.
                        ActivityBTLEServicesViBScz.arrayOfRms.add(String.valueOf(Utils.getCoef(ActivityBTLEServicesViBScz.local_byte_array_rms1)));
                        ActivityBTLEServicesViBScz.arrayOfRms.add(String.valueOf(Utils.getCoef(ActivityBTLEServicesViBScz.local_byte_array_rms2)));
                        ActivityBTLEServicesViBScz.arrayOfRms.add(String.valueOf(Utils.getCoef(ActivityBTLEServicesViBScz.local_byte_array_rms3)));
                        ActivityBTLEServicesViBScz.arrayOfFreq.add(String.valueOf(Utils.getCoef(ActivityBTLEServicesViBScz.local_byte_array_freq11)));
                        ActivityBTLEServicesViBScz.arrayOfFreq.add(String.valueOf(Utils.getCoef(ActivityBTLEServicesViBScz.local_byte_array_freq12)));
                        ActivityBTLEServicesViBScz.arrayOfFreq.add(String.valueOf(Utils.getCoef(ActivityBTLEServicesViBScz.local_byte_array_freq13)));
                        Log.d("My", "ADDED TO arrayOfFreq");

                    }
                    else if (compearing(index, quantity_of_packages)) {
                        Log.d("My", "Drawn graph");
                        last_package = Utils.get_number_of_package(Utils.hexToString(bytes));
                        int length = Utils.hexToString(bytes).length();
                        Log.d("My", String.valueOf(bytes.length));
                        String nw;
                        // The first six hex characters are skipped. Each following 6-character
                        // step yields one 5-character sample. For example, with an 18-character
                        // hex string, nw has 12 characters and i = 0 and 6 give samples from
                        // characters 0-4 and 6-10.
                        nw = Utils.hexToString(bytes).substring(6, length);
                        Log.d("My", nw);
                        Log.d("My", String.valueOf(nw.length()));

                        for (int i = 0; i < length - 8; i = i + 6) {
                            String str = nw.substring(i, i + 5);
                            array_for_indication.add(str);
                        }

                        Log.d("My", "End of indication");

                        for (int i = 0; i < array_for_indication.size(); i++) {
                            // The replace turns a decimal comma in the converted value into a dot
                            // before the value is added to the graph buffer.
                            String velosity_for_graph_s = Utils.getVelocityForGraphViB(array_for_indication.get(i));
                            velosity_for_graph_s = velosity_for_graph_s.replace(',', '.');

                            ActivityBTLEServicesViBScz.array_for_indication_for_graph.add(velosity_for_graph_s);
                        }
                        Log.d("My", "Size of array_for_indication_for_graph " + ActivityBTLEServicesViBScz.array_for_indication_for_graph.size());
                        Log.d("My", "Array_for_indication_for_graph " + ActivityBTLEServicesViBScz.array_for_indication_for_graph);
                        // Pads the graph buffer with "0.0" up to exactly 1024 entries. For
                        // example, 1000 samples get 24 zeros. A buffer already longer than 1024 is
                        // left as is.
                        if (compearing_bigger(1024, ActivityBTLEServicesViBScz.array_for_indication_for_graph.size())) {
                            while (true) {
                                if (compearing(1024, ActivityBTLEServicesViBScz.array_for_indication_for_graph.size()))
                                    break;
                                ActivityBTLEServicesViBScz.array_for_indication_for_graph.add("0.0");

                            }
                        }

                        // Only a header flagged on channel 1 raises keyGraph. The buffer is filled
                        // for the other types as well.
                        if (type_of_graph == 0){
                            ActivityBTLEServicesViBScz.keyGraph = true;
                        }

                        // Resetting these four values makes the next packet start a new transfer
                        // at index 1.
                        index = 0;
                        last_package = 0;
                        sum = 0;
                        array_for_indication.clear(); // чистим массив

                        // While the Scz screen has onprocess at 1, the next measurement is
                        // requested at once by writing 0x10 0x00 to characteristic_2. The 250 ms
                        // and 500 ms sleeps block this callback thread, so no other GATT callback
                        // runs during them.
                        if (ActivityBTLEServicesViBScz.onprocess == 1) {
                            byte[] value = new byte[]{
                                    0x10,
                                    0x00};
                            try {
                                Thread.sleep(250);
                            } catch (InterruptedException e) {
                                Log.d("TAG", "To short time");
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                if (getApplicationContext().checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                    return;
                                }
                                gatt_local.writeCharacteristic(characteristic_2, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            } else {
                                characteristic_2.setValue(value);
                                characteristic_2.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                gatt_local.writeCharacteristic(characteristic_2);
                            }
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    Log.d("My", "To short time");
                                }

                        }
                    }

                    else if (compearing_bigger(quantity_of_packages, Utils.get_number_of_package(Utils.hexToString(bytes))) & compearing(last_package, Utils.get_number_of_package(Utils.hexToString(bytes)) - 1) & compearing_bigger(quantity_of_packages, Utils.get_number_of_package(Utils.hexToString(bytes)))){
                        Log.d("My", "Was on usually charchange");
                        last_package = Utils.get_number_of_package(Utils.hexToString(bytes));
                        int length = Utils.hexToString(bytes).length();
                        Log.d("My", String.valueOf(bytes.length));
                        String nw;
                        nw = Utils.hexToString(bytes).substring(6, length);
                        Log.d("My", nw);
                        Log.d("My", String.valueOf(nw.length()));
                        for (int i = 0; i < length - 8; i = i + 6) {
                            String str = nw.substring(i, i + 5);
                            array_for_indication.add(str);
                        }
                    }

                }
            }
        }
         // The older overload, which reads the value from the characteristic. The SDK checks here
         // and in the three-argument overload let only one of them parse a given packet, whichever
         // of the two the platform calls.
         @Override
         public void onCharacteristicChanged(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic) {
             super.onCharacteristicChanged(gatt, characteristic);
             if (onSecretMenu == 1) {
                 String hex = Utils.hexToString(characteristic.getValue());
                 Log.d("My", hex);
                 // Any '6' anywhere in the hex text of a packet marks the secret-menu update as
                 // finished.
                 if (hex.contains("6")) {
                     ActivitySecretMenuViB.updateFinished = 1;
                 }
             }
             else if (isBalancing == 0) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    onCharFunction(characteristic.getValue(), characteristic);
                }
            }
             else {
                if (isBalancing == 1) {
                    // In balancing mode, packets are parsed only while Measurement.repeat is true.
                    // Otherwise they are ignored without touching the counters.
                    if (Measurement.repeat) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            byte[] bytes = characteristic.getValue();
                            sum = sum + bytes.length;
                            byte[] local_byte_array2 = new byte[4];
                            index++;
                            Log.d("My", "Index < SDK: " + index);
                            Log.d("My", "CHARACTERISTIC THAT CHANGED: " + characteristic.getUuid());
                            if (bytes.length < 236) {
                                sum = 0;
                                index = 0;
                            }

                            // Balancing header. After it is decoded, last_package is set to 0 and
                            // the handler re-enables the buttons, so every header ends a
                            // measurement step.
                            if (compearing(index, 1)) {
                                if (last_package == 0) {

                                    // The balancing header, with i from 16 to 19: dx from bytes
                                    // 20-23, coefficient 24-27, rms 32-35, freq1 40-43, ampl1
                                    // 52-55 and phase1 56-59; the second channel's block, 44
                                    // bytes on, gives ampl12 96-99 and phase12 100-103.
                                    for (int i = 16; i < 20; i++) {

                                        local_byte_array_dx[i - 16] = bytes[i + 4];
                                        local_byte_array2[i - 16] = bytes[i + 8];

                                        ActivityBTLEServicesViBBalancing.local_byte_array_rms[i - 16] = bytes[i + 16];
                                        ActivityBTLEServicesViBBalancing.local_byte_array_freq1[i - 16] = bytes[i + 24];
                                        ActivityBTLEServicesViBBalancing.local_byte_array_ampl1[i - 16] = bytes[i + 36];
                                        ActivityBTLEServicesViBBalancing.local_byte_array_phase1[i - 16] = bytes[i + 40];
                                        ActivityBTLEServicesViBBalancing.local_byte_array_ampl12[i - 16] = bytes[i + 80];
                                        ActivityBTLEServicesViBBalancing.local_byte_array_phase12[i - 16] = bytes[i + 84];
                                    }
                                    // The count comes from the header only; middle and final
                                    // packets are checked against it.
                                    quantity_of_packages = Utils.get_quantity_of_package(Utils.hexToString(bytes));
                                    ActivityBTLEServicesViBBalancing.COEF_ViB = Utils.getCoef(local_byte_array2);
                                    Log.d("My", "For Dx: " + Arrays.toString(local_byte_array_dx) + " " + Utils.getCoef(local_byte_array_dx));
                                    Log.d("My", "For COEF: " + Arrays.toString(local_byte_array2));
                                    Log.d("My", "For RMS: " + Arrays.toString(ActivityBTLEServicesViBBalancing.local_byte_array_rms) + " " + Utils.getCoef(ActivityBTLEServicesViBBalancing.local_byte_array_rms));
                                    Log.d("My", "For Freq1: " + Arrays.toString(ActivityBTLEServicesViBBalancing.local_byte_array_freq1) + " " + Utils.getCoef(ActivityBTLEServicesViBBalancing.local_byte_array_freq1));
                                    Log.d("My", "For Ampl1: " + Arrays.toString(ActivityBTLEServicesViBBalancing.local_byte_array_ampl1) + " " + Utils.getCoef(ActivityBTLEServicesViBBalancing.local_byte_array_ampl1));
                                    Log.d("My", "For Phase1: " + Arrays.toString(ActivityBTLEServicesViBBalancing.local_byte_array_phase1) + " " + Utils.getCoef(ActivityBTLEServicesViBBalancing.local_byte_array_phase1));
                                    ActivityBTLEServicesViBBalancing.f = String.valueOf(Utils.getCoef(ActivityBTLEServicesViBBalancing.local_byte_array_freq1));
                                    ActivityBTLEServicesViBBalancing.ampl1 = String.valueOf(Utils.getCoef(ActivityBTLEServicesViBBalancing.local_byte_array_ampl1));
                                    ActivityBTLEServicesViBBalancing.phase1 = String.valueOf(Utils.getCoef(ActivityBTLEServicesViBBalancing.local_byte_array_phase1));
                                    ActivityBTLEServicesViBBalancing.ampl12 = String.valueOf(Utils.getCoef(ActivityBTLEServicesViBBalancing.local_byte_array_ampl12));
                                    ActivityBTLEServicesViBBalancing.phase12 = String.valueOf(Utils.getCoef(ActivityBTLEServicesViBBalancing.local_byte_array_phase12));
                                    Log.d("My", "COEF: " + ActivityBTLEServicesViBBalancing.COEF_ViB);
                                    // Bytes 30, 31 and 16 are only logged.
                                    Log.d("My", "WaveLen: " + Float.toString(bytes[30]) + " " + Float.toString(bytes[31]));
                                    Log.d("My", "Exist: " + Float.toString(bytes[16]));
                                    Log.d("My", "Reserv array: " + Arrays.toString(bytes));
                                    ActivityBTLEServicesViBBalancing.Dx = String.valueOf(Utils.getCoef(local_byte_array_dx));
                                }
                                last_package = 0;
                                handler.sendEmptyMessage(0);

                            } else if (compearing(index, quantity_of_packages)) {
                                if (compearing(last_package, Utils.get_number_of_package(Utils.hexToString(bytes)) - 1)) {
                                    last_package = Utils.get_number_of_package(Utils.hexToString(bytes));
                                    int length = Utils.hexToString(bytes).length();
                                    Log.d("My", String.valueOf(bytes.length));
                                    String nw;
                                    nw = Utils.hexToString(bytes).substring(6, length);
                                    Log.d("My", nw);
                                    Log.d("My", String.valueOf(nw.length()));
                                    for (int i = 0; i < length - 8; i = i + 6) {
                                        String str = nw.substring(i, i + 5);
                                        array_for_indication.add(str);

                                    }
                                    Log.d("My", "End of indication");
                                    last_package = 0;
                                    handler.sendEmptyMessage(0);


                                }
                                array_for_indication.clear();

                            } else if (compearing_smaller(index, quantity_of_packages)) {
                                if (compearing(last_package, Utils.get_number_of_package(Utils.hexToString(bytes)) - 1)) {
                                    last_package = Utils.get_number_of_package(Utils.hexToString(bytes));
                                    int length = Utils.hexToString(bytes).length();
                                    Log.d("My", String.valueOf(bytes.length));
                                    String nw;
                                    nw = Utils.hexToString(bytes).substring(6, length);
                                    Log.d("My", nw);
                                    Log.d("My", String.valueOf(nw.length()));
                                    for (int i = 0; i < length - 8; i = i + 6) {
                                        String str = nw.substring(i, i + 5);
                                        array_for_indication.add(str);

                                    }

                                }
                            }
                        }
                     }
                }
            }
         }


        // Android 13 overload, with the packet value passed in. It differs from the older overload
        // in rounding the displayed balancing values and in how it handles an out-of-sequence
        // middle packet.
        @Override
        public void onCharacteristicChanged(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] value) {
            super.onCharacteristicChanged(gatt, characteristic, value);
            byte[] bytes = value;
            Log.d("My", "OnCharChanged");

            if (onSecretMenu == 1) {
                String hex = Utils.hexToString(bytes);
                Log.d("My", hex);
                if (hex.contains("6")) {
                    ActivitySecretMenuViB.updateFinished = 1;
                }
            }
            else if (isBalancing == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    onCharFunction(bytes, characteristic);
                }
            }
            else {
                if (isBalancing == 1) {
                    if (Measurement.repeat) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            sum = sum + bytes.length;
                            byte[] local_byte_array2 = new byte[4];
                            index++;
                            Log.d("My", "characteristic changed: " + characteristic.getUuid());

                            Log.d("My", Arrays.toString(bytes));
                            Log.d("My", "Index: " + index);


                            if (bytes.length < 236) {
                                sum = 0;
                                index = 0;
                            }

                            if (compearing(index, 1)) {
                                if (last_package == 0) {

                                    for (int i = 16; i < 20; i++) {

                                        local_byte_array_dx[i - 16] = bytes[i + 4];
                                        local_byte_array2[i - 16] = bytes[i + 8];

                                        ActivityBTLEServicesViBBalancing.local_byte_array_rms[i - 16] = bytes[i + 16];
                                        ActivityBTLEServicesViBBalancing.local_byte_array_freq1[i - 16] = bytes[i + 24];
                                        ActivityBTLEServicesViBBalancing.local_byte_array_ampl1[i - 16] = bytes[i + 36];
                                        ActivityBTLEServicesViBBalancing.local_byte_array_phase1[i - 16] = bytes[i + 40];
                                        ActivityBTLEServicesViBBalancing.local_byte_array_ampl12[i - 16] = bytes[i + 80];
                                        ActivityBTLEServicesViBBalancing.local_byte_array_phase12[i - 16] = bytes[i + 84];
                                    }
                                    quantity_of_packages = Utils.get_quantity_of_package(Utils.hexToString(bytes));
                                    ActivityBTLEServicesViBBalancing.COEF_ViB = Utils.getCoef(local_byte_array2);
                                    Log.d("My", "For Dx: " + Arrays.toString(local_byte_array_dx) + " " + Utils.getCoef(local_byte_array_dx));
                                    Log.d("My", "For COEF: " + Arrays.toString(local_byte_array2));
                                    Log.d("My", "For RMS: " + Arrays.toString(ActivityBTLEServicesViBBalancing.local_byte_array_rms) + " " + Utils.getCoef(ActivityBTLEServicesViBBalancing.local_byte_array_rms));
                                    Log.d("My", "For Freq1: " + Arrays.toString(ActivityBTLEServicesViBBalancing.local_byte_array_freq1) + " " + Utils.getCoef(ActivityBTLEServicesViBBalancing.local_byte_array_freq1));
                                    Log.d("My", "For Ampl1: " + Arrays.toString(ActivityBTLEServicesViBBalancing.local_byte_array_ampl1) + " " + Utils.getCoef(ActivityBTLEServicesViBBalancing.local_byte_array_ampl1));
                                    Log.d("My", "For Phase1: " + Arrays.toString(ActivityBTLEServicesViBBalancing.local_byte_array_phase1) + " " + Utils.getCoef(ActivityBTLEServicesViBBalancing.local_byte_array_phase1));
                                    float f_float = Utils.getCoef(ActivityBTLEServicesViBBalancing.local_byte_array_freq1);
                                    // f and ampl1 are rounded to one decimal and the phases to
                                    // whole numbers. For example, 24.96 becomes Math.round(249.6)
                                    // / 10 = 25.0, and a phase of 179.6 becomes 180.
                                    float f_float_rounded = (float) (Math.round(f_float * 10)) / 10;
                                    float ampl1_float = Utils.getCoef(ActivityBTLEServicesViBBalancing.local_byte_array_ampl1);
                                    float ampl1_float_rounded = (float) (Math.round(ampl1_float * 10)) / 10;
                                    float phase1_float = Utils.getCoef(ActivityBTLEServicesViBBalancing.local_byte_array_phase1);
                                    int phase1_float_rounded = Math.round(phase1_float);
                                    ActivityBTLEServicesViBBalancing.f = String.valueOf(f_float_rounded);
                                    ActivityBTLEServicesViBBalancing.ampl1 = String.valueOf(ampl1_float_rounded);
                                    ActivityBTLEServicesViBBalancing.phase1 = String.valueOf(phase1_float_rounded);
                                    ActivityBTLEServicesViBBalancing.ampl12 = String.valueOf((float) (Math.round(Utils.getCoef(ActivityBTLEServicesViBBalancing.local_byte_array_ampl12) * 10)) / 10);
                                    ActivityBTLEServicesViBBalancing.phase12 = String.valueOf(Math.round(Utils.getCoef(ActivityBTLEServicesViBBalancing.local_byte_array_phase12)));
                                    Log.d("My", "COEF: " + ActivityBTLEServicesViBBalancing.COEF_ViB);
                                    Log.d("My", "WaveLen: " + Float.toString(bytes[30]) + " " + Float.toString(bytes[31]));
                                    Log.d("My", "Exist: " + Float.toString(bytes[16]));
                                    Log.d("My", "Reserv array: " + Arrays.toString(bytes));

                                    ActivityBTLEServicesViBBalancing.Dx = String.valueOf(Utils.getCoef(local_byte_array_dx));


                                }
                                last_package = 0;
                                handler.sendEmptyMessage(0);

                            } else if (compearing(index, quantity_of_packages)) {
                                if (compearing(last_package, Utils.get_number_of_package(Utils.hexToString(bytes)) - 1)) {
                                    last_package = Utils.get_number_of_package(Utils.hexToString(bytes));
                                    int length = Utils.hexToString(bytes).length();
                                    Log.d("My", String.valueOf(bytes.length));
                                    String nw;
                                    nw = Utils.hexToString(bytes).substring(6, length);
                                    Log.d("My", nw);
                                    Log.d("My", String.valueOf(nw.length()));
                                    for (int i = 0; i < length - 8; i = i + 6) {
                                        String str = nw.substring(i, i + 5);
                                        array_for_indication.add(str);

                                    }
                                    Log.d("My", "End of indication");
                                    last_package = 0;
                                    handler.sendEmptyMessage(0);


                                }
                                array_for_indication.clear();

                            } else if (compearing_smaller(index, quantity_of_packages)) {
                                if (compearing(last_package, Utils.get_number_of_package(Utils.hexToString(bytes)) - 1)) {
                                    last_package = Utils.get_number_of_package(Utils.hexToString(bytes));
                                    int length = Utils.hexToString(bytes).length();
                                    Log.d("My", String.valueOf(bytes.length));
                                    String nw;
                                    nw = Utils.hexToString(bytes).substring(6, length);
                                    Log.d("My", nw);
                                    Log.d("My", String.valueOf(nw.length()));
                                    for (int i = 0; i < length - 8; i = i + 6) {
                                        String str = nw.substring(i, i + 5);
                                        array_for_indication.add(str);

                                    }

                                } else {
                                    last_package = 0;
                                    handler.sendEmptyMessage(0);
                                    array_for_indication.clear();
                                }

                            }
                        }
                    }

                }
            }
        }


        // Second link of the subscription chain. The first successful write, for characteristic_3,
        // queues the notification descriptor of characteristic_0. Its own completion then arrives
        // with descriptorKey already 1.
        public void onDescriptorWrite(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattDescriptor descriptor,
                                      int status) {

                super.onDescriptorWrite(gatt, descriptor, status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (descriptorKey == 0) {
                        descriptorKey=1;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                        } else {
                            if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                        }
                        broadcastUpdate("descriptor written");

                        gatt_local.setCharacteristicNotification(characteristic_0, true);
                        // This is the standard client characteristic configuration descriptor. If
                        // characteristic_0 lacks it, getDescriptor returns null and the setValue
                        // call throws.
                        BluetoothGattDescriptor descriptor_0 = characteristic_0.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        descriptor_0.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        // Issued only after the previous descriptor write has completed, since the
                        // platform handles one GATT request at a time.
                        gatt_local.writeDescriptor(descriptor_0);




                    }
                    else {
                        broadcastUpdate("descriptor written without key");

                }
                } else {
                broadcastUpdate("descriptor write error");
                }
            }

            @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("MTU changed");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (getApplicationContext().checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                } else {
                    if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }

                gatt.discoverServices();

            } else {
                broadcastUpdate("MTU change error");

            }

        }

    };

    /**
     * Receives matches for the address filter set in onCreate.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        public void onScanResult(int callbackType, ScanResult result) {
            // CALLBACK_TYPE_ALL_MATCHES keeps reporting the same device, and started lets only the
            // first result open a connection. With autoConnect true the stack waits for the device
            // rather than failing fast. The returned gatt is kept in gatt_local at once, so
            // onDestroy closes it even when the device never came in range.
            if (!started) {
                started = true;

                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (getApplicationContext().checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) !=
                            PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                } else {
                    if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) !=
                            PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                BluetoothDevice ble = result.getDevice();
                // The call uses the application context, and the same mGattCallback handles every
                // later event on this connection.
                gatt_local = ble.connectGatt(getApplicationContext(), true, mGattCallback, BluetoothDevice.TRANSPORT_AUTO);
            }
        }
    };

    /**
     * Reads the chosen device from the intent, sets up the screen, starts the filtered scan, and
     * starts the wake-up and timeout threads. A failed scan permission check returns before the
     * tap listener, the scan and both threads are set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_btle_services_vib_mods);

        Intent intent = getIntent();
        // A missing name extra leaves ChosenName null, and the equals call below then throws.
        String ChosenName = intent.getStringExtra(EXTRA_NAME);
        LARGE_NAME = ChosenName;
        String ChosenBattery = intent.getStringExtra(EXTRA_BATTERY);
        String ChosenAddress = intent.getStringExtra(EXTRA_ADDRESS);
        EXTRA_NAME = ChosenName;
        EXTRA_ADDRESS = ChosenAddress;
        Log.d("My", "ADDRESS: " + ChosenAddress);
        EXTRA_BATTERY = ChosenBattery;
        Log.d("My", "BATTERY: " + ChosenBattery);

        // Static flag on the main list screen, set on entry here.
        MainActivity.ON_MAIN = 1;
        TextView name = findViewById(R.id.textViewName);
        name.setText(ChosenName);
        ImageButton activate_balancing = findViewById(R.id.activate_balancing);
        ImageButton activate_scz = findViewById(R.id.activate_scz);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) activate_scz.getLayoutParams();
        // A device named exactly "ViB-1" has no balancing button, and the Scz button loses its end
        // margin.
        if (ChosenName.equals("ViB-1")) {
            activate_balancing.setVisibility(View.GONE);
            params.setMarginEnd(0);
        }
        // Registered before the permission check, so every onDestroy path, including the early
        // returns, has a receiver to unregister.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
        // Cleared so that the first scan result of this instance opens the connection.
        started = false;
        ScanFilter deviceFilter = new ScanFilter.Builder().setDeviceAddress(ChosenAddress).build();
        filters.add(deviceFilter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (getApplicationContext().checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) !=
                    PackageManager.PERMISSION_GRANTED) {
                return;
            }
        } else {
            if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) !=
                    PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        TextView textViewName = findViewById(R.id.textViewName);
        textViewName.setOnClickListener(new View.OnClickListener() {
            // tapCount and startTime belong to this listener instance and last for as long as the
            // activity.
            int tapCount = 0;
            long startTime = System.currentTimeMillis();

            @Override
            public void onClick(View view) {
                // Taps count only once the buttons are enabled. Five taps must fall within 2000 ms
                // of the first one. When they do not, the fifth tap opens a new window with the
                // count at 1.
                if (activate_buttons == 1) {
                    tapCount++;
                    if (tapCount == 1) startTime = System.currentTimeMillis();
                    if (tapCount == 5) {
                        // Проверяем, произошло ли пять тапов за две секунды
                        if (System.currentTimeMillis() - startTime <= 2000) {
                            // Пользователь произвел пять тапов в течение двух секунд
                            Intent secretIntent = new Intent(ActivityBTLEServicesViBMods.this, ActivitySecretMenuViB.class);
                            // The secret menu receives the live gatt and characteristics.
                            // onSecretMenu stays 1 afterwards and routes later reads and
                            // notifications to that screen.
                            ActivitySecretMenuViB.gattSecret = gatt_local;
                            ActivitySecretMenuViB.characteristicSecret1 = characteristic_1;
                            ActivitySecretMenuViB.characteristicSecret0 = characteristic_0;
                            // The literal key equals the value EXTRA_NAME held before onCreate
                            // overwrote it.
                            secretIntent.putExtra("android.aviles.bletutorial.Activity_BTLE_Services.NAME", ChosenName);
                            onSecretMenu = 1;
                            mStartForResult.launch(secretIntent);
                            tapCount = 0;
                        } else {
                            // Пять тапов заняли больше двух секунд
                            tapCount = 1; // Учитываем последний тап
                            // Сбрасываем счетчик и время начала нажатий
                            startTime = System.currentTimeMillis();
                        }
                    }
                }
            }
        });

        // Throws if Bluetooth is off, because getBluetoothLeScanner then returns null.
        adapter.getBluetoothLeScanner().startScan(filters, scanSettings, scanCallback);
        broadcastUpdate("scan started");
        startWakeup();
        didDeviceConnected = 0;
        // The timeout thread starts here, once per activity instance, and checks
        // didDeviceConnected after 15 s.
        destroyThread.start();
    }

    /**
     * myThread is a single instance. Starting it a second time throws, and the catch drops that.
     */
    public void startWakeup() {
        try {
            wakeUpViBKey = true;
            myThread.start();
        } catch (Exception ignored) { }
    }

    /**
     * The interrupt ends a sleep early. An interrupt during the 60 s sleep is caught inside the
     * loop, though, so one more read of characteristic_1 is attempted before the while test sees
     * the cleared flag.
     */
    public void stopWakeup() {
        try {
            wakeUpViBKey = false;
            myThread.interrupt();
        } catch (Exception ignored) { }
    }

    /**
     * Resets the shared transfer state and returns to MainActivity. FLAG_ACTIVITY_CLEAR_TOP
     * finishes the activities above an existing MainActivity in the task. This activity's own
     * onDestroy then runs the full teardown.
     */
    public void finishFunction() {
        activate_buttons = 0;
        index = 0;
        array_for_indication.clear();
        last_package = 0;
        key_of_first_connection = 1;
        Log.d("My", "Tried to go back");
        Intent answerintent = new Intent(ActivityBTLEServicesViBMods.this, MainActivity.class);
        answerintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(answerintent);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        Log.d("My", "DESTROY send");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (getApplicationContext().checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    // Without the permission only the receiver is unregistered. The rest of this
                    // block and the scan and connection release below are skipped.
                    unregisterReceiver(mReceiver);
                    return;
                }
            } else {
                if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                    unregisterReceiver(mReceiver);
                    return;
                }
            }

            // If gatt_local is still null, for example because no scan result ever arrived, this
            // throws and the catch skips the rest of the block.
            gatt_local.setCharacteristicNotification(characteristic_3, false);
            gatt_local.setCharacteristicNotification(characteristic_0, false);

            byte[] value = new byte[]{
                    0x02, 0x00};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt_local.writeCharacteristic(characteristic_1, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            } else {
                characteristic_1.setValue(value);
                characteristic_1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                gatt_local.writeCharacteristic(characteristic_1);
            }
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                Log.d("My", "To short time");
            }
        } catch (Exception e) {
            Log.d("My", "GET ONDESTROY ERROR");
        }
        // Without the permission the method returns before the descriptors, the scan and the
        // connection are released; only the receiver is unregistered above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (getApplicationContext().checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        } else {
            if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        try {

            // Writing the disable value to the same descriptor that onDescriptorWrite enabled
            // turns the device-side subscription off.
            BluetoothGattDescriptor descriptor3 = characteristic_3.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            descriptor3.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt_local.writeDescriptor(descriptor3);
        } catch (Exception ignored) {
        }
        // The pause spaces the two descriptor writes, since the platform accepts one outstanding
        // GATT request at a time.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Log.d("My", "To short time");
        }

        try {

            BluetoothGattDescriptor descriptor0 = characteristic_0.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            descriptor0.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt_local.writeDescriptor(descriptor0);
        } catch (Exception ignored) {
        }


        try {
            descriptorKey = 0;
            // Resetting descriptorKey lets the next connection in a new instance run the
            // descriptor chain again.
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        } catch (Exception ignored) {
        }
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception ignored) {
        }
        try {
            handler_new.removeMessages(0);
            activate_buttons = 0;
            index = 0;
            // Also clears Scz screen state, so a later connection starts with an empty graph
            // buffer.
            ActivityBTLEServicesViBScz.onprocess = 0;
            ActivityBTLEServicesViBScz.array_for_indication_for_graph.clear();
            array_for_indication.clear();
            last_package = 0;
            key_of_first_connection = 1;

            gatt_local.disconnect();

            gatt_local.close();
            // Clearing the shared handle lets other screens see that the connection is gone.
            gatt_local = null;
        } catch (Exception ignored) {

        }
        // Ends the wake-up loop. The timeout thread is not stopped here and can still call finish
        // on this destroyed activity.
        stopWakeup();
        Intent resultIntent = new Intent();

        setResult(Activity.RESULT_OK, resultIntent);
        finish();

    }

    /**
     * Turning the adapter off sends the user back to MainActivity. The receiver unregisters itself
     * first, so the later unregister in onDestroy throws and is caught.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_OFF) {
                    try {
                        unregisterReceiver(mReceiver);
                        handler_new.removeMessages(0);
                        activate_buttons = 0;
                        key_of_first_connection = 1;

                        Intent answerintent = new Intent(ActivityBTLEServicesViBMods.this, MainActivity.class);
                        startActivity(answerintent);

                    } catch (Exception ignored) {

                    }
                }
            }
        }
    };


    /**
     * The Activity Result API requires registration before the activity starts, which is why this
     * is done in a field initializer. Results from the launched screens are ignored.
     */
    ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
    });
    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Only the text is logged. The broadcast intent carries the action alone, with no extras.
     */
    private void broadcastUpdate(final String text) {
        final Intent intent = new Intent(ACTION_GATT_SERVICES);

        Log.d("My", text);
        sendBroadcast(intent);
    }

    /**
     * All four launch methods have the same form: they do nothing until activate_buttons is 1,
     * clear secondStopper, and pass the stored name and address under the literal key strings.
     */
    public void onActivateBalancingClicked(View view) {
        if (activate_buttons == 1) {
            secondStopper = 0;
            Intent SettingBalancingIntent = new Intent(ActivityBTLEServicesViBMods.this, ActivityBTLEServicesViBBalancing.class);
            SettingBalancingIntent.putExtra("android.aviles.bletutorial.Activity_BTLE_Services.NAME", EXTRA_NAME);
            SettingBalancingIntent.putExtra("android.aviles.bletutorial.Activity_BTLE_Services.ADDRESS", EXTRA_ADDRESS);
            mStartForResult.launch(SettingBalancingIntent);
        }
    }

    public void onActivateSczClicked(View view) {
        if (activate_buttons == 1) {
            secondStopper = 0;
             Intent SettingSczIntent = new Intent(ActivityBTLEServicesViBMods.this, ActivityBTLEServicesViBScz.class);
            SettingSczIntent.putExtra("android.aviles.bletutorial.Activity_BTLE_Services.NAME", EXTRA_NAME);
            SettingSczIntent.putExtra("android.aviles.bletutorial.Activity_BTLE_Services.ADDRESS", EXTRA_ADDRESS);
            mStartForResult.launch(SettingSczIntent);
        }
    }

    public void onActivateVibrationClicked(View view) {
        if (activate_buttons == 1) {
            secondStopper = 0;
            Intent SettingVibIntent = new Intent(ActivityBTLEServicesViBMods.this, ActivityBTLEServicesViBVibration.class);
            SettingVibIntent.putExtra("android.aviles.bletutorial.Activity_BTLE_Services.NAME", EXTRA_NAME);
            SettingVibIntent.putExtra("android.aviles.bletutorial.Activity_BTLE_Services.ADDRESS", EXTRA_ADDRESS);
            mStartForResult.launch(SettingVibIntent);
        }
    }


    public void onActivateTestClicked(View view) {
        if (activate_buttons == 1) {
            secondStopper = 0;
            Intent SettingTestIntent = new Intent(ActivityBTLEServicesViBMods.this, ActivityBTLEServicesViB.class);
            SettingTestIntent.putExtra("android.aviles.bletutorial.Activity_BTLE_Services.NAME", EXTRA_NAME);
            SettingTestIntent.putExtra("android.aviles.bletutorial.Activity_BTLE_Services.ADDRESS", EXTRA_ADDRESS);
            mStartForResult.launch(SettingTestIntent);
        }
    }

        /**
         * Finishes only once the buttons are enabled. onDestroy then releases the connection.
         */
        public void onbutton_backClicked(View view){
            if (activate_buttons == 1) {
                stopWakeup();
                Intent resultIntent = new Intent();
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        }

        /**
         * Closes the screen if handler_new has not reported a ready connection within 15 s of
         * onCreate. An interrupt during the sleep only shortens the wait.
         */
        public class destroyIfNotconnect extends Thread {
            @Override
            public void run() {
                Log.d("My", "START DISCONNECT TIMER");
                try {
                    Thread.sleep(15000);

                } catch (InterruptedException e) {
                    Log.d("My", "To short time");
                }
                if (didDeviceConnected == 0) {
                    Log.d("My", "DISCONNECTED BY THREAD");
                    stopWakeup();
                    Intent resultIntent = new Intent();
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                } else {
                    Log.d("My", "CORRECTLY CONNECTED");
                }


            }
        }
        /**
         * Loop flag for myThread. stopWakeup clears it and startWakeup sets it.
         */
        public boolean wakeUpViBKey = true;
        public MyThread myThread = new MyThread();
        /**
         * Wake-up loop. While shouldViBWakeUpping is 1, each cycle sleeps 60 s, reads
         * characteristic_1 with isViBWakeUpping set to 1, and sleeps 1 s more. Errors, including a
         * null gatt_local, are caught and the loop continues.
         */
        public class MyThread  extends Thread {
            @Override
            public void run() {
                while (wakeUpViBKey) {
                    try {
                        if (shouldViBWakeUpping == 1) {
                        try {
                            isViBWakeUpping = 0;
                            Log.d("My", "Сплю... ViB");
                            Thread.sleep(60000); //put your thread to sleep for 60 sec
                        } catch (Exception ignored) { }
                            isViBWakeUpping = 1;
                        Log.d("My", "Mой поток запущен для пробуждения... ViB");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            if (getApplicationContext().checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                // A missing permission ends the thread for good, because return
                                // leaves run rather than skipping one cycle.
                                return;
                            }
                        } else {
                            if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                        }
                        // The reply arrives in onCharacteristicRead, which stores it and,
                        // depending on the flags, updates the secret menu or the settings fields.
                        gatt_local.readCharacteristic(characteristic_1);
                        isViBWakeUpping = 0;
                        Log.d("My", "Сплю... ViB");
                        Thread.sleep(1000);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }


}
