/*
 * Runs a measurement screen for a vibration sensor over Bluetooth LE. A play tap writes a 21-byte
 * command, built from the graph mode and measurement type, to a GATT characteristic held in
 * ActivityBTLEServicesViBMods and starts the sczSlavery worker; a second tap or teardown writes a
 * two-byte command and resets shared state. The worker polls static flags: keyGraph makes it turn
 * the shared string buffer into one to three spectrum or waveform series, and keyWithoutGraph
 * makes it show velocity and battery from valueFunction and refresh the machine animation. View
 * changes are posted to the UI thread. The measurement type is read from the settings database in
 * onCreate and again in onResume.
 */
package ru.zenvevel.vib.ViB;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.ArrayList;
import java.util.Arrays;

import ru.zenvevel.vib.R;
import ru.zenvevel.vib.animations.ViewBlinker;
import ru.zenvevel.vib.animations.ViewSlowTurn;
import ru.zenvevel.vib.database.DBHealperSettingViB;
import ru.zenvevel.vib.database.DBHelper;
import ru.zenvevel.vib.devicesActivity.MainActivity;
import ru.zenvevel.vib.enums.MeasurementTypesViB;
import ru.zenvevel.vib.utilites.Utils;

public class ActivityBTLEServicesViBScz extends AppCompatActivity {

    /**
     * Intent extra key for the device name. onCreate shows the name in textViewName, and that text
     * picks the settings column and decides whether the outside-channel radio buttons stay
     * visible.
     */
    public static final String EXTRA_NAME = "android.aviles.bletutorial.Activity_BTLE_Services" + ".NAME";
    public static final String EXTRA_ADDRESS = "android.aviles.bletutorial.Activity_BTLE_Services" + ".ADDRESS";


    /**
     * Horizontal step between samples, kept as text. The worker parses it on every graph frame, so
     * it must hold a number by the time keyGraph is set; point i of a series is placed at i * Dx
     * in both modes.
     */
    public static String Dx = "";
    /**
     * Parsed into freqSVC only when a waveform frame is drawn, and passed on to the CSV export.
     */
    public static String Freq = "";
    /**
     * 1 while a measurement runs: set by the play tap and cleared by the stop tap and by
     * onDestroy. The graph-type toggle and the CSV save do nothing while it is 1.
     */
    public static int onprocess;
    /**
     * onCreate sets it to 1 and onDestroy sets it to 0.
     */
    public static int keyOfFirstConnection = 1;

    /**
     * Sample buffer of numbers as text, laid out channel after channel. The worker, onDestroy and
     * the stop branch lock it while reading or clearing. The worker clears it after every frame,
     * so each frame starts from an empty buffer.
     */
    public static ArrayList<String> array_for_indication_for_graph = new ArrayList<>();
    public static byte[] DATA_FROM_READING_VIB_LOCAL = new byte[0];
    /**
     * Gate for taps: at 1 the settings, play and collapse taps act. The play tap sets it to 0 for
     * the run, and a message to handler sets it back to 1.
     */
    public static int activate_buttons = 1;

    public static int form_or_specter=1;
    /**
     * Per-channel multipliers applied to every parsed sample before plotting; in waveform mode
     * they are also stored as text in scales for the CSV. A value of 0 draws that channel as a
     * flat line.
     */
    public static float COEF_ViB1 = 0;
    public static float COEF_ViB2 = 0;
    public static float COEF_ViB3 = 0;

    /**
     * Of these nine buffers, this class reads only local_byte_array_excess1, which update_machine
     * passes to Utils.getCoef to get the value compared with the 4.5 and 11.2 limits.
     */
    public static byte[] local_byte_array_freq11 = new byte[4];
    public static byte[] local_byte_array_freq12 =  new byte[4];
    public static byte[] local_byte_array_freq13 =  new byte[4];
    public static byte[] local_byte_array_rms1 =  new byte[4];
    public static byte[] local_byte_array_rms2 =  new byte[4];
    public static byte[] local_byte_array_rms3 =  new byte[4];
    public static byte[] local_byte_array_excess1 =  new byte[4];
    public static byte[] local_byte_array_excess2 =  new byte[4];
    public static byte[] local_byte_array_excess3 =  new byte[4];

    /**
     * 0 while the graph is shown and 1 while it is hidden; set only by onTextViewButtonClick.
     */
    static int plus = 0;


    int firstWriteHandled = 0;
    /**
     * Worker created with the activity. A Java Thread can be started only once, so on a later play
     * tap start() throws and a new sczSlavery is started instead.
     */
    sczSlavery threadMy = new sczSlavery();
    boolean button_locker = true;

    // анимация
    private Context context_local;
    private ImageView turn_machine;
    private Animation rotation;
    /**
     * Which machine animation is showing: 0 normal rotation, 1 slow turn, 2 blinking.
     * update_machine compares against it so that an animation already running is not restarted on
     * every text update.
     */
    private int Status_of_bearing = 0;

    /**
     * Raw bytes of the latest non-graph update; the worker turns them into a string with
     * Utils.hexToString and reads velocity and battery level from that string.
     */
    public static byte[] valueFunction = null;
    /**
     * Request flag for one graph frame. The worker clears it before drawing; volatile so the
     * worker thread sees a write made on another thread.
     */
    public static volatile boolean keyGraph = false;
    /**
     * Request flag for one text update (velocity, battery, animation), cleared by the worker
     * before handling it; volatile for the same cross-thread visibility.
     */
    public static volatile boolean keyWithoutGraph = false;

    DBHelper dbHelper;

    int descriptorKey = 0;

    /**
     * Keeps the worker loop alive. volatile because the UI thread clears it on stop and in
     * onDestroy while the worker reads it; the play tap sets it true before starting the thread,
     * otherwise the new loop would end at once.
     */
    private volatile boolean repeat = true;
    /**
     * The worker handles its flags only while this is 1; the stop tap sets 0 and the play tap sets
     * 1.
     */
    private volatile int canIStart = 1;

    public static int checkedToggle = 0;

    /**
     * Upper Y bound shared across frames. During a run it only grows, and the play tap resets it
     * to 0.2. Example: spectrum peaks of 4.0 then 2.0 give 5.0 then 2.5, so the axis stays at 5.0.
     */
    public static double maxYGraph = 0.2;
    public static int currentGraphType = 1; //1 - Спектр ; 2 - Форма
    /**
     * Measurement type from the settings database. It decides how many channels each frame reads
     * and draws, the volt or mm/s axis title, and byte 20 of the start command. It starts as
     * INSIDE.
     */
    public static MeasurementTypesViB currentType = MeasurementTypesViB.INSIDE;

    /**
     * Values collected during a run; every waveform frame copies them into the CSV lists and then
     * empties them.
     */
    public static ArrayList<String> arrayOfRms = new ArrayList<>();
    public static ArrayList<String> arrayOfFreq = new ArrayList<>();

    /**
     * Snapshot handed to the CSV export, replaced on each waveform frame.
     */
    public static ArrayList<String> arrayOfRmsCSV = new ArrayList<>();
    public static ArrayList<String> arrayOfFreqCSV = new ArrayList<>();

    /**
     * Settings database and cursor kept between calls. onCreate and onResume each close the
     * previous pair before opening a new one; being static, the pair outlives one activity
     * instance.
     */
    static SQLiteDatabase db;
    static Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Static state shared with MainActivity and ActivityBTLEServicesViBMods is reset every
        // time this screen is created.
        MainActivity.ON_MAIN = 1;
        ActivityBTLEServicesViBScz.keyOfFirstConnection = 1;
        ActivityBTLEServicesViBMods.isBalancing = 0;
        super.onCreate(savedInstanceState);
        // The screen opens in spectrum mode with taps enabled, whatever a previous instance left
        // in these statics.
        activate_buttons = 1;
        currentGraphType = 1;
        dbHelper = new DBHelper(this);
        setContentView(R.layout.activity_btle_vib_scz);
        final String nameDevice = getIntent().getStringExtra(EXTRA_NAME);
        TextView textViewName = findViewById(R.id.textViewName);
        textViewName.setText(nameDevice);

        context_local = this;
        turn_machine = findViewById(R.id.turn_machine);
        // Endless 1000 ms rotation, the state 0 animation; blinker and slow wrap the same view for
        // states 2 and 1.
        rotation = AnimationUtils.loadAnimation(this, R.anim.rotate);// задаем параметры анимации
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setDuration(1000);
        Status_of_bearing = 0;
        blinker = new ViewBlinker(turn_machine);
        slow = new ViewSlowTurn(turn_machine);
        turn_machine.startAnimation(rotation);

        GraphView graph_vib1 = findViewById(R.id.graph_vib1);

        graph_vib1.getGridLabelRenderer().setHorizontalLabelsColor(Color.rgb(0, 68, 173));
        graph_vib1.getGridLabelRenderer().setVerticalLabelsColor(Color.rgb(0, 68, 173));

        GridLabelRenderer gridLabelRenderer = graph_vib1.getGridLabelRenderer();
        gridLabelRenderer.setLabelsSpace(10);
        gridLabelRenderer.setPadding(50);

        gridLabelRenderer.setTextSize(25f);
        gridLabelRenderer.setLabelVerticalWidth(25);
        gridLabelRenderer.setLabelHorizontalHeight(25);

        // Spectrum titles are the defaults. The worker switches the vertical title to volts for
        // MARKER, and onChangeGraphClicked switches the horizontal title between Гц and Сек.
        gridLabelRenderer.setVerticalAxisTitle("мм/с");
        gridLabelRenderer.setHorizontalAxisTitle("Гц");
        gridLabelRenderer.setVerticalAxisTitleTextSize(45);
        gridLabelRenderer.setHorizontalAxisTitleTextSize(45);
        gridLabelRenderer.setVerticalAxisTitleColor(Color.rgb(0, 68, 173));
        gridLabelRenderer.setHorizontalAxisTitleColor(Color.rgb(0, 68, 173));


        // Zoom and scroll are enabled on both axes; the worker sets scrolling again before each
        // frame.
        graph_vib1.getViewport().setScalable(true);
        graph_vib1.getViewport().setScalableY(true);
        graph_vib1.getViewport().setScrollable(true);
        graph_vib1.getViewport().setScrollableY(true);

        // Only names containing "ViB-4" keep the two outside-channel buttons. Other devices hide
        // and disable them, leaving radioButtonInside as the only choice.
        if (!nameDevice.contains("ViB-4")) {
            RadioButton buttonOutside1 = findViewById(R.id.radioOutside1);
            RadioButton buttonOutside2 = findViewById(R.id.radioOutside2);
            buttonOutside1.setClickable(false);
            buttonOutside2.setClickable(false);
            buttonOutside1.setVisibility(View.GONE);
            buttonOutside2.setVisibility(View.GONE);
        }


        Log.d("My", "BATTERY: " + ActivityBTLEServicesViBMods.EXTRA_BATTERY);
        // EXTRA_BATTERY is text, and Integer.parseInt throws for anything that is not a whole
        // number, so it must hold one when this screen opens.
        batteryCheck(Integer.parseInt(ActivityBTLEServicesViBMods.EXTRA_BATTERY));


        if (cursor != null) { cursor.close(); db.close(); } // the ones read last time are replaced below
        // When the settings database does not exist yet, it is opened writable and INSIDE is
        // stored for this device name before the query runs.
        boolean databaseExists = DBHealperSettingViB.databaseExists(getApplicationContext(), "data_of_setting_ViB");
        DBHealperSettingViB dbHealper_data_with_mac = new DBHealperSettingViB(this);
        if (databaseExists) {
            db = dbHealper_data_with_mac.getReadableDatabase();
        } else {
            db = dbHealper_data_with_mac.getWritableDatabase();
            DBHealperSettingViB.updateOrInsertMeasurementType(db, 0, MeasurementTypesViB.INSIDE, (String) textViewName.getText());
        }
        // Reads the three per-model type columns from every row. When there are several rows, the
        // last row processed decides currentType.
        cursor = db.query("data_of_setting_ViB",
                new String[]{"MEAS_TYPE_VIB_1", "MEAS_TYPE_VIB_2", "MEAS_TYPE_VIB_4"},
                null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                String typeString = cursor.getString(cursor.getColumnIndex("MEAS_TYPE_VIB_1"));
                // Null or empty columns count as INSIDE.
                if (typeString == null || typeString.isEmpty()) {
                    typeString = "INSIDE";
                }
                String typeString2 = cursor.getString(cursor.getColumnIndex("MEAS_TYPE_VIB_2"));
                if (typeString2 == null || typeString2.isEmpty()) {
                    typeString2 = "INSIDE";
                }
                String typeString4 = cursor.getString(cursor.getColumnIndex("MEAS_TYPE_VIB_4"));
                if (typeString4 == null || typeString4.isEmpty()) {
                    typeString4 = "INSIDE";
                }
                String nameOfDevice = String.valueOf(textViewName.getText());
                // The shown name picks the column: ViB-1 uses MEAS_TYPE_VIB_1, ViB-2 uses _2,
                // ViB-4 uses _4, and any other name gives "" and falls through to INSIDE. Example:
                // "ViB-2" with MEAS_TYPE_VIB_2 = "OUTSIDE_1_2" gives OUTSIDE_1_2.
                switch (nameOfDevice) {
                    case "ViB-1":
                        break;
                    case "ViB-2":
                        typeString = typeString2;
                        break;
                    case "ViB-4":
                        typeString = typeString4;
                        break;
                    default:
                        typeString = "";
                }
                // Matching is exact; any text not listed, including "INSIDE" and "", becomes
                // INSIDE.
                switch (typeString) {
                    case "OUTSIDE_1_2_MARKER":
                        currentType = MeasurementTypesViB.OUTSIDE_1_2_MARKER;
                        break;
                    case "OUTSIDE_1_2":
                        currentType = MeasurementTypesViB.OUTSIDE_1_2;
                        break;
                    case "OUTSIDE_2_MARKER":
                        currentType = MeasurementTypesViB.OUTSIDE_2_MARKER;
                        break;
                    case "OUTSIDE_1_MARKER":
                        currentType = MeasurementTypesViB.OUTSIDE_1_MARKER;
                        break;
                    case "OUTSIDE_1":
                        currentType = MeasurementTypesViB.OUTSIDE_1;
                        break;
                    case "OUTSIDE_2":
                        currentType = MeasurementTypesViB.OUTSIDE_2;
                        break;
                    case "INSIDE_MARKER":
                        currentType = MeasurementTypesViB.INSIDE_MARKER;
                        break;
                    case "MARKER":
                        currentType = MeasurementTypesViB.MARKER;
                        break;
                    default:
                        currentType = MeasurementTypesViB.INSIDE;
                        break;
                }
            } while (cursor.moveToNext());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("My", "DESTROY send");
        // Cleared before the permission checks, so it is reset even when they return early.
        ActivityBTLEServicesViBMods.firstWriteHandled = 0;
        byte[] signal;
        try {
            // API 31 and later checks BLUETOOTH_CONNECT, and older versions check BLUETOOTH. A
            // denied permission returns early and skips everything below, including the state
            // reset.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                    return;
            } else {
                if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
                    return;
            }
            // Same two-byte command as the stop branch of onBatbuttonClick. From API 33 the value
            // goes straight into writeCharacteristic; earlier, value and write type are set on the
            // characteristic first. Any exception is logged and the teardown goes on.
            signal = new byte[]{0x02, 0x00};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_1, signal, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            } else {
                ActivityBTLEServicesViBMods.characteristic_1.setValue(signal);
                ActivityBTLEServicesViBMods.characteristic_1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_1);
            }
            try {
                // Blocks the UI thread for 150 ms after the write is queued, before the state
                // reset below.
                Thread.sleep(150);
            } catch (InterruptedException e) {
                Log.d("My", "To short time");
            }
        } catch (Exception ex) {
            Log.d("My", "GET ONDESTROY ERROR");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                return;
        } else {
            if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
                return;
        }
        // The worker is ended through repeat; its loop does not check the interrupt flag, so the
        // interrupt below does not stop it.
        keyOfFirstConnection = 0;
        repeat = false;
        descriptorKey = 0;
        GraphView graph_vib1 = findViewById(R.id.graph_vib1);
        graph_vib1.removeAllSeries();

        try {
            threadMy.interrupt();
        } catch (Exception e) {
        }
        // Drops pending handler messages so the buttons are not re-enabled after destroy.
        handler.removeMessages(0);

        activate_buttons = 0;

        ActivityBTLEServicesViBMods.index = 0;
        ActivityBTLEServicesViBMods.firstWriteHandled = 0;
        onprocess = 0;
        // Locked so the clear cannot run while the worker is reading a frame.
        synchronized (array_for_indication_for_graph) { array_for_indication_for_graph.clear(); }
        ActivityBTLEServicesViBMods.array_for_indication.clear();
        ActivityBTLEServicesViBMods.last_package = 0;
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        finish();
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
     * Worker thread: it loops while repeat is true and, when canIStart is 1, handles at most one
     * graph request and one text request per pass. Each flag is cleared before its work, so a
     * request arriving while a frame is drawn sets it again and is handled on the next pass. The
     * loop has no sleep or wait between passes.
     */
    public class sczSlavery extends Thread {
        @Override
        public void run() {

            while (repeat) {
            if (canIStart == 1)
            {
                if (keyGraph) {
                    Log.d("My", "OnCharChanged 3333 DRAW");
                    keyGraph = false;
                    // handler_rms gets an empty message at the start of every graph frame.
                    handler_rms.sendEmptyMessage(0);
                    // The view is only looked up here; every change to it goes through a
                    // runOnUiThread post.
                    GraphView graph_vib1 = findViewById(R.id.graph_vib1);
                    // The graph is changed only on the UI thread; these posts run there in order.
                    runOnUiThread(() -> {
                    graph_vib1.getViewport().setScrollable(true);
                    graph_vib1.getViewport().setScrollableY(true);
                    graph_vib1.removeAllSeries();
                    });
                    // Series are filled on the worker thread and handed to the graph later, in a
                    // post.
                    LineGraphSeries<DataPoint> data_ViB1 = new LineGraphSeries<DataPoint>();
                    data_ViB1.setColor(Color.rgb(255, 125, 0));
                    LineGraphSeries<DataPoint> data_ViB2 = new LineGraphSeries<DataPoint>();
                    data_ViB2.setColor(Color.rgb(0, 68, 173));
                    LineGraphSeries<DataPoint> data_ViB3 = new LineGraphSeries<DataPoint>();
                    data_ViB3.setColor(Color.rgb(198, 195, 181));
                    // MARKER labels the vertical axis in volts; every other type uses mm/s.
                    runOnUiThread(() -> {
                    if (currentType == MeasurementTypesViB.MARKER) {
                         graph_vib1.getGridLabelRenderer().setVerticalAxisTitle("В");
                    } else {
                         graph_vib1.getGridLabelRenderer().setVerticalAxisTitle("мм/с");
                    }
                    });

                    // Spectrum mode reads 401 values per channel from the shared buffer: channel 1
                    // at 0..400, channel 2 at 401..801, channel 3 at 802..1202. The buffer must
                    // hold at least 401 entries, because a read failure on channel 1 is not caught
                    // and ends this thread.
                    // Held while the buffer is read, so a stop or onDestroy clears it only between frames.
                    synchronized (array_for_indication_for_graph) {
                    // The mode is read when the frame is drawn. With an empty buffer neither
                    // branch runs, but the clear below still does.
                    if ( currentGraphType == 1 && !array_for_indication_for_graph.isEmpty()) {
                        double[] data_1 = new double[401];
                        double[] data_2 = new double[401];
                        double[] data_3 = new double[401];
                        for (int i = 0; i < 401; i++) {
                            data_1[i] = Double.parseDouble(array_for_indication_for_graph.get(i)) * COEF_ViB1;
                            Log.d("My", "COEF_ViB1: " + COEF_ViB1);
                            // These five types also read channel 2 at offset 401; a missing or
                            // unparsable entry gives 0 for that point. Only OUTSIDE_1_2_MARKER
                            // also reads channel 3.
                            if (currentType == MeasurementTypesViB.OUTSIDE_1_2 ||
                                    currentType == MeasurementTypesViB.INSIDE_MARKER ||
                                    currentType == MeasurementTypesViB.OUTSIDE_1_MARKER ||
                                    currentType == MeasurementTypesViB.OUTSIDE_2_MARKER ||
                                    currentType == MeasurementTypesViB.OUTSIDE_1_2_MARKER) {
                                try {
                                    data_2[i] = Double.parseDouble(array_for_indication_for_graph.get(i + 401)) * COEF_ViB2;
                                } catch (Exception ex) {
                                    data_2[i] = Double.parseDouble("0.0") * COEF_ViB2;
                                }


                                if (currentType == MeasurementTypesViB.OUTSIDE_1_2_MARKER) {
                                    try {
                                        data_3[i] = Double.parseDouble(array_for_indication_for_graph.get(i + 802)) * COEF_ViB3;
                                    } catch (Exception ex) {
                                        data_3[i] = Double.parseDouble("0.0") * COEF_ViB3;
                                    }
                                }
                            }
                        }
                        // The Y bound uses channel 1 and, unless the type is INSIDE_MARKER,
                        // OUTSIDE_1_MARKER or OUTSIDE_2_MARKER, channel 2 too; for those three,
                        // channel 2 is rescaled to the bound instead.
                        double maxY = Arrays.stream(data_1).max().getAsDouble();

                        if (!(currentType == MeasurementTypesViB.INSIDE_MARKER ||
                                currentType == MeasurementTypesViB.OUTSIDE_1_MARKER ||
                                currentType == MeasurementTypesViB.OUTSIDE_2_MARKER)) {
                            maxY = Math.max(maxY, Arrays.stream(data_2).max().getAsDouble());
                        }

                        // 25% headroom, e.g. a peak of 4.0 gives 5.0; maxYGraph keeps the larger
                        // of this and every earlier frame of the run.
                        maxY = maxY + maxY / 4;
                        if (maxY > maxYGraph) {
                            maxYGraph = maxY;
                        }
                        Log.d("My", "data_3: " + Arrays.toString(data_1));
                        // Example: Dx "2.5" places point 400 at 1000 Hz. Points at 5000 or beyond
                        // are skipped, so Dx "20" keeps only indices 0 to 249.
                        double step_x = Double.parseDouble(Dx);
                        for (int i = 0; i < 401; i++) {
                            double step = i * step_x;
                            if (step < 5000) {
                                Log.d("My", "Step: " + step);
                                // appendData scrolls to the newest point and keeps at most 5000
                                // points, more than the 401 added here.
                                data_ViB1.appendData(new DataPoint(step, data_1[i]), true, 5000);
                                if (!(currentType == MeasurementTypesViB.INSIDE_MARKER ||
                                        currentType == MeasurementTypesViB.OUTSIDE_1_MARKER ||
                                        currentType == MeasurementTypesViB.OUTSIDE_2_MARKER)) {
                                    data_ViB2.appendData(new DataPoint(step, data_2[i]), true, 5000);
                                } else {
                                    // A marker channel is scaled so that its peak reaches
                                    // maxYGraph: a peak of 0.5 with maxYGraph 5.0 multiplies every
                                    // point by 10. The maximum is recomputed for each point.
                                    double max_of_data_2 = Arrays.stream(data_2).max().getAsDouble();
                                    data_ViB2.appendData(new DataPoint(step, data_2[i] * (maxYGraph / max_of_data_2)),
                                            true, 5000);
                                }
                                if (currentType == MeasurementTypesViB.OUTSIDE_1_2_MARKER) {
                                    double max_of_data_3 = Arrays.stream(data_3).max().getAsDouble();
                                    data_ViB3.appendData(new DataPoint(step, data_3[i] * (maxYGraph / max_of_data_3)),
                                            true, 5000);
                                } else {
                                    // For every type but OUTSIDE_1_2_MARKER, data_3 stays all
                                    // zeros; this series is filled but not added to the graph.
                                    data_ViB3.appendData(new DataPoint(step, data_3[i]), true, 5000);
                                }
                            }
                        }
                        // The post needs an effectively final value, and this copy fixes the bound
                        // at frame time even if maxYGraph changes before the post runs.
                        final double maxYShown = maxYGraph;
                        runOnUiThread(() -> {
                        // Fixed window: X from -20 to 1000, Y from 0 to maxYGraph; manual bounds
                        // keep the graph from rescaling to the data.
                        graph_vib1.getViewport().setMaxX(1000);
                        graph_vib1.getViewport().setMinX(-20);
                        graph_vib1.getViewport().setMaxX(1000);
                        graph_vib1.getViewport().setMinY(0);
                        graph_vib1.getViewport().setXAxisBoundsManual(true);
                        graph_vib1.getViewport().setYAxisBoundsManual(true);
                        graph_vib1.getViewport().setMaxY(maxYShown);
                        graph_vib1.getViewport().setMinimalViewport(-20, 1000, 0, maxYShown+20);
                        graph_vib1.addSeries(data_ViB1);
                        // Channel 1 is added in every frame; channel 2 only for the five listed
                        // types, channel 3 only for OUTSIDE_1_2_MARKER.
                        if (currentType == MeasurementTypesViB.OUTSIDE_1_2 ||
                                currentType == MeasurementTypesViB.INSIDE_MARKER ||
                                currentType == MeasurementTypesViB.OUTSIDE_1_MARKER ||
                                currentType == MeasurementTypesViB.OUTSIDE_2_MARKER ||
                                currentType == MeasurementTypesViB.OUTSIDE_1_2_MARKER) {
                            graph_vib1.addSeries(data_ViB2);
                            if (currentType == MeasurementTypesViB.OUTSIDE_1_2_MARKER) {
                                graph_vib1.addSeries(data_ViB3);
                            }
                        }
                        });
                    } else if (currentGraphType == 2 && !array_for_indication_for_graph.isEmpty()) {
                        // Waveform mode reads 1024 values per channel, at offsets 0, 1024 and
                        // 2048; as in spectrum mode, a failed read on channel 1 is not caught.
                        // dataSVC is replaced each frame with the raw strings, and slots of
                        // channels not read stay null.
                        double[] data_1 = new double[1024];
                        double[] data_2 = new double[1024];
                        double[] data_3 = new double[1024];
                        dataSVC = new String[3072];
                        for (int i = 0; i < 1024; i++) {
                            data_1[i] = Double.parseDouble(array_for_indication_for_graph.get(i)) * COEF_ViB1;
                            dataSVC[i] = array_for_indication_for_graph.get(i);
                            if (currentType == MeasurementTypesViB.OUTSIDE_1_2 ||
                                    currentType == MeasurementTypesViB.INSIDE_MARKER ||
                                    currentType == MeasurementTypesViB.OUTSIDE_1_MARKER ||
                                    currentType == MeasurementTypesViB.OUTSIDE_2_MARKER ||
                                    currentType == MeasurementTypesViB.OUTSIDE_1_2_MARKER) {
                                try {
                                    data_2[i] = Double.parseDouble(array_for_indication_for_graph.get(i + 1024)) * COEF_ViB2;
                                    dataSVC[i + 1024] = array_for_indication_for_graph.get(i + 1024);
                                } catch (Exception ex) {
                                    data_2[i] = Double.parseDouble("0.0") * COEF_ViB2;
                                    dataSVC[i + 1024] = "0.0";
                                }
                                if (currentType == MeasurementTypesViB.OUTSIDE_1_2_MARKER) {
                                    try {
                                        data_3[i] = Double.parseDouble(array_for_indication_for_graph.get(i + 2048)) * COEF_ViB3;
                                        dataSVC[i + 2048] = array_for_indication_for_graph.get(i + 2048);
                                    } catch (Exception ex) {
                                        data_3[i] = Double.parseDouble("0.0") * COEF_ViB3;
                                        dataSVC[i + 2048] = "0.0";
                                    }
                                }
                            }
                            // Refilled for every sample, so it ends the loop holding exactly the
                            // three current coefficients.
                            scales.clear();
                            scales.add(String.valueOf(COEF_ViB1));
                            scales.add(String.valueOf(COEF_ViB2));
                            scales.add(String.valueOf(COEF_ViB3));
                        }

                        double maxY = Arrays.stream(data_1).max().getAsDouble();
                        if (!(currentType == MeasurementTypesViB.INSIDE_MARKER ||
                                currentType == MeasurementTypesViB.OUTSIDE_1_MARKER ||
                                currentType == MeasurementTypesViB.OUTSIDE_2_MARKER)) {
                            maxY = Math.max(maxY, Arrays.stream(data_2).max().getAsDouble());
                        }

                        // Waveform mode adds 50% headroom instead, e.g. a peak of 4.0 gives 6.0.
                        // The axis runs from -maxYGraph to +maxYGraph, the largest maxY of the run.
                        maxY = maxY + maxY / 2;
                        if (maxY > maxYGraph) {
                            maxYGraph = maxY;
                        }
                        // Dx is also kept in dxCSV; a nonzero dxCSV is what lets onSaveSVCClick
                        // export.
                        double step_x = Double.parseDouble(Dx);
                        dxCSV = Double.parseDouble(Dx);
                        freqSVC = Double.parseDouble(Freq);
                        for (int i = 0; i < 1024; i++) {
                            double step = i * step_x;

                            // No 5000 cutoff on the step here; all 1024 points are added, under
                            // the 5000-point limit of appendData.
                            data_ViB1.appendData(new DataPoint(step, data_1[i]), true, 5000);
                            if (!(currentType == MeasurementTypesViB.INSIDE_MARKER ||
                                    currentType == MeasurementTypesViB.OUTSIDE_1_MARKER ||
                                    currentType == MeasurementTypesViB.OUTSIDE_2_MARKER)) {
                                data_ViB2.appendData(new DataPoint(step, data_2[i]), true, 5000);
                            } else {
                                double max_of_data_2 = Arrays.stream(data_2).max().getAsDouble();
                                data_ViB2.appendData(new DataPoint(step, data_2[i] * (maxYGraph / max_of_data_2)),
                                        true, 5000);
                            }
                            if (currentType == MeasurementTypesViB.OUTSIDE_1_2_MARKER) {
                                double max_of_data_3 = Arrays.stream(data_3).max().getAsDouble();
                                data_ViB3.appendData(new DataPoint(step, data_3[i] * (maxYGraph / max_of_data_3)),
                                        true, 5000);
                            } else {
                                data_ViB3.appendData(new DataPoint(step, data_3[i]), true, 5000);
                            }
                        }

                        final double maxYFrame = maxY, maxYShown = maxYGraph;
                        runOnUiThread(() -> {
                        // X runs from -0.05 to 0.35 s, and Y from -maxYGraph to +maxYGraph,
                        // because the second setMaxY with maxYShown replaces maxYFrame.
                        graph_vib1.getViewport().setMaxX(0.35);
                        graph_vib1.getViewport().setMinX(-0.05);
                        graph_vib1.getViewport().setMaxY(maxYFrame);
                        graph_vib1.getViewport().setMinY(-maxYShown);
                        graph_vib1.getViewport().setXAxisBoundsManual(true);
                        graph_vib1.getViewport().setYAxisBoundsManual(true);
                        graph_vib1.getViewport().setMaxY(maxYShown);
                        graph_vib1.getViewport().setMinimalViewport(-0.05, 0.35, -(maxYShown+5), maxYShown+0.2);
                        graph_vib1.addSeries(data_ViB1);

                        if (currentType == MeasurementTypesViB.OUTSIDE_1_2 ||
                                currentType == MeasurementTypesViB.INSIDE_MARKER ||
                                currentType == MeasurementTypesViB.OUTSIDE_1_MARKER ||
                                currentType == MeasurementTypesViB.OUTSIDE_2_MARKER ||
                                currentType == MeasurementTypesViB.OUTSIDE_1_2_MARKER) {
                            graph_vib1.addSeries(data_ViB2);

                            if (currentType == MeasurementTypesViB.OUTSIDE_1_2_MARKER) {
                                graph_vib1.addSeries(data_ViB3);
                            }

                        }
                        });

                        // Moves the collected values into the CSV lists and empties the live ones,
                        // so the next waveform frame exports only values gathered after this one.
                        // Spectrum frames leave all four lists as they are.
                        arrayOfFreqCSV.clear();
                        arrayOfRmsCSV.clear();
                        arrayOfFreqCSV.addAll(arrayOfFreq);
                        arrayOfRmsCSV.addAll(arrayOfRms);
                        arrayOfRms.clear();
                        arrayOfFreq.clear();
                        Log.d("My", "CLEARED FREQ");
                    }
                    // Cleared in both modes, and also when no branch matched, so the next frame
                    // waits for fresh data.
                    array_for_indication_for_graph.clear();
                    }
                }

                // Any exception while preparing the text update is swallowed and the loop carries
                // on.
                if (keyWithoutGraph) {
                    keyWithoutGraph = false;
                    try {

                        Log.d("My", "OnCharChanged 0000 DRAW");
                        final TextView velocity = findViewById(R.id.velocity_status1);
                        final ImageView battery_image_view1 = findViewById(R.id.batter);
                        String res = Utils.hexToString(valueFunction);
                        Log.d("My", "based: " + res);
                        Log.d("My", "valueFunction: " + Arrays.toString(valueFunction));
                        Log.d("My", "I GOT THAT: " + Arrays.toString(DATA_FROM_READING_VIB_LOCAL));
                        RadioButton radio0 =  findViewById(R.id.radioButtonInside);
                        RadioButton radio1 =  findViewById(R.id.radioOutside1);
                        RadioButton radio2 =  findViewById(R.id.radioOutside2);

                        Log.d("My", "Before");
                        Log.d("My", "After");
                        Log.d("My", "NUMBER of device: " + Utils.getNumberOfDevice(res));

                        // Whichever radio button is checked, the text comes from
                        // Utils.getvelocity1VIB with commas turned into dots, e.g. "1,25" becomes
                        // "V = 1.25 мм/с"; negative values are shown as 0.0. With none checked the
                        // text is left as it was.
                        runOnUiThread(() -> {
                            if (radio0.isChecked()) {
                                if (Double.parseDouble(Utils.getvelocity1VIB(res).replace(',', '.')) >= 0) {
                                    velocity.setText("V = " + Utils.getvelocity1VIB(res).replace(',', '.') + " мм/с");
                                } else {
                                    velocity.setText("V = 0.0" + " мм/с");
                                }

                            } else if (radio1.isChecked()) {
                                if (Double.parseDouble(Utils.getvelocity1VIB(res).replace(',', '.')) >= 0) {
                                    velocity.setText("V = " + Utils.getvelocity1VIB(res).replace(',', '.') + " мм/с");
                                } else {
                                    velocity.setText("V = 0.0" + " мм/с");
                                }
                            } else if (radio2.isChecked()) {
                                if (Double.parseDouble(Utils.getvelocity1VIB(res).replace(',', '.')) >= 0) {
                                    velocity.setText("V = " + Utils.getvelocity1VIB(res).replace(',', '.') + " мм/с");
                                } else {
                                    velocity.setText("V = 0.0" + " мм/с");
                                }
                            }
                            // The battery level from the same string updates the icon and
                            // EXTRA_BATTERY, which onCreate reads the next time the screen opens;
                            // update_machine then reads back the velocity text just set.
                            int bat = Utils.get_bat(res);
                            batteryCheck(bat);
                            ActivityBTLEServicesViBMods.EXTRA_BATTERY = String.valueOf(bat);
                            update_machine();
                        });
                    } catch (Exception ex) {
                    }
                }
            }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The graph is cleared and the measurement type re-read exactly as in onCreate, so a type
        // stored while the screen was paused, for example from the settings screen, applies to the
        // next run.
        GraphView graph_vib1 = findViewById(R.id.graph_vib1);
        graph_vib1.removeAllSeries();
        final TextView textViewName = findViewById(R.id.textViewName);
        if (cursor != null) { cursor.close(); db.close(); } // the ones read last time are replaced below
        boolean databaseExists = DBHealperSettingViB.databaseExists(getApplicationContext(), "data_of_setting_ViB");
        DBHealperSettingViB dbHealper_data_with_mac = new DBHealperSettingViB(this);
        if (databaseExists) {
            db = dbHealper_data_with_mac.getReadableDatabase();
        } else {
            db = dbHealper_data_with_mac.getWritableDatabase();
            DBHealperSettingViB.updateOrInsertMeasurementType(db, 0, MeasurementTypesViB.INSIDE, (String) textViewName.getText());
        }
        cursor = db.query("data_of_setting_ViB",
                new String[]{"MEAS_TYPE_VIB_1", "MEAS_TYPE_VIB_2", "MEAS_TYPE_VIB_4"},
                null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                String typeString = cursor.getString(cursor.getColumnIndex("MEAS_TYPE_VIB_1"));
                if (typeString == null || typeString.isEmpty()) {
                    typeString = "INSIDE";
                }
                String typeString2 = cursor.getString(cursor.getColumnIndex("MEAS_TYPE_VIB_2"));
                if (typeString2 == null || typeString2.isEmpty()) {
                    typeString2 = "INSIDE";
                }
                String typeString4 = cursor.getString(cursor.getColumnIndex("MEAS_TYPE_VIB_4"));
                if (typeString4 == null || typeString4.isEmpty()) {
                    typeString4 = "INSIDE";
                }
                String nameOfDevice = String.valueOf(textViewName.getText());
                switch (nameOfDevice) {
                    case "ViB-1":
                        break;
                    case "ViB-2":
                        typeString = typeString2;
                        break;
                    case "ViB-4":
                        typeString = typeString4;
                        break;
                    default:
                        typeString = "";
                }
                switch (typeString) {
                    case "OUTSIDE_1_2_MARKER":
                        currentType = MeasurementTypesViB.OUTSIDE_1_2_MARKER;
                        break;
                    case "OUTSIDE_1_2":
                        currentType = MeasurementTypesViB.OUTSIDE_1_2;
                        break;
                    case "OUTSIDE_2_MARKER":
                        currentType = MeasurementTypesViB.OUTSIDE_2_MARKER;
                        break;
                    case "OUTSIDE_1_MARKER":
                        currentType = MeasurementTypesViB.OUTSIDE_1_MARKER;
                        break;
                    case "OUTSIDE_1":
                        currentType = MeasurementTypesViB.OUTSIDE_1;
                        break;
                    case "OUTSIDE_2":
                        currentType = MeasurementTypesViB.OUTSIDE_2;
                        break;
                    case "INSIDE_MARKER":
                        currentType = MeasurementTypesViB.INSIDE_MARKER;
                        break;
                    case "MARKER":
                        currentType = MeasurementTypesViB.MARKER;
                        break;
                    default:
                        currentType = MeasurementTypesViB.INSIDE;
                        break;
                }
            } while (cursor.moveToNext());
        }

    }

    /**
     * Отображение иконки уровня заряда батареи.
     * @param bat Уровень заряда
     */
    public void batteryCheck(int bat) {
        // Thresholds are checked from the top: above 100 the charging icon, 91 to 100 full, 77 to
        // 90 six bars, and so on down to 7 to 20 with one bar. Example: 50 gives four bars. Values
        // of 6 or less leave the current icon unchanged.
        final ImageView battery_image_view = findViewById(R.id.batter);
        if (bat > 100) {
            battery_image_view.setImageResource(R.drawable.baseline_battery_charging_full_24);
            Log.d("My", "bat > 100");
        }
        else if (bat > 90) {
            battery_image_view.setImageResource(R.drawable.baseline_battery_full_24);
            Log.d("My", "bat > 90");
        }
        else if (bat > 76) {
            battery_image_view.setImageResource(R.drawable.baseline_battery_6_bar_24);
            Log.d("My", "bat > 76");
        }
        else if (bat > 62) {
            battery_image_view.setImageResource(R.drawable.baseline_battery_5_bar_24);
            Log.d("My", "bat > 62");
        }
        else if (bat > 48) {
            battery_image_view.setImageResource(R.drawable.baseline_battery_4_bar_24);
            Log.d("My", "bat > 48");
        }
        else if (bat > 34) {
            battery_image_view.setImageResource(R.drawable.baseline_battery_3_bar_24);
            Log.d("My", "bat > 34");
        }
        else if (bat > 20) {
            battery_image_view.setImageResource(R.drawable.baseline_battery_2_bar_24);
            Log.d("My", "bat > 20");
        }
        else if (bat > 6) {
            battery_image_view.setImageResource(R.drawable.baseline_battery_1_bar_24);
            Log.d("My", "bat > 6");
        }
    }

    /**
     * Launcher for the settings screen, registered as a field initializer because AndroidX needs
     * registration before the activity is started. Its result is ignored; onResume re-reads the
     * stored settings.
     */
    ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
            }

    );

    /**
     * Обновление анимации состояния оборудования.
     */
    public void update_machine() {
        // Velocity is read back from the TextView, e.g. "V = 3.10 мм/с" gives "3.10"; text that
        // does not reduce to a number makes Float.parseFloat throw.
        TextView velocity_status1 = findViewById(R.id.velocity_status1);
        String velocity_text = velocity_status1.getText().toString();
        velocity_text = velocity_text.replace(",", ".");

        velocity_text = velocity_text.replace("V = ", "");
        velocity_text = velocity_text.split(" ")[0];

        float velocity = Float.parseFloat(velocity_text);
        float acceleration = Utils.getCoef(local_byte_array_excess1);
        // Velocity under 2.8 restarts the normal rotation even when it already runs. Otherwise
        // acceleration decides: above 11.2 blinking (state 2), 4.5 to 11.2 slow turn (state 1),
        // under 4.5 back to rotation. Example: velocity 3.0 and acceleration 7.0 start the slow
        // turn; the same values next time change nothing.
        if (velocity < 2.8) {
            blinker.stopBlinking();
            slow.stopTurning();
            turn_machine.setVisibility(View.VISIBLE);
            rotation = AnimationUtils.loadAnimation(context_local, R.anim.rotate);
            turn_machine.startAnimation(rotation);
            Status_of_bearing = 0;
        }
        else if (acceleration > 11.2) {
            if (Status_of_bearing != 2) {
                turn_machine.clearAnimation();
                slow.stopTurning();
                turn_machine.setVisibility(View.VISIBLE);
                blinker.startBlinking();
                Status_of_bearing = 2;
            }
        }
        else if (acceleration >= 4.5 && acceleration <= 11.2) {
            if (Status_of_bearing != 1) {
                turn_machine.clearAnimation();
                blinker.stopBlinking();
                turn_machine.setVisibility(View.VISIBLE);
                slow.startTurning();
                Status_of_bearing = 1;
            }
        }
        else if (acceleration < 4.5 && Status_of_bearing != 0) {
            blinker.stopBlinking();
            slow.stopTurning();
            turn_machine.setVisibility(View.VISIBLE);
            rotation = AnimationUtils.loadAnimation(context_local, R.anim.rotate);
            turn_machine.startAnimation(rotation);
            Status_of_bearing = 0;
        }
    }

    /**
     * Runs on the main looper: any message re-enables the back and play buttons and sets
     * activate_buttons to 1. onDestroy drops pending messages with what 0.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            ImageButton imageButtonBack = findViewById(R.id.button_back);
            ImageButton imageButton_vib = findViewById(R.id.button_vib);
            imageButtonBack.setClickable(true);
            imageButton_vib.setClickable(true);
            activate_buttons = 1;
        }
    };

    /**
     * Main-looper handler that the worker messages at the start of every graph frame; it only
     * looks up fmaxSpecter.
     */
    @SuppressLint("HandlerLeak")
    Handler handler_rms = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            final TextView fmaxSpecter = findViewById(R.id.fmaxSpecter);
        }
    };

    /**
     * Нажатие на кнопку настроек.
     * @param view По нажатию.
     */
    public void onSettingButtonClicked(View view) {
        // Opens settings only while taps are enabled, setting isSettingMenu first.
        if (activate_buttons == 1) {
            ActivityBTLEServicesViBMods.isSettingMenu = true;
            Intent _settingScreen = new Intent(this, SettingViBScz.class);
            mStartForResult.launch(_settingScreen);
        }
    }

    /**
     * Animation helpers for turn_machine, created in onCreate: blinker for state 2, slow for state
     * 1.
     */
    ViewBlinker blinker;
    ViewSlowTurn slow;

    public void onChangeGraphClicked(View view) {
        final TextView fmaxSpecter = findViewById(R.id.fmaxSpecter);
        final GraphView graph_vib1 = findViewById(R.id.graph_vib1);
        ImageButton saveSVC = findViewById(R.id.saveSVC);
        // Switches mode only when no run is going. The new mode applies to the next play tap,
        // through byte 4 of the command, and to the frames drawn; nothing is redrawn here. The
        // save button is shown only in waveform mode.
        if (onprocess != 1) {
            GridLabelRenderer gridLabelRenderer = graph_vib1.getGridLabelRenderer();
            if (currentGraphType == 1) {
                saveSVC.setVisibility(View.VISIBLE);
                fmaxSpecter.setText("Сигнал");
                currentGraphType = 2;
                gridLabelRenderer.setHorizontalAxisTitle("Сек");

            } else if (currentGraphType == 2) {
                saveSVC.setVisibility(View.GONE);
                fmaxSpecter.setText("Спектр");
                currentGraphType = 1;
                gridLabelRenderer.setHorizontalAxisTitle("Гц");
            }
        }
    }

    /**
     * Stays 0 until the first waveform frame is drawn, which keeps onSaveSVCClick from exporting
     * before then.
     */
    double dxCSV = 0;
    double freqSVC = 0;

    /**
     * The three channel coefficients as text, written by waveform frames for the CSV.
     */
    ArrayList<String> scales = new ArrayList<>();

    /**
     * Raw waveform strings of the last frame, 1024 per channel.
     */
    String[] dataSVC = new String[3072];

    public void onSaveSVCClick(View view) {
        // Exports only when idle and after a waveform frame; a failure is logged and nothing is
        // shown to the user.
        if (onprocess != 1 && dataSVC.length > 0 && dxCSV != 0) {
            try {
                CsvHelper.saveArrayToCsv(context_local, String.valueOf(dxCSV), String.valueOf(freqSVC), dataSVC, arrayOfRmsCSV, arrayOfFreqCSV, scales);
            } catch(Exception ex) {
                ex.printStackTrace();
                Log.d("My", "Cannot save CSV");
            }
        }
    }


    public void onBatbuttonClick(View view) {
        // Stop branch: play icon back, run flags cleared, radio buttons and back button made
        // clickable again.
        if (onprocess == 1) {
            ImageButton imageButton_vib = findViewById(R.id.button_vib);
            imageButton_vib.setImageResource(R.drawable.baseline_play_arrow_24);
            ActivityBTLEServicesViBMods.firstWriteHandled = 0;
            // repeat and canIStart are cleared so the worker leaves its loop; the interrupt below
            // alone would not stop it.
            repeat = false;
            onprocess = 0;
            canIStart = 0;
            ActivityBTLEServicesViBMods.secondStopper = 1;
            activate_buttons = 0;
            findViewById(R.id.button_back).setClickable(true);
            RadioButton radio0 =  findViewById(R.id.radioButtonInside);
            RadioButton radio1 =  findViewById(R.id.radioOutside1);
            RadioButton radio2 =  findViewById(R.id.radioOutside2);
            radio0.setClickable(true);
            radio1.setClickable(true);
            radio2.setClickable(true);

            try {
                threadMy.interrupt();
            } catch (Exception e) {
            }

            // With the permission denied, the method returns after the UI reset but before the
            // write and before the buffers are cleared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                    return;
            } else {
                if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
                    return;
            }
            Log.d("My", "TRYING STOOOOP");
            // Same two-byte command that onDestroy writes.
            byte[] signal = new byte[]{0x02, 0x00};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_1, signal, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            } else {
                ActivityBTLEServicesViBMods.characteristic_1.setValue(signal);
                ActivityBTLEServicesViBMods.characteristic_1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_1);
            }

            ActivityBTLEServicesViBMods.index = 0;
            onprocess = 0;
            synchronized (array_for_indication_for_graph) { array_for_indication_for_graph.clear(); }
            ActivityBTLEServicesViBMods.array_for_indication.clear();
            ActivityBTLEServicesViBMods.last_package = 0;
            // Set to 1 on stop and to 0 on start.
            ActivityBTLEServicesViBMods.shouldViBWakeUpping = 1;

        } else if (activate_buttons == 1) {
            boolean button_lock = true;
            // While the device is waking up (isViBWakeUpping not 0), the tap is run again 50 ms
            // later instead of spinning on the UI thread.
            while (button_lock) {

                // Counters in ActivityBTLEServicesViBMods, the buffers and maxYGraph are reset so
                // the new run starts empty with the axis back at 0.2.
                if (ActivityBTLEServicesViBMods.isViBWakeUpping == 0) {
                    ImageButton imageButton_vib = findViewById(R.id.button_vib);
                    imageButton_vib.setImageResource(R.drawable.baseline_pause_24);
                    button_lock = false;
                    ActivityBTLEServicesViBMods.shouldViBWakeUpping = 0;

                    ActivityBTLEServicesViBMods.firstWriteHandled = 0;
                    firstWriteHandled = 0;
                    maxYGraph = 0.2;
                    onprocess = 1;
                    button_locker = true;
                    ActivityBTLEServicesViBMods.index = 0;
                    ActivityBTLEServicesViBMods.quantity_of_packages = 0;
                    ActivityBTLEServicesViBMods.last_package = 0;
                    // Must be true before the worker starts, or its loop ends at once.
                    repeat = true;
                    canIStart = 1;

                    array_for_indication_for_graph.clear();
                    ActivityBTLEServicesViBMods.array_for_indication.clear();
                    arrayOfRms.clear(); arrayOfFreq.clear();

                    ImageButton imageButton_back = findViewById(R.id.button_back);
                    // Taps and measurement-type buttons stay locked for the run; a message to
                    // handler restores activate_buttons.
                    activate_buttons = 0;
                    RadioButton radio0 =  findViewById(R.id.radioButtonInside);
                    RadioButton radio1 =  findViewById(R.id.radioOutside1);
                    RadioButton radio2 =  findViewById(R.id.radioOutside2);
                    radio0.setClickable(false);
                    radio1.setClickable(false);
                    radio2.setClickable(false);

                    ActivityBTLEServicesViBMods.firstWriteHandled = 0;

                    // Bytes 0, 8 and 20 start at 1. Spectrum mode sets byte 4 to 0x05, and byte 20
                    // is replaced according to the type below; INSIDE keeps 0x01.
                    final byte[] signal = new byte[]{0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                            0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                            0x00, 0x00, 0x00, 0x00, 0x01};


                    if (currentGraphType == 1) {
                        signal[4] = 0x05;
                    }

                    // Each listed type writes its own value into byte 20, e.g. OUTSIDE_1_2 gives
                    // 0x06 and OUTSIDE_1 gives 0x02.
                    switch (currentType) {
                        case OUTSIDE_1_2_MARKER:
                            signal[20] = 0x0e;
                            break;
                        case OUTSIDE_1_2:
                            signal[20] = 0x06;
                            break;
                        case OUTSIDE_2_MARKER:
                            signal[20] = 0x0c;
                            break;
                        case OUTSIDE_1_MARKER:
                            signal[20] = 0x0a;
                            break;
                        case OUTSIDE_1:
                            signal[20] = 0x02;
                            break;
                        case OUTSIDE_2:
                            signal[20] = 0x04;
                            break;
                        case INSIDE_MARKER:
                            signal[20] = 0x09;
                            break;
                        case MARKER:
                            signal[20] = 0x08;
                            break;
                        default:
                            break;

                    }



                    Log.d("My", "Command: " + Arrays.toString(signal));
                    // The worker is started before the write, so it is already polling when data
                    // comes back. A thread that has run once makes start() throw
                    // IllegalThreadStateException, and a new sczSlavery is started in its place.
                    if (threadMy.isAlive()) {
                        threadMy.interrupt();
                    }
                    try {
                        threadMy.start();
                    } catch (Exception ex) {
                        new sczSlavery().start();
                    }
                    // With the permission denied, the method returns after the run state is set
                    // and the worker started, without writing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                            return;
                    } else {
                        if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
                            return;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_1, signal, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    } else {
                        ActivityBTLEServicesViBMods.characteristic_1.setValue(signal);
                        ActivityBTLEServicesViBMods.characteristic_1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_1);
                    }
                } else {
                    // Tries again in 50 ms and returns, ending the while loop; the later call
                    // re-checks onprocess and activate_buttons from scratch.
                    view.postDelayed(() -> onBatbuttonClick(view), 50);
                    return;
                }
            }
        }
    }

    /**
     * "+" means collapsed: a tap shows the graph, its title and imageButton2 and sets "-",
     * otherwise hides them with INVISIBLE so the layout keeps their space. It acts only while taps
     * are enabled.
     */
    public void onTextViewButtonClick(View view) {
        if (activate_buttons == 1) {
            TextView textViewButton = findViewById(R.id.textViewButton);
            TextView fmaxSpecter = findViewById(R.id.fmaxSpecter);
            ImageButton imageButton2 = findViewById(R.id.imageButton2);
            GraphView graph_vib1 = findViewById(R.id.graph_vib1);
            if (textViewButton.getText().equals("+")) {
                plus = 0;
                textViewButton.setText("-");
                fmaxSpecter.setVisibility(View.VISIBLE);
                graph_vib1.setVisibility(View.VISIBLE);
                imageButton2.setVisibility(View.VISIBLE);
            } else
            {
                plus = 1;
                textViewButton.setText("+");

                fmaxSpecter.setVisibility(View.INVISIBLE);
                graph_vib1.setVisibility(View.INVISIBLE);
                imageButton2.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Finishes with RESULT_OK whether or not a run is going; onDestroy then writes the two-byte
     * command and resets the shared state.
     */
    public void onbutton_backClicked(View view) {
        if (activate_buttons == 1 || activate_buttons == 0) {
            Log.d("My", "TRYING ESCAPE");
            Intent returnIntent = new Intent();
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }
}
