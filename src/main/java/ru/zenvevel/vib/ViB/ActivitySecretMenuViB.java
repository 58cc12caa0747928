/*
 * An Android screen for sending service and calibration commands to a BLE device and showing the
 * device number it reports back. Each button handler first makes all six buttons unclickable and
 * writes a 24-byte command to characteristicSecret1 through sendCommandSecret. It then hands the
 * wait to a background thread: either the handler_read poll of characteristicSecret0, or
 * toggleProgressBarVisibility, which watches updateFinished. Those threads make the buttons
 * clickable again on the UI thread. The GATT handle, the two characteristics, new_number and
 * updateFinished are public static, so all of them are shared state; the GATT handle and
 * characteristics must be set before any button is pressed.
 */
package ru.zenvevel.vib.ViB;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.UUID;

import ru.zenvevel.vib.R;

public class ActivitySecretMenuViB extends AppCompatActivity {
    /**
     * Intent key for the device name. onCreate shows the name in textViewName and uses it to
     * decide whether buttons 3 and 4 are offered.
     */
    public static final String EXTRA_NAME = "android.aviles.bletutorial.Activity_BTLE_Services.NAME";
    /**
     * Used without null checks by every handler, so it must hold a connected GATT before any
     * button is pressed, or the call throws NullPointerException.
     */
    public static BluetoothGatt gattSecret;
    /**
     * Volatile so that a value written on another thread is seen by the handler_read polling
     * thread. This class only reads it, compares it to sendedNumber and displays it.
     */
    public static volatile String new_number = "";
    /**
     * Progress flag read by toggleProgressBarVisibility: 0 means still waiting, 1 and 2 are the
     * two finish states it handles. This class only ever writes 0, at the start of each button
     * handler.
     */
    public static volatile int updateFinished = 0;
    /**
     * characteristicSecret1 receives every command and its notifications are switched on before
     * calibration. characteristicSecret0 is the one polled for the device number.
     */
    public static BluetoothGattCharacteristic characteristicSecret0, characteristicSecret1;
    /**
     * The raw text typed for the last save-number command, with no zero padding. The poll only
     * stops early when new_number matches this text exactly.
     */
    private String sendedNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared here and set back to 1 in onDestroy, so the flag stays 0 for as long as this
        // screen exists.
        ActivityBTLEServicesViBMods.shouldViBWakeUpping = 0;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secret_menu);
        final Intent intent = getIntent();
        String name = intent.getStringExtra(EXTRA_NAME);
        TextView textViewName = findViewById(R.id.textViewName);
        textViewName.setText(name);
        TextView textNumber = findViewById(R.id.textNumber);
        textNumber.setVisibility(View.GONE);
        // Buttons 3 and 4 (the two outside calibrations) are kept only when the name contains
        // "ViB-4". setEnabled(false) keeps them from taking clicks even after enButtons makes them
        // clickable. A null name extra would throw here.
        if (!name.contains("ViB-4")) {
            Button but3 = findViewById(R.id.button3);
            Button but4 = findViewById(R.id.button4);
            but3.setEnabled(false);
            but4.setEnabled(false);
            but3.setVisibility(View.GONE);
            but4.setVisibility(View.GONE);
        }
    }

    /**
     * Polls characteristicSecret0 until new_number equals sendedNumber, at most 5 reads 500 ms
     * apart (about 2.5 s), on a thread of its own. The number is shown and the buttons re-enabled
     * on the UI thread whether or not the values matched.
     */
    Handler handler_read = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // On API 31 and later BLUETOOTH_CONNECT is checked, otherwise BLUETOOTH. Without it
            // the handler returns and the buttons stay unclickable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            } else {
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            // The read-and-sleep loop runs off the UI thread, so the five 500 ms sleeps do not
            // block the screen.
            new Thread(() -> {
            int i = 0;
            do {
                i++;
                // readCharacteristic only queues the read. The 500 ms sleep gives the result time
                // to arrive before new_number is compared.
                gattSecret.readCharacteristic(characteristicSecret0);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Log.d("My", "To short time");
                }
                Log.d("My", "New number: " + new_number);
                Log.d("My", "Sended number: " + sendedNumber);
            } while (!new_number.equals(sendedNumber) && i != 5);
            Log.d("My", "Inside number changer");

            Log.d("My", "To short time");
            // The views are changed on the UI thread, because this lambda runs on the polling
            // thread.
            runOnUiThread(() -> {
            TextView textNumber = findViewById(R.id.textNumber);
            textNumber.setText("Номер прибора: " + new_number);
            textNumber.setVisibility(View.VISIBLE);
            enButtons();
            });
            }).start();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores the flags that onCreate and the caller changed while this screen was open.
        ActivityBTLEServicesViBMods.shouldViBWakeUpping = 1;
        ActivityBTLEServicesViBMods.onSecretMenu = 0;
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

    public void toggleProgressBarVisibility(ProgressBar progressBar) {
        progressBar.setVisibility(View.VISIBLE);
        // The wait below runs on a thread of its own; the views are changed on the UI thread.
        new Thread(() -> {
            int i = 0;
            // Checks every 50 ms for at most 1000 rounds, which is about 50 s. If updateFinished
            // is still 0, or any value other than 1 or 2, when time runs out, neither branch runs.
            // The bar then stays visible and the buttons stay unclickable.
            while (updateFinished == 0 && i < 1000) {
                i++;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Log.d("My", "To short time");
                }
            }
            // Finish state 1 turns notifications off on characteristicSecret1, the characteristic
            // the calibration handlers subscribed to.
            if (updateFinished == 1) {
                runOnUiThread(() -> {
                progressBar.setVisibility(View.INVISIBLE);
                enButtons();
                });
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                } else {
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                // Turning notifications off takes two steps: setCharacteristicNotification stops
                // local delivery, and the write to the Client Characteristic Configuration
                // descriptor (0x2902) tells the device to stop sending.
                gattSecret.setCharacteristicNotification(characteristicSecret1, false);
                UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                BluetoothGattDescriptor descriptor = characteristicSecret1.getDescriptor(uuid);
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                gattSecret.writeDescriptor(descriptor);
            } else if (updateFinished == 2) {
                runOnUiThread(() -> {
                progressBar.setVisibility(View.INVISIBLE);
                enButtons();
                TextView textNumber = findViewById(R.id.textNumber);
                textNumber.setText("Номер прибора: " + new_number);
                });
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                } else {
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                gattSecret.setCharacteristicNotification(characteristicSecret0, false);
                UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                BluetoothGattDescriptor descriptor = characteristicSecret0.getDescriptor(uuid);
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                gattSecret.writeDescriptor(descriptor);
            }
        }).start();
    }

    /**
     * Uses setClickable rather than setEnabled, so the buttons look the same while they ignore
     * taps. Each handler calls this first and enButtons undoes it.
     */
    public void disButtons() {
        Button button1 = findViewById(R.id.button);
        Button button2 = findViewById(R.id.button2);
        Button button3 = findViewById(R.id.button3);
        Button button4 = findViewById(R.id.button4);
        Button button5 = findViewById(R.id.button5);
        Button button6 = findViewById(R.id.button6);
        button1.setClickable(false);
        button2.setClickable(false);
        button3.setClickable(false);
        button4.setClickable(false);
        button5.setClickable(false);
        button6.setClickable(false);
    }

    /**
     * Only restores clickability. Buttons that onCreate disabled with setEnabled(false) stay
     * disabled and hidden.
     */
    public void enButtons() {
        Button button1 = findViewById(R.id.button);
        Button button2 = findViewById(R.id.button2);
        Button button3 = findViewById(R.id.button3);
        Button button4 = findViewById(R.id.button4);
        Button button5 = findViewById(R.id.button5);
        Button button6 = findViewById(R.id.button6);
        button1.setClickable(true);
        button2.setClickable(true);
        button3.setClickable(true);
        button4.setClickable(true);
        button5.setClickable(true);
        button6.setClickable(true);
    }

    /**
     * Writes command to characteristic as a default write that waits for the device's response. If
     * the Bluetooth permission for the running API level is missing, it returns without writing.
     */
    public void sendCommandSecret(BluetoothGattCharacteristic characteristic, byte[] command, BluetoothGatt gatt) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        } else {
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // From API 33 the value is passed to the three-argument writeCharacteristic. Older levels
        // store it on the characteristic first and then write it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(characteristic, command, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else {
            characteristic.setValue(command);
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            gatt.writeCharacteristic(characteristic);
        }
    }

    public void onButtonCalSaveNumberClicked(View view) {
        updateFinished = 0;
        disButtons();
        // Opcode 64 (0x40) in byte 0, followed by 23 zero bytes. The typed number, if any, goes
        // into bytes 4 and 5.
        byte[] command = new byte[]{(byte) 64, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        EditText new_number = findViewById(R.id.editTextNewNumber);
        StringBuilder new_number_string = new StringBuilder(String.valueOf(new_number.getText()));
        sendedNumber = String.valueOf(new_number.getText());
        // Empty input leaves bytes 4 and 5 at zero. Left-padding to four digits does not change
        // the parsed value. For example, "123" becomes "0123", which parses to 123, so byte 4 is
        // 0x7B and byte 5 is 0. Text that is not digits makes parseInt throw.
        if (new_number_string.length() > 0) {
            while (new_number_string.length() < 4) new_number_string.insert(0, "0");
            int i = Integer.parseInt(new_number_string.toString());
            // Low byte first. For 1000 (0x03E8), byte 4 is (byte)0xE8 and byte 5 is 0x03. Bits
            // above 15 are dropped by the byte cast, so values over 65535 do not round-trip.
            command[4] = (byte) (i & 0xff);
            command[5] = (byte) (i >> 8);
        }
        // A missing permission returns here, after disButtons, so the buttons stay unclickable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        } else {
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        sendCommandSecret(characteristicSecret1, command, gattSecret);
        Button btn_digitization = findViewById(R.id.button);
        // The accent tint marks the button as pressed at least once. Nothing here clears it.
        btn_digitization.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent)));
        try {
            // This 500 ms pause runs on the UI thread, between the write and the start of the
            // number poll.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Log.d("My", "To short time");
        }
        // Starts the handler_read poll, which shows new_number and makes the buttons clickable
        // again.
        handler_read.sendEmptyMessage(0);
    }

    public void onButtonCalInsideClicked(View view) {
        updateFinished = 0;
        disButtons();
        // Opcode 0x11, with 0x01 in bytes 4, 8 and 20 and zeros elsewhere, 24 bytes in all.
        byte[] command = new byte[]{(byte) 0x11, 0, 0, 0, (byte) 0x01, 0, 0, 0, (byte) 0x01,
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0,
                (byte) 0x01, 0, 0, 0};
        // The 200 ms pauses space out the GATT calls: read, descriptor write, then command write.
        // BluetoothGatt accepts one outstanding operation at a time, so each call needs the
        // previous one to have finished.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Log.d("My", "To short time");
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
        gattSecret.readCharacteristic(characteristicSecret1);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Log.d("My", "To short time");
        }
        // Subscribes to characteristicSecret1 locally and on the device through the 0x2902
        // descriptor before the command is sent, so a reply can come back as a notification.
        gattSecret.setCharacteristicNotification(characteristicSecret1, true);
        UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        BluetoothGattDescriptor descriptor = characteristicSecret1.getDescriptor(uuid);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gattSecret.writeDescriptor(descriptor);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Log.d("My", "To short time");
        }
        sendCommandSecret(characteristicSecret1, command, gattSecret);
        Button btn_digitization = findViewById(R.id.button2);
        ColorStateList colorStateList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent));
        // The watcher thread decides when the buttons come back and turns the subscription off
        // again. This handler returns without waiting.
        toggleProgressBarVisibility(findViewById(R.id.progressBar2));
        btn_digitization.setBackgroundTintList(colorStateList);
    }

    public void onButtonCalOutside1Clicked(View view) {
        updateFinished = 0;
        disButtons();
        // Opcode 0x12 with the same layout as the inside command. It differs from the
        // onButtonCalOutside2Clicked command only in byte 20 (0x22 here).
        byte[] command = new byte[]{(byte) 0x12, 0, 0, 0, (byte) 0x01, 0, 0, 0, (byte) 0x01,
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0,
                (byte) 0x22, 0, 0, 0};
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Log.d("My", "To short time");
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
        // Same read, subscribe and write sequence, with the same 200 ms spacing, as
        // onButtonCalInsideClicked.
        gattSecret.readCharacteristic(characteristicSecret1);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Log.d("My", "To short time");
        }
        gattSecret.setCharacteristicNotification(characteristicSecret1, true);
        UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        BluetoothGattDescriptor descriptor = characteristicSecret1.getDescriptor(uuid);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gattSecret.writeDescriptor(descriptor);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Log.d("My", "To short time");
        }
        sendCommandSecret(characteristicSecret1, command, gattSecret);
        Button btn_digitization = findViewById(R.id.button3);
        ColorStateList colorStateList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent));
        toggleProgressBarVisibility(findViewById(R.id.progressBar3));
        btn_digitization.setBackgroundTintList(colorStateList);
    }

    public void onButtonCalOutside2Clicked(View view) {
        updateFinished = 0;
        disButtons();
        // Opcode 0x12 with 0x44 in byte 20. Everything else matches onButtonCalOutside1Clicked.
        byte[] command = new byte[]{(byte) 0x12, 0, 0, 0, (byte) 0x01, 0, 0, 0, (byte) 0x01,
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0,
                (byte) 0x44, 0, 0, 0};
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Log.d("My", "To short time");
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
        gattSecret.readCharacteristic(characteristicSecret1);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Log.d("My", "To short time");
        }
        gattSecret.setCharacteristicNotification(characteristicSecret1, true);
        UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        BluetoothGattDescriptor descriptor = characteristicSecret1.getDescriptor(uuid);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gattSecret.writeDescriptor(descriptor);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Log.d("My", "To short time");
        }
        sendCommandSecret(characteristicSecret1, command, gattSecret);
        Button btn_digitization = findViewById(R.id.button4);
        ColorStateList colorStateList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent));
        // Each calibration button has its own progress bar. Here progressBar4 goes with button4.
        toggleProgressBarVisibility(findViewById(R.id.progressBar4));
        btn_digitization.setBackgroundTintList(colorStateList);
    }

    /**
     * Opcode 0x20 with no payload. Unlike the other calibration commands it sets up no
     * notification and no progress bar, so the buttons come back once the command is written.
     */
    public void onButtonCalSaveCoefClicked(View view) {
        updateFinished = 0;
        disButtons();
        byte[] command = new byte[]{(byte) 0x20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        sendCommandSecret(characteristicSecret1, command, gattSecret);
        Button btn_digitization = findViewById(R.id.button5);
        ColorStateList colorStateList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent));
        btn_digitization.setBackgroundTintList(colorStateList);
        // Called right after the write is queued, not after the device answers.
        enButtons();
    }

    public void onButtonCalResetClicked(View view) {
        updateFinished = 0;
        disButtons();
        // Opcode 0x10 with no payload. Unlike the save-coefficients command, it waits on a
        // progress bar.
        byte[] command = new byte[]{(byte) 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Log.d("My", "To short time");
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
        gattSecret.readCharacteristic(characteristicSecret1);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Log.d("My", "To short time");
        }
        // Subscribes before sending, in the same order as the calibration handlers, so the finish
        // state is watched through toggleProgressBarVisibility.
        gattSecret.setCharacteristicNotification(characteristicSecret1, true);
        UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        BluetoothGattDescriptor descriptor = characteristicSecret1.getDescriptor(uuid);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gattSecret.writeDescriptor(descriptor);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Log.d("My", "To short time");
        }
        sendCommandSecret(characteristicSecret1, command, gattSecret);
        Button btn_digitization = findViewById(R.id.button6);
        ColorStateList colorStateList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent));
        toggleProgressBarVisibility(findViewById(R.id.progressBar6));
        btn_digitization.setBackgroundTintList(colorStateList);
    }

    /**
     * Returns RESULT_OK with an empty Intent and closes the screen. onDestroy then restores the
     * shared flags.
     */
    public void onbutton_backClicked(View view) {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }
}
