/*
 * The start under Robolectric (the app's host here), with the sensor stand-in: not app code.
 * `mvn test -Dtest=StartApp` launches the manifest's launcher activity with the Bluetooth
 * permissions granted and one stand-in sensor of each model in range, lets them advertise, and
 * writes what the screen shows to target/device-list.png.
 */
package ru.zenvevel.vib.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSensorGatt.class, qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        SensorsInRange.add(new FakeViB("ViB-1", "00:11:22:33:44:01", 101));
        SensorsInRange.add(new FakeViB("ViB-2", "00:11:22:33:44:02", 202));
        SensorsInRange.add(new FakeViB("ViB-4", "00:11:22:33:44:04", 404));
        SensorsInRange.add(new FakeViPen("ViPen", "00:11:22:33:44:05", 505));
        SensorsInRange.add(new FakeViPen("ViP-2", "00:11:22:33:44:06", 606));
        SensorsInRange.add(new FakeViPin("00:11:22:33:44:07", 707));

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        for (int i = 0; i < 10; i++) {
            SensorsInRange.advertise();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/device-list.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/device-list.png");
    }
}
