/*
 * Shows the GATT services of one BLE device and runs a measurement exchange with it; the device
 * name and address arrive in the launching Intent. onStart registers a broadcast receiver and
 * binds a GATT service component, and the binding callback connects to the address. The receiver
 * calls updateServices to rebuild the expandable list, updateCharacteristic to cache the third
 * service's characteristics and enable the buttons, and updateCharacteristicGraph to assemble
 * indication packets into one measurement. The shared state is the public static byte arrays,
 * which this class only reads and zeroes. The back button, onStop and onDestroy all run the same
 * shutdown sequence and then call finish.
 */
package ru.zenvevel.vib.ViB;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.bottomappbar.BottomAppBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import ru.zenvevel.vib.R;
import ru.zenvevel.vib.animations.ViewBlinker;
import ru.zenvevel.vib.animations.ViewSlowTurn;
import ru.zenvevel.vib.connection.BroadcastReceiverBTLEGATTViB;
import ru.zenvevel.vib.servicesActivity.ListAdapter_BTLE_Services;
import ru.zenvevel.vib.servicesActivity.Service_BTLE_GATT;
import ru.zenvevel.vib.utilites.Utils;

public class ActivityBTLEServicesViB extends AppCompatActivity {

    /**
     * Keys the launching activity must use for the device name and address; the address is handed
     * to connect once the service binds.
     */
    public static final String EXTRA_NAME = "android.aviles.bletutorial.Activity_BTLE_Services.NAME";
    public static final String EXTRA_ADDRESS = "android.aviles.bletutorial.Activity_BTLE_Services.ADDRESS";

    private ImageButton btn_scan;
    private TextView text_view_name;
    private ImageButton back_button;
    private ImageView image_view;
    private TextView iterations_text;
    private ImageView turn_machine;
    private Animation blinking;
    private Animation rotation;

    private BottomAppBar bottomAppBar;

    private CountDownTimer countDownTimer;

    private String name;
    private String address;

    private int key_based = 1;
    private int OnProcess = 0;
    private int AxisX = 0;
    private int Status_of_bearing = 0;
    private int is_wake_upping = 0;
    /**
     * Stays 1 until updateCharacteristic first runs; both button handlers do nothing while it is
     * 1, so they never index characteristics_ArrayList before it is set. OnProcess, AxisX and
     * is_wake_upping are only reset to 0 in this class.
     */
    private int key_of_first_connection = 1;

    private Service_BTLE_GATT mBTLE_Service;
    private boolean mBTLE_Service_Bound;
    private Intent mBTLE_Service_Intent;

    /**
     * Reset to 0 by both button handlers and every exit path.
     */
    public static int SWITCHED;

    /**
     * Raw payloads from the last read, notification and indication. Starting them empty makes the
     * length checks fail and the Arrays.fill calls do nothing until real data is stored.
     */
    public static  byte[] DATA_FROM_READING_VIB  = new byte[0];
    public static byte[] DATA_FROM_NOTIFICATIONS_VIB = new byte[0];
    public static byte[] DATA_FROM_INDICATIONS_VIB = new byte[0];

    private List<BluetoothGattCharacteristic> characteristics_ArrayList;
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattService service;
    /**
     * Set by the button handlers. CHARACTER_2 is the characteristic the polling runnable reads.
     */
    public static BluetoothGattCharacteristic CHARACTER;
    public static BluetoothGattCharacteristic CHARACTER_1;
    public static BluetoothGattCharacteristic CHARACTER_2;
    public static BluetoothGattCharacteristic CHARACTER_FOR_VIB_DATA;
    public static BluetoothGattCharacteristic characteristic_three;

    /**
     * The adapter holds this list and the map below as the same objects, so updateServices clears
     * and refills them rather than replacing them, and notifyDataSetChanged then shows the new
     * contents.
     */
    private ArrayList<BluetoothGattService> services_ArrayList;
    /**
     * Keyed by characteristic UUID string. A repeated UUID overwrites the earlier entry. The list
     * map below is keyed by service UUID string.
     */
    private HashMap<String, BluetoothGattCharacteristic> characteristics_HashMap;
    private HashMap<String, ArrayList<BluetoothGattCharacteristic>> characteristics_HashMapList;

    private BluetoothGatt mBluetoothGatt;
    ViewBlinker blinker;
    ViewSlowTurn slow;
    private ExpandableListView expandableListView;
    private ListAdapter_BTLE_Services expandableListAdapter;
    private BroadcastReceiverBTLEGATTViB mGattUpdateReceiver;

    private static final String TAG = ActivityBTLEServicesViB.class.getSimpleName();

    private static final int REQUEST_ENABLE_BT = 1;
    private static final int ACCESS_COARSE_LOCATION_REQUEST = 2;
    private static final int ACCESS_BLUETOOTH_SCAN_REQUEST = 3;
    private static final int ACCESS_BLUETOOTH_CONNECT_REQUEST = 4;
    private static final int ACCESS_FINE_LOCATION_REQUEST = 5;

    /**
     * Raw 5-character samples of the current measurement, capped at 1600. The graph list holds the
     * COEF-scaled strings with '.' as the decimal mark, and test_list holds the float values used
     * for the RMS, min and max.
     */
    private ArrayList<String> array_for_indication = new ArrayList<>();
    private ArrayList<String> array_for_indication_for_graph = new ArrayList<>();
    private ArrayList<String> array_shorts = new ArrayList<>();
    private ArrayList<Float> test_list = new ArrayList<>();
    /**
     * Number of the last data packet accepted. The next packet is taken only if its number is
     * exactly one higher.
     */
    private int last_package;

    /**
     * Measurement id taken from the header packet. Data packets that carry any other id are
     * ignored.
     */
    private int real_measurment;
    private int on_indication_help_cycle = 0;
    private int graph_was_drawn = 0;

    /**
     * Both button handlers set key_graph_local_vib to 0. When one_more_key is set to 1, the
     * polling runnable waits and then issues one read.
     */
    public static int key_graph_local_vib, key_for_data;
    public static int one_more_key;

    ArrayList<Float> list = new ArrayList<Float>();

    /**
     * Scale factor decoded from bytes 8 to 11 of the header packet and applied to every sample
     * when the measurement completes.
     */
    public static float COEF;

    /**
     * On bind, the binder is cast to the service's own binder type, and the activity is marked
     * bound before initialize runs. If initialize fails, the activity logs and finishes without
     * connecting. Otherwise it connects to the address taken from the Intent.
     */
    private ServiceConnection mBTLE_ServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            Service_BTLE_GATT.BTLeServiceBinder binder = (Service_BTLE_GATT.BTLeServiceBinder) iBinder;
            mBTLE_Service = binder.getService();
            mBTLE_Service_Bound = true;

            if (!mBTLE_Service.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
                return;
            }

            // Автоматическое подключение к девайсу
            mBTLE_Service.connect(address);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes updateServices skip its rebuild.
            mBTLE_Service = null;

            mBTLE_Service_Bound = false;
        }

    };


    boolean silly_key = true;

    /**
     * Counts calls to updateCharacteristicGraph.
     */
    int COUNTER = 0;

    /**
     * Spins without pause while checking one_more_key. The flag is cleared before the read, so
     * each time it is set to 1 only one read of CHARACTER_2 is issued, about 600 ms later. The
     * loop has no exit condition.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            while (true)
            {
                if (one_more_key == 1) {
                    try {
                        Thread.sleep(600);
                    } catch (InterruptedException ex) {
                        Log.d(TAG, "To short time");
                    }
                    one_more_key = 0;
                    mBTLE_Service.readCharacteristic(CHARACTER_2);
                }
            }
        }
    };

    private Thread thread_for_indications = new Thread(runnable);
    /**
     * Wires the list adapter to the shared collections and requests any missing runtime
     * permissions. A toast names each permission as it is requested.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_btle_services_vib_test);

        // Подтягивание данных с предыдущего Activity
        Intent intent = getIntent();
        name = intent.getStringExtra(EXTRA_NAME);
        address = intent.getStringExtra(EXTRA_ADDRESS);

        text_view_name = findViewById(R.id.textViewName);
        text_view_name.setText(name);

        // Установка кнопки "назад"
        back_button = findViewById(R.id.button_back);

        services_ArrayList = new ArrayList<>();
        characteristics_HashMap = new HashMap<>();
        characteristics_HashMapList = new HashMap<>();

        expandableListAdapter = new ListAdapter_BTLE_Services(this, services_ArrayList, characteristics_HashMapList);
        expandableListView = findViewById(R.id.expandableListView);
        expandableListView.setAdapter(expandableListAdapter);

        // BLUETOOTH_CONNECT is checked on every SDK level here, while fine location is requested
        // only on Android 12 (S) and later.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.BLUETOOTH_CONNECT},ACCESS_BLUETOOTH_CONNECT_REQUEST);
            Toast.makeText(getApplicationContext(), "BLUETOOTH_CONNECT",Toast.LENGTH_SHORT).show();
        }

        // Если нет доступа к местоположению - запрашиваем доступ к местоположению
        if (getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},ACCESS_COARSE_LOCATION_REQUEST);
            Toast.makeText(getApplicationContext(), "ACCESS_COARSE_LOCATION",Toast.LENGTH_SHORT).show();
        }


        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},ACCESS_FINE_LOCATION_REQUEST);
                Toast.makeText(getApplicationContext(), "ACCESS_FINE_LOCATION",Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Разворачиваем "Приемник" для работы фоновыми процессами (BTLE) и для BroadCast сообщений
        mGattUpdateReceiver = new BroadcastReceiverBTLEGATTViB(this);
        // Android 13 (TIRAMISU) and later need an explicit export flag for runtime receivers, so
        // the receiver is registered as not exported there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(mGattUpdateReceiver, Utils.makeGattUpdateIntentFilter(), RECEIVER_NOT_EXPORTED);
        else registerReceiver(mGattUpdateReceiver, Utils.makeGattUpdateIntentFilter());

        // Разворачиваем сервис для BTLE
        mBTLE_Service_Intent = new Intent(this, Service_BTLE_GATT.class);
        // Binding is asynchronous. connect runs later from onServiceConnected, not here.
        bindService(mBTLE_Service_Intent, mBTLE_ServiceConnection, BIND_AUTO_CREATE);

        // Also starting the service keeps it running after onStop unbinds, as Android keeps a
        // started service alive until it is stopped.
        startService(mBTLE_Service_Intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The receiver is unregistered before the service is unbound, and the shutdown runs after
     * both. Since finish is called at the end, leaving this screen in any way closes it.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Сначала отвязываем приемник и сервис
        unregisterReceiver(mGattUpdateReceiver);
        unbindService(mBTLE_ServiceConnection);
        mBTLE_Service_Intent = null;

        try {
            Arrays.fill(DATA_FROM_NOTIFICATIONS_VIB, (byte) 0);
            Arrays.fill(DATA_FROM_INDICATIONS_VIB, (byte) 0);
            BluetoothGattService for_listener_graph;

            List<BluetoothGattCharacteristic> characteristics;
            BluetoothGattCharacteristic check_power;
            BluetoothGattCharacteristic measurement;
            BluetoothGattCharacteristic acceleration;

            // The shutdown assumes the device's third service has at least four characteristics.
            // It turns off notifications on characteristics 3 and 0 and then writes an empty value
            // to characteristic 1. The 150 ms sleeps space the three GATT requests apart.
            for_listener_graph = service = services_ArrayList.get(2);
            characteristics = characteristics_ArrayList = for_listener_graph.getCharacteristics();
            check_power = characteristics.get(1);
            measurement = characteristics.get(3);
            acceleration = characteristics.get(0);
            mBTLE_Service.setCharacteristicNotification(measurement, false);

            try {
                Thread.sleep(150);
            } catch (InterruptedException ex) {
                Log.d(TAG, "To short time");
            }

            mBTLE_Service.setCharacteristicNotification(acceleration, false);

            try {
                Thread.sleep(150);
            } catch (InterruptedException ex) {
                Log.d(TAG, "To short time");
            }

            check_power.setValue(new byte[]{});
            mBTLE_Service.writeCharacteristic();

            try {
                Thread.sleep(150);
            } catch (InterruptedException ex) {
                Log.d(TAG, "To short time");
            }
        }
        catch (Exception ex)
        {

        }

        OnProcess = 0;
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        AxisX = 0;
        is_wake_upping = 0;
        SWITCHED = 0;
        finish();
    }

    /**
     * Runs the same shutdown as onStop after super.onDestroy. A failure is again swallowed so the
     * state resets still happen.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        try {
            Arrays.fill(DATA_FROM_NOTIFICATIONS_VIB, (byte) 0);
            Arrays.fill(DATA_FROM_INDICATIONS_VIB, (byte) 0);
            BluetoothGattService for_listener_graph;

            List<BluetoothGattCharacteristic> characteristics;
            BluetoothGattCharacteristic check_power;
            BluetoothGattCharacteristic measurement;
            BluetoothGattCharacteristic acceleration;

            for_listener_graph = service = services_ArrayList.get(2);
            characteristics = characteristics_ArrayList = for_listener_graph.getCharacteristics();
            check_power = characteristics.get(1);
            measurement = characteristics.get(3);
            acceleration = characteristics.get(0);
            mBTLE_Service.setCharacteristicNotification(measurement, false);

            try {
                Thread.sleep(150);
            } catch (InterruptedException ex) {
                Log.d(TAG, "To short time");
            }

            mBTLE_Service.setCharacteristicNotification(acceleration, false);

            try {
                Thread.sleep(150);
            } catch (InterruptedException ex) {
                Log.d(TAG, "To short time");
            }

            check_power.setValue(new byte[]{});
            mBTLE_Service.writeCharacteristic();

            try {
                Thread.sleep(150);
            } catch (InterruptedException ex) {
                Log.d(TAG, "To short time");
            }
        }
        catch (Exception ex)
        {

        }

        OnProcess = 0;
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        AxisX = 0;
        is_wake_upping = 0;
        SWITCHED = 0;
        finish();

   }



    // Обновление в списке сервисов
    public void updateServices()
    {
        // Does nothing while no service is bound. For example, 3 services with 4 characteristics
        // each give 3 list entries, 3 map-list entries and up to 12 UUID map entries.
        if(mBTLE_Service != null) {
            services_ArrayList.clear();
            characteristics_HashMap.clear();
            characteristics_HashMapList.clear();

            List<BluetoothGattService> gattServices = mBTLE_Service.getSupportedGattServices();
            for (BluetoothGattService gattService : gattServices) {
                services_ArrayList.add(gattService);

                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                ArrayList<BluetoothGattCharacteristic> characteristics = new ArrayList<>();

                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    characteristics_HashMap.put(gattCharacteristic.getUuid().toString(), gattCharacteristic);
                    characteristics.add(gattCharacteristic);
                }

                characteristics_HashMapList.put(gattService.getUuid().toString(), characteristics);
            }

            if (gattServices != null) {
                // The adapter is refreshed only when at least one service was found.
                if (gattServices.size() > 0) expandableListAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Caches the third service's characteristics into characteristics_ArrayList.
     * updateCharacteristicGraph and both buttons index into that list. The first call clears
     * key_of_first_connection, which enables the buttons.
     */
    public void updateCharacteristic()
    {
        expandableListAdapter.notifyDataSetChanged();
        Log.d(TAG, "Sended");

        BluetoothGattService for_listener_senser;
        List<BluetoothGattCharacteristic> characteristics;
        BluetoothGattCharacteristic measurement;

        for_listener_senser = service = services_ArrayList.get(2);
        characteristics = characteristics_ArrayList = for_listener_senser.getCharacteristics();
        measurement = characteristics.get(0);

        int length_of_answer = DATA_FROM_NOTIFICATIONS_VIB.length;

        if (key_of_first_connection == 1)
        {
            final Button start = findViewById(R.id.button_vib);
            key_of_first_connection = 0;
        }

    }


    /**
     * Expects characteristics_ArrayList to be set already, by updateCharacteristic or an exit
     * path, because it reads index 3 from it. Each indication is converted to a string and
     * classified by its measurement number and package number.
     */
    public void updateCharacteristicGraph()
    {
        expandableListAdapter.notifyDataSetChanged();


        COUNTER++;



        BluetoothGattCharacteristic measurement;

        measurement = characteristics_ArrayList.get(3);
        int length_of_answer = DATA_FROM_INDICATIONS_VIB.length;


        if (DATA_FROM_INDICATIONS_VIB.length != 0) {
            Log.d(TAG, Utils.hexToString(DATA_FROM_INDICATIONS_VIB));
            String answer = Utils.hexToString(DATA_FROM_INDICATIONS_VIB);
            Log.d(TAG, Integer.toString(Utils.get_number_of_package(answer)));
            Log.d(TAG, Integer.toString(Utils.get_number_of_measurment(answer)));

            // Measurement number 0 marks a header packet. It needs at least 12 bytes, since bytes
            // 8 to 11 are copied out to build COEF. It also resets last_package and clears all
            // three lists so a new measurement starts empty.
            if (Utils.get_number_of_measurment(answer) == 0) {
                byte[] bytes = new byte[4];

                for (int i = 0; i < 4; i++) {
                    bytes[i] = DATA_FROM_INDICATIONS_VIB[8 + i];
                    Log.d(TAG, Utils.hexToString(new byte[]{DATA_FROM_INDICATIONS_VIB[8 + i]}));
                }

                real_measurment = Utils.get_number_of_measurment_for_name(answer);
                Log.d(TAG, Integer.toString(Utils.get_number_of_measurment_for_name(answer)));
                COEF = Utils.getCoef(bytes);
                Log.d(TAG, Float.toString(COEF));
                last_package = 0;
                // Новое измерение начинается с пустых списков
                array_for_indication.clear();
                array_for_indication_for_graph.clear();
                test_list.clear();
            } else {

                // Все пакеты получены - отключаем уведомления и обрабатываем данные
                if (Utils.get_number_of_package(answer) > 22) {
                    mBTLE_Service.setCharacteristicNotification(measurement, false);
                    Log.d(TAG, "I have finished, my Lord");
                    String test = null;

                    for (int i = 0; i < array_for_indication.size(); i++) {
                        test = Utils.getVelocityForGraph(array_for_indication.get(i), COEF);
                        // Commas are turned into dots so a locale that formats decimals with a
                        // comma still yields dot-decimal strings.
                        test = test.replace(',', '.');
                        array_for_indication_for_graph.add(test);
                        test_list.add(Utils.getTest(array_for_indication.get(i)));

                    }

                    OnProcess = 0;

                    double sigma = 0.0;
                    double RSK = 0.0;
                    float MIN = 0;
                    float MAX = 0;

                    for (int i = 0; i < test_list.size(); i++)
                    {
                        sigma = sigma + (test_list.get(i) * test_list.get(i));
                    }

                    // RMS is the square root of the mean square. For samples 3 and 4, sigma is 25,
                    // 25/2 is 12.5, and the RMS is about 3.54, with MIN 3 and MAX 4. Guarding on
                    // isEmpty avoids the NoSuchElementException that Collections.min and max throw
                    // on an empty list.
                    RSK = test_list.isEmpty() ? 0 : sigma / test_list.size();
                    RSK = Math.sqrt(RSK);
                    MIN = test_list.isEmpty() ? 0 : Collections.min(test_list);
                    MAX = test_list.isEmpty() ? 0 : Collections.max(test_list);
                    
                    if (graph_was_drawn == 0)
                    {
                        graph_was_drawn = 1;
                    }
                } else if (last_package == Utils.get_number_of_package(answer) - 1) {
                    if (real_measurment == Utils.get_number_of_measurment(answer)) {
                        // The answer string must be at least 450 characters long. The
                        // 444-character slice gives 74 five-character samples per packet (i = 0,
                        // 6, …, 438). Twenty-two packets would give 1628 samples, so the 1600 cap
                        // keeps only the first 1600.
                        String sub_string = answer.substring(6, 450);
                        int length_of_string = sub_string.length();
                        // Значения по 5 символов с шагом 6
                        for (int i = 0; i < length_of_string; i = i + 6) {

                            if  (array_for_indication.size()<1600){
                                array_for_indication.add(sub_string.substring(i, i + 5));}


                        }
                        last_package++;
                    }
                }
            }
        }


    }

    /**
     * Does nothing until updateCharacteristic has run. It then stores characteristics 2, 1 and 3
     * in the static fields and requests a read of characteristic 3.
     */
    public void onBatbuttonClick_2(View view) {
        Log.d(TAG, "Button clicked");

        BluetoothGattCharacteristic accel_check_power;
        BluetoothGattCharacteristic accel_for_indication;
        BluetoothGattCharacteristic accel_data;

        if (key_of_first_connection != 1)
        {
            SWITCHED = 0;
            key_graph_local_vib = 0;
            accel_check_power = characteristics_ArrayList.get(0);
            accel_for_indication = characteristics_ArrayList.get(1);
            accel_data = characteristics_ArrayList.get(3);
            CHARACTER  = characteristics_ArrayList.get(2);

            CHARACTER_1 = accel_for_indication;
            CHARACTER_2 = accel_data;

            mBTLE_Service.readCharacteristic(accel_data);
        }
    }

    // Запись пустого значения в характеристику датчика
    public void onBatbuttonClick(View view) {
        Log.d(TAG, "Button clicked");

        BluetoothGattCharacteristic accel_check_power;
        BluetoothGattCharacteristic accel_for_indication;
        BluetoothGattCharacteristic accel_data;

        // CHARACTER points at characteristic 2 before its value is set to empty, because
        // writeCharacteristic is called with no target argument.
        if (key_of_first_connection != 1)
        {
            SWITCHED = 0;
            key_graph_local_vib = 0;
            accel_check_power = characteristics_ArrayList.get(1);
            accel_for_indication = characteristics_ArrayList.get(3);
            accel_data = characteristics_ArrayList.get(2);
            CHARACTER = accel_data;
            CHARACTER_1 = accel_check_power;
            CHARACTER_2 = accel_for_indication;

            accel_data.setValue(new byte[]{}); // Пустые данные для датчика
            mBTLE_Service.writeCharacteristic();
        }
    }


    // Возвращаемся в "Головной"
    public void onbutton_backClicked(View view)
    {
        try {
            Arrays.fill(DATA_FROM_NOTIFICATIONS_VIB, (byte) 0);
            Arrays.fill(DATA_FROM_INDICATIONS_VIB, (byte) 0);
            BluetoothGattService for_listener_graph;

            List<BluetoothGattCharacteristic> characteristics;
            BluetoothGattCharacteristic check_power;
            BluetoothGattCharacteristic measurement;
            BluetoothGattCharacteristic acceleration;

            for_listener_graph = service = services_ArrayList.get(2);
            characteristics = characteristics_ArrayList = for_listener_graph.getCharacteristics();
            check_power = characteristics.get(1);
            measurement = characteristics.get(3);
            acceleration = characteristics.get(0);
            mBTLE_Service.setCharacteristicNotification(measurement, false);

            try {
                Thread.sleep(150);
            } catch (InterruptedException ex) {
                Log.d(TAG, "To short time");
            }

            mBTLE_Service.setCharacteristicNotification(acceleration, false);

            try {
                Thread.sleep(150);
            } catch (InterruptedException ex) {
                Log.d(TAG, "To short time");
            }

            check_power.setValue(new byte[]{});
            mBTLE_Service.writeCharacteristic();

            try {
                Thread.sleep(150);
            } catch (InterruptedException ex) {
                Log.d(TAG, "To short time");
            }
        }
        catch (Exception ex)
        {

        }
        OnProcess = 0;
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        AxisX = 0;
        is_wake_upping = 0;
        SWITCHED = 0;
        finish();
    }
}
