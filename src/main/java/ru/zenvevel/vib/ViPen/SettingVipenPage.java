package ru.zenvevel.vib.ViPen;

import android.Manifest;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.zenvevel.vib.R;
import ru.zenvevel.vib.devicesActivity.MainActivity;
import ru.zenvevel.vib.utilites.Utils;

public class SettingVipenPage extends AppCompatActivity {
    updateNumbersThread updaterThread = new updateNumbersThread();
    public static volatile String numberString = "";
    /**
     * Waits off the UI thread in 500 ms steps until the read has filled numberString (or the page
     * is gone), then sets the device number text on the UI thread. A Thread can be started only
     * once, so each page instance can run this update at most once.
     */
    public class updateNumbersThread extends Thread{
        public void run(){
            do {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Log.d("My", "To short time");
            }
            } while (numberString.isEmpty() && !isDestroyed());
            runOnUiThread(() -> {
                try {
                    TextView textFirmware = findViewById(R.id.deviceFirmwareSettingViPen);
                    TextView textBattery = findViewById(R.id.deviceBatterySettingViPen);
                    TextView textNumber = findViewById(R.id.deviceNumberSettingViPen);

                    // Any exception here, such as a view missing from the layout, is swallowed and
                    // the text keeps its previous value.
                    textNumber.setText("Номер прибора: " + Utils.getNumberOfDevice(numberString));

                } catch (Exception e) {

                }
            });
        }
        }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_page_vipen);
        readAndNotifyAll();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared in onDestroy rather than in the back handler, so the flag also resets when the
        // page is closed any other way.
        ActivityBTLEServicesViPenPage.isSettingMenu = false;
    }

    private void readAndNotifyAll(){
        // The number of an earlier read is cleared first, so the updater waits for this one.
        numberString = "";
        ActivityBTLEServicesViPenPage.gatt_local.readCharacteristic(ActivityBTLEServicesViPenPage.characteristic_0);
        updaterThread.start();
    }

    public void onButtonOffClicked(View view) {
        byte[] dataLocal = {0x3, 0x00};

        // API 31 and later check BLUETOOTH_CONNECT, older levels check BLUETOOTH. Without the
        // permission nothing is written and the page stays open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        } else {
            if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // The three-argument writeCharacteristic exists only from API 33; older levels must set
        // the value and write type on the shared characteristic object before writing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityBTLEServicesViPenPage.gatt_local.writeCharacteristic(ActivityBTLEServicesViPenPage.characteristic_1, dataLocal, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else {
            ActivityBTLEServicesViPenPage.characteristic_1.setValue(dataLocal);
            ActivityBTLEServicesViPenPage.characteristic_1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            ActivityBTLEServicesViPenPage.gatt_local.writeCharacteristic(ActivityBTLEServicesViPenPage.characteristic_1);
        }
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP finishes the activities stacked above an existing MainActivity, so this page
        // is not left on the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public void onbutton_backClicked(View view) {
        // Returns RESULT_OK with an empty intent to the caller.
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }
}
