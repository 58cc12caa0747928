/*
 * Connects to one vibration sensor over Bluetooth LE, shows its live readings as temperature,
 * acceleration and velocity text plus an animated status icon, and turns bursts of indicated
 * packets into a spectrum graph. onCreate starts a scan filtered by address, and the first result
 * opens a GATT connection. The callback chain then runs MTU request, service discovery, indication
 * setup on the fourth characteristic of the third service, then notification setup on the first,
 * and a main-thread message finally unlocks the buttons. The launch button sends start commands
 * and starts a thread that requests a new capture each time a graph has been drawn, while other
 * threads write a keep-alive command every 25 seconds and finish the screen if no connection is
 * made within 20 seconds. The UI thread, the Bluetooth callback thread and these threads share
 * plain int and boolean flags and several static fields, which onDestroy resets after sending a
 * stop command.
 */
package ru.zenvevel.vib.ViPen;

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
import androidx.annotation.NonNull;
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
import ru.zenvevel.vib.ViPen2.SettingVipen2Page;
import ru.zenvevel.vib.animations.ViewBlinker;
import ru.zenvevel.vib.animations.ViewSlowTurn;
import ru.zenvevel.vib.devicesActivity.MainActivity;
import ru.zenvevel.vib.utilites.Complex;
import ru.zenvevel.vib.utilites.FFT;
import ru.zenvevel.vib.utilites.Utils;

public class ActivityBTLEServicesViPenPage extends AppCompatActivity {
    public static byte[] DATA_FROM_READING_VIB_LOCAL = new byte[0];
    /**
     * Raw samples of the current capture, each a 5-character slice of a packet string, filled only
     * by the package-adding branch of onCharFunction and capped at 1600 entries. Being static, it
     * outlives this activity instance; finishFunction, onDestroy, the stop button and each new
     * capture request clear it.
     */
    public static ArrayList<String> array_for_indication = new ArrayList<>();
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * When isBalancing is 1, a successful connection also starts threadMyStartBalance, which makes
     * the back button clickable after 2.5 s.
     */
    public static int isBalancing = 0, SWITCHED = 0;
    newBalancingThreed threadMyStartBalance = new newBalancingThreed();
    /**
     * One thread object shared by every launch-button press; Thread.start works only once per
     * object, so from the second start on it throws and the catch in onLaunchbuttonClick runs
     * instead.
     */
    viPenSlavery viPenSlaveryThread = new viPenSlavery();
    /**
     * Static handle saved in onServicesDiscovered and used by every write, including those from
     * the keep-alive and capture threads. onDestroy closes it and sets it to null, so any later
     * write throws and is swallowed where a catch surrounds it.
     */
    public static BluetoothGatt gatt_local;
    /**
     * Characteristics 0 to 3 of the third discovered service, in discovery order. By their use
     * here, 0 delivers live readings, 1 receives the start, stop and keep-alive commands, 2
     * receives the capture command, and 3 delivers spectrum packets by indication.
     */
    public static BluetoothGattCharacteristic characteristic_0, characteristic_1, characteristic_2, characteristic_3, CHARACTER;

    public static String LARGE_NAME = "";
    public static int key_graph_local = 0;
    public static int onSecretMenu;
    public static String EXTRA_NAME = "android.sample.bletutorial.Activity_BTLE_Services.NAME", EXTRA_ADDRESS = "android.sample.bletutorial.Activity_BTLE_Services.ADDRESS", EXTRA_BATTERY = "android.sample.bletutorial.Activity_BTLE_Services.BATTERY";
    String ACTION_GATT_SERVICES = "com.example.bluetooth.le.ACTION_GATT_SERVICES";
    /**
     * Low-latency scanning that reports every matching advertisement at once, with no batching
     * delay, and counts a device as matched after a single advertisement under aggressive
     * matching.
     */
    private final ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE).setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT).setReportDelay(0L).build();
    private final List<ScanFilter> filters = new ArrayList<>();
    /**
     * Latches on the first scan result so that only one connectGatt call is made, even though
     * CALLBACK_TYPE_ALL_MATCHES keeps reporting the same device while the scan runs.
     */
    private boolean started = false;
    private ImageView image_view;
    private Animation rotation;
    private TextView text_view_name;
    private ImageButton btn_scan, back_button;
    public static int index, last_package;
    /**
     * Set to 1 only by handler_new after service discovery. Every button handler checks it, and
     * finishFunction, the Bluetooth-off receiver and onDestroy reset it to 0.
     */
    private static int activate_buttons;
    private int real_measurment;
    /**
     * Starts at 1 and is reset to 1 on every teardown. handler_new, newBalancingThreed or the
     * first live packet clears it, and each of them also makes buttons clickable.
     */
    private static int key_of_first_connection = 1;
    /**
     * Lets only the first successful descriptor write chain into enabling notifications on
     * characteristic_0. onDestroy resets it.
     */
    int descriptorKey = 0;
    /**
     * Status_of_bearing records which icon animation runs: 0 is rotation, 1 is slow turn and 2 is
     * blinking. It starts at 0 to match the rotation started in onCreate. is_wake_upping is 1
     * while the keep-alive thread is between its sleeps.
     */
    private int Status_of_bearing = 0; private volatile int is_wake_upping = 0;
    private MyThread myThread = new MyThread();
    private destroyIfNotconnect destroyThread = new destroyIfNotconnect();
    /**
     * Loop condition of MyThread. An interrupt only cuts the current 25 s sleep short and is
     * caught, so the loop ends only when this flag goes false.
     */
    private boolean wakeupper_key = true;
    /**
     * Velocity of every live packet, appended in onCharFunction and cleared at each start.
     */
    ArrayList<Float> list = new ArrayList<>();

    /**
     * OnProcess is 1 while a measurement runs and gates all packet handling in onCharFunction.
     * didDeviceConnected is read once by destroyIfNotconnect after its 20 s wait. canViPenWakeUp
     * is 0 while onLaunchbuttonClick sends its commands, so the keep-alive write is skipped during
     * that time.
     */
    private int OnProcess = 0, didDeviceConnected = 0, canViPenWakeUp = 1;
    /**
     * COEF-scaled velocity strings, one for each raw sample, that are then weighted in place and
     * fed to the transform.
     */
    private final ArrayList<String> array_for_indication_for_graph = new ArrayList<>();
    private ArrayList<Float> test_list = new ArrayList<>();
    /**
     * graph_was_drawn is set to 1 once a spectrum is passed to the UI thread to plot, so later
     * packets numbered above 22 do not plot again. viPenSlavery and the start press set it back to
     * 0 before the next capture.
     */
    private int graph_was_drawn = 0, on_indication_help_cycle = 0;
    private TextView iterations_text;
    /**
     * Taken from bytes 8 to 11 of package 1 through Utils.getCoef, and passed to
     * Utils.getVelocityForGraph for every sample of that capture.
     */
    public static float COEF;
    ViewBlinker blinker;
    /**
     * Loop condition of viPenSlavery: true after a start press, false after a stop press and in
     * onDestroy.
     */
    private volatile boolean repeatViPen = false;
    ViewSlowTurn slow;
    private ImageView turn_machine;
    /**
     * True while no capture is being collected: spectrum packets are ignored, and viPenSlavery
     * takes this value as its cue to request the next capture. It starts true, goes false on start
     * and on each re-request, and goes true again once a graph is passed to the UI thread.
     */
    private volatile boolean noGraphPacketsNow = true;
    /**
     * Runs on the main looper, so the view changes below happen on the UI thread.
     * onServicesDiscovered posts it once after queuing the indication write. Setting
     * didDeviceConnected here is what keeps destroyIfNotconnect from closing the screen.
     */
    Handler handler_new = new Handler(Looper.getMainLooper()) {
        @SuppressLint("MissingPermission")
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (key_of_first_connection == 1) key_of_first_connection = 0;

            ImageButton buttonBack = findViewById(R.id.button_back);
            buttonBack.setClickable(true);
            btn_scan = findViewById(R.id.btn_scan);
            btn_scan.setImageResource(R.drawable.baseline_play_arrow_24);
            activate_buttons = 1;
            didDeviceConnected = 1;
        }
    };
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // On success with STATE_CONNECTED it requests a larger MTU, and discovery follows in
        // onMtuChanged. On a clean disconnect it only closes the handle. Any non-success status,
        // whatever newState is, sends the stop command, closes both handles and returns to
        // MainActivity.
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    broadcastUpdate("connected");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    } else if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                            return;
                    }
                    // A thread that has already run cannot be started again, so when start throws
                    // the catch runs a fresh newBalancingThreed instead.
                    if (isBalancing == 1) {
                        if (threadMyStartBalance.isAlive()) threadMyStartBalance.interrupt();
                        try {
                            threadMyStartBalance.start();
                        } catch (Exception e) {
                            (new newBalancingThreed()).start();
                        }
                    }
                    // Service discovery is started only from onMtuChanged after this request
                    // succeeds, so a failed MTU exchange leaves the connection without discovered
                    // services and the buttons locked.
                    gatt.requestMtu(517);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    broadcastUpdate("disconnected");
                    gatt.disconnect();
                    gatt.close();
                }
            } else {
                broadcastUpdate("crashed");
                gatt.disconnect();
                gatt.close();
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    } else if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    try {
                        Thread.sleep(150);
                    } catch (InterruptedException e) {
                        Log.d("My", "To short time");
                    }
                    // Sends the same {2,0} command used by onDestroy and the stop button, through
                    // gatt_local, the handle saved at discovery. If discovery never ran,
                    // gatt_local or characteristic_1 is null, and the outer catch swallows the
                    // exception before finishFunction runs.
                    byte[] value = new byte[]{2, 0};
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
                } catch (Exception e) {}
                finishFunction();
            }
        }
        @SuppressLint("MissingPermission")
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Saved before the status check, so gatt_local is set even when discovery failed.
            gatt_local = gatt;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("discovered");
                // Requires at least three services, with the third holding at least four
                // characteristics. Otherwise get throws IndexOutOfBoundsException and this
                // callback ends with nothing subscribed.
                List<BluetoothGattCharacteristic> gattCharacteristics = (gatt.getServices().get(2)).getCharacteristics();
                BluetoothGattCharacteristic indicationCharacteristic = gattCharacteristics.get(3);
                characteristic_0 = gattCharacteristics.get(0);
                characteristic_1 = gattCharacteristics.get(1);
                characteristic_2 = gattCharacteristics.get(2);
                characteristic_3 = gattCharacteristics.get(3);
                // Indications are set up only when characteristic 3 reports some property bits.
                // With none, handler_new is never posted, the buttons stay locked, and
                // destroyIfNotconnect finishes the screen after 20 s.
                if (indicationCharacteristic.getProperties() != 0) {
                    byte[] value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                    BluetoothGattDescriptor descriptor = (characteristic_3.getDescriptors()).get(0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                            return;
                    } else if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
                        return;
                    // setCharacteristicNotification only enables local delivery of callbacks. The
                    // descriptor write that follows is what tells the device to send indications.
                    if (!gatt.setCharacteristicNotification(characteristic_3, true))
                        broadcastUpdate("setCharacteristicNotification error");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            Log.d("My", "To short time");
                        }

                        broadcastUpdate("writeDescriptor " + gatt.writeDescriptor(descriptor, value));
                    } else {

                        if (!descriptor.setValue(value))
                            broadcastUpdate("descriptor.setValue error");

                        if (!gatt.writeDescriptor(descriptor))
                            broadcastUpdate("gatt.writeDescriptor error");
                    }
                    // Posted as soon as the write is queued, without waiting for onDescriptorWrite
                    // to confirm it.
                    handler_new.sendEmptyMessage(0);
                }
            }
        }

        @SuppressLint({"MissingPermission", "StaticFieldLeak", "SetTextI18n", "UseCompatLoadingForDrawables", "StaticFieldLeak"})
        @Override
        public void onCharacteristicRead(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // Only a read of characteristic_0 taken while the settings screen is open is used. Its
            // value is stored as a hex string in SettingVipenPage.numberString for that screen,
            // and decoded into SettingVipen2Page's number and battery for a ViP-2.
            if (characteristic.getUuid().equals(characteristic_0.getUuid())) {
                if (isSettingMenu) {
                    if (characteristic.getValue().length != 0) {
                        SettingVipenPage.numberString = Utils.hexToString(characteristic.getValue());
                        SettingVipen2Page.numberString = Utils.getNumberOfDevice(SettingVipenPage.numberString);
                        int battery = Utils.get_bat(SettingVipenPage.numberString);
                        SettingVipen2Page.batteryString = battery > 100 ? "зарядка " + (battery - 128) + "%" : battery + "%";
                    }
                }
            }
            Log.d("My", "Was on onCharacteristicRead");
        }
        @SuppressLint({"MissingPermission", "StaticFieldLeak", "SetTextI18n", "UseCompatLoadingForDrawables", "StaticFieldLeak"})
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.d("My", "CHAR_WRITTEN_VIPEN");
        }

        @SuppressLint({"MissingPermission", "StaticFieldLeak", "SetTextI18n", "UseCompatLoadingForDrawables", "StaticFieldLeak"})
        void onCharFunction(byte[] value, BluetoothGattCharacteristic characteristic) {
            if (OnProcess == 0) {
            } else {
                if (characteristic.getUuid().equals(characteristic_0.getUuid())) {
                    Log.d("My", "characteristic_0");
                    Log.d("My", Arrays.toString(value));
                    // Views are looked up on the callback thread, but they are changed only inside
                    // the runOnUiThread block below.
                    TextView textTemperature = findViewById(R.id.textTemperatureValue);
                    TextView textViewAcceleration = findViewById(R.id.textAccelerationValue);
                    TextView textViewVelocity = findViewById(R.id.textVelocityValue);
                    runOnUiThread(() -> {
                        if (value.length != 0) {
                            String string_value = Utils.hexToString(value);
                            textTemperature.setText(Utils.getTemperature(string_value) + "\u00B0");
                            textViewAcceleration.setText(Utils.getAccelerationBased(string_value).replace(',', '.'));
                            textViewVelocity.setText(Utils.getVelocityBasedLong(string_value).replace(',', '.'));

                            float actual_velocity = Float.parseFloat(Utils.getVelocity(string_value));
                            // Commas are replaced before parsing because Float.parseFloat accepts
                            // only a dot as the decimal separator, and these formatted strings may
                            // carry a comma.
                            float excess = Float.parseFloat(Utils.getExcess(string_value).replace(',', '.'));
                            Log.d("My", String.valueOf(excess));
                            // An excess above 11.2 selects blinking, 4.5 to 11.2 inclusive the
                            // slow turn, and below 4.5 the plain rotation. Example: 6.0 arriving
                            // in state 0 stops rotation, starts ViewSlowTurn and sets state 1; a
                            // following 6.3 changes nothing because the state is already 1.
                            if (excess > 11.2 && Status_of_bearing != 2) {
                                findViewById(R.id.turn_machine).clearAnimation();
                                slow.stopTurning();
                                findViewById(R.id.turn_machine).setVisibility(View.VISIBLE);
                                Log.d("My","Inside");
                                blinker.startBlinking();
                                Status_of_bearing = 2;

                            }  else if (excess <= 11.2  &&  excess >= 4.5 && Status_of_bearing != 1) {
                                findViewById(R.id.turn_machine).clearAnimation();
                                blinker.stopBlinking();
                                findViewById(R.id.turn_machine).setVisibility(View.VISIBLE);
                                slow.startTurning();
                                Status_of_bearing = 1;
                            }  else if (excess < 4.5  && Status_of_bearing != 0) {
                                blinker.stopBlinking();
                                slow.stopTurning();
                                findViewById(R.id.turn_machine).setVisibility(View.VISIBLE);
                                // Loads a new Animation from R.anim.rotate. The infinite repeat
                                // and 1000 ms duration set on the field in onCreate are not
                                // applied to this instance.
                                rotation = AnimationUtils.loadAnimation(ActivityBTLEServicesViPenPage.this, R.anim.rotate);
                                findViewById(R.id.turn_machine).startAnimation(rotation);
                                Status_of_bearing = 0;
                            }
                            list.add(actual_velocity);
                        }
                        // The first live packet after a connection also makes the scan and back
                        // buttons clickable, unless handler_new or newBalancingThreed has already
                        // cleared the flag.
                        if (key_of_first_connection == 1) {
                            btn_scan = findViewById(R.id.btn_scan);
                            back_button = findViewById(R.id.button_back);
                            btn_scan.setClickable(true);
                            back_button.setClickable(true);
                            key_of_first_connection = 0;
                        }
                    });
                } else if (characteristic.getUuid().equals(characteristic_3.getUuid()) && !noGraphPacketsNow) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        Log.d("My", "To short time");
                    }
                    Log.d("My", "characteristic_3");
                    Log.d("My", Utils.hexToString(value));
                    String received_package = Utils.hexToString(value);
                    Log.d("My", Integer.toString(Utils.get_number_of_package(received_package)) + " should be one");
                    Log.d("My", Integer.toString(Utils.get_number_of_measurment(received_package)));
                    Log.d("My", "last_package: " + last_package);
                    Log.d("My", "last_package - 1: " + (Utils.get_number_of_package(received_package) - 1));
                    Log.d("My", "real_measurment: " + real_measurment);
                    Log.d("My", "current_measurment: " + Utils.get_number_of_measurment(received_package));
                    // Package 1 is the header. Bytes 8 to 11 give COEF, and its measurement number
                    // becomes real_measurment, which later packages must match. Setting
                    // last_package to 1 opens the adding branch for package 2. Values shorter than
                    // 12 bytes fall through to the other branches.
                    if (Utils.get_number_of_package(received_package) == 1 && value.length >= 12) {
                        Log.d("My", "ON FIRST BLOCK");
                        byte[] coef_list = new byte[4];
                        for (int i = 0; i < 4; i = i + 1) {
                            coef_list[i] = value[i + 8];
                            Log.d("My", Utils.hexToString(new byte[]{value[i + 8]}));
                        }
                        real_measurment = Utils.get_number_of_measurment(received_package);
                        Log.d("My", Integer.toString(Utils.get_number_of_measurment(received_package)));
                        COEF = Utils.getCoef(coef_list);
                        Log.d("My", Float.toString(COEF));

                        last_package = 1;
                    } else if ((Utils.get_number_of_package(received_package)) > 22  && !array_for_indication.isEmpty() && graph_was_drawn == 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                        } else {
                            if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                        }
                        // Stops local delivery, and through the descriptor write also the device's
                        // sending. viPenSlavery turns both back on before its next request.
                        gatt_local.setCharacteristicNotification(characteristic_3, false);
                        try {
                            BluetoothGattDescriptor descriptor = characteristic_3.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                            gatt_local.writeDescriptor(descriptor);
                        } catch (Exception e) {
                        }
                        Log.d("My","I have finished, my Lord");

                        // Each raw sample is scaled with COEF into a velocity string. Commas
                        // become dots so that the parseFloat calls in the graph code accept them.
                        for (int i = 0; i < array_for_indication.size(); i = i + 1) {
                            array_for_indication_for_graph.add(Utils.getVelocityForGraph(array_for_indication.get(i), COEF).replace(',', '.'));
                            test_list.add(Utils.getTest(array_for_indication.get(i)));
                        }
                        // Root mean square of the Utils.getTest values: for values 3 and 4, summ
                        // is 25 and N is the square root of 12.5, about 3.54. Collections.min and
                        // max below throw on an empty list, which the isEmpty check above rules
                        // out.
                        double summ = 0;
                        for (int i = 0; i < test_list.size(); i = i + 1) summ += test_list.get(i) * test_list.get(i);
                        Log.d("My","Array_for_indication: " + array_for_indication);
                        Log.d("My","Array_for_indication_for_graph: " + array_for_indication_for_graph);
                        Log.d("My","Test_list: " + test_list);
                        double N = Math.sqrt(summ / test_list.size());
                        float minValueWRITE = Collections.min(test_list);
                        float maxValue = Collections.max(test_list);
                        if (graph_was_drawn == 0) {
                            // This runs on the Bluetooth callback thread, so the graph is
                            // changed only inside the runOnUiThread blocks.
                            GraphView graph = findViewById(R.id.graph);
                            runOnUiThread(() -> {
                            graph.removeAllSeries();
                            graph.getViewport().setScrollable(true);
                            graph.getViewport().setScrollableY(true);
                            });
                            LineGraphSeries<DataPoint> series = new LineGraphSeries<>();
                            series.setColor(Color.rgb(255, 125, 0));
                            // Window function applied to the samples before the FFT
                            for (int i = 0; i < array_for_indication_for_graph.size(); i++) {
                                // With N = 1024, the transform length, sample i is multiplied by
                                // 0.55 - 0.46·cos(2πi/N). So i = 0 gets 0.09 and i = N/2 gets 1.01,
                                // which damps the ends and keeps the middle. Entries past 1024,
                                // which the transform never sees, are weighted too.
                                array_for_indication_for_graph.set(i, String.valueOf(Float.parseFloat(array_for_indication_for_graph.get(i)) * (0.55 -
                                                0.46 * (Math.cos((2 * Math.PI * i) / 1024)))));
                            }
                            // The transform input is fixed at 1024 points. Shorter captures are
                            // padded with zeros and longer ones are cut after 1024 samples. A full
                            // capture of 21 adding packages at 74 samples each holds 1554, so its
                            // last 530 are dropped.
                            Complex[] data = new Complex[1024];
                            int samples = array_for_indication_for_graph.size();
                            for (int i = 0; i < 1024; i++) {
                                data[i] = new Complex(i < samples ? Float.parseFloat(array_for_indication_for_graph.get(i)) : 0, 0);
                            }
                            Complex[] data_2 = FFT.fft(data);
                            double[] data_3 = new double[data_2.length];
                            for (int i = 0; i < data_2.length; i++) {
                                // Each bin's magnitude is divided by the transform length, doubled
                                // and multiplied by 1.85. For a bin with re = 512 and im = 0, this
                                // gives 0.5 · 2 · 1.85 = 1.85.
                                data_3[i] = Math.sqrt(Math.pow(data_2[i].re() / data_2.length, 2) + Math.pow(data_2[i].im() / data_2.length, 2)) * 2 * 1.85;
                            }
                            Log.d("My","data_3: " + Arrays.toString(data_3));
                            // Bins are spaced 4000 / 1024, about 3.906, apart on the x axis. Bins 1
                            // to 400 are plotted, so x runs from about 3.9 to about 1563. Bin 0,
                            // the constant component, is left out.
                            double step = (double) 4000 / data_3.length;
                            for (int i = 1; i < 401; i++) {
                                // The limit of 2000 points is above the 400 appended, so GraphView
                                // drops none of them.
                                series.appendData(new DataPoint(step*i, data_3[i]), true, 2000);
                            }

                            // The extremes come from all 1024 bins, including bin 0 and the
                            // unplotted upper half, so maxh can belong to a point that is not on
                            // the graph.
                            double minh = Arrays.stream(data_3).min().getAsDouble();
                            double maxh = Arrays.stream(data_3).max().getAsDouble();

                            runOnUiThread(() -> {
                            graph.getViewport().setMaxX(1000);
                            graph.getViewport().setMinX(-200);
                            // Example: with maxh = 2 the initial y range is -0.4 to 3.0, and
                            // x shows -200 to 1000, which is less than the roughly 1563 the
                            // series reaches.
                            graph.getViewport().setMaxY(maxh + maxh/2);
                            graph.getViewport().setMinY(-maxh/5);
                            graph.getViewport().setXAxisBoundsManual(true);
                            graph.getViewport().setYAxisBoundsManual(true);

                            graph.getViewport().setMinimalViewport(-200, 1600. , -maxh/5, maxh + 2);



                            Log.d("My", "series: " + series);
                            graph.addSeries(series);
                            });
                            // Marking the graph as drawn and setting noGraphPacketsNow to true is
                            // the signal viPenSlavery waits for before requesting the next
                            // capture.
                            graph_was_drawn = 1;
                            noGraphPacketsNow = true;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
                            } else getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH);

                        }
                    } else if (last_package == (Utils.get_number_of_package(received_package)) - 1 && real_measurment == Utils.get_number_of_measurment(received_package) && received_package.length() >= 450) {
                        Log.d("My", "ON ADDING BLOCK");
                        // The first 6 characters are dropped as header. The 444 that remain are
                        // read in 6-character steps, keeping the first 5 of each, which gives 74
                        // samples per package. For example, package characters 6 to 10 form the
                        // first sample.
                        String proccessed_package = received_package.substring(6, 450);
                        for (int i = 0; i < 444; i = i + 6) {
                            if (array_for_indication.size() < 1600) {
                                array_for_indication.add(proccessed_package.substring(i, i + 5));
                            }
                        }

                        last_package = last_package + 1;
                    }
                }
            }
        }

        // Both overloads route into onCharFunction. This one uses the value delivered with the
        // callback, while the older one below reads getValue from the characteristic. From API 33
        // the platform calls this one, whose super forwards to the older one, so the older one
        // acts only below API 33, where the platform calls it alone.
        @SuppressLint({"MissingPermission", "SetTextI18n", "SetTextI18n"})
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            super.onCharacteristicChanged(gatt, characteristic, value);
            Log.d("My", "CharChangedViPen: " + characteristic.getUuid());
            onCharFunction(value, characteristic);
        }
        @SuppressLint({"MissingPermission", "SetTextI18n", "SetTextI18n"})
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Log.d("My", "CharChangedViPen: " + characteristic.getUuid());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) onCharFunction(characteristic.getValue(), characteristic);
        }

        // The first successful descriptor write, which is the indication setup from
        // onServicesDiscovered, chains the notification setup for characteristic_0. Chaining it
        // here keeps a second descriptor write from being issued while the first is still pending.
        // Later writes, from the buttons or viPenSlavery, only log.
        @SuppressLint({"MissingPermission", "SetTextI18n", "SetTextI18n"})
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (descriptorKey == 0) {
                    descriptorKey = 1;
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
                    BluetoothGattDescriptor descriptor_2 = characteristic_0.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    descriptor_2.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt_local.writeDescriptor(descriptor_2);
                } else {
                    broadcastUpdate("descriptor written without key");
                }
            } else {
                broadcastUpdate("descriptor write error");
            }
        }
        @SuppressLint({"MissingPermission"})
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("MTU changed");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                } else {
                    if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                // Discovery runs only after the MTU exchange, so onServicesDiscovered and
                // everything after it see the negotiated packet size.
                gatt.discoverServices();
            } else {
                broadcastUpdate("MTU change error");
            }
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @SuppressLint({"MissingPermission", "SetTextI18n"})
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (!started) {
                started = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                        return;
                } else if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
                    return;
                BluetoothDevice device = result.getDevice();
                // With autoConnect true the platform waits for the device and connects once it is
                // in range, instead of failing after one direct attempt.
                device.connectGatt(getApplicationContext(), true, mGattCallback, BluetoothDevice.TRANSPORT_AUTO);
            }
        }
    };
    /**
     * Starts the keep-alive thread. A second call on the same thread object throws and is ignored,
     * so it runs at most once per activity instance.
     */
    public void startWakeup() {
        try {
            myThread.start();
        } catch (Exception e) {
        }
    }
    /**
     * Interrupting only shortens the current sleep. The loop ends only because callers clear
     * wakeupper_key first.
     */
    public void stopWakeup() {
        try {
            myThread.interrupt();
        } catch (Exception e) {
        }
    }

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity is started. The settings screen's result is ignored.
     */
    ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
    });

    /**
     * Reacts only to the adapter turning off. It unregisters itself, drops any pending handler_new
     * message, resets the button and first-connection flags and opens MainActivity. Other state
     * changes are ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF)
                try {
                    unregisterReceiver(mReceiver);
                    handler_new.removeMessages(0);
                    activate_buttons = 0;
                    key_of_first_connection = 1;
                    Intent intent__ = new Intent(ActivityBTLEServicesViPenPage.this, MainActivity.class);
                    startActivity(intent__);

                } catch (Exception e) {
                }
        }
    };

    @SuppressLint({"UseCompatLoadingForColorStateLists", "StaticFieldLeak", "StaticFieldLeak"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_btle_services_vipen);
        Intent intent = getIntent();
        String name = intent.getStringExtra(EXTRA_NAME), address = intent.getStringExtra(EXTRA_ADDRESS), battery = intent.getStringExtra(EXTRA_BATTERY);

        // From here on these static fields hold this device's name, address and battery text
        // instead of the extra keys used in the reads above.
        LARGE_NAME = name;
        EXTRA_NAME = name;
        EXTRA_ADDRESS = address;
        Log.d("My","ADDRESS: " + address);
        EXTRA_BATTERY = battery;
        (( TextView) findViewById(R.id.textViewName)).setText(name);
        turn_machine = findViewById(R.id.turn_machine);
        rotation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setDuration(1000);
        Status_of_bearing = 0;
        blinker = new ViewBlinker(turn_machine);
        slow = new ViewSlowTurn(turn_machine);
        turn_machine.startAnimation(rotation);
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
        started = false;
        // The scan only reports advertisements from the address passed by the caller, so the first
        // result is always the chosen device.
        ScanFilter filter_ = new ScanFilter.Builder().setDeviceAddress(address).build();
        filters.add(filter_);
        // Without scan permission onCreate returns here, before scanning, before the keep-alive
        // thread and before the 20 s timer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
                return;
            } else if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
                return;
        adapter.getBluetoothLeScanner().startScan(filters, scanSettings, scanCallback);
        broadcastUpdate("scan started");
        wakeupper_key = true;
        try {
            startWakeup();
        } catch (Exception e) {
        }
        didDeviceConnected = 0;
        // Started last. After 20 s it finishes the screen unless handler_new has set
        // didDeviceConnected by then.
        destroyThread.start();
    }

    /**
     * Returns to MainActivity after a failed connection and clears the static capture state.
     * FLAG_ACTIVITY_CLEAR_TOP brings back an existing MainActivity in the task and removes the
     * activities above it, this one included.
     */
    public void finishFunction() {
        activate_buttons = 0;
        index = 0;

        array_for_indication.clear();
        last_package = 0;
        key_of_first_connection = 1;
        Log.d("My","Tried to go back");
        Intent intent = new Intent(ActivityBTLEServicesViPenPage.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    // Periodically sends a keep-alive command so the device does not fall asleep
    public class MyThread extends Thread {
        /**
         * Each cycle sleeps 25 s and then writes {4,0} to characteristic_1 with write type 2, the
         * platform's default write type with response. It skips the write while canViPenWakeUp is
         * 0. Missing permission ends the thread, while write errors, such as a null gatt_local
         * before discovery, are ignored and the loop continues.
         */
        @Override
        public void run() {
            while (wakeupper_key) {
                try {
                    // Clearing this before sleeping lets a start press waiting in
                    // onLaunchbuttonClick go on; it is set to 1 only for the short write step.
                    is_wake_upping = 0;
                    Log.d("My", "Сплю ViPen...");
                    Thread.sleep(25000);
                } catch (Exception e) {
                }
                try {
                    if (canViPenWakeUp == 1) {
                        is_wake_upping = 1;
                        Log.d("My", "Mой поток запущен ViPen...");
                        byte[] command = {(byte) 4, 0};
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                                return;
                        } else if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
                            return;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            gatt_local.writeCharacteristic(characteristic_1, command, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        } else {
                            characteristic_1.setValue(command);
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
     * One-shot 20 s connection timeout started from onCreate. It ends the keep-alive loop and
     * finishes the screen when handler_new never ran.
     */
    public class destroyIfNotconnect extends Thread {
        @Override
        public void run() {
            Log.d("My", "START DISCONNECT TIMER");
            try {
                Thread.sleep(20000);
            } catch (InterruptedException e) {
                Log.d("My", "To short time");
            }
            if (didDeviceConnected == 0) {
                Log.d("My", "DISCONNECTED BY THREAD");
                wakeupper_key = false;
                stopWakeup();
                Intent returnIntent = new Intent();
                setResult(RESULT_OK, returnIntent);
                finish();
            } else Log.d("My", "CORRECTLY CONNECTED");
        }
    }

    /**
     * Waits 2.5 s, then on the UI thread clears key_of_first_connection and makes the back button
     * clickable. activate_buttons is untouched, so onbutton_backClicked still ignores clicks until
     * handler_new has run.
     */
    public class newBalancingThreed extends Thread {
        @Override
        public void run() {
            try {
                Thread.sleep(2500);
            } catch (InterruptedException e) {
                Log.d("My", "To short time");
            }
            runOnUiThread(() -> {
                if (key_of_first_connection == 1) key_of_first_connection = 0;
                ImageButton buttonBack = findViewById(R.id.button_back);
                buttonBack.setClickable(true);
            });
        }
    }

    /**
     * While repeatViPen is true, each drawn graph makes it wait 3 s and then, if repeatViPen is
     * still true, turn indications on characteristic_3 back on, wait 1 s, clear the previous
     * capture and write the {16,0} command that the start press also sends. Buffers, last_package
     * and noGraphPacketsNow are reset before that write, so the first package of the new capture
     * passes the checks in onCharFunction.
     */
    public class viPenSlavery extends Thread {
        @SuppressLint("WrongConstant")
        @Override
        public void run() {
            while (repeatViPen) {
                if (noGraphPacketsNow){
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        Log.d("My", "To short time");
                    }
                    // A stop press or onDestroy during that wait ends the loop here, before
                    // the writes through gatt_local, which onDestroy sets to null.
                    if (!repeatViPen) break;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                        } else {
                            if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                        }
                        // Writes the indication value to the characteristic's configuration
                        // descriptor. This undoes the switch-off done after the previous graph was
                        // drawn.
                        BluetoothGattDescriptor descriptor = characteristic_3.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        gatt_local.writeDescriptor(descriptor);
                        gatt_local.setCharacteristicNotification(characteristic_3, true);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.d("My", "To short time");
                    }
                    last_package = 0;
                    array_for_indication_for_graph.clear();
                    array_for_indication.clear();
                    noGraphPacketsNow = false;
                    graph_was_drawn = 0;
                    byte[] command = new byte[]{16, 0};
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            gatt_local.writeCharacteristic(characteristic_2, command, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        } else {
                            characteristic_2.setValue(command);
                            characteristic_2.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            gatt_local.writeCharacteristic(characteristic_2);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Tears down in order: the repeat loop's flag, the stop command, both subscriptions switched
     * off with 200 ms between the descriptor writes, then the keep-alive thread, scan, receiver and
     * static state, and finally the GATT handle. A missing connect permission makes it return
     * before most of this runs.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("My","DESTROY send");
        // Ends viPenSlavery's loop, so it does not keep requesting captures after the handle is
        // closed below.
        repeatViPen = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            } else {
                if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            gatt_local.setCharacteristicNotification(characteristic_3, false);
            gatt_local.setCharacteristicNotification(characteristic_0, false);
            // The same {2,0} command the stop button and failed connections send, written before
            // the handle is closed below.
            byte[] value = new byte[]{2, 0};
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

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        } else {
            if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        try {
            BluetoothGattDescriptor descriptor = characteristic_3.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt_local.writeDescriptor(descriptor);
        } catch (Exception e) {
        }

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Log.d("My", "To short time");
        }
        try {
            BluetoothGattDescriptor descriptor = characteristic_0.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt_local.writeDescriptor(descriptor);
        } catch (Exception e) {
        }
        try {
            MainActivity.ON_MAIN = 1;
            // Clearing the flag before the interrupt ends MyThread's loop after its current sleep.
            wakeupper_key = false;
            stopWakeup();
            descriptorKey = 0;
            // With Bluetooth off the scanner is null and mReceiver has already unregistered
            // itself; either throw would skip the rest of this block, so each has its own catch.
            try { adapter.getBluetoothLeScanner().stopScan(scanCallback); } catch (Exception ignore) {}
            try { unregisterReceiver(mReceiver); } catch (Exception ignore) {}
            handler_new.removeMessages(0);
            activate_buttons = 0;
            index = 0;
            OnProcess = 0;
            array_for_indication_for_graph.clear();
            array_for_indication.clear();
            last_package = 0;
            key_of_first_connection = 1;
            gatt_local.disconnect();
            gatt_local.close();
            // Setting the static handle to null stops any later write through it from reaching a
            // closed connection; such writes throw instead.
            gatt_local = null;
        } catch (Exception e) {
        }
        setResult(RESULT_OK, new Intent());
        finish();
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
     * Maps a battery value to an icon after first clearing the previous image. Above 100 shows
     * charging, 91 to 100 full, and lower bands step down to one bar for 7 to 20. For example, 80
     * falls in the above-76 band and shows six bars. Values of 6 or less leave the icon as it is.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    public void batteryCheck(int battery_status) {

        ImageView bat = findViewById(R.id.batter);
        if (battery_status > 100) {
            bat.setImageResource(0);
            bat.setImageResource(R.drawable.baseline_battery_charging_full_24);
            Log.d("My", "bat > 100");
        } else if (battery_status > 90) {
            bat.setImageResource(0);
            bat.setImageResource(R.drawable.baseline_battery_full_24);
            Log.d("My", "bat > 90");
        } else if (battery_status > 76) {
            bat.setImageResource(0);
            bat.setImageResource(R.drawable.baseline_battery_6_bar_24);
            Log.d("My", "bat > 76");
        } else if (battery_status > 62) {
            bat.setImageResource(0);
            bat.setImageResource(R.drawable.baseline_battery_5_bar_24);
            Log.d("My", "bat > 62");
        } else if (battery_status > 48) {
            bat.setImageResource(0);
            bat.setImageResource(R.drawable.baseline_battery_4_bar_24);
            Log.d("My", "bat > 48");
        } else if (battery_status > 34) {
            bat.setImageResource(0);
            bat.setImageResource(R.drawable.baseline_battery_3_bar_24);
            Log.d("My", "bat > 34");
        } else if (battery_status > 20) {
            bat.setImageResource(0);
            bat.setImageResource(R.drawable.baseline_battery_2_bar_24);
            Log.d("My", "bat > 20");
        } else if (battery_status > 6) {
            bat.setImageResource(0);
            bat.setImageResource(R.drawable.baseline_battery_1_bar_24);
            Log.d("My", "bat > 6");
        }
    }
    @SuppressWarnings("SameParameterValue")
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(ACTION_GATT_SERVICES);
        Log.d("My", action);
        sendBroadcast(intent);
    }
    /**
     * Toggles a measurement on OnProcess, and only once activate_buttons is 1. Both paths run on
     * the UI thread, including their sleeps, so a start press blocks it for about 1.1 s.
     */
    @SuppressLint("MissingPermission")
    @SuppressWarnings("UnusedDeclaration")
    public void onLaunchbuttonClick(View view) {
        if (activate_buttons == 1) {
            key_graph_local = 0;
            Log.d("My", "Button clicked");
            // While the keep-alive thread is writing, the press runs again 50 ms later, until that
            // thread is back in its sleep, so that the writes below do not overlap its write.
            if (is_wake_upping != 0) { view.postDelayed(() -> onLaunchbuttonClick(view), 50); return; }
            try {
                    canViPenWakeUp = 0;
                    btn_scan = findViewById(R.id.btn_scan);
                    image_view = findViewById(R.id.imageView4);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Log.d("My", "To short time");
                    }
                    // Start path. It subscribes to live readings on characteristic_0, reads
                    // characteristic_3, waits 750 ms, writes {1,0} to characteristic_1, waits 250
                    // ms, and writes {16,0} to characteristic_2. Only after that does it set the
                    // flags that let onCharFunction accept packets, then subscribe to
                    // characteristic_3 and start the repeat thread.
                    if (OnProcess == 0) {
                        btn_scan.setImageResource(R.drawable.baseline_pause_24);
                        image_view.setVisibility(View.VISIBLE);

                        last_package = 0;
                        GraphView graph = findViewById(R.id.graph);
                        graph.removeAllSeries();
                        list.clear();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                                return;
                        } else if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
                            return;


                        try {
                            BluetoothGattDescriptor descriptor = characteristic_0.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt_local.writeDescriptor(descriptor);
                        } catch (Exception ignore) {}
                        gatt_local.setCharacteristicNotification(characteristic_0, true);
                        boolean status_one = gatt_local.readCharacteristic(characteristic_3);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            Log.d("My", "To short time");
                        }
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            Log.d("My", "To short time");
                        }
                        byte[] value = new byte[]{1, 0};
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            gatt_local.writeCharacteristic(characteristic_1, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        } else {
                            characteristic_1.setValue(value);
                            characteristic_1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            gatt_local.writeCharacteristic(characteristic_1);
                        }
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            Log.d("My", "To short time");
                        }

                        byte[] command = new byte[]{16, 0};
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                gatt_local.writeCharacteristic(characteristic_2, command, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            } else {
                                characteristic_2.setValue(command);
                                characteristic_2.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                gatt_local.writeCharacteristic(characteristic_2);
                            }
                        // These flags go up only after the commands are written, so packets
                        // arriving earlier are dropped by onCharFunction.
                        OnProcess = 1;
                        repeatViPen = true;
                        noGraphPacketsNow = false;
                        graph_was_drawn = 0;
                        try {
                            BluetoothGattDescriptor descriptor = characteristic_3.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            gatt_local.writeDescriptor(descriptor);
                        } catch (Exception ignore) {}
                        gatt_local.setCharacteristicNotification(characteristic_3, true);

                        // Thread.start succeeds only for the first press on this activity
                        // instance. On later presses it throws, and the catch starts a fresh
                        // viPenSlavery unless the interrupted old one is still running.
                        if (viPenSlaveryThread.isAlive()) viPenSlaveryThread.interrupt();
                        try {
                            viPenSlaveryThread.start();
                        } catch (Exception e){
                            if (!viPenSlaveryThread.isAlive()) (viPenSlaveryThread = new viPenSlavery()).start();
                        }
                        graph.removeAllSeries();
                    } else {
                        btn_scan.setImageResource(R.drawable.baseline_play_arrow_24);
                        image_view.setVisibility(View.INVISIBLE);
                        repeatViPen = false;
                        byte[] value = new byte[]{2, 0};
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            gatt_local.writeCharacteristic(characteristic_1, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        } else {
                            characteristic_1.setValue(value);
                            characteristic_1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            gatt_local.writeCharacteristic(characteristic_1);
                        }
                        gatt_local.setCharacteristicNotification(characteristic_3, false);
                        try {
                            BluetoothGattDescriptor descriptor = characteristic_3.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                            gatt_local.writeDescriptor(descriptor);
                        } catch (Exception e) {
                        }
                        OnProcess = 0;
                        gatt_local.setCharacteristicNotification(characteristic_0, false);
                        try {
                            BluetoothGattDescriptor descriptor = characteristic_0.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                            gatt_local.writeDescriptor(descriptor);
                        } catch (Exception e) {
                        }
                        array_for_indication_for_graph.clear();
                        array_for_indication.clear();
                        last_package = 0;
                        key_of_first_connection = 1;
                    }
            } catch (Exception ignore) {}
        // Sits after the catch, so keep-alive writes resume even when an exception ended the block
        // early.
        canViPenWakeUp = 1;
        }

    }

    /**
     * Read by onCharacteristicRead, which copies characteristic_0 reads into the settings screen
     * only while this is true.
     */
    public static boolean isSettingMenu = false;
    public static int secondStopper = 0;
    @SuppressWarnings("UnusedDeclaration")
    public void onSettingButtonClicked(View view) {
        // Opens the settings screen only after the connection is ready. Its result is ignored by
        // mStartForResult.
        if (activate_buttons == 1) {
            secondStopper = 0;
            isSettingMenu = true;
            Intent pup_up = new Intent(this, "ViP-2".equals(LARGE_NAME) ? SettingVipen2Page.class : SettingVipenPage.class);
            mStartForResult.launch(pup_up);
        }
    }


    @SuppressWarnings("UnusedDeclaration")
    public void onbutton_backClicked(View view) {
        // Stops the keep-alive thread and finishes the activity. The Bluetooth teardown then
        // happens in onDestroy.
        if (activate_buttons == 1) {
            wakeupper_key = false;
            stopWakeup();
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }
}
