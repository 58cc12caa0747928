/*
 * Start screen listing nearby sensors. The scanner reports each advert through addDevice, which
 * keeps one entry per address in the static map and list that the adapter shows. Every advert
 * re-sorts the list, and the search filter is applied again while search text is present. The
 * chosen sort and search modes live in row 1 of a SQLite table: they are read before the spinners
 * are set up and saved on every spinner change. Tapping a row stops scanning and opens the sensor
 * screen. When a sensor screen has set ON_MAIN, onResume clears the list and starts scanning
 * again.
 */
package ru.zenvevel.vib.devicesActivity;

import android.Manifest;
import android.content.Intent;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import ru.zenvevel.vib.R;
import ru.zenvevel.vib.ViB.ActivityBTLEServicesViBMods;
import ru.zenvevel.vib.ViPen.ActivityBTLEServicesViPenPage;
import ru.zenvevel.vib.ViPin.ActivityBTLEServicesViPinPage;
import ru.zenvevel.vib.connection.ScannerBTLE;
import ru.zenvevel.vib.database.DBHelperSortAndFindSettings;
import ru.zenvevel.vib.enums.FindTypes;
import ru.zenvevel.vib.enums.SortTypes;

/**
 * Стартовый экран: список найденных датчиков с поиском и сортировкой. Нажатие на строку открывает
 * экран датчика.
 */
public class MainActivity extends AppCompatActivity {

    /** Экраны датчиков ставят 1, когда открываются; при возврате список собирается заново. */
    public static int ON_MAIN = 0;

    public static String searchName = "";
    public static String searchAdr = "";
    public static String searchNumber = "";
    /**
     * These defaults apply only until readSortAndFindSettings finds a stored row. Because they are
     * static, the current choice outlives a single instance of the activity.
     */
    public static FindTypes howToFind = FindTypes.NAME;
    public static SortTypes howToSort = SortTypes.NAME;

    /**
     * The map gives a fast lookup by address, so repeated adverts update one entry. The list is
     * what the adapter displays and sorts. The two must change together, which is why onCreate and
     * onResume always clear both.
     */
    public static HashMap<String, BTLEDevice> mBTDevicesHashMap = new HashMap<>();
    public static ArrayList<BTLEDevice> devices = new ArrayList<>();

    /** Устройства со слабее сигналом не показываются. */
    private static final int SIGNAL_STRENGTH = -100;
    /**
     * Matched against requestCode in onRequestPermissionsResult before the scanner is started.
     */
    private static final int REQUEST_PERMISSIONS = 1;
    /**
     * The only settings row: readSortAndFindSettings and saveSortAndFindSettings both address it,
     * so there is never more than one stored choice.
     */
    private static final int SETTINGS_ID = 1;

    private ScannerBTLE scanner;
    private MyAdapter adapter;
    private RecyclerView recyclerView;
    private EditText searchText;
    private DBHelperSortAndFindSettings dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mBTDevicesHashMap.clear();
        // A fresh list is needed because the adapter built below keeps this instance. It also
        // drops entries left by an earlier instance in the same process.
        devices = new ArrayList<>();
        dbHelper = new DBHelperSortAndFindSettings(this);
        // This must run before the setSelection calls below, so both spinners open on the stored
        // modes.
        readSortAndFindSettings();

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MyAdapter(this, this, devices);
        recyclerView.setAdapter(adapter);

        Spinner spinnerFind = findViewById(R.id.spinner_find);
        spinnerFind.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Поиск по имени", "Поиск по адресу", "Поиск по номеру"}));
        // The spinner position is the enum ordinal, so the labels must stay in FindTypes order:
        // NAME, ADDRESS, NUMBER.
        spinnerFind.setSelection(howToFind.ordinal());
        spinnerFind.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                howToFind = FindTypes.values()[position];
                saveSortAndFindSettings();
                filter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Spinner spinnerSort = findViewById(R.id.spinner_sort);
        spinnerSort.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"По имени", "По адресу", "По сигналу"}));
        spinnerSort.setSelection(howToSort.ordinal());
        spinnerSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The labels map to SortTypes by position, in the order NAME, ADDRESS, RSSI.
                // Adding or reordering a label without the enum picks the wrong mode.
                howToSort = SortTypes.values()[position];
                saveSortAndFindSettings();
                sortDevices();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        searchText = findViewById(R.id.search_text);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // filter() ignores empty text, so clearing the box does not start a filter pass.
                filter();
            }
        });

        scanner = new ScannerBTLE(this, SIGNAL_STRENGTH);
        // On Android 12 (API 31) and later, scanning and connecting need their own runtime
        // permissions as well as fine location. Earlier versions ask only for location.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // If any permission is missing, all of them are requested together and the method
                // returns. Scanning then waits for onRequestPermissionsResult.
                requestPermissions(permissions, REQUEST_PERMISSIONS);
                return;
            }
        }
        scanner.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) scanner.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Вернулись с экрана датчика: список собирается заново из новых объявлений.
        if (ON_MAIN == 1) {
            ON_MAIN = 0;
            devices.clear();
            mBTDevicesHashMap.clear();
            adapter.notifyDataSetChanged();
            scanner.start();
        }
    }

    @Override
    protected void onDestroy() {
        // Scanning is stopped first, so no advert reaches addDevice after the database helper has
        // closed.
        scanner.stop();
        dbHelper.close();
        super.onDestroy();
    }

    /**
     * Одна строка на адрес: новое устройство добавляется, уже известное обновляет RSSI и данные
     * рекламы.
     */
    public void addDevice(BluetoothDevice device, int rssi, String info) {
        if (info.equals("0")) return; // ScannerBTLE decoded no advert: not a sensor
        // Adverts are matched by address. The display name is not unique and can be null.
        BTLEDevice btleDevice = mBTDevicesHashMap.get(device.getAddress());
        if (btleDevice == null) {
            btleDevice = new BTLEDevice(device, rssi, info, device.getName());
            mBTDevicesHashMap.put(device.getAddress(), btleDevice);
            devices.add(btleDevice);
        } else {
            // The object is the one already held in the list, so updating it in place refreshes
            // the row without adding it again.
            btleDevice.setRSSI(rssi);
            btleDevice.setVelocity(info);
        }
        // Re-sorting on every advert keeps RSSI order current. The filter is applied only when
        // there is search text, because filter() does nothing otherwise.
        sortDevices();
        if (searchText.length() > 0) filter();
    }

    /** Открывает экран датчика из нажатой строки; у каждого экрана свои ключи extras. */
    public void onItemRecycleClick(View view, int position, String name, String address, int battery) {
        Intent intent;
        // The checks run in order: a name containing the prefix wins first, then the exact names.
        // Any other name opens nothing and leaves the scanner running.
        if (name.contains("ViB-")) {
            intent = new Intent(this, ActivityBTLEServicesViBMods.class)
                    .putExtra(ActivityBTLEServicesViBMods.EXTRA_NAME, name)
                    .putExtra(ActivityBTLEServicesViBMods.EXTRA_ADDRESS, address)
                    .putExtra(ActivityBTLEServicesViBMods.EXTRA_BATTERY, String.valueOf(battery));
        } else if (name.equals("ViPen") || name.equals("ViP-2")) {
            intent = new Intent(this, ActivityBTLEServicesViPenPage.class)
                    .putExtra(ActivityBTLEServicesViPenPage.EXTRA_NAME, name)
                    .putExtra(ActivityBTLEServicesViPenPage.EXTRA_ADDRESS, address)
                    .putExtra(ActivityBTLEServicesViPenPage.EXTRA_BATTERY, String.valueOf(battery));
        } else if (name.equals("ViPin")) {
            intent = new Intent(this, ActivityBTLEServicesViPinPage.class)
                    .putExtra(ActivityBTLEServicesViPinPage.EXTRA_NAME, name)
                    .putExtra(ActivityBTLEServicesViPinPage.EXTRA_ADDRESS, address)
                    .putExtra(ActivityBTLEServicesViPinPage.EXTRA_BATTERY, String.valueOf(battery));
        } else {
            return;
        }
        // Scanning stops before leaving. onResume restarts it once the sensor screen has set
        // ON_MAIN to 1.
        scanner.stop();
        startActivity(intent);
    }

    private void sortDevices() {
        Comparator<BTLEDevice> comparator;
        // The arguments are swapped so the strongest signal comes first. For example, -40 sorts
        // before -80.
        if (howToSort == SortTypes.ADDRESS) comparator = Comparator.comparing(BTLEDevice::getAddress);
        else if (howToSort == SortTypes.RSSI) comparator = (a, b) -> Integer.compare(b.getRSSI(), a.getRSSI());
        else comparator = Comparator.comparing(d -> String.valueOf(d.getName(this)));
        devices.sort(comparator);
        adapter.notifyDataSetChanged();
    }

    private void filter() {
        // An empty box never reaches the adapter's filter.
        if (searchText != null && searchText.length() > 0) adapter.getFilter().filter(searchText.getText());
    }

    private void readSortAndFindSettings() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The id is passed as a bound argument. Try-with-resources closes the cursor even if a
        // column is missing.
        try (Cursor cursor = db.query(DBHelperSortAndFindSettings.TABLE_NAME, null,
                DBHelperSortAndFindSettings.KEY_ID + " = ?", new String[]{String.valueOf(SETTINGS_ID)}, null, null, null)) {
            // If no row exists yet, the static modes keep their current values.
            if (cursor.moveToFirst()) {
                // The stored text must exactly match an enum constant name. Otherwise valueOf
                // throws IllegalArgumentException and onCreate fails.
                howToSort = SortTypes.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(DBHelperSortAndFindSettings.SORT_TYPE)));
                howToFind = FindTypes.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(DBHelperSortAndFindSettings.SEARCH_TYPE)));
            }
        }
    }

    private void saveSortAndFindSettings() {
        // Both modes are written together, so the row always holds a matching pair.
        DBHelperSortAndFindSettings.updateOrInsertSortAndSearchSettings(dbHelper.getWritableDatabase(), SETTINGS_ID, howToSort, howToFind);
    }
}
