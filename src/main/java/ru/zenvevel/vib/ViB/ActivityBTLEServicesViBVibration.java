/*
 * Activity screen that starts and stops a vibration measurement on a connected BLE device and
 * shows the velocity and battery level the device reports. A tap on the play/pause button writes a
 * start or stop command to characteristic_1 through the GATT connection held in
 * ActivityBTLEServicesViBMods. On start, and on a stop whose command is sent, this class resets
 * that class's static counters and buffers. While measuring, an inner worker thread polls the
 * volatile keyWithoutGraph flag, decodes valueFunction through Utils and posts the text and
 * battery icon to the UI thread. Leaving the screen sends the stop command, ends the worker loop
 * and clears the shared state.
 */
package ru.zenvevel.vib.ViB;

import static android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;

import ru.zenvevel.vib.R;
import ru.zenvevel.vib.animations.ViewBlinker;
import ru.zenvevel.vib.animations.ViewSlowTurn;
import ru.zenvevel.vib.database.DBHelper;
import ru.zenvevel.vib.devicesActivity.MainActivity;
import ru.zenvevel.vib.utilites.Utils;

/**
 * Most fields are public static, so they are shared with other classes and outlive any one
 * instance; onCreate and onDestroy reset several of them.
 */
public class ActivityBTLEServicesViBVibration extends AppCompatActivity {

    /**
     * Intent extra keys; only EXTRA_NAME is read here, to label the screen.
     */
    public static final String EXTRA_ADDRESS = "android.aviles.bletutorial.Activity_BTLE_Services.ADDRESS";
    public static final String EXTRA_NAME = "android.aviles.bletutorial.Activity_BTLE_Services.NAME";
    public static float COEF_ViB1;
    /**
     * Set to 1 in onCreate and to 0 in onDestroy once the Bluetooth permission check passes.
     */
    public static int keyOfFirstConnection = 1;
    public static String Dx = "";
    /**
     * 1 while a measurement runs; it decides whether the play/pause tap stops or starts.
     */
    public static int onprocess = 0;
    /**
     * Cleared on every start and every sent stop, so no samples from an earlier run remain.
     */
    public static ArrayList<String> array_for_indication_for_graph = new ArrayList<>();
    public static byte[] DATA_FROM_READING_VIB_LOCAL = new byte[]{};
    /**
     * Gate for the start tap: only 1 lets a start proceed. A start sets it to 0 and the handler
     * sets it back to 1.
     */
    public static int activate_buttons = 1;
    public static int form_or_specter = 1;
    public static int onSecretMenu = 0;
    public static byte[] local_byte_array_freq1 = new byte[4];
    /**
     * Latest packet bytes, which the worker turns into hex text for the Utils decoders.
     */
    public static byte[] valueFunction = null;
    public static volatile boolean keyGraph = false;
    /**
     * The worker clears this flag before drawing, so each time it is raised yields one update;
     * volatile makes the write visible to the worker thread.
     */
    public static volatile boolean keyWithoutGraph = false;
    static public int checkedToggle = 0;
    /**
     * Reset to 0.2 on each start.
     */
    static public double maxYGraph = 0.2d;
    static int plus = 1;
    /**
     * Created together with the activity. A Thread can be started only once, which is why the
     * start path has a fallback.
     */
    sczSlavery threadMy = new sczSlavery();
    boolean button_locker = true;
    ViewBlinker blinker;
    ViewSlowTurn slow;
    private Context context_local;
    private Animation rotation;
    private ImageView turn_machine;
    int firstWriteHandled = 0;
    private int Status_of_bearing = 0;
    DBHelper dbHelper;
    int descriptorKey = 0;
    /**
     * Loop condition of the worker; setting it to false is what ends run().
     */
    private volatile boolean repeat = true;
    /**
     * Must be 1 for the worker to draw; it is set to 1 on each start.
     */
    private volatile int canIStart = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Mark this screen active and balancing off before the layout is built.
        MainActivity.ON_MAIN = 1;
        keyOfFirstConnection = 1;
        ActivityBTLEServicesViBMods.isBalancing = 0;
        super.onCreate(savedInstanceState);
        activate_buttons = 1;
        dbHelper = new DBHelper(this);

        setContentView(R.layout.activity_btle_vib_vibration);

        Intent newint = getIntent();
        String name = newint.getStringExtra(EXTRA_NAME);
        TextView textViewName = findViewById(R.id.textViewName);
        textViewName.setText(name);
        context_local = this;

        // EXTRA_BATTERY is held as a string; parseInt throws NumberFormatException if it is null
        // or not a whole number.
        batteryCheck(Integer.parseInt(ActivityBTLEServicesViBMods.EXTRA_BATTERY));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("My", "DESTROY send");
        ActivityBTLEServicesViBMods.firstWriteHandled = 0;
        // Sends the two-byte stop command before teardown. Any exception from the write is only
        // logged, and the reset below still runs.
        try {
            // Here API 33+ checks BLUETOOTH_CONNECT and older versions check BLUETOOTH; without
            // the permission nothing is sent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (this.getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                } else {
                    byte[] data = new byte[]{2, 0x00};
                    // API 33 added a writeCharacteristic overload that takes the bytes and write
                    // type directly; older APIs store them on the characteristic first.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_1,
                                data, WRITE_TYPE_DEFAULT);
                    } else {
                        ActivityBTLEServicesViBMods.characteristic_1.setValue(data);
                        ActivityBTLEServicesViBMods.characteristic_1.setWriteType(WRITE_TYPE_DEFAULT);
                        ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_1);
                    }
                    try {
                        // Blocks the main thread for 150 ms so the write can go out before the
                        // screen is torn down.
                        Thread.sleep(150);
                    } catch (InterruptedException e) {
                        Log.d("My", "To short time");
                    }
                }
            } else {
                if (this.getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                } else {
                    byte[] data = new byte[]{2, 0x00};
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_1,
                                data, WRITE_TYPE_DEFAULT);
                    } else {
                        ActivityBTLEServicesViBMods.characteristic_1.setValue(data);
                        ActivityBTLEServicesViBMods.characteristic_1.setWriteType(WRITE_TYPE_DEFAULT);
                        ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_1);
                    }
                    try {
                        Thread.sleep(150);
                    } catch (InterruptedException e) {
                        Log.d("My", "To short time");
                    }
                }
            }
        } catch (Exception e) {
            Log.d("My", "GET ONDESTROY ERROR");
        }

        // This block gates on API 31 for BLUETOOTH_CONNECT; if the permission is missing, none of
        // the shared state below is reset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (this.getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

            } else {
                // Stop the worker loop and drop pending what-0 handler messages, so nothing
                // touches the views after destruction.
                keyOfFirstConnection = 0;
                repeat = false;
                descriptorKey = 0;
                try {
                    threadMy.interrupt();
                } catch (Exception e) {
                }
                handler.removeMessages(0);
                activate_buttons = 0;
                // Zero the shared packet counters and buffers so the next session starts empty.
                ActivityBTLEServicesViBMods.index = 0;
                ActivityBTLEServicesViBMods.firstWriteHandled = 0;
                ActivityBTLEServicesViBVibration.onprocess = 0;
                array_for_indication_for_graph.clear();
                ActivityBTLEServicesViBMods.array_for_indication.clear();
                ActivityBTLEServicesViBMods.last_package = 0;

                setResult(RESULT_OK, new Intent());
                finish();
            }

        } else {
            if (this.getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {

            } else {
                keyOfFirstConnection = 0;
                repeat = false;
                descriptorKey = 0;
                try {
                    threadMy.interrupt();
                } catch (Exception e) {
                }
                handler.removeMessages(0);
                activate_buttons = 0;
                ActivityBTLEServicesViBMods.index = 0;
                ActivityBTLEServicesViBMods.firstWriteHandled = 0;
                ActivityBTLEServicesViBVibration.onprocess = 0;
                array_for_indication_for_graph.clear();
                ActivityBTLEServicesViBMods.array_for_indication.clear();
                ActivityBTLEServicesViBMods.last_package = 0;

                setResult(RESULT_OK, new Intent());
                finish();
            }
        }

    }

    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.d("My", "PAUSE send");
    }


    @Override
    protected void onStop() {
        Log.d("My", "STOP send");
        super.onStop();

    }

    /**
     * Maps a battery percentage to an icon by checking thresholds from high to low. For example,
     * 101 or more shows the charging icon, 95 falls into the full icon (>90), and 50 into the
     * 4-bar icon. A value of 6 or below matches no branch, so the current icon stays.
     */
    private void batteryCheck(int bat_check) {
        ImageView bathery = findViewById(R.id.batter);
        if (bat_check > 100) {
            bathery.setImageResource(R.drawable.baseline_battery_charging_full_24);
            Log.d("My", "bat > 100");
        } else if (bat_check > 90) {
            bathery.setImageResource(R.drawable.baseline_battery_full_24);
            Log.d("My", "bat > 90");
        } else if (bat_check > 76) {
            bathery.setImageResource(R.drawable.baseline_battery_6_bar_24);
            Log.d("My", "bat > 76");
        } else if (bat_check > 62) {
            bathery.setImageResource(R.drawable.baseline_battery_5_bar_24);
            Log.d("My", "bat > 62");
        } else if (bat_check > 48) {
            bathery.setImageResource(R.drawable.baseline_battery_4_bar_24);
            Log.d("My", "bat > 48");
        } else if (bat_check > 34) {
            bathery.setImageResource(R.drawable.baseline_battery_3_bar_24);
            Log.d("My", "bat > 34");
        } else if (bat_check > 20) {
            bathery.setImageResource(R.drawable.baseline_battery_2_bar_24);
            Log.d("My", "bat > 20");
        } else if (bat_check > 6) {
            bathery.setImageResource(R.drawable.baseline_battery_1_bar_24);
            Log.d("My", "bat > 6");
        }

    }

    /**
     * Play/pause toggle: onprocess decides whether this tap stops a running measurement or starts
     * a new one.
     */
    public void onBatbuttonClick(View view) {
        if(onprocess == 1)
        {
            ImageButton imageButton_vib = findViewById(R.id.button_vib);
            imageButton_vib.setImageResource(R.drawable.baseline_play_arrow_24);
            // Local state is set to stopped before the permission check. Even if the stop command
            // cannot be written, the screen treats the run as over.
            ActivityBTLEServicesViBMods.firstWriteHandled = 0;
            repeat = false;
            ActivityBTLEServicesViBVibration.onprocess = 0;
            ActivityBTLEServicesViBMods.secondStopper = 1;
            activate_buttons = 0;
            ImageButton imageButton_back = findViewById(R.id.button_back);
            imageButton_back.setClickable(true);
            // Setting repeat to false above is what ends the worker loop; interrupt() alone does
            // not.
            try {
                threadMy.interrupt();
            } catch (Exception e) {
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (this.getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

                } else {
                    Log.d("My", "TRYING STOOOOP");
                    // Same two-byte stop command as in onDestroy.
                    byte[] data = new byte[]{2, 0x00};
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_1,
                                data, WRITE_TYPE_DEFAULT);
                    } else {
                        ActivityBTLEServicesViBMods.characteristic_1.setValue(data);
                        ActivityBTLEServicesViBMods.characteristic_1.setWriteType(WRITE_TYPE_DEFAULT);
                        ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_1);
                    }
                    ActivityBTLEServicesViBMods.index = 0;
                    onprocess = 0;
                    array_for_indication_for_graph.clear();
                    ActivityBTLEServicesViBMods.array_for_indication.clear();
                    ActivityBTLEServicesViBMods.last_package = 0;

                    // Flags the device for waking up again; the start path waits until
                    // isViBWakeUpping reads 0.
                    ActivityBTLEServicesViBMods.shouldViBWakeUpping = 1;
                }
            } else {
                if (this.getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {

                } else {
                    Log.d("My", "TRYING STOOOOP");
                    byte[] data = new byte[]{2, 0x00};
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_1,
                                data, WRITE_TYPE_DEFAULT);
                    } else {
                        ActivityBTLEServicesViBMods.characteristic_1.setValue(data);
                        ActivityBTLEServicesViBMods.characteristic_1.setWriteType(WRITE_TYPE_DEFAULT);
                        ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_1);
                    }
                    ActivityBTLEServicesViBMods.index = 0;
                    onprocess = 0;
                    array_for_indication_for_graph.clear();
                    ActivityBTLEServicesViBMods.array_for_indication.clear();
                    ActivityBTLEServicesViBMods.last_package = 0;

                    ActivityBTLEServicesViBMods.shouldViBWakeUpping = 1;
                }
            }
        }
        else {
            // Only 1 lets a start go ahead. The start sets it to 0, so further taps are ignored
            // until the handler restores it.
            if (activate_buttons == 1) {
                int waitingForWakeUp = 1;
                // wait until the device has finished waking up
                while (waitingForWakeUp != 0) {
                    // Until isViBWakeUpping reads 0, the tap is run again 50 ms later instead of
                    // spinning on the main thread.
                    if (ActivityBTLEServicesViBMods.isViBWakeUpping == 0) {
                        ImageButton imageButton_vib = findViewById(R.id.button_vib);
                        imageButton_vib.setImageResource(R.drawable.baseline_pause_24);
                        ActivityBTLEServicesViBMods.shouldViBWakeUpping = 0;
                        // Reset counters, buffers and the graph scale so packets from the new run
                        // are counted from zero.
                        firstWriteHandled = 0;
                        ActivityBTLEServicesViBMods.firstWriteHandled = firstWriteHandled;
                        maxYGraph = 0.2d;
                        onprocess = 1;
                        button_locker = true;
                        ActivityBTLEServicesViBMods.index = 0;
                        ActivityBTLEServicesViBMods.last_package = 0;
                        repeat = true;
                        canIStart = 1;
                        array_for_indication_for_graph.clear();
                        ActivityBTLEServicesViBMods.array_for_indication.clear();
                        activate_buttons = 0;
                        ActivityBTLEServicesViBMods.firstWriteHandled = 0;
                        // 21-byte start command. Index 4 is overwritten with 0x05 before sending,
                        // so the device receives 5 there, not the literal 1.
                        byte[] send_start = new byte[]{0x01, 0x00, 0x00, 0x00, 1, 0x00, 0x00, 0x00, 1, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x01};
                        send_start[4] = 0x05;
                        checkedToggle = 0;
                        Log.d("My", "Command: " + Arrays.toString(send_start));
                        // A running worker is interrupted first. Calling start() again on a Thread
                        // that was already started throws IllegalThreadStateException, so the
                        // catch starts a fresh sczSlavery instead.
                        if (threadMy.isAlive()) {
                            threadMy.interrupt();
                        }
                        try {
                            threadMy.start();
                        } catch (Exception e) {
                            sczSlavery newSchet = new sczSlavery();
                            newSchet.start();
                        }
                        // Same permission and API split as the stop path. Without the permission,
                        // the UI is already in the running state but no start command is sent.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            if (this.getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

                            } else {

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_1,
                                            send_start, WRITE_TYPE_DEFAULT);
                                } else {
                                    ActivityBTLEServicesViBMods.characteristic_1.setValue(send_start);
                                    ActivityBTLEServicesViBMods.characteristic_1.setWriteType(WRITE_TYPE_DEFAULT);
                                    ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_1);
                                }
                            }
                        } else {
                            if (this.getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {

                            } else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_1,
                                            send_start, WRITE_TYPE_DEFAULT);
                                } else {
                                    ActivityBTLEServicesViBMods.characteristic_1.setValue(send_start);
                                    ActivityBTLEServicesViBMods.characteristic_1.setWriteType(WRITE_TYPE_DEFAULT);
                                    ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_1);
                                }
                            }
                        }
                        waitingForWakeUp = 0;
                    } else {
                        view.postDelayed(() -> onBatbuttonClick(view), 50);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Closes with RESULT_OK when activate_buttons is 0 or 1; any other value leaves the screen
     * open. onDestroy then sends the stop command.
     */
    public void onbutton_backClicked(View view) {
        if (activate_buttons == 1 || activate_buttons == 0) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    // Repeatedly shows the velocity and battery level from the latest device packet
    public class sczSlavery extends Thread {

        @Override
        public void run() {

            // Polls without sleeping while repeat is true; a pass does work only when canIStart is
            // 1 and keyWithoutGraph is set.
            while (repeat ) {

                if (canIStart == 1) {
                    if (keyWithoutGraph) {
                        keyWithoutGraph = false;
                        try{
                            Log.d("My", "OnCharChanged 0000 DRAW");
                            TextView textView_local_Velo = findViewById(R.id.velocity_status1);
                            ImageView bat = findViewById(R.id.batter);
                            // valueFunction is converted to hex text once, and the same string
                            // feeds every Utils decoder below.
                            String hexSymbols = Utils.hexToString(valueFunction);
                            Log.d("My", "I GOT THAT: " + Arrays.toString(DATA_FROM_READING_VIB_LOCAL));

                            RadioButton radioButton0 = findViewById(R.id.radioButtonInside);
                            RadioButton radioButton1 = findViewById(R.id.radioOutside1);
                            RadioButton radioButton2 = findViewById(R.id.radioOutside2);
                            Log.d("My", "Before");
                            Log.d("My", "After");
                            Log.d("My", "NUMBER of device: " + Utils.getNumberOfDevice(hexSymbols));

                            // Views may only be changed on the UI thread, so the text and icon
                            // updates are posted there.
                            runOnUiThread(() -> {
                                // Decimal commas become points before parsing. A reading like -0,3
                                // parses to -0.3 and is shown as V = 0.0, while 1,25 shows as V =
                                // 1.25.
                                if (Double.parseDouble(Utils.getvelocity1VIB(hexSymbols).replace(',', '.')) >= 0) {
                                    textView_local_Velo.setText("V = " + Utils.getvelocity1VIB(hexSymbols).replace(',', '.') + " мм/с");
                                } else {
                                    textView_local_Velo.setText("V = 0.0" + " мм/с");
                                }
                                int bat_int = Utils.get_bat(hexSymbols);
                                batteryCheck(bat_int);
                                // Stored back as a string so the next onCreate of this screen
                                // parses the newest level.
                                ActivityBTLEServicesViBMods.EXTRA_BATTERY = String.valueOf(bat_int);
                            });
                        }
                        catch (Exception e)
                        {

                        }
                    }
                }
            }
        }
    }


    /**
     * Main-thread handler that, for any message, makes the back and play buttons clickable again
     * and reopens the start gate; onDestroy removes pending messages with what 0.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            ImageButton imageButton_back = findViewById(R.id.button_back);
            ImageButton imageButton_vib = findViewById(R.id.button_vib);
            imageButton_back.setClickable(true);
            imageButton_vib.setClickable(true);
            activate_buttons = 1;
        }
    };

}
