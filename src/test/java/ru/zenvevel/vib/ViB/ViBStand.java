package ru.zenvevel.vib.ViB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

    /** The connected hub's measurement screen. */
    ActivityBTLEServicesViBScz openScz() {
        return open(connectHub(), R.id.activate_scz, ActivityBTLEServicesViBScz.class);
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

    /** The view of {@code screen} that shows {@code text} (for buttons the code finds by their onClick only). */
    static View withText(Activity screen, String text) {
        List<View> views = new ArrayList<>();
        views.add(screen.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.remove(0);
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.add(((ViewGroup) view).getChildAt(i));
            }
        }
        throw new AssertionError("no view shows " + text);
    }

    /** Starts the screen that {@code from} last asked for, checking that it is {@code screen}. */
    <T extends Activity> T started(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    /** The new screen covers the one on top, which is paused and stopped. */
    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        if (!screens.isEmpty()) top().pause().stop();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private ActivityController<?> top() {
        return screens.get(screens.size() - 1);
    }

    /** Destroys the screens that called finish(), as the system does; the one left on top resumes. */
    void settle() {
        boolean closed = false;
        while (!screens.isEmpty() && top().get().isFinishing()) {
            top().pause().stop().destroy();
            screens.remove(screens.size() - 1);
            closed = true;
        }
        if (closed && !screens.isEmpty()) top().restart().resume();
    }

    /** Five taps on the hub's name within 2 s open the service menu. */
    ActivitySecretMenuViB openServiceMenu() {
        for (int i = 0; i < 5; i++) hub.findViewById(R.id.textViewName).performClick();
        return started(hub, ActivitySecretMenuViB.class);
    }

    /** Destroys the screens still open, the last opened first, as leaving the app does. */
    void close() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = screens.get(i);
            if (controller.get().isDestroyed()) continue;
            if (i == screens.size() - 1) controller.pause().stop();
            controller.destroy();
        }
        SensorsInRange.clear();
        // The hub's answer to a stop still sleeps on the radio thread and then sets the static
        // firstWriteHandled; the next test's start must not meet it.
        try {
            sensor.awaitRadio();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // A measurement screen left mid-measurement does not turn the hub's wake-up back on; the
        // next hub would then never clear isViBWakeUpping and a start would wait for ever.
        ActivityBTLEServicesViBMods.shouldViBWakeUpping = 1;
    }
}
