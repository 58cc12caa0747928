/*
 * Runs the balancing measurement screen for one entry of
 * ActivityBTLEServicesViBBalancing.dataForList, chosen by id_item_clicked. onCreate fills the mass
 * and angle inputs and the stored readings, then turns the dial images by the laser angle, the
 * magnet angle and the direction read from dataSetting. The launch button either writes a 21-byte
 * start command to characteristic_1 and starts the slavery thread, or writes the stop command
 * {0x02, 0x00}. Whenever canIStart is 1, the slavery thread writes {0x10, 0x00} to
 * characteristic_2, sets canIStart to 0 and posts a UI update that redraws amplitude, phase, rpm
 * and arrows from the static fields of ActivityBTLEServicesViBBalancing. Save writes the edited
 * values back into the entry and finishes, while onDestroy sends the stop command and resets the
 * shared receive fields.
 */
package ru.zenvevel.vib.ViB.ViBBalancing;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import ru.zenvevel.vib.R;
import ru.zenvevel.vib.ViB.ActivityBTLEServicesViBBalancing;
import ru.zenvevel.vib.ViB.ActivityBTLEServicesViBMods;
import ru.zenvevel.vib.devicesActivity.MainActivity;

/**
 * One instance serves one list entry. Its instance fields are read by both the UI thread and the
 * polling thread, while its static fields keep their values from one instance to the next.
 */
public class Measurement extends AppCompatActivity {

    /**
     * Polling thread, created with the activity but started only by the launch button. A repeat
     * start replaces it with a fresh slavery, so this field refers to the most recently started
     * one.
     */
    slavery threadMy = new slavery();
    /**
     * Handshake with block: the polling thread sets it to 1 just before its 1.5 s wait and back to
     * 0 once it goes on to send, and block spins until it reads 1.
     */
    int sleepinginMoment = 0;
    /**
     * Static, so the value carries over between instances of this screen; it starts at 1. Volatile,
     * because the polling thread spins on it while the hub's handler sets it.
     */
    public static volatile int canIStart = 1;
    /**
     * Static; whatever it holds when onCreate runs is copied into textViewName at the end of
     * onCreate.
     */
    public static String name = "";

    /**
     * Laser angle after the direction adjustment (ANGLE_LASER_LOCAL from onCreate). The polling
     * updates and the text watcher add every phase and mass angle to it, and it stays 0 until
     * onCreate sets it.
     */
    float final_angle_laser_new = 0;
    /**
     * +1 or -1 from dataSetting index 2: "0" gives -1 and any other value gives +1. It multiplies
     * each phase, each mass angle and the 90-degree offset, so the whole dial turns the other way
     * when it is -1.
     */
    int directionChanger = 1;
    /**
     * Launch button state, unrelated to the lifecycle: 0 is idle and 1 is measuring. The start
     * branch sets it to 1, and the stop branch and block set it back to 0.
     */
    int onPause = 0;
    /**
     * Set by save just before finish and cleared by onResume. Together with was_launch it decides
     * whether back asks for confirmation.
     */
    private boolean saved = false;
    /**
     * Becomes true on the first start and is not cleared anywhere in this class, so once a
     * measurement has run, back asks before leaving unsaved.
     */
    private boolean was_launch = false;

    /**
     * Magnet angle from dataSetting index 3, kept here so the UI update posted by the polling
     * thread can add it to each live phase reading.
     */
    int angle_magnet_global = 0;


    /**
     * Also static: every polling thread, including a replacement started after a failed start,
     * reads this one flag. Volatile, because the polling thread spins on it while the UI thread
     * sets it.
     */
    public static volatile boolean repeat = true;

    //Вернуть ответ от предыдущей активити
    ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
    });

    /**
     * Mirrors an angle in degrees across the vertical axis, returning 180 minus the input, wrapped
     * into -180..180 and rounded to a whole degree. Example: 30 gives atan2(0.5, -0.866) = 150,
     * 200 gives atan2(-0.342, 0.940) = -20, and 0 gives atan2(0, -1) = 180.
     */
    public float findInverseAngle(float AngleOld) {
        // Переводим градусы в радианы
        double angleRadians = Math.toRadians(AngleOld);

        // Вычисляем обратный вектор
        double inverseX = 1.0 * Math.cos(angleRadians);
        double inverseY = 1.0 * Math.sin(angleRadians);
        // Negating only the x component flips the unit vector left to right while keeping its y,
        // which is what makes the result 180 minus the input.
        double angle_new = -inverseX;

        // Переводим результат обратно в градусы
        double AngleNew = Math.toDegrees(Math.atan2(inverseY, angle_new));
        // Math.round makes the result a whole degree; atan2 works in double and may land a hair
        // above or below it.
        AngleNew = Math.round(AngleNew);

        return (float) AngleNew;

    }



    /**
     * Ends a running measurement from a separate thread. It waits until the polling thread is in
     * its 1.5 s wait, clears repeat, resets the receive fields of ActivityBTLEServicesViBBalancing
     * and restores the idle button state, then waits 1 s and writes the stop command {0x02, 0x00}
     * to characteristic_1.
     */
    public class block extends Thread {
        @Override
        public void run() {
            while (sleepinginMoment != 1);
            {
               // Cleared while the polling thread sleeps, so that thread's re-check of repeat
               // after the sleep skips the request and its loop ends.
               repeat = false;
               // These are the ActivityBTLEServicesViBBalancing fields; the polling thread and the
               // start branch reset the same-named fields of ActivityBTLEServicesViBMods instead.
               ActivityBTLEServicesViBBalancing.index = 0;
               ActivityBTLEServicesViBBalancing.sum = 0;
               ActivityBTLEServicesViBBalancing.last_package = 0;
               ActivityBTLEServicesViBBalancing.array_for_indication.clear();

                // Back to the idle state: activate_buttons at 1 lets save and back act again, and
                // onPause at 0 makes the next launch click a start.
                ActivityBTLEServicesViBBalancing.activate_buttons = 1;
                canIStart = 1;
                onPause = 0;
                ((ImageButton) findViewById(R.id.launch)).setImageResource(R.drawable.baseline_play_arrow_24);

                //Объект, содержащий информацию для отправки на устройство
                byte[] activ = {0x02, 0x00};

                // Without the Bluetooth permission for this API level (BLUETOOTH_CONNECT from API
                // 31, BLUETOOTH below), the thread returns here. By then the flags above are
                // already reset, but no stop command has been written.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                } else {
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }

                //Разрешение на запись в соответствии с версией API
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                } else {
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                try {
                    // The 1 s wait comes before the write. An interrupt during it is only printed,
                    // and the stop command is still sent.
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                //Отправка данных на устройство в зависимости от версии API
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From API 33 the value is passed straight to the three-argument
                    // writeCharacteristic. Below that, the value and write type are stored on the
                    // characteristic and writeCharacteristic(characteristic) is called. Both
                    // branches clear firstWriteHandled.
                    ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_1, activ, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    ActivityBTLEServicesViBMods.firstWriteHandled = 0;

                } else {
                    ActivityBTLEServicesViBMods.characteristic_1.setValue(activ);
                    ActivityBTLEServicesViBMods.characteristic_1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    ActivityBTLEServicesViBMods.firstWriteHandled = 0;
                    ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_1);
                }
            }
        }
    }

        //Дополнительный поток. Регулярная отправка инициация считывание данных с Вибро-Центра
        public class slavery extends Thread {
            @Override
            public void run() {
                // Spins without sleeping while canIStart is 0. Once canIStart is 1, the round
                // sleeps, sends one request and sets canIStart back to 0, so the next request
                // waits until canIStart is 1 again. The loop ends when repeat is false at this
                // check or after the sleep.
                while (repeat) {
                    if (canIStart == 1) {
                        // Tells block that this thread has entered the 1.5 s wait, the point where
                        // clearing repeat stops the coming request.
                        sleepinginMoment = 1;
                        try {
                            // Together with the 250 ms wait below, this pause spaces consecutive
                            // requests at least 1.75 s apart, counted from the moment canIStart
                            // turns 1.
                            sleep(1500);
                        } catch (InterruptedException e) {
                            // Stop, a new start and onDestroy interrupt the thread: it ends here.
                            return;
                        }
                        // Re-checked after the sleep because stop, onDestroy or block may clear
                        // repeat during the 1.5 s; the request is then not sent.
                        if (repeat) {
                            // Back to 0, so a block started now waits for the next round's wait.
                            sleepinginMoment = 0;
                            ActivityBTLEServicesViBMods.index = 0;
                            ActivityBTLEServicesViBMods.sum = 0;
                            ActivityBTLEServicesViBMods.last_package = 0;
                            ActivityBTLEServicesViBMods.array_for_indication.clear();
                            // Save and back do nothing while this is 0. Each request round sets it
                            // to 0, and in this class only onCreate and block set it to 1.
                            ActivityBTLEServicesViBBalancing.activate_buttons = 0;
                            // Cleared before the write, so this loop spins until canIStart is set
                            // to 1 again.
                            canIStart = 0;
                            // Two-byte request written to characteristic_2, separate from the
                            // start and stop commands that go to characteristic_1.
                            byte[] array_temp = new byte[2];
                            array_temp[0] = 0x10;
                            array_temp[1] = 0x00;
                            try {
                                // 250 ms pause between the reset above and the write. An interrupt
                                // here ends the thread without sending.
                                sleep(250);
                            } catch (InterruptedException e) {
                                Log.d("TAG", "To short time");
                                return;
                            }

                            //Отправка запроса на устройство
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    // On API 33 and above, a missing BLUETOOTH_CONNECT ends the
                                    // thread here, so no more requests go out until the next start
                                    // launches a new one.
                                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                        return;
                                    }
                                    ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_2, array_temp, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                } else {
                                    // Before API 33, the request goes through setValue and
                                    // setWriteType on characteristic_2 and then the one-argument
                                    // writeCharacteristic.
                                    ActivityBTLEServicesViBMods.characteristic_2.setValue(array_temp);
                                    ActivityBTLEServicesViBMods.characteristic_2.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                    ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_2);
                                }

                            Log.d("TAG", "SENDED REQUEST");


                            //Обработка результатов в UI потоке
                            runOnUiThread(() -> {

                                // The posted block reads ampl1, ampl12, phase1, phase12 and f as
                                // they stand when it runs on the UI thread; it does not wait for
                                // the reply to the request just written.
                                TextView f_meaning = findViewById(R.id.f_meaning);
                                TextView ampltext1 = findViewById(R.id.ampltext1);
                                TextView phasetext1 = findViewById(R.id.phasetext1);
                                TextView ampltext2 = findViewById(R.id.ampltext2);
                                TextView phasetext2 = findViewById(R.id.phasetext2);

                                // Copied into locals so the conversion below can replace them
                                // while the shared fields stay untouched.
                                String ampltext1_1 = ActivityBTLEServicesViBBalancing.ampl1;
                                String ampltext1_2 = ActivityBTLEServicesViBBalancing.ampl12;

                                //Настройка вывода амплитуды
                                Log.d("My", "1 Ampl before solving = " + ampltext1_1);
                                // With dataSetting index 4 at "1", the amplitude becomes
                                // A·1000/(f·6.28), computed in double. Example: ampl1 "2" and f
                                // "25" give 2000/157 = 12.738…, shown as 12.7. Any other value
                                // shows the raw amplitude.
                                if (ActivityBTLEServicesViBBalancing.dataSetting.get(4).equals("1")) {
                                    ampltext1_1 = String.valueOf(Float.parseFloat(ActivityBTLEServicesViBBalancing.ampl1) * 1000 / (Float.parseFloat(ActivityBTLEServicesViBBalancing.f) * 6.28));
                                    Log.d("My", "1 Ampl after solving = " + ampltext1_1);
                                }
                                // Rounds to one decimal: 12.738 × 10 = 127.38, Math.round gives
                                // 127, and the float division gives 12.7. This parse and the phase
                                // parses below are not inside a try; only the rpm line catches
                                // NumberFormatException.
                                ampltext1.setText("А = " + (float)Math.round(Float.parseFloat(ampltext1_1)*10)/10);

                                //Вывод второго канала
                                if (!ActivityBTLEServicesViBBalancing.dataSetting.get(0).equals("0") && !ActivityBTLEServicesViBBalancing.dataSetting.get(0).equals("3")) {
                                    // Reached only when dataSetting index 0 is neither "0" nor
                                    // "3", the same test onCreate uses to show the second channel.
                                    // Otherwise ampltext2 keeps its text.
                                    Log.d("My", "2 Ampl before solving = " + ampltext1_2);
                                    if (ActivityBTLEServicesViBBalancing.dataSetting.get(4).equals("1")) {
                                        // Same conversion as channel 1, using the shared f.
                                        ampltext1_2 = String.valueOf(Float.parseFloat(ActivityBTLEServicesViBBalancing.ampl12) *
                                                1000 / (Float.parseFloat(ActivityBTLEServicesViBBalancing.f) * 6.28));
                                        Log.d("My", "2 Ampl after solving = " + ampltext1_2);
                                    }
                                    ampltext2.setText("А = " + (float)Math.round(Float.parseFloat(ampltext1_2)*10)/10);
                                }

                                ImageView arrow_center = findViewById(R.id.imageViewArrowCenter);
                                ImageView imageViewFive = findViewById(R.id.imageViewFive);
                                ImageView arrow_center2 = findViewById(R.id.imageViewArrowCenter2);
                                ImageView imageViewFive2 = findViewById(R.id.imageViewFive2);

                                //Расчет фазы первого канала
                                float phase_value = Float.parseFloat(ActivityBTLEServicesViBBalancing.phase1);
                                Log.d("My", "1 Phase before solving = " + ActivityBTLEServicesViBBalancing.phase1);
                                // Live phase is the raw phase plus the magnet angle, plus 90 more
                                // when dataSetting index 4 is "1". Example: phase1 "100", magnet
                                // 30 and index 4 "1" give 220.
                                phase_value += angle_magnet_global;

                                if (ActivityBTLEServicesViBBalancing.dataSetting.get(4).equals("1")) {
                                    phase_value += 90;
                                }
                                Log.d("My", "1 Phase after solving = " + phase_value);
                                // With index 4 at "0", imageViewFive turns 90 degrees further than
                                // the arrow; with "1" the 90 is already inside phase_value, so
                                // both get it. Example with laser 0, direction 1, raw 100 and
                                // magnet 30: "0" gives arrow 130 and imageViewFive 220, while "1"
                                // gives 220 for both. Rotations use the value before wrapping.
                                if (ActivityBTLEServicesViBBalancing.dataSetting.get(4).equals("0")) {
                                    arrow_center.setRotation(final_angle_laser_new + directionChanger * phase_value);
                                    imageViewFive.setRotation(final_angle_laser_new + directionChanger * phase_value + directionChanger * 90);
                                } else {
                                    arrow_center.setRotation(final_angle_laser_new + directionChanger * phase_value);
                                    imageViewFive.setRotation(final_angle_laser_new + directionChanger * phase_value);
                                }

                                // The arrows show only if the offset phase, before wrapping, is
                                // non-zero and the amplitude rounds to a non-zero tenth. Example:
                                // raw phase -30 with magnet 30 and index 4 "0" gives 0 and hides
                                // them, and amplitude 0.04 rounds to 0.0 and hides them too.
                                if (phase_value != 0 && (float)Math.round(Float.parseFloat(ampltext1_1)*10)/10 != 0) {
                                    arrow_center.setVisibility(View.VISIBLE);
                                    imageViewFive.setVisibility(View.VISIBLE);
                                } else {
                                    arrow_center.setVisibility(View.INVISIBLE);
                                    imageViewFive.setVisibility(View.INVISIBLE);
                                }

                                // Wraps into [0, 360) for the text only, one turn per pass: 470
                                // becomes 110 and -45 becomes 315.
                                if (phase_value >= 360) {
                                    while (phase_value >= 360) {
                                        phase_value -= 360;
                                    }
                                } else if (phase_value < 0) {
                                    while (phase_value < 0) {
                                        phase_value += 360;
                                    }
                                }
                                // Shown to one decimal. Save later reads this number back as the
                                // third token of "Ф = x".
                                phasetext1.setText("Ф = " + (float)Math.round(phase_value*10)/10);

                                try {
                                // The rpm is f × 60, rounded to a whole number: f "24.5" gives
                                // 1470. A non-numeric f is only logged, and the old text stays.
                                f_meaning.setText("N(об/мин) = " + String.valueOf(Math.round(Float.parseFloat(ActivityBTLEServicesViBBalancing.f) * 60)));
                                } catch (NumberFormatException e) {
                                    // Исключение при неверном формате числа
                                    Log.d("My", "Invalid number format");
                                }


                                //2 канал
                                if(!ActivityBTLEServicesViBBalancing.dataSetting.get(0).equals("0") && !ActivityBTLEServicesViBBalancing.dataSetting.get(0).equals("3")) {
                                    //Вычисление проворота
                                    float phase_value2 = Float.parseFloat(ActivityBTLEServicesViBBalancing.phase12);
                                    Log.d("My", "2 Phase before solving = " + ActivityBTLEServicesViBBalancing.phase12);
                                    // Same offsets as channel 1: the magnet angle, plus 90 when
                                    // dataSetting index 4 is "1".
                                    phase_value2 += angle_magnet_global;
                                    if (ActivityBTLEServicesViBBalancing.dataSetting.get(4).equals("1")) {
                                        phase_value2 += 90;
                                    }
                                    Log.d("My", "2 Phase after solving = " + phase_value2);

                                    // Same rotation rule as channel 1, applied to the second arrow
                                    // pair.
                                    if (ActivityBTLEServicesViBBalancing.dataSetting.get(4).equals("0")) {
                                        arrow_center2.setRotation(final_angle_laser_new + directionChanger * phase_value2);
                                        imageViewFive2.setRotation(final_angle_laser_new + directionChanger * phase_value2 + directionChanger * 90);
                                    } else {
                                        arrow_center2.setRotation(final_angle_laser_new + directionChanger * phase_value2);
                                        imageViewFive2.setRotation(final_angle_laser_new + directionChanger * phase_value2);
                                    }

                                    // Same visibility test as channel 1, using the channel 2 phase
                                    // and the converted channel 2 amplitude.
                                    if (phase_value2 != 0 && (float)Math.round(Float.parseFloat(ampltext1_2)*10)/10 != 0) {
                                        arrow_center2.setVisibility(View.VISIBLE);
                                        imageViewFive2.setVisibility(View.VISIBLE);
                                    } else {
                                        arrow_center2.setVisibility(View.INVISIBLE);
                                        imageViewFive2.setVisibility(View.INVISIBLE);
                                    }

                                    // Wrapped into [0, 360) for the text only, as for channel 1.
                                    if (phase_value2 >= 360) {
                                        while (phase_value2 >= 360) {
                                            phase_value2 -= 360;
                                        }
                                    } else if (phase_value2 < 0) {
                                        while (phase_value2 < 0) {
                                            phase_value2 += 360;
                                        }
                                    }
                                    phasetext2.setText("Ф = " + (float)Math.round(phase_value2*10)/10);
                                }
                            });
                        }
                    }
                }
            }
    }


    /**
     * Builds the screen from entry id_item_clicked of dataForList and from dataSetting. The entry
     * needs at least ten elements: 0–3 fill the inputs, 5–8 the reading texts and 9 the rpm text,
     * and index 4 is not read. In dataSetting, index 0 decides whether and how channel 2 shows, 2
     * sets the direction, 3 the magnet angle, 4 the amplitude conversion and 90-degree offset, and
     * 5 the laser angle.
     */
    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before the layout, so save and back work on a fresh screen whatever value the static
        // held before.
        ActivityBTLEServicesViBBalancing.activate_buttons = 1;
        MainActivity.ON_MAIN = 1;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.measurment);

        //Данные выбранного элемента списка
        String mass_1 = ActivityBTLEServicesViBBalancing.dataForList.get(ActivityBTLEServicesViBBalancing.id_item_clicked).get(0);
        String angle_1 = ActivityBTLEServicesViBBalancing.dataForList.get(ActivityBTLEServicesViBBalancing.id_item_clicked).get(1);
        String mass_2 = ActivityBTLEServicesViBBalancing.dataForList.get(ActivityBTLEServicesViBBalancing.id_item_clicked).get(2);
        String angle_2 = ActivityBTLEServicesViBBalancing.dataForList.get(ActivityBTLEServicesViBBalancing.id_item_clicked).get(3);
        String ampltext1 = ActivityBTLEServicesViBBalancing.dataForList.get(ActivityBTLEServicesViBBalancing.id_item_clicked).get(5);
        String phasetext1 = ActivityBTLEServicesViBBalancing.dataForList.get(ActivityBTLEServicesViBBalancing.id_item_clicked).get(6);
        String ampltext2 = ActivityBTLEServicesViBBalancing.dataForList.get(ActivityBTLEServicesViBBalancing.id_item_clicked).get(7);
        String phasetext2 = ActivityBTLEServicesViBBalancing.dataForList.get(ActivityBTLEServicesViBBalancing.id_item_clicked).get(8);
        String f = ActivityBTLEServicesViBBalancing.dataForList.get(ActivityBTLEServicesViBBalancing.id_item_clicked).get(9);



        //Инициализация переменных интерфейса
        EditText massEdit1 = findViewById(R.id.editTextText2);
        EditText angleEdit1 = findViewById(R.id.editTextText3);
        EditText massEdit2 = findViewById(R.id.editTextText5);
        EditText angleEdit2 = findViewById(R.id.editTextText4);
        TextView text26 = findViewById(R.id.ampltext26);
        TextView text25 = findViewById(R.id.ampltext25);
        TextView ampltext1text = findViewById(R.id.ampltext1);
        TextView phasetext1text = findViewById(R.id.phasetext1);
        TextView ampltext2text = findViewById(R.id.ampltext2);
        TextView phasetext2text = findViewById(R.id.phasetext2);
        TextView f_meaning_text = findViewById(R.id.f_meaning);

        //Задать данные на экран
        massEdit1.setText(mass_1);
        angleEdit1.setText(angle_1);
        massEdit2.setText(mass_2);
        angleEdit2.setText(angle_2);
        // Each reading text has the form "label = value", and save takes the third
        // whitespace-separated token, so "А = 12.7" saves 12.7. The stored strings are shown
        // exactly as stored.
        ampltext1text.setText("А = " + ampltext1);
        phasetext1text.setText("Ф = " + phasetext1);
        ampltext2text.setText("А = " + ampltext2);
        phasetext2text.setText("Ф = " + phasetext2);
        f_meaning_text.setText("N(об/мин) = " + f);

        // Only whole-number angles parse: "30°" becomes 30, while "30.5°" makes Integer.parseInt
        // throw.
        final int ANGLE_MAGNET = Integer.parseInt(ActivityBTLEServicesViBBalancing.dataSetting.get(3).replace("°", ""));
        angle_magnet_global = ANGLE_MAGNET;
        // Same parsing rule for the laser angle at index 5.
        final int ANGLE_LASER = Integer.parseInt(ActivityBTLEServicesViBBalancing.dataSetting.get(5).replace("°", ""));
        // Only "0" reverses the direction; any other value keeps +1.
        if (ActivityBTLEServicesViBBalancing.dataSetting.get(2).equals("0")) {
            directionChanger = -1;
        } else {
            directionChanger = 1;
        }
        Log.d("My", "ANGLE_LASER = " + ANGLE_LASER);
        Log.d("My", "ANGLE_MAGNET = " + ANGLE_MAGNET);
        final ImageView imageViewCircle = findViewById(R.id.imageViewCircle);
        final ImageView imageViewCircleReversed = findViewById(R.id.imageViewCircleReversed);
        final ImageView imageViewLaser = findViewById(R.id.imageViewLaser);
        final ImageView imageViewMagnet = findViewById(R.id.imageViewMagnet);
        final ImageView imageViewPaper = findViewById(R.id.imageViewPaper);
        final ImageView imageViewPaperReversed = findViewById(R.id.imageViewPaperReversed);
        final EditText editTextText3 = angleEdit1;
        final ImageView imageViewArrowLeft = findViewById(R.id.imageViewArrowLeft);
        final ImageView imageViewArrowCenter = findViewById(R.id.imageViewArrowCenter);
        final ImageView imageViewCircleMass = findViewById(R.id.imageViewCircleMass);
        final EditText editTextText2 = massEdit1;
        final ImageView imageViewFive = findViewById(R.id.imageViewFive);

        //Инициализация элементов второго канала
        final ImageView imageViewCircle2= findViewById(R.id.imageViewCircle2);
        final ImageView imageViewCircleReversed2 = findViewById(R.id.imageViewCircleReversed2);
        final ImageView imageViewLaser2= findViewById(R.id.imageViewLaser2);
        final ImageView imageViewMagnet2 = findViewById(R.id.imageViewMagnet2);
        final ImageView imageViewPaper2 = findViewById(R.id.imageViewPaper2);
        final ImageView imageViewPaperReversed2 = findViewById(R.id.imageViewPaperReversed2);
        final ImageView imageViewArrowLeft2 = findViewById(R.id.imageViewArrowLeft2);
        final ImageView imageViewArrowCenter2 = findViewById(R.id.imageViewArrowCenter2);
        final ImageView imageViewCircleMass2 = findViewById(R.id.imageViewCircleMass2);
        final ImageView imageViewFive2 = findViewById(R.id.imageViewFive2);

        //Изначальное задание параметров отображения
        imageViewArrowLeft.setScaleX(directionChanger * 1.1f);
        // A scaleX of ±1.1 mirrors both left arrows when the direction is reversed, and enlarges
        // them by 10% either way.
        imageViewArrowLeft2.setScaleX(directionChanger * 1.1f);

        //Объекты 2 канала
        if (ActivityBTLEServicesViBBalancing.dataSetting.get(0).equals("0") || ActivityBTLEServicesViBBalancing.dataSetting.get(0).equals("3")) {
            // Modes "0" and "3" hide every channel 2 view and put "0" into its inputs and texts.
            // Those zeros keep the channel 2 mass marker hidden in the text watcher. Save then
            // stores "0" for them, because "0" has no third token and the catch writes "0".
            imageViewCircle2.setVisibility(View.INVISIBLE);
            imageViewCircleReversed2.setVisibility(View.INVISIBLE);
            imageViewLaser2.setVisibility(View.INVISIBLE);
            imageViewMagnet2.setVisibility(View.INVISIBLE);
            imageViewPaper2.setVisibility(View.INVISIBLE);
            imageViewPaperReversed2.setVisibility(View.INVISIBLE);
            imageViewArrowLeft2.setVisibility(View.INVISIBLE);
            imageViewArrowCenter2.setVisibility(View.INVISIBLE);
            imageViewCircleMass2.setVisibility(View.INVISIBLE);
            imageViewFive2.setVisibility(View.INVISIBLE);
            angleEdit2.setVisibility(View.INVISIBLE);
            massEdit2.setVisibility(View.INVISIBLE);
            ampltext2text.setVisibility(View.INVISIBLE);
            phasetext2text.setVisibility(View.INVISIBLE);
            text26.setVisibility(View.INVISIBLE);
            text25.setVisibility(View.INVISIBLE);
            angleEdit2.setText("0");
            massEdit2.setText("0");
            ampltext2text.setText("0");
            phasetext2text.setText("0");
        } else {
            // All other layouts show every channel 2 view; mode "1" then removes some of them
            // below.
            imageViewCircle2.setVisibility(View.VISIBLE);
            imageViewCircleReversed2.setVisibility(View.VISIBLE);
            imageViewLaser2.setVisibility(View.VISIBLE);
            imageViewMagnet2.setVisibility(View.VISIBLE);
            imageViewPaper2.setVisibility(View.VISIBLE);
            imageViewPaperReversed2.setVisibility(View.VISIBLE);
            imageViewArrowLeft2.setVisibility(View.VISIBLE);
            imageViewArrowCenter2.setVisibility(View.VISIBLE);
            imageViewCircleMass2.setVisibility(View.VISIBLE);
            imageViewFive2.setVisibility(View.VISIBLE);
            angleEdit2.setVisibility(View.VISIBLE);
            massEdit2.setVisibility(View.VISIBLE);
            ampltext2text.setVisibility(View.VISIBLE);
            phasetext2text.setVisibility(View.VISIBLE);
            text26.setVisibility(View.VISIBLE);
            text25.setVisibility(View.VISIBLE);

            // Mode "1" shows the channel 2 readings but removes its mass and angle inputs, text25
            // and text26 with GONE, which also frees their layout space. The texts still held in
            // those inputs keep driving imageViewCircleMass2.
            if (ActivityBTLEServicesViBBalancing.dataSetting.get(0).equals("1")) {
                massEdit2.setVisibility(View.GONE);
                angleEdit2.setVisibility(View.GONE);
                text26.setVisibility(View.GONE);
                text25.setVisibility(View.GONE);
            }
        }


        //Расчет направления поворота с учетом настройки на устройстве
        float ANGLE_LASER_LOCAL;
        float ANGLE_MAGNET_LOCAL;
        // Direction +1 shows the plain circle and paper images. Direction -1 shows the reversed
        // ones, mirrors the laser angle through findInverseAngle and negates the magnet angle.
        // Example: laser 30 and magnet 40 become 150 and -40.
        if(directionChanger == 1) {
            imageViewCircle.setVisibility(View.VISIBLE);
            imageViewCircleReversed.setVisibility(View.INVISIBLE);
            imageViewPaper.setVisibility(View.VISIBLE);
            imageViewPaperReversed.setVisibility(View.INVISIBLE);
            if (!ActivityBTLEServicesViBBalancing.dataSetting.get(0).equals("0") && !ActivityBTLEServicesViBBalancing.dataSetting.get(0).equals("3")) {
                imageViewCircle2.setVisibility(View.VISIBLE);
                imageViewCircleReversed2.setVisibility(View.INVISIBLE);
                imageViewPaper2.setVisibility(View.VISIBLE);
                imageViewPaperReversed2.setVisibility(View.INVISIBLE);
            }
            ANGLE_LASER_LOCAL = ANGLE_LASER;
            ANGLE_MAGNET_LOCAL = ANGLE_MAGNET;

        } else {
            imageViewCircle.setVisibility(View.INVISIBLE);
            imageViewCircleReversed.setVisibility(View.VISIBLE);
            imageViewPaper.setVisibility(View.INVISIBLE);
            imageViewPaperReversed.setVisibility(View.VISIBLE);
            if (!ActivityBTLEServicesViBBalancing.dataSetting.get(0).equals("0") && !ActivityBTLEServicesViBBalancing.dataSetting.get(0).equals("3")) {
                imageViewCircle2.setVisibility(View.INVISIBLE);
                imageViewCircleReversed2.setVisibility(View.VISIBLE);
                imageViewPaper2.setVisibility(View.INVISIBLE);
                imageViewPaperReversed2.setVisibility(View.VISIBLE);
            }
            // The int cast drops nothing, since findInverseAngle already rounds to a whole degree.
            ANGLE_LASER_LOCAL = (int) findInverseAngle(ANGLE_LASER);
            ANGLE_MAGNET_LOCAL = - ANGLE_MAGNET;
        }

        // Default rotations before any reading. The arrow and marker views are hidden just below
        // and shown again only when the inputs or stored readings call for it.
        imageViewArrowCenter.setRotation(ANGLE_LASER_LOCAL);
        imageViewCircleMass.setRotation(ANGLE_LASER_LOCAL);

        //Последующий разворот с учетом настройки
        if (ActivityBTLEServicesViBBalancing.dataSetting.get(4).equals("0")) {
            // With index 4 at "0", imageViewFive sits 90 degrees (times the direction) past the
            // arrow, as in the live updates.
            imageViewFive.setRotation(ANGLE_LASER_LOCAL + directionChanger * 90);
        } else {
            imageViewFive.setRotation(ANGLE_LASER_LOCAL );
        }

        if (!ActivityBTLEServicesViBBalancing.dataSetting.get(0).equals("0") && !ActivityBTLEServicesViBBalancing.dataSetting.get(0).equals("3")){
            imageViewArrowCenter2.setRotation(ANGLE_LASER_LOCAL);
            imageViewCircleMass2.setRotation(ANGLE_LASER_LOCAL);
            if (ActivityBTLEServicesViBBalancing.dataSetting.get(4).equals("0")) {
                imageViewFive2.setRotation(ANGLE_LASER_LOCAL + directionChanger * 90);
            } else {
                imageViewFive2.setRotation(ANGLE_LASER_LOCAL);
            }
        }

        // Hidden by default; the mass check and the stored-reading check below decide what
        // reappears.
        imageViewArrowCenter.setVisibility(View.INVISIBLE);
        imageViewCircleMass.setVisibility(View.INVISIBLE);
        imageViewFive.setVisibility(View.INVISIBLE);

        if (!ActivityBTLEServicesViBBalancing.dataSetting.get(0).equals("0") && !ActivityBTLEServicesViBBalancing.dataSetting.get(0).equals("3")) {
            imageViewArrowCenter2.setVisibility(View.INVISIBLE);
            imageViewCircleMass2.setVisibility(View.INVISIBLE);
            imageViewFive2.setVisibility(View.INVISIBLE);
        }


        //Расчет угла поворота масс

        if (!editTextText2.getText().toString().isEmpty() && !editTextText2.getText().toString().replace("°", "").equals("0") && !editTextText3.getText().toString().isEmpty()) {
            // A mass marker is shown only when the mass text is non-empty and not exactly "0", and an angle is given;
            // "0.0" still counts as a mass. Rotation = direction·angle + laser angle.
            imageViewCircleMass.setVisibility(View.VISIBLE);
            imageViewCircleMass.setRotation(directionChanger * Float.parseFloat(editTextText3.getText().toString().replace("°", "")) + ANGLE_LASER_LOCAL);
        }

        if (!ActivityBTLEServicesViBBalancing.dataSetting.get(0).equals("0") && !ActivityBTLEServicesViBBalancing.dataSetting.get(0).equals("3")) {
            // Same marker rule for channel 2, applied only in layouts that show channel 2. In mode
            // "1" the inputs are gone, but their texts still count.
            if (!massEdit2.getText().toString().isEmpty() && !massEdit2.getText().toString().replace("°", "").equals("0") && !angleEdit2.getText().toString().isEmpty()) {
                imageViewCircleMass2.setVisibility(View.VISIBLE);
                imageViewCircleMass2.setRotation(directionChanger * Float.parseFloat(angleEdit2.getText().toString().replace("°", "")) + ANGLE_LASER_LOCAL);
            }
        }

        //Расчет амплитуды и направления стрелок


        try {
            // Drops "°" and takes the first whitespace token, so "120°" reads as 120. An empty or
            // non-numeric stored text makes the parse throw, and the empty catch then leaves the
            // arrows hidden.
            final String[] tempData2 = phasetext1.replaceAll("°", "").split("\\s+");
            float tempData = Float.parseFloat(tempData2[0]);

            final String[] tempData12 = ampltext1.replaceAll("°", "").split("\\s+");
            float tempData10 = Float.parseFloat(tempData12[0]);
            // Phase and amplitude both 0 means there is no reading, so the arrows stay hidden.
            // Either one being non-zero shows them.
            if (tempData == 0 && tempData10 == 0) {
                imageViewArrowCenter.setVisibility(View.INVISIBLE);
                imageViewFive.setVisibility(View.INVISIBLE);
            } else {
                if ((!ampltext1.replaceAll("°", "").split("\\s+")[0].isEmpty() || !phasetext1.replaceAll("°", "").split("\\s+")[0].isEmpty())) {
                    imageViewArrowCenter.setVisibility(View.VISIBLE);
                    imageViewFive.setVisibility(View.VISIBLE);
                    // The stored phase is used without the magnet and 90-degree offsets, because a
                    // phase saved from this screen already holds them, wrapped into [0, 360). Mode
                    // "0" again puts imageViewFive 90 degrees past the arrow.
                    if (ActivityBTLEServicesViBBalancing.dataSetting.get(4).equals("0")) {
                        imageViewFive.setRotation(ANGLE_LASER_LOCAL + directionChanger * Float.parseFloat(phasetext1.replaceAll("°", "").split("\\s+")[0]) + directionChanger * 90);
                        imageViewArrowCenter.setRotation(ANGLE_LASER_LOCAL + directionChanger * Float.parseFloat(phasetext1.replaceAll("°", "").split("\\s+")[0]));
                    } else {
                        Log.d("My", "phasetext1" + phasetext1); ;
                        Log.d("My", "phasetext1.getText().toString() = " + Float.parseFloat(phasetext1.replaceAll("°", "").split("\\s+")[0]));
                        imageViewFive.setRotation(ANGLE_LASER_LOCAL + directionChanger * Float.parseFloat(phasetext1.replaceAll("°", "").split("\\s+")[0]));
                        imageViewArrowCenter.setRotation(ANGLE_LASER_LOCAL + directionChanger * Float.parseFloat(phasetext1.replaceAll("°", "").split("\\s+")[0]));
                    }
                }

            }
        } catch (Exception e) {

        }



        // Same stored-reading check for channel 2, applied only in layouts that show it.
        if (!ActivityBTLEServicesViBBalancing.dataSetting.get(0).equals("0") && !ActivityBTLEServicesViBBalancing.dataSetting.get(0).equals("3")) {
            try {
                    final String[] tempData2 = phasetext2.replaceAll("°", "").split("\\s+");
                    float tempData = Float.parseFloat(tempData2[0]);

                    final String[] tempData12 = ampltext2.replaceAll("°", "").split("\\s+");
                    float tempData10 = Float.parseFloat(tempData12[0]);
                if (tempData == 0 && tempData10 == 0) {
                    imageViewArrowCenter2.setVisibility(View.INVISIBLE);
                    imageViewFive2.setVisibility(View.INVISIBLE);
                } else {
                    if ((!ampltext2.replaceAll("°", "").split("\\s+")[0].isEmpty() || !phasetext2.replaceAll("°", "").split("\\s+")[0].isEmpty())) {
                        imageViewArrowCenter2.setVisibility(View.VISIBLE);
                        imageViewFive2.setVisibility(View.VISIBLE);
                        if (ActivityBTLEServicesViBBalancing.dataSetting.get(4).equals("0")) {
                            imageViewFive2.setRotation(ANGLE_LASER_LOCAL + directionChanger * Float.parseFloat(phasetext2.replaceAll("°", "").split("\\s+")[0]) + directionChanger * 90);
                            imageViewArrowCenter2.setRotation(ANGLE_LASER_LOCAL + directionChanger * Float.parseFloat(phasetext2.replaceAll("°", "").split("\\s+")[0]));
                        } else {
                            imageViewFive2.setRotation(ANGLE_LASER_LOCAL + directionChanger * Float.parseFloat(phasetext2.replaceAll("°", "").split("\\s+")[0]));
                            imageViewArrowCenter2.setRotation(ANGLE_LASER_LOCAL + directionChanger * Float.parseFloat(phasetext2.replaceAll("°", "").split("\\s+")[0]));
                        }
                    }
                }
            } catch (Exception e) {

            }
        }


        //Поворот всех изображений на нужный угол в зависимости от направления лазера

        imageViewCircleReversed.setRotation(ANGLE_LASER_LOCAL);
        // Every dial image turns with the laser angle, and the magnet images add their own angle
        // on top. Example with direction -1, laser 30 and magnet 40: the local laser angle is 150
        // and the magnet images sit at 110.
        imageViewCircle.setRotation(ANGLE_LASER_LOCAL);
        imageViewLaser.setRotation(ANGLE_LASER_LOCAL);
        imageViewMagnet.setRotation(ANGLE_LASER_LOCAL + ANGLE_MAGNET_LOCAL);
        imageViewPaper.setRotation(ANGLE_LASER_LOCAL );
        imageViewPaperReversed.setRotation(ANGLE_LASER_LOCAL);
        imageViewCircleReversed2.setRotation(ANGLE_LASER_LOCAL);
        imageViewCircle2.setRotation(ANGLE_LASER_LOCAL);
        imageViewLaser2.setRotation(ANGLE_LASER_LOCAL);
        imageViewMagnet2.setRotation(ANGLE_LASER_LOCAL + ANGLE_MAGNET_LOCAL);
        imageViewPaper2.setRotation(ANGLE_LASER_LOCAL );
        imageViewPaperReversed2.setRotation(ANGLE_LASER_LOCAL);


        //Обновление положения масс при изменении введенных значений
        final_angle_laser_new = ANGLE_LASER_LOCAL;
        // One watcher serves all four inputs. Any edit redraws both mass markers from the current
        // texts, using final_angle_laser_new set just above.
        TextWatcher textWatcher = new TextWatcher() {

            @SuppressLint("SetTextI18n")
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @SuppressLint("SetTextI18n")
            @Override
            public void afterTextChanged(Editable s) {
                // Deleting the mass or the angle, or typing "0" as the mass, hides the marker at
                // once through the else branch.
                if (!editTextText2.getText().toString().isEmpty() && !editTextText2.getText().toString().replace("°", "").equals("0") && !editTextText3.getText().toString().isEmpty()) {
                    // A leading '.' in a mass or angle gets a '0' in front, so ".5" becomes "0.5"
                    // and a lone "." reads as 0. setText fires this watcher again; the second pass
                    // no longer starts with '.', so the nesting stops there. The cursor is then
                    // moved to the end.
                    if (editTextText2.getText().toString().charAt(0) == '.') {
                        editTextText2.setText("0" + editTextText2.getText().toString()); ;
                        editTextText2.setSelection(editTextText2.getText().length());
                    }
                    if (editTextText3.getText().toString().charAt(0) == '.') {
                        editTextText3.setText("0" + editTextText3.getText().toString());
                        editTextText3.setSelection(editTextText3.getText().length());
                    }
                    ImageView imageViewCircleMass = findViewById(R.id.imageViewCircleMass);
                    imageViewCircleMass.setVisibility(View.VISIBLE);
                    // Example: angle "45°" with direction -1 gives -45, and with
                    // final_angle_laser_new at 150 the marker turns to 105.
                    float angel_for_rotate = directionChanger * Float.parseFloat(editTextText3.getText().toString().replace("°", ""));
                    imageViewCircleMass.setRotation(final_angle_laser_new + angel_for_rotate);
                } else {
                    ImageView imageViewCircleMass = findViewById(R.id.imageViewCircleMass);
                    imageViewCircleMass.setVisibility(View.INVISIBLE);
                }

                // Runs in every layout. In modes "0" and "3" massEdit2 holds "0" from onCreate, so
                // this path keeps imageViewCircleMass2 hidden.
                if (!massEdit2.getText().toString().isEmpty() && !massEdit2.getText().toString().replace("°", "").equals("0") && !angleEdit2.getText().toString().isEmpty()) {
                    if (massEdit2.getText().toString().charAt(0) == '.') {
                        massEdit2.setText("0" + massEdit2.getText().toString());
                        massEdit2.setSelection(massEdit2.getText().length());
                    }
                    if (angleEdit2.getText().toString().charAt(0) == '.') {
                        angleEdit2.setText("0" + angleEdit2.getText().toString());
                        angleEdit2.setSelection(angleEdit2.getText().length());
                    }
                    // The channel 2 marker uses the same base angle and direction as channel 1.
                    ImageView imageViewCircleMass = findViewById(R.id.imageViewCircleMass2);
                    imageViewCircleMass.setVisibility(View.VISIBLE);
                    float angel_for_rotate = directionChanger * Float.parseFloat(angleEdit2.getText().toString().replace("°", ""));
                    imageViewCircleMass.setRotation(final_angle_laser_new + angel_for_rotate);
                } else {
                    ImageView imageViewCircleMass = findViewById(R.id.imageViewCircleMass2);
                    imageViewCircleMass.setVisibility(View.INVISIBLE);
                }
            }
        };
        // Registered after onCreate fills the inputs, so those setText calls do not run the
        // watcher.
        editTextText2.addTextChangedListener(textWatcher);
        editTextText3.addTextChangedListener(textWatcher);
        massEdit2.addTextChangedListener(textWatcher);
        angleEdit2.addTextChangedListener(textWatcher);

        TextView name_current_object = findViewById(R.id.textViewName);
        name_current_object.setText(name);
    }

    /**
     * Sets firstWriteHandled and secondStopper to 1 and sends the stop command {0x02, 0x00} to
     * characteristic_1. It then waits 150 ms on the UI thread, ends polling and resets the shared
     * receive state.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("My", "DESTROY send");
        ActivityBTLEServicesViBMods.firstWriteHandled = 1;
        ActivityBTLEServicesViBMods.secondStopper = 1;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    // A missing Bluetooth permission returns from onDestroy here, before repeat is
                    // cleared and the shared fields are reset.
                    return;
                }
            } else {
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            // Same stop command as the stop branch and block send.
            byte[] activ = {0x02, 0x00};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_1, activ, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            } else {
                ActivityBTLEServicesViBMods.characteristic_1.setValue(activ);
                ActivityBTLEServicesViBMods.characteristic_1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_1);
            }

            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                Log.d("My", "To short time");
            }
        } catch (Exception e) {
            // Any exception from the write, such as a null gatt_local or characteristic_1, is only
            // logged, and the steps below still run.
            Log.d("My", "GET ONDESTROY ERROR");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        } else {
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // repeat is static, so clearing it ends the loop of any running polling thread at its next
        // check.
        repeat = false;
        try {
            // The interrupt wakes the polling thread from its sleep, and the thread ends there.
            threadMy.interrupt();
        } catch (Exception e) {

        }
        // In this class, activate_buttons goes back to 1 only in onCreate and in block.
        ActivityBTLEServicesViBBalancing.activate_buttons = 0;
        ActivityBTLEServicesViBMods.firstWriteHandled = 0;
        ActivityBTLEServicesViBMods.index = 0;
        ActivityBTLEServicesViBMods.array_for_indication.clear();
        ActivityBTLEServicesViBMods.last_package = 0;

        // RESULT_OK with an empty Intent is returned on each way out: save, back and here.
        setResult(RESULT_OK, new Intent());
        finish();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // saved is cleared each time the screen comes to the foreground, for example after
        // VectorCalculation closes.
        saved = false;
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
     * Opens VectorCalculation through mStartForResult. The result callback is empty, so nothing it
     * returns is used.
     */
    public void onVectorCalcClicked(View w) {
        Log.d("My", "Clicked item launches");

        //Запуск новой Activity
        Intent intent = new Intent(this, VectorCalculation.class);

        //Перейти в другую Activity
        mStartForResult.launch(intent);

    }

    public void onSaveClickedMeasurement(View w) {
            // Acts only while activate_buttons is 1; during a request round the click does
            // nothing.
            if(ActivityBTLEServicesViBBalancing.activate_buttons == 1) {

            EditText massEdit1 = findViewById(R.id.editTextText2);
            EditText angleEdit1 = findViewById(R.id.editTextText3);
            EditText massEdit2 = findViewById(R.id.editTextText5);
            EditText angleEdit2 = findViewById(R.id.editTextText4);


            TextView text1 = findViewById(R.id.ampltext1);
            TextView text2 = findViewById(R.id.phasetext1);
            TextView text3 = findViewById(R.id.ampltext2);
            TextView text4 = findViewById(R.id.phasetext2);
            TextView f_meaning = findViewById(R.id.f_meaning);


            // The class [^^0-9.] keeps digits, '.' and '^' and drops everything else, so "12.5 г"
            // gives "12.5". A trailing '.' is then cut, so "12." saves as "12". The angles pass
            // through the same filter but keep a trailing '.'.
            String mass_1 = massEdit1.getText().toString().replaceAll("[^^0-9.]", "");
            if (mass_1.endsWith(".")) {
                mass_1 = mass_1.substring(0, mass_1.length() - 1);
            }
            String mass_2 = massEdit2.getText().toString().replaceAll("[^^0-9.]", "");
            if (mass_2.endsWith(".")) {
                mass_2 = mass_2.substring(0, mass_2.length() - 1);
            }

            ActivityBTLEServicesViBBalancing.dataForList.get(ActivityBTLEServicesViBBalancing.id_item_clicked).set(0, mass_1);
            ActivityBTLEServicesViBBalancing.dataForList.get(ActivityBTLEServicesViBBalancing.id_item_clicked).set(1, angleEdit1.getText().toString().replaceAll("[^^0-9.]", ""));
            ActivityBTLEServicesViBBalancing.dataForList.get(ActivityBTLEServicesViBBalancing.id_item_clicked).set(2, mass_2);
            ActivityBTLEServicesViBBalancing.dataForList.get(ActivityBTLEServicesViBBalancing.id_item_clicked).set(3, angleEdit2.getText().toString().replaceAll("[^^0-9.]", ""));
            Log.d("My", "mass_1 " + massEdit1.getText().toString().replaceAll("[^^0-9.]", ""));
            Log.d("My", "angle_1 " + angleEdit1.getText().toString().replaceAll("[^^0-9.]", ""));
            Log.d("My", "mass_2 " + massEdit2.getText().toString().replaceAll("[^^0-9.]", ""));
            Log.d("My", "angle_2 " + angleEdit2.getText().toString().replaceAll("[^^0-9.]", ""));
            try {
                // Saves the third whitespace token of "А = x", so "А = 12.7" stores "12.7". A text
                // with fewer than three tokens, such as the "0" of a hidden channel 2, throws, and
                // the catch stores "0".
                ActivityBTLEServicesViBBalancing.dataForList.get(ActivityBTLEServicesViBBalancing.id_item_clicked).set(5, text1.getText().toString().replaceAll("°", "").split("\\s+")[2]);
                Log.d("My", "ampltext1 " + text1.getText().toString().replaceAll("°", "").split("\\s+")[2]);
            } catch (Exception e) {
                ActivityBTLEServicesViBBalancing.dataForList.get(ActivityBTLEServicesViBBalancing.id_item_clicked).set(5, "0");
            }
            try {
                // After a live update this phase text already includes the magnet and 90-degree
                // offsets, wrapped into [0, 360); it is saved the same way.
                ActivityBTLEServicesViBBalancing.dataForList.get(ActivityBTLEServicesViBBalancing.id_item_clicked).set(6, text2.getText().toString().replaceAll("°", "").split("\\s+")[2]);
                Log.d("My", "phasetext1 " + text2.getText().toString().replaceAll("°", "").split("\\s+")[2]);
            } catch (Exception e) {
                ActivityBTLEServicesViBBalancing.dataForList.get(ActivityBTLEServicesViBBalancing.id_item_clicked).set(6, "0");
            }
            try {
                ActivityBTLEServicesViBBalancing.dataForList.get(ActivityBTLEServicesViBBalancing.id_item_clicked).set(7, text3.getText().toString().replaceAll("°", "").split("\\s+")[2]);
                Log.d("My", "ampltext2 " + text3.getText().toString().replaceAll("°", "").split("\\s+")[2]);
            } catch (Exception e) {
                ActivityBTLEServicesViBBalancing.dataForList.get(ActivityBTLEServicesViBBalancing.id_item_clicked).set(7, "0");
            }
            try {
                ActivityBTLEServicesViBBalancing.dataForList.get(ActivityBTLEServicesViBBalancing.id_item_clicked).set(8, text4.getText().toString().replaceAll("°", "").split("\\s+")[2]);
                Log.d("My", "phasetext2 " + text4.getText().toString().replaceAll("°", "").split("\\s+")[2]);
            } catch (Exception e) {
                ActivityBTLEServicesViBBalancing.dataForList.get(ActivityBTLEServicesViBBalancing.id_item_clicked).set(8, "0");
            }
            try {
                // The rpm text "N(об/мин) = 1470" saves "1470" at index 9, which onCreate shows
                // again after the same label.
                ActivityBTLEServicesViBBalancing.dataForList.get(ActivityBTLEServicesViBBalancing.id_item_clicked).set(9, f_meaning.getText().toString().replaceAll("°", "").split("\\s+")[2]);
                Log.d("My", "f_meaning " + f_meaning.getText().toString().replaceAll("°", "").split("\\s+")[2]);
            } catch (Exception e) {
                ActivityBTLEServicesViBBalancing.dataForList.get(ActivityBTLEServicesViBBalancing.id_item_clicked).set(9, "0");
            }

            // Marks the entry as saved, then returns RESULT_OK with an empty Intent and closes the
            // screen.
            saved = true;

            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    //Запуск или остановка измерения
    public void onMeasurementButtonClicked (View w) {
        // onPause at 0 means idle, so this click starts a measurement; at 1 the click stops one.
        if(onPause == 0) {
            int flag = 1;
            // While isViBWakeUpping is 1 the click is posted again a little later, so the UI
            // thread does not wait here for another thread to clear it.
            while (flag != 0) {
                if (ActivityBTLEServicesViBMods.isViBWakeUpping == 0) {
                    ActivityBTLEServicesViBMods.shouldViBWakeUpping = 0;
                    ActivityBTLEServicesViBMods.firstWriteHandled = 0;
                    // repeat must be true before the new thread starts, or the thread's loop ends
                    // at once.
                    repeat = true;
                    ActivityBTLEServicesViBMods.index = 0;
                    ActivityBTLEServicesViBMods.sum = 0;
                    ActivityBTLEServicesViBMods.last_package = 0;
                    ActivityBTLEServicesViBMods.array_for_indication.clear();
                    ActivityBTLEServicesViBBalancing.activate_buttons = 0;
                    // At 0, the new polling thread waits until canIStart is set to 1 before its
                    // first request.
                    canIStart = 0;
                    onPause = 1;

                    ((ImageButton) findViewById(R.id.launch)).setImageResource(R.drawable.baseline_pause_24);
                    was_launch = true;

                    // An old polling thread that is inside a sleep ends on this interrupt.
                    if(threadMy.isAlive()) {
                        threadMy.interrupt();
                    }
                    // A Thread can be started only once. A repeat start throws
                    // IllegalThreadStateException, and a fresh slavery is started instead and kept
                    // in threadMy, so the next start, stop or onDestroy interrupts it.
                    try {
                        threadMy.start();
                    } catch (Exception e) {
                        threadMy = new slavery();
                        threadMy.start();
                    }


                    // A missing permission returns here with the thread already running and the
                    // button showing pause, before the start command is written.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    } else {
                        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }

                    // Start command of 21 bytes, of which only the last, activ[20], varies: 0x0a
                    // by default, 0x09 when ActivityBTLEServicesViBBalancing.name equals the
                    // literal below or the mode is "3", and 0x0e in mode "2". The name check comes
                    // first.
                    byte[] activ = {0x01, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x0a};
                    if (ActivityBTLEServicesViBBalancing.name.equals("ViB-2")) {
                        activ = new byte[]{0x01, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x09};
                    } else if (ActivityBTLEServicesViBBalancing.dataSetting.get(0).equals("3")) {
                        activ[20] = 0x09;
                    } else if (ActivityBTLEServicesViBBalancing.dataSetting.get(0).equals("2")) {
                        activ[20] = 0x0e;
                    }


                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    } else {
                        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Same API split as the other writes: API 33 and above pass the value in
                        // the call, while older versions set it on the characteristic first.
                        ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_1, activ, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        ActivityBTLEServicesViBMods.firstWriteHandled = 0;
                    } else {
                        ActivityBTLEServicesViBMods.characteristic_1.setValue(activ);
                        ActivityBTLEServicesViBMods.characteristic_1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        ActivityBTLEServicesViBMods.firstWriteHandled = 0;
                        ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_1);
                    }
                    // Ends the loop after one pass; the else branch leaves through return instead.
                    flag = 0;

                } else {
                    // Retried every 50 ms with the same view until isViBWakeUpping reads 0.
                    w.postDelayed(() -> onMeasurementButtonClicked(w), 50);
                    return;
                }
            }

        } else {
            // Stop. Clearing repeat and interrupting the polling thread end polling, so no read
            // request follows the stop. The {0x02, 0x00} command goes to characteristic_1, and
            // shouldViBWakeUpping is set to 1 only after the write call.
            repeat = false;
            threadMy.interrupt();
            // activate_buttons stays 0 after a stop; in this class only onCreate and block set it
            // to 1.
            ActivityBTLEServicesViBBalancing.activate_buttons = 0;
            ActivityBTLEServicesViBMods.secondStopper = 1;
            onPause = 0;
            ActivityBTLEServicesViBMods.firstWriteHandled = 0;
            ((ImageButton) findViewById(R.id.launch)).setImageResource(R.drawable.baseline_play_arrow_24);
            //Объект, содержащий информацию для отправки на устройство
            byte[] activ = {0x02, 0x00};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    // Without the permission the method returns here. Polling is already stopped
                    // and the button shows play, but no stop command is written and
                    // shouldViBWakeUpping is left unchanged.
                    return;
                }
            } else {
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            //Разрешение на запись в соответствии с версией API
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            } else {
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            //Отправка данных на устройство в зависимости от версии API
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_1, activ, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                ActivityBTLEServicesViBMods.firstWriteHandled = 0;

            } else {
                ActivityBTLEServicesViBMods.characteristic_1.setValue(activ);
                ActivityBTLEServicesViBMods.characteristic_1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                ActivityBTLEServicesViBMods.firstWriteHandled = 0;
                ActivityBTLEServicesViBMods.gatt_local.writeCharacteristic(ActivityBTLEServicesViBMods.characteristic_1);
            }
            ActivityBTLEServicesViBMods.shouldViBWakeUpping = 1;
        }

    }

    /**
     * Back acts only while activate_buttons is 1. After a started, unsaved measurement it asks
     * first: OK returns RESULT_OK and closes, and Cancel keeps the screen open.
     */
    public void onbutton_back_measurementClicked(View view) {
        if(ActivityBTLEServicesViBBalancing.activate_buttons == 1) {
            if (!saved && was_launch) {
                new AlertDialog.Builder(this)
                        .setTitle("Выйти без сохранения?")
                        .setMessage("Вы уверены?")
                        .setPositiveButton("ОК", (dialog, which) -> {
                            setResult(RESULT_OK, new Intent());
                            finish();
                        })
                        .setNegativeButton("Отмена", null)
                        .show();
            } else {
                setResult(RESULT_OK, new Intent());
                finish();
            }
        }
    }
}
