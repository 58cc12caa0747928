/*
 * Shows twenty balancing launches in a list and keeps them in the SQLite table data_of_launches,
 * where rows _id 0–19 hold the launches and _id 20 holds the settings. The data sits in static
 * fields, and ListAdapterLaunches and the Measurement, Calculation and Settings screens opened
 * from here are handed to or share them. On first run onCreate seeds the table; on later runs it
 * loads the table into dataForList and dataSetting. saveData writes rows 0–19 back in onStop and
 * onDestroy. Leaving through the back button or onDestroy writes the two bytes {2, 0} to the
 * shared GATT characteristic, resets the shared packet counters and finishes with RESULT_OK.
 */
package ru.zenvevel.vib.ViB;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;

import ru.zenvevel.vib.R;
import ru.zenvevel.vib.ViB.ViBBalancing.Calculation;
import ru.zenvevel.vib.ViB.ViBBalancing.ListAdapterLaunches;
import ru.zenvevel.vib.ViB.ViBBalancing.Measurement;
import ru.zenvevel.vib.ViB.ViBBalancing.Settings;
import ru.zenvevel.vib.database.DBHelperLaunches;
import ru.zenvevel.vib.devicesActivity.MainActivity;

public class ActivityBTLEServicesViBBalancing extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {


    /**
     * Intent extra key; its value becomes name and the header text, and the value "ViB-2" changes
     * how the settings row is loaded.
     */
    public static final String EXTRA_NAME = "android.aviles.bletutorial.Activity_BTLE_Services.NAME";
    public static final String EXTRA_ADDRESS = "android.aviles.bletutorial.Activity_BTLE_Services.ADDRESS";
    /**
     * Holds the positions 0–19, one for each list row, and is given to the adapter together with
     * dataForList.
     */
    static public ArrayList<Integer> Numbers;
    /**
     * Holds 20 rows of 20 strings. Indices 0–9 hold Mass_1, Angle_1, Mass_2, Angle_2, Launch,
     * First_1, Second_1, First_2, Second_2 and F in that order, and nothing in this class puts
     * anything but "0" in indices 10–19.
     */
    static public ArrayList<ArrayList<String>> dataForList;
    public static ListAdapterLaunches adapter_new;
    public static float COEF_ViB, COEF_ViB2;

    static public String name;
    static public String Dx = "", Dx2 = "";

    static public ListView listView;
    DBHelperLaunches dbHelperLaunches;


    static public byte local_byte_array_rms[] = new byte[4];
    static public byte local_byte_array_freq1[] = new byte[4];
    static public byte local_byte_array_ampl1[] = new byte[4];
    static public byte local_byte_array_phase1[] = new byte[4];
    static public byte local_byte_array_dx2[] = new byte[4];
    static public byte local_byte_array_rms2[] = new byte[4];
    static public byte local_byte_array_freq12[] = new byte[4];
    static public byte local_byte_array_ampl12[] = new byte[4];
    static public byte local_byte_array_phase12[] = new byte[4];
    /**
     * Holds the position of the last tapped row, set just before Measurement is launched.
     */
    public static int id_item_clicked;
    static public ArrayList<String> array_for_indication = new ArrayList<>();
    /**
     * ActivityBTLEServicesViBMods has fields of the same names. The exit paths reset that class's
     * index, last_package and array_for_indication, and only activate_buttons and
     * key_of_first_connection here.
     */
    static public int last_package = 0, index = 0, sum = 0, key_of_first_connection = 1,
            activate_buttons = 0;

    // settings row (_id 20) of the launches table
    static public ArrayList<String> dataSetting = new ArrayList<>(Arrays.asList("0", "1", "1", "0", "1",
            "0", "0", "0", "0", "0"));
    static public String f = "0", ampl1 = "0", phase1 = "0", f2 = "0", ampl12 = "0", phase12 = "0";

    /**
     * Becomes true after every saveData call, even one that hit an exception, and onResume clears
     * it.
     */
    private boolean saved = false;

    /**
     * Registered in a field initializer so that it exists before the activity starts, as the
     * Activity Result API requires. The callback is empty, so results from child screens are
     * ignored and the list is redrawn in onResume instead.
     */
    ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {});

    /**
     * Writes rows 0–19 of dataForList back with the same column mapping onCreate reads. The
     * settings row _id 20 is not written here.
     */
    private void saveData () {
        try {
            SQLiteDatabase db = new DBHelperLaunches(this).getWritableDatabase();
            for (int i = 0; i < 20; ++i) {
                ContentValues cv = new ContentValues();
                cv.put("Mass_1", this.dataForList.get(i).get(0));
                cv.put("Angle_1", this.dataForList.get(i).get(1));
                cv.put("Mass_2", this.dataForList.get(i).get(2));
                cv.put("Angle_2", this.dataForList.get(i).get(3));
                cv.put("Launch", this.dataForList.get(i).get(4));
                cv.put("First_1", this.dataForList.get(i).get(5));
                cv.put("Second_1", this.dataForList.get(i).get(6));
                cv.put("First_2", this.dataForList.get(i).get(7));
                cv.put("Second_2", this.dataForList.get(i).get(8));
                cv.put("F", this.dataForList.get(i).get(9));

                // update only changes rows that already exist. A missing _id inserts nothing, and
                // the loop just logs "Not updated" and goes on.
                int updCount = db.update("data_of_launches", cv, "_id = ?",
                        new String[]{String.valueOf(i)});
                if (updCount > 0) {
                    Log.d("My", "Updated");
                } else {
                    Log.d("My", "Not updated");
                }
            }
            db.close();
        }
        catch (Exception e) {}
        this.saved = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets static flags on other activities before super.onCreate, so they hold while this
        // screen is alive.
        MainActivity.ON_MAIN = 1;
        ActivityBTLEServicesViBMods.isBalancing = 1;

        super.onCreate(savedInstanceState);
        this.dbHelperLaunches = new DBHelperLaunches(this);
        this.setContentView(R.layout.activity_btle_services_vib_balancing);

        // A missing extra leaves name null, and the equals call on the settings row depends on it.
        this.name = getIntent().getStringExtra(EXTRA_NAME);

        ((TextView) findViewById(R.id.textViewName)).setText(this.name);

        this.Numbers = new ArrayList<Integer>();
        this.dataForList = new ArrayList<ArrayList<String>>();
        // The adapter is bound to the same list objects, so later in-place edits only need
        // notifyDataSetChanged.
        adapter_new = new ListAdapterLaunches(this, R.layout.launches_list_item, this.Numbers, this.dataForList);

        // The ListView is built in code and placed as the child of the ScrollView from the layout.
        listView = new ListView(this);
        listView.setAdapter(adapter_new);
        listView.setOnItemClickListener(this);


        ScrollView scrollView = findViewById(R.id.scrollView_launches);

        scrollView.addView(listView);

        // Pre-fills every row with twenty "0" strings, because the loading and seeding code below
        // uses set(), and set() fails on an index that does not exist yet.
        for (int i = 0; i < 20; ++i) {
            this.Numbers.add(i);
            ArrayList<String> values = new ArrayList<String>();
            for (int q = 0; q < 20; ++q) {
                values.add("0");
            }
            this.dataForList.add(values);
        }

        listView.setAdapter(adapter_new);
        adapter_new.notifyDataSetChanged();

        // One branch loads the existing table, and the other creates all 21 rows and leaves
        // dataSetting at its field defaults.
        if (dbHelperLaunches.databaseExists(this.getApplicationContext(), "data_of_launchesDb" ))
        {
            SQLiteDatabase db = new DBHelperLaunches(this).getReadableDatabase();
            // Reads ids 0–20, which is one more than the list rows so that the settings row is
            // included.
            for (int i = 0; i < 21; ++i) {
                Cursor cursor = db.query("data_of_launches",
                        new String[]{"Launch", "Mass_1", "Angle_1", "Mass_2", "Angle_2", "First_1", "Second_1", "First_2", "Second_2", "F"},
                        "_id = ?",
                        new String[] {String.valueOf(i)},
                        null, null, null);

                // An id with no row gives an empty cursor, and that list row keeps its "0" values.
                if (cursor != null && cursor.moveToFirst()) {
                    String value1 = cursor.getString(cursor.getColumnIndex("Mass_1"));
                    String value2 = cursor.getString(cursor.getColumnIndex("Angle_1"));
                    String value3 = cursor.getString(cursor.getColumnIndex("Mass_2"));
                    String value4 = cursor.getString(cursor.getColumnIndex("Angle_2"));
                    String value5 = cursor.getString(cursor.getColumnIndex("Launch"));
                    String value6 = cursor.getString(cursor.getColumnIndex("First_1"));
                    String value7 = cursor.getString(cursor.getColumnIndex("Second_1"));
                    String value8 = cursor.getString(cursor.getColumnIndex("First_2"));
                    String value9 = cursor.getString(cursor.getColumnIndex("Second_2"));
                    String value10 = cursor.getString(cursor.getColumnIndex("F"));

                    Log.d("My", value1 + " " +value2 + " " + value3 + " " + value4);

                    // Row 20 fills dataSetting in a different order: 0 Launch, 1 F, 2 Angle_1, 3
                    // Angle_2, 4 Mass_1, 5 Mass_2, then First_1, Second_1, First_2 and Second_2.
                    // For example, a stored Angle_2 of "90" lands in dataSetting[3].
                    if (i == 20) {
                        // For the device named "ViB-2", slot 0 is forced to "0" whatever Launch is
                        // stored.
                        if (this.name.equals("ViB-2"))
                            this.dataSetting.set(0, "0");
                        else
                            this.dataSetting.set(0, value5);
                        this.dataSetting.set(1, value10);
                        this.dataSetting.set(2, value2);
                        this.dataSetting.set(3, value4);
                        this.dataSetting.set(4, value1);
                        this.dataSetting.set(5, value3);
                        this.dataSetting.set(6, value6);
                        this.dataSetting.set(7, value7);
                        this.dataSetting.set(8, value8);
                        this.dataSetting.set(9, value9);
                    } else {
                        // Launch rows use the same column order as saveData, so a load followed by
                        // a save keeps each value in its column.
                        this.dataForList.get(i).set(0, value1);
                        this.dataForList.get(i).set(1, value2);
                        this.dataForList.get(i).set(2, value3);
                        this.dataForList.get(i).set(3, value4);
                        this.dataForList.get(i).set(4, value5);
                        this.dataForList.get(i).set(5, value6);
                        this.dataForList.get(i).set(6, value7);
                        this.dataForList.get(i).set(7, value8);
                        this.dataForList.get(i).set(8, value9);
                        this.dataForList.get(i).set(9, value10);
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            db.close();
            adapter_new.notifyDataSetChanged();
        }
        else {
            // First run: inserts ids 0–20 with explicit _id values so that the later "_id = ?"
            // updates find them.
            SQLiteDatabase db2 = this.dbHelperLaunches.getWritableDatabase();
            for (int i = 0; i < 21; ++i) {
                ContentValues cv = new ContentValues();
                cv.put("_id", i);
                // The settings defaults give Launch "0", F "1", Angle_1 "1", Angle_2 "0", Mass_1
                // "1" and Mass_2 "0". Mapped as on load, they match the initial dataSetting list,
                // so the field needs no update here.
                if (i == 20) {
                    cv.put("Launch", "0");
                    cv.put("F", "1");

                    cv.put("Mass_1", "1");
                    cv.put("Angle_1", "1");
                    cv.put("Mass_2", "0");
                    cv.put("Angle_2", "0");
                    cv.put("First_1", "0");
                    cv.put("Second_1", "0");
                    cv.put("First_2", "0");
                    cv.put("Second_2", "0");
                }
                else {
                    // Rows 0, 1 and 2 get the launch labels "0", "1" and "2", and rows 3–19 get
                    // "_". The same labels are written to the list so that the screen matches the
                    // table.
                    if (i == 0) {
                        cv.put("Launch", "0");
                        this.dataForList.get(i).set(4, "0");
                    }
                    else if (i == 1) {
                        cv.put("Launch", "1");
                        this.dataForList.get(i).set(4, "1");
                    }
                    else if (i == 2) {
                        cv.put("Launch", "2");
                        this.dataForList.get(i).set(4, "2");
                    }
                    else {
                        cv.put("Launch", "_");
                        this.dataForList.get(i).set(4, "_");
                    }
                    cv.put("F", "0");

                    cv.put("Angle_1", "0");
                    cv.put("Angle_2", "0");
                    cv.put("Mass_1", "0");
                    cv.put("Mass_2", "0");
                    cv.put("First_1", "0");
                    cv.put("Second_1", "0");
                    cv.put("First_2", "0");
                    cv.put("Second_2", "0");

                    this.dataForList.get(i).set(0, "0");
                    this.dataForList.get(i).set(1, "0");
                    this.dataForList.get(i).set(2, "0");
                    this.dataForList.get(i).set(3, "0");
                }
                db2.insert("data_of_launches", null, cv);
            }
            db2.close();
        }

        listView.setAdapter(adapter_new);
        adapter_new.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * saveData runs before super.onDestroy, while the activity can still be used as the database
     * context.
     */
    public void onDestroy() {
        saveData();
        super.onDestroy();

        // Sets these shared flags before the write is attempted, so they are set even when the
        // permission check returns early.
        ActivityBTLEServicesViBMods.firstWriteHandled = 1;
        ActivityBTLEServicesViBMods.secondStopper = 1;
        try {
            // On API 31+ the check is for BLUETOOTH_CONNECT, below that for BLUETOOTH. Without the
            // permission the method returns before the shared counters below are reset and before
            // setResult.
            if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)? this.getApplicationContext().checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED : this.getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Builds the two-byte command {2, 0} that the exit paths send to characteristic_1.
            byte Data[] = new byte[2];
            Data[0] = 2;
            Data[1] = (byte) 0;
            // On API 33 and above the three-argument writeCharacteristic takes the value directly.
            // Below that, the value and write type are first set on the characteristic object and
            // then the older call is made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_1, Data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            } else {
                ActivityBTLEServicesViBMods.characteristic_1.setValue(Data);
                ActivityBTLEServicesViBMods.characteristic_1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_1);
            }

            // Clears the flag that was set to 1 above once a write has been issued on either API
            // branch.
            ActivityBTLEServicesViBMods.firstWriteHandled = 0;

            try {
                // Blocks the calling thread for 150 ms after the write, and an interruption is
                // only logged.
                Thread.sleep(150);
            } catch (InterruptedException interruptedException) {
                Log.d("My", "To short time");
            }
        } catch (Exception localException) {}

        // These resets run even when the try block returned early or threw, because that return
        // only leaves the try.
        ActivityBTLEServicesViBBalancing.activate_buttons = 0;
        ActivityBTLEServicesViBMods.index = 0;
        ActivityBTLEServicesViBMods.array_for_indication.clear();
        ActivityBTLEServicesViBMods.last_package = 0;

        Intent intent1 = new Intent();

        setResult(RESULT_OK, intent1);
        finish();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing saved and refreshing the adapter here makes changes to the shared static lists
        // appear after a child screen closes.
        this.saved = false;
        adapter_new.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
            super.onStop();
            // The process may be killed in the background without onDestroy.
            saveData();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Stores the position statically and sets the Measurement title to "Пуск " plus the
        // position, for example "Пуск 3" for row 3, before launching it.
        this.id_item_clicked = i;
        Measurement.name = "Пуск " + i;
        Log.d("My", "Clicked item launches");
        Intent intent = new Intent(this, Measurement.class);
        mStartForResult.launch(intent);
    }

    public void oncalculation_clicked(View view) {
        Log.d("My", "Clicked item launches");
        Intent intent = new Intent(this, Calculation.class);
        mStartForResult.launch(intent);
    }

    public void onsetting_clicked(View view) {
        Log.d("My", "Clicked item launches");
        Intent intent = new Intent(this, Settings.class);
        mStartForResult.launch(intent);
    }

    /**
     * Clears the rows only in memory, and the settings row is not touched. The database keeps the
     * old values until saveData runs in onStop or onDestroy.
     */
    public void ondelete_balancing_clicked(View view) {
        final AlertDialog OKDialog = new AlertDialog.Builder(ActivityBTLEServicesViBBalancing.this)
                .setTitle("Удалить записи всех пусков?")
                .setMessage("Вы уверены?")
                .setPositiveButton("ОК", (dialog, which) -> {
                    // Every column of every row becomes "0", except column 4, the Launch label,
                    // which gets the first-run labels: "0", "1" and "2" for rows 0–2 and "_" for
                    // the rest.
                    for (int i = 0; i < 20; ++i) {
                        for (int j = 0; j < 20; ++j) {
                            if ((i == 0) && (j == 4)) {
                                dataForList.get(i).set(j, "0");
                            } else {
                                if ((i == 1) && (j == 4)) {
                                    dataForList.get(i).set(j, "1");
                                } else {
                                    if ((i == 2) && (j == 4)) {
                                        dataForList.get(i).set(j, "2");
                                    } else {
                                        if (j == 4) {
                                            dataForList.get(i).set(j, "_");
                                        } else
                                            dataForList.get(i).set(j, "0");
                                    }
                                }
                            }
                        }
                    }
                    adapter_new.notifyDataSetChanged();
                }).setNegativeButton("Отмена", null).show();
        // getButton only returns the buttons after show(), so the colors are set on the dialog
        // that show() returns.
        OKDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        OKDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
    }

    public void onbutton_backClicked (View view) {
        // Set to 1 before the write. It goes back to 0 only on the API 33+ branch and stays 1 on
        // older levels.
        ActivityBTLEServicesViBMods.firstWriteHandled = 1;
        try {
            if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? this.getApplicationContext().checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED : this.getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                // Without the permission the method returns before finish, so the screen stays
                // open and the counters below are left unchanged.
                return;
            }
            byte Data[] = new byte[2];
            Data[0] = 2;
            Data[1] = (byte) 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_1, Data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                ActivityBTLEServicesViBMods.firstWriteHandled = 0;
            } else {
                ActivityBTLEServicesViBMods.characteristic_1.setValue(Data);
                ActivityBTLEServicesViBMods.characteristic_1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_1);
            }
        } catch (Exception e) {}

        // Resets the same shared counters as onDestroy and also sets key_of_first_connection back
        // to 1.
        this.activate_buttons = 0;
        ActivityBTLEServicesViBMods.index = 0;
        ActivityBTLEServicesViBMods.array_for_indication.clear();
        ActivityBTLEServicesViBMods.last_package = 0;
        this.key_of_first_connection = 1;
        Intent intent3 = new Intent();
        setResult(RESULT_OK, intent3);
        // finish leads to onStop and onDestroy, which save the rows again and repeat the {2, 0}
        // write.
        finish();
    }
}
