package ru.zenvevel.vib.ViPen2;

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
import ru.zenvevel.vib.ViPen.ActivityBTLEServicesViPenPage;
import ru.zenvevel.vib.devicesActivity.MainActivity;

public class SettingVipen2Page extends AppCompatActivity {
    updateNumbersThread updaterThread = new updateNumbersThread();
    public static volatile String numberString = "", batteryString = "";
    /**
     * Waits off the UI thread in 500 ms steps until the read has filled batteryString (or the page
     * is gone), then shows the number and battery text on the UI thread. A Thread can be started
     * only once, so each page instance runs this update at most once.
     */
    public class updateNumbersThread extends Thread{
        public void run(){
            do {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Log.d("My", "To short time");
            }
            } while (batteryString.isEmpty() && !isDestroyed());
            runOnUiThread(() -> {
                try {
                    TextView textFirmware = findViewById(R.id.deviceFirmwareSettingViPen);
                    TextView textBattery = findViewById(R.id.deviceBatterySettingViPen);
                    TextView textNumber = findViewById(R.id.deviceNumberSettingViPen);

                    // The read issued in readAndNotifyAll completes asynchronously; its callback
                    // writes numberString and then batteryString, which the wait above watches.
                    textNumber.setText("Номер прибора: " + numberString);
                    textBattery.setText("Точный заряд батареи: " + batteryString);

                } catch (Exception e) {

                }
            });
        }
        }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_page_vipen2);
        readAndNotifyAll();
    }

    /**
     * Issues one read of characteristic_0 and then starts the updater. Called once from onCreate,
     * because starting updaterThread a second time would throw. Without the Bluetooth permission
     * nothing is read and the updater never runs.
     */
    private void readAndNotifyAll(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }else{
            if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // The read result arrives through a callback, so its value is not available here. The
        // battery text of an earlier read is cleared first, so the updater waits for this one.
        batteryString = "";
        ActivityBTLEServicesViPenPage.gatt_local.readCharacteristic(ActivityBTLEServicesViPenPage.characteristic_0);

        updaterThread.start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared in onDestroy so the flag resets however the page is closed.
        ActivityBTLEServicesViPenPage.isSettingMenu = false;
    }

    public void onButtonOffClicked(View view) {
        byte[] dataLocal = {0x3, 0x00};

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        } else {
            if (getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // Writes go through ActivityBTLEServicesViPenPage's gatt_local and characteristic_1, not
        // the ViPen2 page fields used for the read. The three-argument form exists only from API
        // 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityBTLEServicesViPenPage.gatt_local.writeCharacteristic(ActivityBTLEServicesViPenPage.characteristic_1, dataLocal, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else {
            ActivityBTLEServicesViPenPage.characteristic_1.setValue(dataLocal);
            ActivityBTLEServicesViPenPage.characteristic_1.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            ActivityBTLEServicesViPenPage.gatt_local.writeCharacteristic(ActivityBTLEServicesViPenPage.characteristic_1);
        }
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP finishes the activities above an existing MainActivity, so this page is not
        // left on the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public void onbutton_backClicked(View view) {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }
}
