/*
 * Settings screen for a connected ViB device. It shows the device name, keeps visible only the
 * measurement-mode radio buttons that the model supports, and checks the mode stored in the
 * database. Stored modes are read through the cursor held in ActivityBTLEServicesViBScz and
 * written back through DBHealperSettingViB whenever the user picks another mode. On creation it
 * requests a characteristic read over the GATT connection held in ActivityBTLEServicesViBMods;
 * half a second later a worker thread copies the static number, firmware and battery strings into
 * the labels. The off button sends a command to the device and returns to MainActivity.
 */
package ru.zenvevel.vib.ViB;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.zenvevel.vib.R;
import ru.zenvevel.vib.database.DBHealperSettingViB;
import ru.zenvevel.vib.devicesActivity.MainActivity;
import ru.zenvevel.vib.enums.MeasurementTypesViB;

public class SettingViBScz extends AppCompatActivity {

    TextView nameTextView;
    /**
     * Created with the activity and started once from readAndNotifyAll. A Thread can be started
     * only once, so a second start on this instance would throw IllegalThreadStateException.
     */
    updateNumbersThread updaterThread = new updateNumbersThread();
    RadioGroup radioGroup;

    /**
     * Public and static, so they outlive this activity and can be assigned from outside. This
     * class only reads them, and they start empty, so the labels show empty values until something
     * assigns them.
     */
    public static String numberString = "";
    public static String versionString = "";
    public static String batteryString = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_vib_measurment_page);

        nameTextView = findViewById(R.id.textViewName);

        radioGroup = findViewById(R.id.radioGroup);

        // The label text also chooses which stored column is restored below, so it must be the
        // exact model string for that match to work.
        nameTextView.setText(ActivityBTLEServicesViBMods.EXTRA_NAME);


        // Найдите RadioButton по его id

        RadioButton radioButtonInside = findViewById(R.id.radioButtonInside);
        RadioButton radioButtonOutsideMarker = findViewById(R.id.radioOutsideMarker);
        RadioButton radioButtonOutside12 = findViewById(R.id.radioOutside12);
        RadioButton radioButtonOutside1 = findViewById(R.id.radioOutside1);
        RadioButton radioButtonOutside2 = findViewById(R.id.radioOutside2);
        RadioButton radioButtonMarker = findViewById(R.id.radioMarker);;
        RadioButton radioButtonInsideMarker = findViewById(R.id.radioInsideMarker);
        RadioButton radioButtonOutside12Marker = findViewById(R.id.radioOutside12Marker);
        RadioButton radioButtonOnlyMarker = findViewById(R.id.radioOutsideMarker2);;;

        // Только ViB-4 поддерживает внешние режимы; ViB-1 не поддерживает и внутренние
        if(!ActivityBTLEServicesViBMods.EXTRA_NAME.contains("ViB-4")){
            radioButtonOutside1 = findViewById(R.id.radioOutside1);
            radioButtonOutside12 = findViewById(R.id.radioOutside12);
            radioButtonInsideMarker = findViewById(R.id.radioInsideMarker);;
            radioButtonOutsideMarker = findViewById(R.id.radioOutsideMarker);;
            radioButtonOutside12Marker = findViewById(R.id.radioOutside12Marker);;


            radioButtonOutside1.setClickable(false);
            radioButtonOutside2.setClickable(false);
            radioButtonOutsideMarker.setClickable(false);
            radioButtonOutside12Marker.setClickable(false);
            radioButtonOnlyMarker.setClickable(false);
            radioButtonOutside12.setClickable(false);

            radioButtonOutside1.setVisibility(View.GONE);
            radioButtonOutside2.setVisibility(View.GONE);
            radioButtonOutsideMarker.setVisibility(View.GONE);
            radioButtonOutside12Marker.setVisibility(View.GONE);
            radioButtonOnlyMarker.setVisibility(View.GONE);
            radioButtonOutside12.setVisibility(View.GONE);
            if(ActivityBTLEServicesViBMods.EXTRA_NAME.contains("ViB-1")) {
                radioButtonInside = findViewById(R.id.radioButtonInside);
                radioButtonInside.setClickable(false);
                radioButtonInsideMarker.setClickable(false);
                radioButtonMarker.setClickable(false);
                radioButtonInside.setVisibility(View.GONE);
                radioButtonInsideMarker.setVisibility(View.GONE);
                radioButtonMarker.setVisibility(View.GONE);
            }
        }


        // Walks every row of the shared cursor, and each row sets the check again, so with several
        // rows the last one decides. The cursor ends past the last row, so other code that reads
        // it must reposition it first.
        if (ActivityBTLEServicesViBScz.cursor.moveToFirst()) {
            do {
                String vibChoice1 = ActivityBTLEServicesViBScz.cursor.getString(ActivityBTLEServicesViBScz.cursor.getColumnIndex("MEAS_TYPE_VIB_1"));
                // A null or empty column falls back to INSIDE, so a device with no saved mode
                // shows Inside checked.
                if(vibChoice1 == null || vibChoice1.isEmpty()){
                    vibChoice1 = "INSIDE";
                }
                String vibChoice2 =ActivityBTLEServicesViBScz.cursor.getString(ActivityBTLEServicesViBScz.cursor.getColumnIndex("MEAS_TYPE_VIB_2"));
                if(vibChoice2 == null || vibChoice2.isEmpty()){
                    vibChoice2 = "INSIDE";
                }
                String vibChoice4 =ActivityBTLEServicesViBScz.cursor.getString(ActivityBTLEServicesViBScz.cursor.getColumnIndex("MEAS_TYPE_VIB_4"));
                if(vibChoice4 == null || vibChoice4.isEmpty()){
                    vibChoice4 = "INSIDE";
                }

                String processedString = "";

                // Only the exact texts "ViB-4", "ViB-2" and "ViB-1" select a column. Any other
                // name leaves processedString empty, which falls to the default branch and checks
                // Inside.
                switch(String.valueOf(nameTextView.getText())){
                    case "ViB-4":
                        processedString = vibChoice4;
                        break;
                    case "ViB-2":
                        processedString = vibChoice2;
                        break;
                    case "ViB-1":
                        processedString = vibChoice1;
                        break;

                }

                // Each stored name maps to one button: OUTSIDE_1_MARKER to radioOutsideMarker and
                // OUTSIDE_2_MARKER to radioOutsideMarker2, matching the writes in the listener
                // below. Checking a hidden button still changes the group's selection.
                switch(processedString){
                    case "OUTSIDE_1":
                        radioButtonOutside1.setChecked(true);
                        break;
                    case "OUTSIDE_2":
                        radioButtonOutside2.setChecked(true);
                        break;
                    case "OUTSIDE_1_MARKER":
                        radioButtonOutsideMarker.setChecked(true);
                        break;
                    case "INSIDE_MARKER":
                        radioButtonInsideMarker.setChecked(true);
                        break;
                    case "MARKER":
                        radioButtonMarker.setChecked(true);
                        break;
                    case "OUTSIDE_1_2_MARKER":
                        radioButtonOutside12Marker.setChecked(true);
                        break;
                    case "OUTSIDE_1_2":
                        radioButtonOutside12.setChecked(true);
                        break;
                    case "OUTSIDE_2_MARKER":
                        radioButtonOnlyMarker.setChecked(true);
                        break;
                    case "INSIDE":
                        radioButtonInside.setChecked(true);
                        break;

                    default:
                        radioButtonInside.setChecked(true);


                }
            } while (ActivityBTLEServicesViBScz.cursor.moveToNext());
        }

        // Устанавливаем слушатель на изменение состояния RadioGroup
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // The listener is attached only after the stored state is restored, so the setChecked
            // calls above don't trigger it and don't rewrite the database. Each selection upserts
            // one measurement type for the model named in the label, using the db handle held by
            // ActivityBTLEServicesViBScz. An id not listed here leaves the database unchanged.
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioButtonInside:
                        // Действие для радиокнопки 1
                        DBHealperSettingViB.updateOrInsertMeasurementType(
                                ActivityBTLEServicesViBScz.db,
                                0,
                                MeasurementTypesViB.INSIDE,
                                (String) nameTextView.getText()
                        );
                        break;

                    case R.id.radioOutside1:
                        // Действие для радиокнопки 1
                        DBHealperSettingViB.updateOrInsertMeasurementType(
                                ActivityBTLEServicesViBScz.db,
                                0,
                                MeasurementTypesViB.OUTSIDE_1,
                                (String) nameTextView.getText()
                        );
                        break;

                    case R.id.radioOutside2:
                        // Действие для радиокнопки 2
                        DBHealperSettingViB.updateOrInsertMeasurementType(
                                ActivityBTLEServicesViBScz.db,
                                0,
                                MeasurementTypesViB.OUTSIDE_2,
                                (String) nameTextView.getText()

                        );
                        break;

                    case R.id.radioOutside12:
                        // Действие для радиокнопки 2
                        DBHealperSettingViB.updateOrInsertMeasurementType(
                                ActivityBTLEServicesViBScz.db,
                                0,
                                MeasurementTypesViB.OUTSIDE_1_2,
                                (String) nameTextView.getText()

                        );
                        break;

                    case R.id.radioInsideMarker:
                        // Действие для радиокнопки 3
                        DBHealperSettingViB.updateOrInsertMeasurementType(
                                ActivityBTLEServicesViBScz.db,
                                0,
                                MeasurementTypesViB.INSIDE_MARKER,
                                (String) nameTextView.getText()
                        );
                        break;

                    case R.id.radioOutsideMarker:
                        // Действие для радиокнопки 3
                        DBHealperSettingViB.updateOrInsertMeasurementType(
                                ActivityBTLEServicesViBScz.db,
                                0,
                                MeasurementTypesViB.OUTSIDE_1_MARKER,
                                (String) nameTextView.getText()

                        );
                        break;

                    case R.id.radioOutside12Marker:
                        // Действие для радиокнопки 3
                        DBHealperSettingViB.updateOrInsertMeasurementType(
                                ActivityBTLEServicesViBScz.db,
                                0,
                                MeasurementTypesViB.OUTSIDE_1_2_MARKER,
                                (String) nameTextView.getText()

                        );
                        break;

                    case R.id.radioMarker:
                        // Действие для радиокнопки 3
                        DBHealperSettingViB.updateOrInsertMeasurementType(
                                ActivityBTLEServicesViBScz.db,
                                0,
                                MeasurementTypesViB.MARKER,
                                (String) nameTextView.getText()
                        );
                        break;
                    case R.id.radioOutsideMarker2:
                        // Действие для радиокнопки 3
                        DBHealperSettingViB.updateOrInsertMeasurementType(
                                ActivityBTLEServicesViBScz.db,
                                0,
                                MeasurementTypesViB.OUTSIDE_2_MARKER,
                                (String) nameTextView.getText()
                        );
                        break;
                }
            }
        });


        // запросить данные прибора и обновить поля
        readAndNotifyAll();


    }//*****************************   ON_CREATE   **************************************************************
    public class updateNumbersThread extends Thread {

        @Override
        public void run() {

            try {
                // Only this fixed delay is waited for, not the result of the read requested in
                // readAndNotifyAll. If the result arrives later, the labels show whatever the
                // static strings held at that moment.
                sleep(500);// sleep for 500 ms
            } catch (InterruptedException ie) {
                // An interrupt only shortens the wait; the labels are still filled afterwards.
                Log.d("My", "To short time");
            }

            // Views may be changed only on the UI thread, hence runOnUiThread. Any exception
            // inside is swallowed, and the labels stay as they were.
            runOnUiThread(() -> {
                try {
                    TextView versionStringSetting = findViewById(R.id.firmwareSettingViB);
                    TextView  batteryStringSetting  = findViewById(R.id.batterySettingViB);
                    TextView numberStringSetting = findViewById(R.id.numberSettingViB);

                    numberStringSetting.setText("Номер прибора: " + numberString);
                    batteryStringSetting.setText("Точный заряд батареи: " + batteryString);
                    // Commas in the firmware string become dots, so "1,2" shows as "1.2".
                    versionStringSetting.setText("Номер Firmware: " + versionString.replace(",", "."));

                } catch (Exception ignored) {

                }
            });
        }
    }

    //*****************************  readAndNotifyAll  **************************************************************

    @SuppressLint("MissingPermission")
    private void readAndNotifyAll() {
        // On Android 12 and later the runtime check is for BLUETOOTH_CONNECT, and earlier for
        // BLUETOOTH. Without the permission the method returns before the read and before starting
        // the thread, so the three labels are never filled. The lint suppression covers the GATT
        // call because the check is done by hand here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        } else {
            if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        // Requires gatt_local and characteristic_0 to be set in ActivityBTLEServicesViBMods before
        // this screen opens. Nothing in this class handles the result of the read.
        ActivityBTLEServicesViBMods.gatt_local.readCharacteristic(ActivityBTLEServicesViBMods.characteristic_0);
        updaterThread.start();
    }

    //***********************  onDestroy  ************************************************************************************************
    @Override
    protected void onDestroy() {
        // Clears the flag in ActivityBTLEServicesViBMods that marks this settings screen as open.
        ActivityBTLEServicesViBMods.isSettingMenu = false;

        super.onDestroy();

    }

    //*******************************  onButtonOffClicked ********************************************************************************
    public void onButtonOffClicked(View view) {
        // Прибор - на выключение
        byte[] b = {3, 0};

        // Same permission gate as readAndNotifyAll; when the permission is missing, no command is
        // sent and the screen stays open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        } else {
            if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // From API 33 the value is passed to writeCharacteristic directly. Older versions need it
        // stored on the characteristic with setValue before the write. Both paths use
        // WRITE_TYPE_DEFAULT, which asks the device for a write response.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_1, b,  BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else{
            ActivityBTLEServicesViBMods.characteristic_1.setValue(b);
            ActivityBTLEServicesViBMods.characteristic_1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_1);
        }
        // Navigation does not wait for the write to finish. CLEAR_TOP with NEW_TASK brings an
        // existing MainActivity to the front and removes the activities above it, then finish()
        // closes this one.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        this.finish();
    }

    //**********************  onbutton_backClicked  ***************************************************
    public void onbutton_backClicked(View view) {
        // Reports RESULT_OK with an empty Intent to the calling activity before closing.
        this.setResult(RESULT_OK, new Intent());
        finish();
    }

}
