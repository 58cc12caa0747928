/*
 * Runs a device service screen over a Bluetooth GATT connection held in static fields. Each button
 * makes the six command buttons unclickable, writes a command byte array to characteristicSecret1,
 * tints its own button and waits for the outcome on a background thread. Calibration buttons hand
 * off to toggleProgressBarVisibility, which watches the static updateFinished flag set outside
 * this class. The number button queues a message to handler_read, which reads
 * characteristicSecret0 back until new_number matches the typed text. Both waits end by calling
 * enButtons on the UI thread, and nothing else makes the buttons clickable again.
 */
package ru.zenvevel.vib.ViPin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.Arrays;

import ru.zenvevel.vib.R;

@SuppressLint("MissingPermission")
public class ActivitySecretMenuViPin extends AppCompatActivity {
    /**
     * Intent extra key for the device name; onCreate shows that name and changes the button layout
     * when it contains "ViPin".
     */
    public static final String EXTRA_NAME ="android.aviles.bletutorial.Activity_BTLE_Services.NAME" ;
    /**
     * Connection and characteristics used by every handler: characteristicSecret1 takes the
     * commands and is read before calibrations, and characteristicSecret0 is read back after a
     * number write. Nothing in this class assigns them, so they must be set before any button is
     * pressed.
     */
    public static BluetoothGatt gattSecret;
    public static BluetoothGattCharacteristic characteristicSecret0;
    public static BluetoothGattCharacteristic characteristicSecret1;
    /**
     * Latest device number, written outside this class; handler_read compares it with sendedNumber
     * after each read.
     */
    public static volatile String new_number = "";
    /**
     * Raw editor text from the last save-number press, without the zero padding that goes into the
     * command bytes.
     */
    private String sendedNumber = "";
    /**
     * Reset to 0 by each button handler and set elsewhere. toggleProgressBarVisibility treats 1 as
     * success, and any other nonzero value ends its wait early without hiding the bar or
     * re-enabling the buttons.
     */
    public static volatile int updateFinished = 0;

    /**
     * Runs on the main thread and starts a thread that reads characteristicSecret0 up to 5 times,
     * 500 ms apart, so it waits at most about 2.5 s. It stops early once new_number equals the
     * text that was sent.
     */
    Handler handler_read = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Without the permission no read thread starts, so the buttons disabled by the number
            // handler stay unclickable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }else{
                if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            new Thread(() -> {
            // Read the number back until it matches the one sent, at most 5 times
            int i = 0;
            do{
                i++;
                // Each pass issues a fresh read and then sleeps, so new_number has had up to 500
                // ms to change before the comparison. Example: a match on the second pass ends the
                // loop after about 1 s.
                ActivitySecretMenuViPin.gattSecret.readCharacteristic(ActivitySecretMenuViPin.characteristicSecret0);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Log.d("My", "To short time");
                }
                Log.d("My", "New number: " + new_number);
                Log.d("My", "Sended number: " + sendedNumber);
            }while(!(new_number.equals(sendedNumber)) && (i != 5));

            Log.d("My", "Inside number changer");
            Log.d("My", "To short time");
                // The sent text is shown whether or not a read matched within the five tries.
                // enButtons runs inside runOnUiThread because views may only be touched on the UI
                // thread.
                runOnUiThread(() -> {
            TextView textViewShow = findViewById(R.id.textNumber);
            textViewShow.setText("Номер прибора: " + sendedNumber);
            textViewShow.setVisibility(View.VISIBLE);
            enButtons();
                });
            }).start();
        }
        };

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secret_menu);
        String name = getIntent().getStringExtra(EXTRA_NAME);
        TextView textViewName = findViewById(R.id.textViewName);
        textViewName.setText(name);
        TextView textNumber = findViewById(R.id.textNumber);
        // The number line stays hidden until handler_read fills it in after a number write.
        textNumber.setVisibility(View.GONE);

        // For ViPin names three buttons get calibration labels, and button4 is disabled and
        // hidden. setEnabled(false) is separate from the clickable flag, so enButtons later leaves
        // button4 disabled.
        if (name.contains("ViPin")) {
            Button button5 = findViewById(R.id.button3);
            Button button1 = findViewById(R.id.button2);
            Button button6 = findViewById(R.id.button6);
            button1.setText("Калибровка 10 мм/с");
            button5.setText("Калибровка 20 мм/с");
            button6.setText("Сброс калибровок");
            Button button4 = findViewById(R.id.button4);
            button4.setEnabled(false);
            button4.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        ActivityBTLEServicesViPinPage.onSecretMenu = 0;
        Log.d("My", "DESTROY secret");
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("My", "PAUSE secret");
    }

    @Override
    protected void onStop() {
        Log.d("My", "STOP secret");
        super.onStop();
    }

    /**
     * Shows the bar, then polls updateFinished every 50 ms up to 1000 times, about 50 s, on a
     * thread of its own. Only when the value is 1 does it wait 5 s, hide the bar, write
     * {0x2, 0x00} and re-enable the buttons. Otherwise the bar stays visible and the buttons stay
     * unclickable.
     */
    public void toggleProgressBarVisibility(ProgressBar progbar) {
        progbar.setVisibility(View.VISIBLE);
        new Thread(() -> {
            int i = 0;
            // 1000 passes of 50 ms give the 50 s limit. A timeout leaves updateFinished at 0 and
            // falls through with nothing done.
            while((updateFinished == 0) && (i < 1000)){
                i++;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Log.d("My", "To short time");
                }
            }
            if(updateFinished == 1){ // Завершено успешно
                try {
                    // An interrupt during this wait becomes a RuntimeException on this background
                    // thread, so the bar, the write and the re-enable below are skipped.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                runOnUiThread(() -> progbar.setVisibility(View.INVISIBLE));
                // This check runs after the bar is hidden. If it fails, the write and enButtons
                // are skipped and the buttons stay unclickable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }else{
                    if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                // This follow-up command is written from the background thread, once per
                // successful finish.
                byte[] dataCMD2 = {0x2, 0x00};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gattSecret.writeCharacteristic(characteristicSecret1,dataCMD2, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                } else {
                    characteristicSecret1.setValue(dataCMD2);
                    characteristicSecret1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    gattSecret.writeCharacteristic(characteristicSecret1);
                }
                runOnUiThread(this::enButtons);
            }
        }).start();
    }

    /**
     * Clears the clickable flag rather than the enabled flag, so taps are ignored without the
     * buttons being greyed out. Every command handler calls this before sending.
     */
    public void disButtons(){
        Button button0 = findViewById(R.id.button); // номер
        Button button1 = findViewById(R.id.button2); // внутр
        Button button2 = findViewById(R.id.button3); // внешн
        Button button3 = findViewById(R.id.button4); // преобранз
        Button button4 = findViewById(R.id.button5); // сохранить
        Button button5 = findViewById(R.id.button6); // reset

        button0.setClickable(false);
        button1.setClickable(false);
        button2.setClickable(false);
        button3.setClickable(false);
        button4.setClickable(false);
        button5.setClickable(false);

    }

    /**
     * Undoes disButtons. It runs only from the two background waits, through runOnUiThread.
     */
    public void enButtons(){
        Button button0 = findViewById(R.id.button); // номер
        Button button1 = findViewById(R.id.button2); // внутр
        Button button2 = findViewById(R.id.button3); // внешн
        Button button3 = findViewById(R.id.button4); // преобранз
        Button button4 = findViewById(R.id.button5); // сохранить
        Button button5 = findViewById(R.id.button6); // reset

        button0.setClickable(true);
        button1.setClickable(true);
        button2.setClickable(true);
        button3.setClickable(true);
        button4.setClickable(true);
        button5.setClickable(true);


    }


    /**
     * Writes one command with the default write type, which expects a response. From API 33 the
     * bytes go into the write call; earlier levels store them on the characteristic object first.
     * Without the Bluetooth permission it returns without sending, and callers still go on to tint
     * and wait.
     */
    public void sendCommandSecret(BluetoothGattCharacteristic characteristicLocal, byte[] dataLocalLocal, BluetoothGatt gattLocal){
        Log.d("My", "dataLocalLocal " + Arrays.toString(dataLocalLocal));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        } else {
            if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gattLocal.writeCharacteristic(characteristicLocal, dataLocalLocal, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else {
            characteristicLocal.setValue(dataLocalLocal);
            characteristicLocal.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            gattLocal.writeCharacteristic(characteristicLocal);
        }
    }
    public void onButtonCalSaveNumberClicked(View view){
        updateFinished = 0;
        // Buttons become unclickable before the permission check below, so a denied permission
        // returns with them still unclickable.
        disButtons();
        //0x20
        byte[] dataWriteNumber = {0x20, 0x00, 0, 0};
        EditText editText = findViewById(R.id.editTextNewNumber);
        // Example: text "12" is padded to "0012", parsed to 12 and stored little-endian, giving
        // {0x20, 0x00, 0x0C, 0x00}. "1234" is 0x04D2 and gives bytes 0xD2, 0x04. The padding never
        // changes the parsed value. Empty text leaves bytes 2 and 3 at zero, and non-digit text
        // makes parseInt throw NumberFormatException.
        StringBuilder number = new StringBuilder(String.valueOf(editText.getText()));
        sendedNumber = String.valueOf(editText.getText());
        int length = number.length();
        if (length > 0) {
            while(length < 4){
                length++;
                number.insert(0, "0");
            }
            int numberInt = Integer.parseInt(number.toString());
            // Only the low 16 bits are kept: 70000 is 0x11170 and is sent as 0x70, 0x11.
            byte highByte = (byte)(numberInt >> 8);
            byte lowByte = (byte)(numberInt & 0xff);
            dataWriteNumber[2] = lowByte;
            dataWriteNumber[3] = highByte;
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

        sendCommandSecret(characteristicSecret1, dataWriteNumber, gattSecret);
        Button buttonView = findViewById(R.id.button);
        ColorStateList buttonColor = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent));

        buttonView.setBackgroundTintList(buttonColor);

        try {
            // This sleep blocks the UI thread for 500 ms before the read-back is queued.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Log.d("My", "To short time");
        }

        // The message is handled on the main looper after this method returns, and that handling
        // starts the read-back thread.
        handler_read.sendEmptyMessage(0);
    }

    public void onButtonCalInsideClicked(View view){
        updateFinished = 0;
        disButtons();
        //0x10
        byte[] dataCalIns = {0x10, 0x00};

        // The three 200 ms sleeps in this method run on the UI thread, so the screen does not
        // respond for about 600 ms.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Log.d("My", "To short time");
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

        // Reads the command characteristic before writing to it. The 400 ms that follow let the
        // read complete, because a BluetoothGatt client runs one operation at a time and refuses a
        // write issued while a read is pending.
        gattSecret.readCharacteristic(characteristicSecret1);


        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Log.d("My", "To short time");
        }

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Log.d("My", "To short time");
        }



        sendCommandSecret(characteristicSecret1, dataCalIns, gattSecret);

        Button buttonView = findViewById(R.id.button2);
        ColorStateList buttonColor = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent));
        // Polling runs on its own thread, so this method returns before the calibration
        // finishes.
        toggleProgressBarVisibility(findViewById(R.id.progressBar2));

        // The accent tint marks the pressed button, and nothing in this class resets it.
        buttonView.setBackgroundTintList(buttonColor);
    }

    public void onButtonCalOutside1Clicked(View view){
        updateFinished = 0;
        disButtons();
        //0x11
        byte[] dataCalExt1 = {0x11, 0x00};

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Log.d("My", "To short time");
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

        gattSecret.readCharacteristic(characteristicSecret1);


        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Log.d("My", "To short time");
        }

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Log.d("My", "To short time");
        }

        // Same order as the inside calibration: read, a 400 ms pause, the write, then the progress
        // wait on progressBar3.
        sendCommandSecret(characteristicSecret1, dataCalExt1, gattSecret);

        Button buttonView = findViewById(R.id.button3);
        ColorStateList buttonColor = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent));
        toggleProgressBarVisibility(findViewById(R.id.progressBar3));

        buttonView.setBackgroundTintList(buttonColor);
    }

    public void onButtonCalOutside2Clicked(View view){
        updateFinished = 0;
        disButtons();
        //0x12
        byte[] dataCalExt2 = {0x12, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x44, 0x00, 0x00, 0x00,};

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Log.d("My", "To short time");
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

        gattSecret.readCharacteristic(characteristicSecret1);


        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Log.d("My", "To short time");
        }

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Log.d("My", "To short time");
        }

        // This 24-byte command starts with 0x12, the same first byte as the two-byte command in
        // onButtonCalSaveCoefClicked.
        sendCommandSecret(characteristicSecret1, dataCalExt2, gattSecret);

        Button buttonView = findViewById(R.id.button4);
        ColorStateList buttonColor = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent));
        // progressBar4 and button4 go with the button that onCreate hides for ViPin names.
        toggleProgressBarVisibility(findViewById(R.id.progressBar4));

        buttonView.setBackgroundTintList(buttonColor);
    }

    public void onButtonCalSaveCoefClicked(View view){
        updateFinished = 0;
        disButtons();
        //0x12
        byte[] dataCalSave = {0x12, 0x00};

        // Unlike the other calibration buttons, this one has no read and no pauses and writes at
        // once. The permission is checked only inside sendCommandSecret, so the progress wait
        // starts even if nothing was sent.
        sendCommandSecret(characteristicSecret1, dataCalSave, gattSecret);

        Button buttonView = findViewById(R.id.button5);
        ColorStateList buttonColor = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent));
        toggleProgressBarVisibility(findViewById(R.id.progressBar5));

        buttonView.setBackgroundTintList(buttonColor);
    }

    public void onButtonCalResetClicked(View view){
        updateFinished = 0;
        disButtons();
        //0x13
        byte[] dataCalReset = {0x13, 0x00};

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Log.d("My", "To short time");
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

        gattSecret.readCharacteristic(characteristicSecret1);


        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Log.d("My", "To short time");
        }

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Log.d("My", "To short time");
        }

        // Same read, pause and write order as the other calibrations, with progressBar6 and
        // button6.
        sendCommandSecret(characteristicSecret1, dataCalReset, gattSecret);

        Button buttonView = findViewById(R.id.button6);
        ColorStateList buttonColor = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent));
        toggleProgressBarVisibility(findViewById(R.id.progressBar6));

        buttonView.setBackgroundTintList(buttonColor);
    }

    /**
     * Finishes with RESULT_OK and an empty intent.
     */
    public void onbutton_backClicked(View view) {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }
}
