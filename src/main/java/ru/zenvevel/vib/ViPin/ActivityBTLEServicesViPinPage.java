/*
 * Drives one BLE vibration sensor from discovery to live display. onCreate scans for the address
 * passed in the Intent, and the first scan hit opens a GATT connection. mGattCallback then
 * requests the MTU, discovers services and enables indications on characteristic_3 and
 * notifications on characteristic_0, after which handler_new unlocks the buttons. Once the play
 * button starts a measurement, characteristic_0 packets update the live readings and a three-state
 * bearing animation, while numbered characteristic_3 packets are collected, windowed, zero-padded
 * to 1024 points, transformed with FFT and plotted as a spectrum. Worker threads keep writing to
 * the device, re-request a spectrum after each one is drawn and close the screen if no connection
 * completes within 60 s; much state is static and shared with ActivitySecretMenuViPin and
 * SettingViPinPage.
 */
package ru.zenvevel.vib.ViPin;

import static android.Manifest.permission.BLUETOOTH;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sqrt;
import static ru.zenvevel.vib.utilites.Utils.get_number_of_package;
import static ru.zenvevel.vib.utilites.Utils.hexToString;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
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
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import ru.zenvevel.vib.R;
import ru.zenvevel.vib.animations.ViewBlinker;
import ru.zenvevel.vib.animations.ViewSlowTurn;
import ru.zenvevel.vib.devicesActivity.MainActivity;
import ru.zenvevel.vib.utilites.Complex;
import ru.zenvevel.vib.utilites.FFT;
import ru.zenvevel.vib.utilites.Utils;

public class ActivityBTLEServicesViPinPage extends AppCompatActivity {
    /**
     * Obtained once at construction; its LE scanner is used both to start the scan in onCreate and
     * to stop it in onDestroy.
     */
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * A Thread object can be started only once, so a second start() throws
     * IllegalThreadStateException; onConnectionStateChange catches that and starts a fresh
     * newBalancingThreed instead.
     */
    newBalancingThreed threadMyStartBalance = new newBalancingThreed();
    /**
     * Started from onLaunchbuttonClick; it loops only while repeatViPen is true, so its run ends
     * after the stop branch clears that flag.
     */
    viPinSlavery viPinSlaveryThread = new viPinSlavery();
    String ACTION_GATT_SERVICES = "com.example.bluetooth.le.ACTION_GATT_SERVICES";
    public static String LARGE_NAME = "";
    /**
     * Used as the Intent extra key in onCreate, which then overwrites this field, EXTRA_ADDRESS
     * and EXTRA_BATTERY with the received values.
     */
    public static String EXTRA_NAME = "android.aviles.bletutorial.Activity_BTLE_Services.NAME";
    public static String EXTRA_ADDRESS = "android.aviles.bletutorial.Activity_BTLE_Services.ADDRESS";

    public static String EXTRA_BATTERY = "android.aviles.bletutorial.Activity_BTLE_Services.BATTERY";
    /**
     * Low-latency, aggressive matching with zero report delay makes onScanResult fire as soon as
     * one advertisement from the filtered address is seen.
     */
    private final ScanSettings scanSettings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
            .setReportDelay(0L)
            .build();
    /**
     * Raw list of ScanFilter; onCreate adds one address filter to it before starting the scan.
     */
    private final List filters = new ArrayList();
    /**
     * Set on the first scan result so that later matches, which keep arriving because the scan is
     * stopped only in onDestroy, do not open extra GATT connections.
     */
    private boolean started = false;
    /**
     * Last value returned by any characteristic read, kept static so it outlives this activity.
     */
    public static byte[] DATA_FROM_READING_VIB_LOCAL = new byte[0];
    /**
     * 0 until onDescriptorWrite handles its first successful write; that first callback chains the
     * notification set-up for characteristic_0, and later callbacks only log.
     */
    int descriptorKey = 0;
    /**
     * Filled in onServicesDiscovered by position 0 to 3 from the second service; characteristic_0
     * carries live readings, characteristic_1 and characteristic_2 receive two-byte commands,
     * characteristic_3 carries the numbered spectrum packets.
     */
    public static BluetoothGattCharacteristic characteristic_0, characteristic_1, characteristic_2, characteristic_3;
    /**
     * The connection that all worker threads and button handlers write through; null until the
     * first service discovery and again after onDestroy.
     */
    public static BluetoothGatt gatt_local;
    private Animation rotation;
    private ImageView turn_machine;
    ViewBlinker blinker;
    ViewSlowTurn slow;
    /**
     * 0 = rotation animation, 1 = slow turn, 2 = blinking; onCharFunction switches animation only
     * when the state changes, so a running animation is not restarted by every packet.
     */
    private int Status_of_bearing = 0;
    /**
     * Raw 5-character hex chunks, one per sample, appended from characteristic_3 packets 2 onward
     * and cleared at each new measurement.
     */
    public static ArrayList<String> array_for_indication = new ArrayList<>();
    public static int index;
    /**
     * activate_buttons gates every button handler and the secret-menu tap counter;
     * key_of_first_connection 1 means the next characteristic_0 packet should make the play and
     * back buttons clickable.
     */
    private static int activate_buttons,
            key_of_first_connection = 1;
    /**
     * 1 only between the end of MyThread's sleep and its next sleep, that is while it may be
     * writing; onLaunchbuttonClick tries again shortly until it is 0.
     */
    private volatile int is_wake_upping = 0;
    public static BluetoothGattCharacteristic CHARACTER;
    /**
     * Started once via startWakeup; interrupting it only cuts the current 25 s sleep short, so
     * wakeupper_key must be false for the loop to end.
     */
    private MyThread myThread = new MyThread();
    private destroyIfNotconnect destroyThread = new destroyIfNotconnect();
    private boolean wakeupper_key = true;
    /**
     * Number of the last characteristic_3 packet accepted for the current measurement; 0 means no
     * first packet seen yet.
     */
    public static int last_package;
    /**
     * Velocity from every characteristic_0 packet; cleared when a measurement starts.
     */
    ArrayList<Float> list = new ArrayList<>();
    /**
     * 1 while a measurement is running; onCharFunction ignores everything but the secret-menu
     * check while it is 0.
     */
    private int OnProcess = 0;
    /**
     * Set by handler_new; destroyIfNotconnect finishes the activity if it is still 0 after 60 s.
     */
    private int didDeviceConnected = 0;
    /**
     * Cleared while a measurement is running so MyThread skips its periodic write, and set back to
     * 1 when the measurement is stopped.
     */
    private int canViPenWakeUp = 1;
    /**
     * Windowed velocity strings, one per collected sample, then padded with "0.0" up to 1024
     * entries as the FFT input.
     */
    private final ArrayList<String> array_for_indication_for_graph = new ArrayList<>();
    private ArrayList<Float> test_list = new ArrayList<>();
    /**
     * graph_was_drawn keeps a second spectrum from being drawn for the same measurement.
     */
    private int graph_was_drawn = 0, on_indication_help_cycle = 0;
    private volatile boolean repeatViPen = false;
    /**
     * true when no spectrum packets are expected: characteristic_3 packets are dropped, and
     * viPinSlavery takes it as the signal to request the next spectrum.
     */
    private volatile boolean noGraphPacketsNow = true;
    /**
     * Measurement number from packet 1; later packets are accepted only if they carry the same
     * number.
     */
    private int real_measurment;
    /**
     * Scale factor parsed from bytes 8 to 11 of packet 1 and passed to getVelocityForGraph for
     * every sample.
     */
    public static float COEF;
    /**
     * isBalancing 1 makes a successful connection start newBalancingThreed, which unlocks the back
     * button after 2.5 s.
     */
    public static int isBalancing = 0,
            secondStopper = 0;
    /**
     * onSecretMenu 1, set when the secret menu is launched, routes reads to
     * ActivitySecretMenuViPin.new_number and marks its update finished on any write completion or
     * any notification whose hex text contains '6'.
     */
    public static int SWITCHED = 0,
            onSecretMenu,
            key_graph_local = 0;
    /**
     * Set by onSettingButtonClicked; when onSecretMenu is not 1, it routes characteristic reads to
     * SettingViPinPage.batteryString.
     */
    public static boolean isSettingMenu = false;
    private ImageButton btn_scan,
            back_button;
    private ImageView image_view;
    private TextView iterations_text;

    // Enables the controls once the device services have been discovered
    @SuppressLint("MissingPermission")
    Handler handler_new = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper, so the view changes happen on the UI thread although the
        // message is sent from the GATT callback thread; didDeviceConnected 1 keeps the 60 s timer
        // from closing the screen.
        public void handleMessage(Message msg) {
            if (key_of_first_connection == 1) {
                key_of_first_connection = 0;
            }
            ImageButton imageButton = findViewById(R.id.button_back);
            imageButton.setClickable(true);
            btn_scan = findViewById(R.id.btn_scan);
            btn_scan.setImageResource(R.drawable.baseline_play_arrow_24);
            activate_buttons = 1;
            didDeviceConnected = 1;
        }
    };

    /**
     * Each step of the set-up starts from the callback of the previous one, because Android's
     * BluetoothGatt handles one pending request at a time: connect, requestMtu, onMtuChanged,
     * discoverServices, onServicesDiscovered, characteristic_3 descriptor, onDescriptorWrite,
     * characteristic_0 descriptor.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Any non-success status, even together with a connected state, falls to the last
            // branch, which tears down and returns to MainActivity.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    broadcastUpdate("connected");
                    // From S (API 31) the runtime BLUETOOTH_CONNECT permission is checked, before
                    // that BLUETOOTH; without it the callback returns and the set-up chain stops
                    // here. The same check guards every GATT call in this class.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    } else {
                        if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }

                    if (isBalancing == 1) {
                        // If the thread was ever started, start() throws
                        // IllegalThreadStateException even after interrupt, and the catch starts a
                        // new instance.
                        if (threadMyStartBalance.isAlive()) {
                            threadMyStartBalance.interrupt();
                        }
                        try {
                            threadMyStartBalance.start();
                        } catch (Exception ignored) {
                            new newBalancingThreed().start();
                        }
                    }

                    // 517 is the largest MTU Android requests; the spectrum packets parsed in
                    // onCharFunction are read up to character 450 of their hex text. Service
                    // discovery waits for onMtuChanged.
                    gatt.requestMtu(517);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Releases this client; unlike the failure branch, the activity stays open.
                    broadcastUpdate("disconnected");
                    gatt.disconnect();
                    gatt.close();
                }

            } else {
                // Tears down this client, then, through the stored gatt_local and with 150 ms
                // pauses before and after, sends {2, 0} to characteristic_1, ignoring any failure,
                // and finally returns to MainActivity.
                broadcastUpdate("crashed");
                gatt.disconnect();
                gatt.close();

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (getApplicationContext().checkSelfPermission(BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    } else {
                        if (getApplicationContext().checkSelfPermission(BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }

                    try {
                        Thread.sleep(150);
                    } catch (InterruptedException e) {
                        Log.d("My", "To short time");
                    }

                    byte[] value1 = new byte[]{(byte) 2, (byte) 0};
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        gatt_local.writeCharacteristic(characteristic_1, value1, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    } else {
                        characteristic_1.setValue(value1);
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

        @SuppressLint("MissingPermission")
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Stored before the status check, so even a failed discovery replaces the previous
            // connection object.
            gatt_local = gatt;

            if (status == BluetoothGatt.GATT_SUCCESS) {

                broadcastUpdate("discovered");

                // Relies on the device's GATT table order: the second service must expose at least
                // four characteristics and characteristic 3 at least one descriptor, or an
                // IndexOutOfBoundsException is thrown on the callback thread.
                List<BluetoothGattCharacteristic> characteristics = gatt.getServices().get(1).getCharacteristics();
                for (int i = 0; i < characteristics.size(); i++) {
                    Log.d("My", characteristics.get(i).getUuid().toString());
                }

                BluetoothGattCharacteristic db_characteristic = characteristics.get(3);

                characteristic_0 = characteristics.get(0);
                characteristic_1 = characteristics.get(1);
                characteristic_2 = characteristics.get(2);
                characteristic_3 = characteristics.get(3);

                int prop_of_characteristic = db_characteristic.getProperties();

                // A characteristic with no properties skips the whole set-up, leaving the buttons
                // locked until the 60 s timer closes the screen.
                if (prop_of_characteristic != 0) {
                    byte[] value_db = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                    BluetoothGattDescriptor descriptor_db = characteristic_3.getDescriptors().get(0);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (getApplicationContext().checkSelfPermission(BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    } else {
                        if (getApplicationContext().checkSelfPermission(BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }

                    // Enabling locally only routes incoming values to this callback; the
                    // descriptor write below is what asks the device to start sending indications.
                    if (!gatt.setCharacteristicNotification(characteristic_3, true)) {
                        broadcastUpdate("setCharacteristicNotification error");
                    }
                    // The TIRAMISU writeDescriptor overload returns a status code instead of a
                    // boolean; its value is only logged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            Log.d("My", "To short time");
                        }
                        broadcastUpdate("writeDescriptor " + gatt.writeDescriptor(descriptor_db, value_db));
                    } else {
                        if (!descriptor_db.setValue(value_db)) {
                            broadcastUpdate("descriptor.setValue error");
                        }
                        if (!gatt.writeDescriptor(descriptor_db)) {
                            broadcastUpdate("gatt.writeDescriptor error");
                        }
                    }

                    // Unlocks the buttons right after the descriptor write is issued, without
                    // waiting for onDescriptorWrite.
                    handler_new.sendEmptyMessage(0);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            // Every read lands here, including the two issued by onLaunchbuttonClick; which menu
            // flag is set decides where the value goes.
            DATA_FROM_READING_VIB_LOCAL = characteristic.getValue();

            if (onSecretMenu == 1) {
                try {
                    String DATA_STRING = hexToString(DATA_FROM_READING_VIB_LOCAL);
                    String real_number = Utils.getNumberOfDevice(DATA_STRING);
                    ActivitySecretMenuViPin.new_number = real_number;
                } catch (Exception ignored) {
                }
            } else if (isSettingMenu) {
                if (characteristic.getValue().length != 0) {
                    String getInitialData = Utils.hexToString(characteristic.getValue());
                    int getBatInt = Utils.get_bat(getInitialData);
                    String getBatteryPercent;
                    // Values above 100 get the "зарядка" label with 128 subtracted: 178 shows
                    // "зарядка 50%", 85 shows "85%".
                    if (getBatInt > 100) {
                        getBatteryPercent = "зарядка " + (getBatInt - 128) + "%";
                    } else {
                        getBatteryPercent = getBatInt + "%";
                    }
                    SettingViPinPage.batteryString = getBatteryPercent;
                }
            }
            Log.d("My", "Was on onCharacteristicRead");
            Log.d("My", Arrays.toString(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            Log.d("My", "CHAR_WRITTEN_VIPIN " + status);

            // Any completion, whatever its status, marks the secret-menu update finished while
            // that menu is open.
            if (onSecretMenu == 1) {
                ActivitySecretMenuViPin.updateFinished = 1;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            Log.d("My", "CharChangedViPin: " + characteristic.getUuid());

            onCharFunction(characteristic.getValue(), characteristic);
        }

        @SuppressLint("MissingPermission")
        void onCharFunction(byte[] value, BluetoothGattCharacteristic char_local) {
            if (onSecretMenu == 1) {
                String hex_value = Utils.hexToString(value);
                Log.d("My", hex_value);
                if (hex_value.contains("6")) {
                    ActivitySecretMenuViPin.updateFinished = 1;
                }
            }
            if (OnProcess != 0) {
                if ((char_local.getUuid()).equals(characteristic_0.getUuid())) {
                    Log.d("My", "characteristic_0");
                    Log.d("My", Arrays.toString(value));
                    // Views are looked up on the callback thread; only their text and animations
                    // are changed inside runOnUiThread.
                    TextView temperature_text = findViewById(R.id.textTemperatureValue);
                    TextView acceleration_text = findViewById(R.id.textAccelerationValue);
                    TextView velocity_text = findViewById(R.id.textVelocityValue);
                    runOnUiThread(() -> {
                        // An empty packet skips all readings but still reaches the
                        // first-connection unlock below.
                        if (value.length != 0) {
                            String getInitialData = hexToString(value);
                            String getTemperatureInCelsius = Utils.getTemperature(getInitialData) + "°";
                            temperature_text.setText(getTemperatureInCelsius);
                            acceleration_text.setText(Utils.getAccelerationBased(getInitialData).replace(',', '.'));
                            velocity_text.setText(Utils.getVelocityBasedLong(getInitialData).replace(',', '.'));
                            int getBatInt = Utils.get_bat(getInitialData);
                            batteryCheck(getBatInt);
                            EXTRA_BATTERY = String.valueOf(getBatInt);
                            // The plain getVelocity value goes into list, while the displayed
                            // velocity comes from getVelocityBasedLong.
                            float getVelocityValue = Float.parseFloat(Utils.getVelocity(getInitialData));
                            // Commas are replaced because Float.parseFloat accepts only a dot as
                            // decimal separator; a comma-formatted value would throw.
                            float getExcessValue = Float.parseFloat(Utils.getExcess(getInitialData).replace(',', '.'));
                            String getFinalExcess = String.valueOf(getExcessValue);
                            Log.d("My", getFinalExcess);
                            // Worked bands: 12.0 gives blinking (state 2), 7.3 slow turn (1), 3.0
                            // rotation (0); 11.2 and 4.5 both fall in the middle band, and a value
                            // in the band already shown changes nothing.
                            if (getExcessValue > 11.2 && Status_of_bearing != 2) {
                                turn_machine.clearAnimation();
                                slow.stopTurning();
                                turn_machine.setVisibility(View.VISIBLE);
                                Log.d("My", "Inside");
                                blinker.startBlinking();
                                Status_of_bearing = 2;
                            } else if (getExcessValue >= 4.5 && getExcessValue <= 11.2) {
                                if (Status_of_bearing != 1) {
                                    turn_machine.clearAnimation();
                                    blinker.stopBlinking();
                                    turn_machine.setVisibility(View.VISIBLE);
                                    slow.startTurning();
                                    Status_of_bearing = 1;
                                }
                            } else if (getExcessValue < 4.5) {
                                if (Status_of_bearing != 0) {
                                    blinker.stopBlinking();
                                    slow.stopTurning();
                                    turn_machine.setVisibility(View.VISIBLE);
                                    // A fresh rotate animation is loaded for the return to state
                                    // 0.
                                    rotation = AnimationUtils.loadAnimation(ActivityBTLEServicesViPinPage.this, R.anim.rotate);
                                    turn_machine.startAnimation(rotation);
                                    Status_of_bearing = 0;
                                }
                            }
                            list.add(getVelocityValue);
                        }
                        // Runs inside the UI block, so the first characteristic_0 packet after a
                        // start or stop makes play and back clickable.
                        if (key_of_first_connection == 1) {
                            btn_scan = findViewById(R.id.btn_scan);
                            back_button = findViewById(R.id.button_back);
                            btn_scan.setClickable(true);
                            back_button.setClickable(true);
                            key_of_first_connection = 0;
                        }
                    });
                } else if ((char_local.getUuid()).equals(characteristic_3.getUuid()) && !noGraphPacketsNow) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        Log.d("My", "To short time");
                    }

                    Log.d("My", "characteristic_3");
                    Log.d("My", hexToString(value));
                    String current_data = hexToString(value);
                    Log.d("My", Integer.toString(get_number_of_package(current_data)) + " should be one");
                    Log.d("My", Integer.toString(Utils.get_number_of_measurment(current_data)));
                    Log.d("My", "last_package: " + last_package);
                    Log.d("My", "last_package - 1: " + (Utils.get_number_of_package(current_data) - 1));
                    Log.d("My", "real_measurment: " + real_measurment);
                    Log.d("My", "current_measurment: " + Utils.get_number_of_measurment(current_data));

                    // Packet 1 opens a measurement: it fixes the measurement number and COEF from
                    // raw bytes 8 to 11, and sets last_package to 1 so packet 2 is the next
                    // accepted. It adds no samples.
                    if (get_number_of_package(current_data) == 1) {                              //Если текущий пакет первый, то делаем следующее
                        Log.d("My", "ON FIRST BLOCK");
                        byte[] array = new byte[4];
                        for (int i = 0; i < 4; i++) {
                            array[i] = value[i + 8];
                            Log.d("My", Utils.hexToString(new byte[]{value[i + 8]}));
                        }
                        real_measurment = Utils.get_number_of_measurment(current_data);
                        Log.d("My", Integer.toString(Utils.get_number_of_measurment(current_data)));
                        COEF = Utils.getCoef(array);
                        Log.d("My", Float.toString(COEF));
                        last_package = 1;                                    //Даём параметру значение 1 для начала подсчёта
                    } else if (Utils.get_number_of_package(current_data) > 13 && !array_for_indication.isEmpty() && graph_was_drawn == 0) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            if (getApplicationContext().checkSelfPermission(BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                        } else {
                            if (getApplicationContext().checkSelfPermission(BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                        }
                        // Indications are switched off before the processing so no further packets
                        // of this measurement arrive; viPinSlavery re-enables them for the next
                        // request.
                        gatt_local.setCharacteristicNotification(characteristic_3, false);
                        try {
                            // 00002902-0000-1000-8000-00805f9b34fb is the standard Client
                            // Characteristic Configuration descriptor, the one a client writes to
                            // switch notifications or indications on or off.
                            BluetoothGattDescriptor descriptor_db = characteristic_3.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                            byte[] value_db = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                            descriptor_db.setValue(value_db);
                            gatt_local.writeDescriptor(descriptor_db);
                        } catch (Exception ignored) {
                        }
                        Log.d("My", "I have finished, my Lord");
                        // Each 5-character chunk becomes a velocity string scaled by COEF; NaN is
                        // stored as "0" so no NaN reaches the window and FFT input. getTest values
                        // are collected in test_list.
                        for (int k = 0; k < array_for_indication.size(); k++) {
                            String current__velocity = Utils.getVelocityForGraph(array_for_indication.get(k), COEF).replace(',', '.');
                            if (Double.isNaN(Double.parseDouble(current__velocity))) {
                                array_for_indication_for_graph.add("0");
                            } else {
                                array_for_indication_for_graph.add(current__velocity);
                            }
                            test_list.add(Utils.getTest(array_for_indication.get(k)));
                        }
                        double k_r_m_s_elements = 0;
                        for (int i = 0; i < test_list.size(); i++) {
                            k_r_m_s_elements = k_r_m_s_elements + ((test_list.get(i)) * (test_list.get(i)));
                        }
                        Log.d("My", "Array_for_indication: " + array_for_indication);       //Выводим массив значений виброскорости для проверки!
                        Log.d("My", "Array_for_indication_for_graph: " + array_for_indication_for_graph);
                        Log.d("My", "Test_list: " + test_list);
                        double k_r_m_s = sqrt((k_r_m_s_elements / test_list.size()));

                        float min = Collections.min(test_list);
                        float max = Collections.max(test_list);
                        if (graph_was_drawn == 0) {
                            GraphView graph = findViewById(R.id.graph);
                            // This runs on the Bluetooth callback thread; the graph is changed
                            // only on the UI thread.
                            runOnUiThread(() -> {
                            graph.removeAllSeries();
                            graph.getViewport().setScrollable(true);
                            graph.getViewport().setScrollableY(true);
                            graph.getGridLabelRenderer().setHorizontalLabelsVisible(true);
                            });
                            LineGraphSeries<DataPoint> series = new LineGraphSeries<>();
                            series.setColor((Color.rgb(255, 125, 0)));

                            for (int w = 0; w < array_for_indication_for_graph.size(); w++) {
                                // Raised-cosine window over the real sample count N: weight 0.55 −
                                // 0.46·cos(2πw/N) is 0.09 at w = 0 and 1.01 at w = N/2, tapering
                                // both ends to reduce spectral leakage.
                                array_for_indication_for_graph.set(w, String.valueOf(Float.parseFloat(array_for_indication_for_graph.get(w)) * (0.55 - 0.46 * cos((2 * Math.PI * w) / array_for_indication_for_graph.size()))));
                            }

                            // Zero padding to the FFT length, done after windowing so the zeros
                            // are not weighted; with 888 samples, 136 zeros are added.
                            while (array_for_indication_for_graph.size() < 1024) {
                                array_for_indication_for_graph.add("0.0");
                            }

                            // Spectrum of the zero-padded signal
                            int n = 1024;
                            // Only the first 1024 entries are used; a failed parse leaves that
                            // slot null.
                            Complex[] temp = new Complex[n];
                            for (int i = 0; i < n; i++) {
                                try {
                                    temp[i] = new Complex(Float.parseFloat(array_for_indication_for_graph.get(i)), 0);
                                } catch (Exception e) {
                                    Log.d("My", "Exception: i = " + i + " dataLength = " + n);
                                }
                            }
                            Complex[] fftResult = FFT.fft(temp);

                            double[] magnitude = new double[fftResult.length];
                            for (int i = 0; i < fftResult.length; i++) {
                                // Single-sided amplitude: each bin's modulus divided by N = 1024
                                // and doubled, then multiplied by 1.85.
                                magnitude[i] = 2 * sqrt(pow((fftResult[i].re() / fftResult.length), 2) + pow(fftResult[i].im() / fftResult.length, 2)) * 1.85;
                            }
                            double sampleRate = 4000.0;
                            // 4000 / 1024 ≈ 3.906 Hz per bin, so bins 1 to 400 plotted below span
                            // about 3.9 Hz to 1563 Hz; bin 0, the mean, is left out.
                            double frequencyResolution = sampleRate / magnitude.length;
                            int points = 0;

                            // With scrollToEnd true, appendData keeps at most 2000 points, more
                            // than the 400 appended here.
                            for (int i = 1; i < 401; i++) {
                                if (Double.isNaN(magnitude[i])) {
                                    points++;
                                }
                                series.appendData(new DataPoint(i * frequencyResolution, (magnitude[i])), true, 2000);
                            }

                            // The viewport is set and the series added only when at most 10 of the
                            // 400 plotted bins are NaN; otherwise the graph stays empty for this
                            // measurement.
                            if (points <= 10) {
                                double min_val = Arrays.stream(magnitude).min().getAsDouble();
                                double max_val = Arrays.stream(magnitude).max().getAsDouble();

                                runOnUiThread(() -> {
                                graph.getViewport().setMaxX(1000);
                                graph.getViewport().setMinX(-200);

                                // Y range runs from −max/5 to 1.5·max: for a peak of 2.0 the axis
                                // spans −0.4 to 3.0. max is taken over all 1024 bins, not only the
                                // plotted ones.
                                graph.getViewport().setMaxY(max_val + max_val / 2);
                                graph.getViewport().setMinY(-max_val / 5);
                                graph.getViewport().setXAxisBoundsManual(true);
                                graph.getViewport().setYAxisBoundsManual(true);
                                graph.getViewport().setMinimalViewport(-200, 1600, -max_val / 5, max_val + 2);
                                graph.addSeries(series);
                                });

                                graph_was_drawn = 1;
                                noGraphPacketsNow = true;
                            }

                            // Set whether or not the series was added, so noGraphPacketsNow true
                            // lets viPinSlavery ask for the next spectrum 3 s later.
                            graph_was_drawn = 1;
                            noGraphPacketsNow = true;
                        }
                    } else if ((last_package == ((Utils.get_number_of_package(current_data)) - 1)) && (real_measurment == Utils.get_number_of_measurment(current_data))) {                                                                               //Если измерение действиятельно такое же, какое было в первом блоке
                        Log.d("My", "ON ADDING BLOCK");
                        // Characters 6 to 449 hold the samples; stepping by 6 and taking 5
                        // characters each gives 74 chunks per packet (k = 0, 6, …, 438). A string
                        // shorter than 450 characters makes substring throw.
                        String data_without_start_parts = current_data.substring(6, 450);

                        for (int k = 0; k < data_without_start_parts.length(); k = k + 6) {
                            if (array_for_indication.size() < 1600) {                            //МЕНЯТЬ ЭТО ЗНАЧЕНИЕ ПРИ ИЗМЕНЕНИИ КОЛИЧЕСТВА БЛОКОВ В ИЗМЕРЕНИИ
                                array_for_indication.add(data_without_start_parts.substring(k, k + 5));
                            }
                        }

                        last_package += 1;                                                       //Добавляем к последнему пакету 1 для его определения
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            super.onCharacteristicChanged(gatt, characteristic, value);
            Log.d("My", "CharChangedViPin: " + characteristic.getUuid());
            onCharFunction(value, characteristic);
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only the first successful write, the characteristic_3 set-up from
                // onServicesDiscovered, chains the characteristic_0 set-up; later descriptor
                // writes from the buttons and threads land in the else branch and are only logged.
                if (descriptorKey == 0) {
                    descriptorKey = 1;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (getApplicationContext().checkSelfPermission(BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    } else {
                        if (getApplicationContext().checkSelfPermission(BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }

                    broadcastUpdate("descriptor written");

                    gatt_local.setCharacteristicNotification(characteristic_0, true);
                    byte[] value_db = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                    BluetoothGattDescriptor descriptor_db = characteristic_0.getDescriptors().get(0);

                    if (!gatt.setCharacteristicNotification(characteristic_0, true)) {
                        broadcastUpdate("setCharacteristicNotification error");
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            Log.d("My", "To short time");
                        }
                        broadcastUpdate("writeDescriptor " + gatt.writeDescriptor(descriptor_db, value_db));
                    } else {
                        if (!descriptor_db.setValue(value_db)) {
                            broadcastUpdate("descriptor.setValue error");
                        }
                        if (!gatt.writeDescriptor(descriptor_db)) {
                            broadcastUpdate("gatt.writeDescriptor error");
                        }
                    }
                    // Sets local routing for characteristic_3 again; its descriptor is not
                    // rewritten here.
                    if (!gatt.setCharacteristicNotification(characteristic_3, true)) {
                        broadcastUpdate("setCharacteristicNotification error");
                    }
                    Log.d("My", "MAYBE CONNECTED 0 CHARAC");
                } else {
                    broadcastUpdate("descriptor written without key");
                }
            } else {
                broadcastUpdate("descriptor write error");
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // On failure, service discovery never starts, so the buttons stay locked until the 60
            // s timer closes the screen.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("MTU changed");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (getApplicationContext().checkSelfPermission(BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                } else {
                    if (getApplicationContext().checkSelfPermission(BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                gatt.discoverServices();
            } else {
                broadcastUpdate("MTU change error");
            }
        }
    };

    @SuppressLint("MissingPermission")
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // The flag is set before the permission check, so a missing permission blocks this and
            // every later result.
            if (!started) {
                started = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (getApplicationContext().checkSelfPermission(BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                } else {
                    if (getApplicationContext().checkSelfPermission(BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                // autoConnect true lets the stack keep trying to connect in the background;
                // TRANSPORT_AUTO leaves the transport choice to the stack.
                result.getDevice().connectGatt(getApplicationContext(), true, mGattCallback, BluetoothDevice.TRANSPORT_AUTO);
            }
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // When the adapter turns off, it stops listening, drops any pending unlock message,
            // resets the button flags and opens MainActivity; this activity itself is not finished
            // here.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_OFF) {
                    try {
                        unregisterReceiver(mReceiver);
                        handler_new.removeMessages(0);
                        activate_buttons = 0;
                        key_of_first_connection = 1;
                        Intent intent2 = new Intent(ActivityBTLEServicesViPinPage.this, MainActivity.class);
                        startActivity(intent2);
                    } catch (Exception ignored) {

                    }
                }
            }
        }
    };

    /**
     * Launches the secret-menu and settings screens; their results are ignored.
     */
    ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
            });

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_btle_services_vipin);

        Intent intent = getIntent();
        // A non-null address must be a valid Bluetooth address for ScanFilter.Builder, and the
        // battery extra must be a decimal integer, or this method throws further down.
        String name = intent.getStringExtra(EXTRA_NAME);
        LARGE_NAME = name;
        String address = intent.getStringExtra(EXTRA_ADDRESS);
        String battery_var = intent.getStringExtra(EXTRA_BATTERY);

        // From here these static fields hold values rather than keys; onCharFunction keeps
        // overwriting EXTRA_BATTERY with each new reading.
        EXTRA_NAME = name;
        EXTRA_ADDRESS = address;
        Log.d("My", "ADDRESS: " + EXTRA_ADDRESS);
        EXTRA_BATTERY = battery_var;

        TextView textView = findViewById(R.id.textViewName);
        textView.setText(name);

        turn_machine = findViewById(R.id.turn_machine);
        // The endless 1 s rotation is state 0, the state onCharFunction compares against.
        rotation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setDuration(1000);
        Status_of_bearing = 0;
        blinker = new ViewBlinker(turn_machine);
        slow = new ViewSlowTurn(turn_machine);
        turn_machine.startAnimation(rotation);
        IntentFilter filter_check = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered before the permission checks; onDestroy unregisters it, and so does the
        // adapter-off path.
        registerReceiver(mReceiver, filter_check);
        started = false;
        ScanFilter filter = new ScanFilter.Builder().setDeviceAddress(address).build();
        filters.add(filter);
        // Without scan permission the method returns here, skipping the scan, the wake-up thread,
        // the battery icon, the 60 s timer and the tap listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (getApplicationContext().checkSelfPermission(BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        } else {
            if (getApplicationContext().checkSelfPermission(BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        adapter.getBluetoothLeScanner().startScan(filters, scanSettings, scanCallback);
        broadcastUpdate("scan started");
        // Must be true before the thread starts, or its loop ends at once.
        wakeupper_key = true;
        try {
            // The wake-up thread starts before any connection; while gatt_local is null its writes
            // throw and are swallowed by its catch.
            startWakeup();
        } catch (Exception ignored) {
        }

        didDeviceConnected = 0;
        batteryCheck(Integer.parseInt(battery_var));
        // Started once per activity; only didDeviceConnected decides whether it closes the screen.
        destroyThread.start();
        textView.setOnClickListener(new View.OnClickListener() {
            // Per-listener counters; startTime is the time of the first tap of a series.
            int tapCount = 0;
            long startTime = System.currentTimeMillis();

            @Override
            public void onClick(View v) {
                // проверка флага активности кнопки
                if (activate_buttons == 1) {
                    tapCount++;
                    if (tapCount == 1) startTime = System.currentTimeMillis();
                    // проверка количества быстрых нажатий
                    if (tapCount == 5) {
                        long currentTime = System.currentTimeMillis();
                        // проверка истечения времени
                        if (currentTime - startTime <= 2000) {  // 2000 миллисекунд = 2 секунды
                            // если нажатие быстро, то вызываем нужную функцию
                            Intent intent = new Intent(ActivityBTLEServicesViPinPage.this, ActivitySecretMenuViPin.class);
                            // The menu talks to the device through these static handles, and
                            // onSecretMenu 1 makes this activity's callbacks forward reads and
                            // write completions to it.
                            ActivitySecretMenuViPin.gattSecret = gatt_local;
                            ActivitySecretMenuViPin.characteristicSecret1 = characteristic_1;
                            ActivitySecretMenuViPin.characteristicSecret0 = characteristic_0;
                            intent.putExtra("android.aviles.bletutorial.Activity_BTLE_Services.NAME", name);
                            onSecretMenu = 1;
                            mStartForResult.launch(intent);
                            tapCount = 0;
                        } else {
                            // если нажатие не быстрое, то сбрасываем счетчик нажатий и время
                            startTime = System.currentTimeMillis();
                            tapCount = 1;
                        }
                    }
                }
            }
        });
    }

    // Re-requests a graph measurement every time the previous one has been drawn
    public class viPinSlavery extends Thread {
        @SuppressLint("MissingPermission")
        public void run() {
            // Runs until the stop branch or onDestroy clears repeatViPen; while a spectrum is being
            // collected (noGraphPacketsNow false) it only re-checks the flags.
            while (repeatViPen) {
                if (noGraphPacketsNow) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        Log.d("My", "To short time");
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (getApplicationContext().checkSelfPermission(BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    } else {
                        if (getApplicationContext().checkSelfPermission(BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }
                    // Re-arms the characteristic_3 indications that the graph code switched off,
                    // then waits 1 s before resetting the buffers and sending {17, 0} to
                    // characteristic_2, the same write the play button sends when a measurement
                    // starts.
                    BluetoothGattDescriptor descriptor_db = characteristic_3.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    byte[] value_db = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                    descriptor_db.setValue(value_db);
                    gatt_local.writeDescriptor(descriptor_db);
                    gatt_local.setCharacteristicNotification(characteristic_3, true);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.d("My", "To short time");
                    }

                    // Reset before the write so the packets of the new measurement find empty
                    // buffers and no drawn graph.
                    last_package = 0;
                    array_for_indication_for_graph.clear();
                    array_for_indication.clear();
                    noGraphPacketsNow = false;
                    graph_was_drawn = 0;
                    byte[] value1 = new byte[]{(byte) 17, (byte) 0};
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            gatt_local.writeCharacteristic(characteristic_2, value1, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        } else {
                            characteristic_2.setValue(value1);
                            characteristic_2.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            gatt_local.writeCharacteristic(characteristic_2);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    public class newBalancingThreed extends Thread {    //CALLS UI-THREAD
        @SuppressLint("MissingPermission")
        public void run() {
            // Waits 2.5 s after the connection, then on the UI thread clears the first-connection
            // flag and makes the back button clickable, since views may only be changed there.
            try {
                Thread.sleep(2500);
            } catch (InterruptedException e) {
                Log.d("My", "To short time");
            }
            ActivityBTLEServicesViPinPage.this.runOnUiThread(() -> {
                if (key_of_first_connection == 1) {
                    key_of_first_connection = 0;
                }
                ImageButton imageButton = findViewById(R.id.button_back);
                imageButton.setClickable(true);
            });
        }
    }

    /**
     * One-shot 60 s check: if handler_new never ran, stops the wake-up loop and finishes with
     * RESULT_OK, which then runs onDestroy's teardown.
     */
    public class destroyIfNotconnect extends Thread {
        public void run() {
            Log.d("My", "START DISCONNECT TIMER");
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                Log.d("My", "To short time");
            }
            if (didDeviceConnected == 0) {
                Log.d("My", "DISCONNECTED BY THREAD");
                wakeupper_key = false;
                stopWakeup();
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Log.d("My", "CORRECTLY CONNECTED");
            }
        }
    }

    // Periodically sends the wake-up command to keep the device awake
    public class MyThread extends Thread {
        @SuppressLint("MissingPermission")
        public void run() {
            // Each pass sleeps 25 s with is_wake_upping 0, then, if no measurement is running,
            // writes {4, 0} to characteristic_1 with is_wake_upping 1. An interrupt only ends the
            // sleep early; the loop stops once wakeupper_key is false at its top.
            while (wakeupper_key) {
                try {
                    is_wake_upping = 0;
                    Log.d("My", "Сплю ViPin...");
                    Thread.sleep(25000);
                } catch (Exception ignored) {

                }
                try {
                    if (canViPenWakeUp == 1) {
                        is_wake_upping = 1;
                        Log.d("My", "Mой поток запущен ViPin...");
                        byte[] value1 = new byte[]{(byte) 4, (byte) 0};
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            if (getApplicationContext().checkSelfPermission(BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                // Returning on a missing permission ends the thread for good.
                                return;
                            }
                        } else {
                            if (getApplicationContext().checkSelfPermission(BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            gatt_local.writeCharacteristic(characteristic_1, value1, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        } else {
                            characteristic_1.setValue(value1);
                            characteristic_1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            gatt_local.writeCharacteristic(characteristic_1);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * start on an already started thread throws IllegalThreadStateException, which is swallowed,
     * so only the first call has an effect.
     */
    public void startWakeup() {
        try {
            myThread.start();
        } catch (Exception e) {
        }
    }

    /**
     * Interrupt only; callers clear wakeupper_key first so the woken thread leaves its loop after
     * finishing the current pass.
     */
    public void stopWakeup() {
        try {
            myThread.interrupt();
        } catch (Exception e) {
        }
    }

    /**
     * Resets the shared static measurement state and opens MainActivity with
     * FLAG_ACTIVITY_CLEAR_TOP, which removes the activities above an existing MainActivity, this
     * one included.
     */
    public void finishFunction() {
        activate_buttons = 0;
        index = 0;
        array_for_indication.clear();
        last_package = 0;
        key_of_first_connection = 1;
        Log.d("My", "Tried to go back");
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    @SuppressLint("MissingPermission")
    @Override
    public void onDestroy() {
        // Teardown order: end the spectrum repeats, wait 5 s, stop local routing and send {2, 0} to
        // characteristic_1, disable both configuration descriptors 200 ms apart (none of these while
        // a newer page is connected to the same sensor), then stop the wake-up loop and scan,
        // unregister the receiver, reset shared state (unless a newer page holds it) and close the
        // connection. Each step catches its own failure so the later ones still run; only a missing
        // permission returns early.
        super.onDestroy();
        // viPinSlavery leaves its loop within its 4 s of sleeps, before the connection is closed.
        repeatViPen = false;
        // The teardown acts on this page's own connection and characteristics, taken here: a page
        // opened again within its 5 s wait has set the static fields for its own connection.
        BluetoothGatt gatt = gatt_local;
        BluetoothGattCharacteristic characteristic0 = characteristic_0, characteristic1 = characteristic_1, characteristic3 = characteristic_3;

        // The waits and the teardown run on a thread of their own, so leaving the screen does
        // not freeze the UI thread.
        new Thread(() -> {
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            Log.d("My", "To short time");
        }
        Log.d("My", "DESTROY send");
        // A page opened again since for the same sensor holds a newer connection to it; the stop
        // and the switch-offs would reach that sensor too, so they are left out then.
        BluetoothGatt newer = gatt_local;
        boolean reopened = newer != null && gatt != null && newer != gatt && newer.getDevice().equals(gatt.getDevice());
        if (!reopened) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (getApplicationContext().checkSelfPermission(BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            } else {
                if (getApplicationContext().checkSelfPermission(BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            gatt.setCharacteristicNotification(characteristic3, false);
            gatt.setCharacteristicNotification(characteristic0, false);
            byte[] value1 = new byte[]{(byte) 2, (byte) 0};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeCharacteristic(characteristic1, value1, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            } else {
                characteristic1.setValue(value1);
                characteristic1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                gatt.writeCharacteristic(characteristic1);
            }
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                Log.d("My", "To short time");
            }
        } catch (Exception e) {
            Log.d("My", "GET ONDESTROY ERROR");
        }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (getApplicationContext().checkSelfPermission(BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        } else {
            if (getApplicationContext().checkSelfPermission(BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {

                return;
            }
        }

        if (!reopened) {
        try {
            BluetoothGattDescriptor descriptor_db = characteristic3.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            byte[] value_db = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            descriptor_db.setValue(value_db);
            gatt.writeDescriptor(descriptor_db);
        } catch (Exception ignored) {
        }
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Log.d("My", "To short time");
        }

        try {
            BluetoothGattDescriptor descriptor_db = characteristic0.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            byte[] value_db = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            descriptor_db.setValue(value_db);
            gatt.writeDescriptor(descriptor_db);
        } catch (Exception ignored) {
        }
        }
        try {
            // The shared fields are reset only while gatt_local is still this page's connection;
            // a page opened since keeps them.
            boolean shared = gatt_local == gatt;
            if (shared) MainActivity.ON_MAIN = 1;

            wakeupper_key = false;
            stopWakeup();
            descriptorKey = 0;
            // stopScan needs the same callback object that startScan was given.
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
            unregisterReceiver(mReceiver);
            handler_new.removeMessages(0);
            OnProcess = 0;
            array_for_indication_for_graph.clear();
            if (shared) {
            activate_buttons = 0;
            index = 0;
            array_for_indication.clear();
            last_package = 0;
            key_of_first_connection = 1;
            }
            gatt.disconnect();
            gatt.close();
            // Nulled after close; threads still running then find null and their writes throw into
            // their own catch blocks.
            if (shared) gatt_local = null;
        } catch (Exception ignored) {
        }
        setResult(RESULT_OK, new Intent());
        finish();
        }).start();
    }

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
     * Maps a battery value to an icon: above 100 the charging icon, then bands with exclusive
     * lower bounds 90, 76, 62, 48, 34, 20 and 6; 55 shows 4 bars, and 6 or below leaves the
     * current icon unchanged.
     */
    public void batteryCheck(int bat) {
        ImageView batter = findViewById(R.id.batter);
        if (bat > 100) {
            batter.setImageResource(R.drawable.baseline_battery_charging_full_24);
            Log.d("My", "bat > 100");
        } else if (bat > 90) {
            batter.setImageResource(R.drawable.baseline_battery_full_24);
            Log.d("My", "bat > 90");
        } else if (bat > 76) {
            batter.setImageResource(R.drawable.baseline_battery_6_bar_24);
            Log.d("My", "bat > 76");
        } else if (bat > 62) {
            batter.setImageResource(R.drawable.baseline_battery_5_bar_24);
            Log.d("My", "bat > 62");
        } else if (bat > 48) {
            batter.setImageResource(R.drawable.baseline_battery_4_bar_24);
            Log.d("My", "bat > 48");
        } else if (bat > 34) {
            batter.setImageResource(R.drawable.baseline_battery_3_bar_24);
            Log.d("My", "bat > 34");
        } else if (bat > 20) {
            batter.setImageResource(R.drawable.baseline_battery_2_bar_24);
            Log.d("My", "bat > 20");
        } else if (bat > 6) {
            batter.setImageResource(R.drawable.baseline_battery_1_bar_24);
            Log.d("My", "bat > 6");
        }
    }

    /**
     * The status text goes only to the log; receivers of ACTION_GATT_SERVICES get the same Intent
     * for every event.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(ACTION_GATT_SERVICES);
        Log.d("My", action);
        sendBroadcast(intent);
    }

    @SuppressLint("MissingPermission")
    public void onLaunchbuttonClick(View view) {
        if (activate_buttons == 1) {
            key_graph_local = 0;
            Log.d("My", "Button clicked");
            // Runs again in 50 ms while MyThread is writing, so its write does not overlap the
            // commands below.
            if (!(is_wake_upping == 0)) {
                view.postDelayed(() -> onLaunchbuttonClick(view), 50);
                return;
            }

            try {
                canViPenWakeUp = 0;
                Log.d("My", "Сделал нулем");
                btn_scan = this.findViewById(R.id.btn_scan);
                image_view = this.findViewById(R.id.imageView4);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.d("My", "To short time");
                }
                // Start branch: reads characteristic_0, enables its notifications, reads it again,
                // sends {1, 0} to characteristic_1 and {17, 0} to characteristic_2, then opens
                // characteristic_3 indications and starts the repeat thread.
                if (OnProcess == 0) {
                    btn_scan.setImageResource(R.drawable.baseline_pause_24);
                    image_view.setVisibility(View.VISIBLE);
                    last_package = 0;
                    GraphView graph = this.findViewById(R.id.graph);
                    graph.removeAllSeries();
                    list.clear();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (getApplicationContext().checkSelfPermission(BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    } else {
                        if (getApplicationContext().checkSelfPermission(BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {

                            return;
                        }
                    }

                    gatt_local.readCharacteristic(characteristic_0);
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        Log.d("My", "To short time");
                    }

                    gatt_local.setCharacteristicNotification(characteristic_0, true);
                    BluetoothGattDescriptor descriptor_c0 = characteristic_0.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    descriptor_c0.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt_local.writeDescriptor(descriptor_c0);
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        Log.d("My", "To short time");
                    }

                    gatt_local.readCharacteristic(characteristic_0);

                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        Log.d("My", "To short time");
                    }
                    byte[] value1 = new byte[]{(byte) 1, (byte) 0};
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        gatt_local.writeCharacteristic(characteristic_1, value1, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    } else {
                        characteristic_1.setValue(value1);
                        characteristic_1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        gatt_local.writeCharacteristic(characteristic_1);
                    }
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        Log.d("My", "To short time");
                    }
                    byte[] value = new byte[]{(byte) 17, (byte) 0};
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        gatt_local.writeCharacteristic(characteristic_2, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    } else {
                        characteristic_2.setValue(value);
                        characteristic_2.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        gatt_local.writeCharacteristic(characteristic_2);
                    }
                    // Set before indications are enabled so onCharFunction's OnProcess and
                    // noGraphPacketsNow checks do not drop the first packets.
                    OnProcess = 1;
                    repeatViPen = true;
                    noGraphPacketsNow = false;
                    try {
                        BluetoothGattDescriptor descriptor_db = characteristic_3.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        byte[] value_db = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                        descriptor_db.setValue(value_db);
                        gatt_local.writeDescriptor(descriptor_db);
                    } catch (Exception ignored) {
                    }
                    gatt_local.setCharacteristicNotification(characteristic_3, true);
                    // A started thread cannot be restarted; its start() throws and the catch takes
                    // over.
                    if (viPinSlaveryThread.isAlive()) {
                        viPinSlaveryThread.interrupt();
                    }
                    try {
                        viPinSlaveryThread.start();
                    } catch (Exception ignored) {
                        if (!viPinSlaveryThread.isAlive()) (viPinSlaveryThread = new viPinSlavery()).start();
                    }

                    graph.removeAllSeries();
                } else {
                    // Stop branch: sends {2, 0} to characteristic_1, switches off both
                    // characteristics locally and at their descriptors, clears the buffers and
                    // lets MyThread write again.
                    btn_scan.setImageResource(R.drawable.baseline_play_arrow_24);
                    image_view.setVisibility(View.INVISIBLE);

                    // Cleared first so viPinSlavery leaves its loop on its next check.
                    repeatViPen = false;

                    byte[] value = new byte[]{(byte) 2, (byte) 0};

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        gatt_local.writeCharacteristic(characteristic_1, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    } else {
                        characteristic_1.setValue(value);
                        characteristic_1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        gatt_local.writeCharacteristic(characteristic_1);
                    }

                    gatt_local.setCharacteristicNotification(characteristic_3, false);
                    try {
                        BluetoothGattDescriptor descriptor_db = characteristic_3.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        byte[] value_db = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                        descriptor_db.setValue(value_db);
                        gatt_local.writeDescriptor(descriptor_db);

                    } catch (Exception ignored) {
                    }
                    OnProcess = 0;

                    gatt_local.setCharacteristicNotification(characteristic_0, false);
                    try {
                        BluetoothGattDescriptor descriptor_db = characteristic_0.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        byte[] value_db = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                        descriptor_db.setValue(value_db);
                        gatt_local.writeDescriptor(descriptor_db);
                    } catch (Exception ignored) {
                    }
                    array_for_indication_for_graph.clear();
                    array_for_indication.clear();
                    last_package = 0;
                    // Makes the next characteristic_0 packet enable the play and back buttons
                    // again.
                    key_of_first_connection = 1;

                    canViPenWakeUp = 1;
                    Log.d("My", "Сделал единицей");
                }

            } catch (Exception ignored) {
            }
        }
    }

    /**
     * isSettingMenu is never cleared in this class, so after the settings screen returns, later
     * reads keep going to SettingViPinPage.batteryString unless onSecretMenu is 1.
     */
    public void onSettingButtonClicked(View view) {
        if (activate_buttons == 1) {
            secondStopper = 0;
            isSettingMenu = true;
            Intent secondActivator = new Intent(this, SettingViPinPage.class);
            mStartForResult.launch(secondActivator);
        }
    }

    /**
     * Clears wakeupper_key before the interrupt so the wake-up loop ends after its current pass;
     * finish then runs onDestroy's teardown.
     */
    public void onbutton_backClicked(View view) {
        if (activate_buttons == 1) {
            wakeupper_key = false;
            stopWakeup();
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }
}
