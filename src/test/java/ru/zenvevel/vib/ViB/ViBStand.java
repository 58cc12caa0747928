package ru.zenvevel.vib.ViB;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import ru.zenvevel.vib.Await;
import ru.zenvevel.vib.R;
import ru.zenvevel.vib.devicesActivity.MainActivity;
import ru.zenvevel.vib.stubs.FakeViB;
import ru.zenvevel.vib.stubs.SensorsInRange;

/** One ViB sensor in range and the screens opened on it, the way the app opens them. */
class ViBStand {

    final FakeViB sensor;
    ActivityBTLEServicesViBMods hub;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    ViBStand(String name, int serial) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        SensorsInRange.clear();
        sensor = SensorsInRange.add(new FakeViB(name, "00:11:22:33:44:5" + name.charAt(4), serial));
    }

    /** The device list, the sensor's row tapped: the hub opens (not yet connected). */
    ActivityBTLEServicesViBMods openHub() {
        MainActivity list = start(MainActivity.class, null);
        SensorsInRange.advertise();
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        Await.until("the sensor's row", () -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        hub = start(ActivityBTLEServicesViBMods.class, shadowOf(list).getNextStartedActivity());
        return hub;
    }

    /** The hub's scan meets the sensor's advertisement; waits for the unlocked mode buttons. */
    ActivityBTLEServicesViBMods connectHub() {
        openHub();
        SensorsInRange.advertise();
        Await.until("the hub connected", () -> hub.findViewById(R.id.activate_scz).getAlpha() == 1f);
        return hub;
    }

    /** Taps {@code button} of {@code from} and starts the screen it asked for. */
    <T extends Activity> T open(Activity from, int button, Class<T> screen) {
        from.findViewById(button).performClick();
        return started(from, screen);
    }

    /** Starts the screen that {@code from} last asked for, checking that it is {@code screen}. */
    <T extends Activity> T started(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " started", intent);
        org.junit.Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Five taps on the hub's name within 2 s open the service menu (nine taps in case the count began before). */
    ActivitySecretMenuViB openServiceMenu() {
        for (int i = 0; i < 9; i++) hub.findViewById(R.id.textViewName).performClick();
        return started(hub, ActivitySecretMenuViB.class);
    }

    /** Destroys the screens that called finish(), as the system does. */
    void settle() {
        for (ActivityController<?> controller : screens) {
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
    }

    /** Destroys the screens still open, the last opened first, as leaving the app does. */
    void close() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = screens.get(i);
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        SensorsInRange.clear();
    }
}
