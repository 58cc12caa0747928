/*
 * A settings screen for a ViPin device that relies on the GATT connection and characteristics held
 * in static fields of ActivityBTLEServicesViPinPage. When it is created, and the Bluetooth
 * permission is granted, it asks the device to read characteristic_0. It then starts a one-shot
 * thread that waits half a second and writes the static batteryString into the battery label. The
 * off button writes a two-byte command to characteristic_1 and returns to MainActivity. The back
 * button closes the page with RESULT_OK. On destroy it clears the shared isSettingMenu flag.
 */
package ru.zenvevel.vib.ViPin;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.zenvevel.vib.R;
import ru.zenvevel.vib.devicesActivity.MainActivity;

public class SettingViPinPage extends AppCompatActivity {

    RadioGroup radioGroup;
    /**
     * Public and static, so the value is not tied to this instance. The updater reads it once, so
     * a value that arrives after that read is not shown on this page.
     */
    static public String batteryString = "";
    static public String numberString = "";
    TextView nameTextView;
    updateNumbersThread updaterThread;

    public SettingViPinPage(){
        // The thread is created once per instance. A Thread can be started only once, and
        // readAndNotifyAll, which starts it, is called only from onCreate.
        updaterThread = new updateNumbersThread();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_page_vipin);

        readAndNotifyAll();
    }

    private void readAndNotifyAll()
    {

        // API 31+ checks BLUETOOTH_CONNECT and older versions check BLUETOOTH. Without the
        // permission nothing is read and the updater never starts, so the battery label stays as
        // laid out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (getApplicationContext().checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            } else
                return;
        }
        else {
            if (getApplicationContext().checkSelfPermission(android.Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
            } else
                return;
        }

        // readCharacteristic only queues the request. The value arrives later through the GATT
        // callback, which is why the updater waits before reading batteryString.
        ActivityBTLEServicesViPinPage.gatt_local.readCharacteristic(ActivityBTLEServicesViPinPage.characteristic_0);

        updaterThread.start();
    }

    @Override
    protected void onDestroy() {
        ActivityBTLEServicesViPinPage.isSettingMenu = false;
        super.onDestroy();
    }

    public class updateNumbersThread extends Thread{

        @SuppressLint("MissingPermission")
        @Override
        public void run() {

            try {
                // The pause gives the read queued above time to finish before the label is filled.
                // An interrupt only logs, and the update then runs at once.
                Thread.sleep(500);
            }catch (InterruptedException e){
                Log.d("My","To short time");
            }

            // Views may only be touched on the UI thread. Any exception here, such as a missing
            // view, is swallowed, and the label keeps its layout text.
            runOnUiThread(() -> {

                try{
                    TextView firmwareView = findViewById(R.id.firmwareSettingViPin);
                    TextView batteryView = findViewById(R.id.batterySettingViPin);
                    TextView numberView = findViewById(R.id.numberSettingViPin);
                    batteryView.setText("Точный заряд батареи: "+batteryString);
                }catch (Exception e){

                }
            });


        }
    }




    public void onButtonOffClicked(View view){

        // Two-byte command for characteristic_1. Its meaning is defined by the device firmware.
        byte[] x = new byte[2];
        x[0] = (byte) 0x03;
        x[1] = (byte) 0x00;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (getApplicationContext().checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            } else
                return;
        }
        else {
            if (getApplicationContext().checkSelfPermission(android.Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
            } else
                return;
        }

        // From API 33 the value and write type are passed to writeCharacteristic directly. Older
        // versions set both on the characteristic object and then write that object.
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.TIRAMISU) {
            ActivityBTLEServicesViPinPage.gatt_local.writeCharacteristic(
                    ActivityBTLEServicesViPinPage.characteristic_1,
                    x,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
        else {
            ActivityBTLEServicesViPinPage.characteristic_1.setValue(x);
            ActivityBTLEServicesViPinPage.characteristic_1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            ActivityBTLEServicesViPinPage.gatt_local.writeCharacteristic(ActivityBTLEServicesViPinPage.characteristic_1);
        }

        Intent intent = new Intent(this,MainActivity.class);
        // CLEAR_TOP closes any activities stacked above an existing MainActivity, so the user
        // lands on it directly.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public void onbutton_backClicked(View view){
        Intent intent = new Intent();

        // The result intent carries no extras, so the caller receives only RESULT_OK.
        setResult(RESULT_OK,intent);

        finish();
    }

}
