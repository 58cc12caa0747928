/*
 * Drives the ViPin page, its settings page and its service menu under Robolectric, with one
 * FakeViPin in SensorsInRange. setUp resets the page's static flags and registers the sensor; open
 * goes through the device list to the page and waits for the play icon, while openUnconnected
 * stops before the page is advertised to, so it stays unconnected. Tests change the FakeViPin's
 * signal fields and poll the views with waitUntil, which idles the main looper on each round;
 * spectra are judged by the peak of the graph's first series. tearDown stops any measurement,
 * presses back and calls finishFunction, so that static state on the page class does not reach the
 * next test.
 */
package ru.zenvevel.vib.ViPin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.Series;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.zenvevel.vib.R;
import ru.zenvevel.vib.devicesActivity.MainActivity;
import ru.zenvevel.vib.stubs.FakeSensor;
import ru.zenvevel.vib.stubs.FakeViPin;
import ru.zenvevel.vib.stubs.SensorsInRange;
import ru.zenvevel.vib.stubs.ShadowSensorGatt;

/** The ViPin page, its settings and its service menu, opened from the device list with the ViPin stand-in in range. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSensorGatt.class)
public class ViPinPageTest {

    /**
     * Registered in setUp and replaced in the test that reopens for a second ViPin, so open and
     * tearDown always act on the current one.
     */
    private FakeViPin pin;
    private ActivityController<ActivityBTLEServicesViPinPage> page;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        SensorsInRange.clear();
        // Both fields are static on the page class, so a test that ended inside settings or the
        // service menu would leave them set for the next one.
        ActivityBTLEServicesViPinPage.isSettingMenu = false;
        ActivityBTLEServicesViPinPage.onSecretMenu = 0;
        pin = SensorsInRange.add(new FakeViPin("00:11:22:33:44:66", 1234));
    }

    @After
    public void tearDown() {
        // Nothing to undo when no page was opened or a test already destroyed it.
        if (page == null || page.get().isDestroyed()) return;
        if (pin.measuring) click(R.id.btn_scan);
        SensorsInRange.advertise(); // a page still waiting connects, so that back works
        // Back is pressed only once the play icon shows, meaning connected and not measuring.
        waitUntil(() -> drawable(view(R.id.btn_scan)) == R.drawable.baseline_play_arrow_24);
        click(R.id.button_back); // ends the keep-alive thread
        page.get().finishFunction(); // the shared state as leaving the screen resets it
    }

    /** Lists the sensor, taps its row, opens the page from the intent the list sends, waits for the unlock. */
    private void open() {
        // The second advertise is what lets the freshly built page connect; the play icon is the
        // unlock signal.
        openUnconnected();
        SensorsInRange.advertise();
        waitUntil(() -> drawable(view(R.id.btn_scan)) == R.drawable.baseline_play_arrow_24);
    }

    private void openUnconnected() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advertised before the tap so the list has a row 0; the page built below gets no
        // advertise of its own here.
        SensorsInRange.advertise();
        idle();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Robolectric does not lay views out by itself; without this measure and layout the
        // RecyclerView has no view holder at position 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        page = Robolectric.buildActivity(ActivityBTLEServicesViPinPage.class, intent).setup();
    }

    private <T extends View> T view(int id) {
        return page.get().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike a plain sleep loop, each round idles the main looper, so results the page posts to
     * the UI thread appear; fails after 15 s.
     */
    private static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle();
            sleep(20);
        }
    }

    /**
     * Wraps InterruptedException so lambdas and helpers without a throws clause can sleep.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static int drawable(ImageView view) {
        // Yields 0 for a button without a drawable, which is how an unconnected page shows.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static float number(String text) {
        // Strips the degree sign so temperature text parses too; Float.parseFloat needs a dot
        // decimal.
        return Float.parseFloat(text.replace("°", ""));
    }

    /** The highest point of the spectrum on screen, or null while none is drawn. */
    private DataPoint spectrumPeak() {
        GraphView graph = view(R.id.graph);
        // The series list is copied first, so the emptiness check and get(0) read the same list
        // even if the page replaces the series between them.
        List<Series> all = new ArrayList<>(graph.getSeries());
        if (all.isEmpty()) return null;
        Series<?> series = all.get(0);
        DataPoint peak = null;
        for (Iterator<?> it = series.getValues(series.getLowestValueX(), series.getHighestValueX()); it.hasNext(); ) {
            DataPoint point = (DataPoint) it.next();
            if (peak == null || point.getY() > peak.getY()) peak = point;
        }
        return peak;
    }

    /** Waits for a spectrum whose peak lies at {@code hz} (within one bin). */
    private DataPoint waitForPeakAt(double hz) {
        waitUntil(() -> {
            DataPoint peak = spectrumPeak();
            // Accepts a peak within 4 Hz of hz.
            return peak != null && Math.abs(peak.getX() - hz) < 4;
        });
        return spectrumPeak();
    }

    private byte[] cccd(int characteristic) {
        // Null until the page has written that characteristic's configuration descriptor.
        return pin.characteristic(characteristic).getDescriptor(FakeSensor.CCC_DESCRIPTOR).getValue();
    }

    private void start() {
        click(R.id.btn_scan);
        waitUntil(() -> !text(R.id.textVelocityValue).isEmpty());
    }

    @Test
    public void connectsAndUnlocks() {
        open();

        assertEquals("ViPin", text(R.id.textViewName));
        assertTrue(view(R.id.button_back).isClickable());
        // Spectrum indications and live notifications subscribed.
        waitUntil(() -> cccd(0) != null);
        assertArrayEquals(new byte[]{2, 0}, cccd(3));
        assertArrayEquals(new byte[]{1, 0}, cccd(0));
    }

    @Test
    public void startShowsLiveValuesAndRepeatedSpectrum() {
        pin.amplitude = 5;
        pin.frequency = 156.25;
        pin.battery = 80;
        // Signal and battery are set before open, so the first readings already use them.
        open();

        // performClick without idling, so the graph can be checked before any UI work runs.
        view(R.id.btn_scan).performClick();
        // The first spectrum is computed on the Bluetooth thread (it switches the indications
        // off), but only the UI thread puts it on the graph.
        long end = System.currentTimeMillis() + 15000;
        // Polled without idling: indications switched off ({0,0}) mark the spectrum as done on the
        // Bluetooth thread.
        while (!Arrays.equals(new byte[]{0, 0}, cccd(3))) {
            if (System.currentTimeMillis() > end) fail("timed out");
            sleep(20);
        }
        sleep(1500);
        // After 1.5 s with the main looper untouched the graph must still be empty, showing the
        // spectrum is only put on the graph through the UI thread.
        assertTrue(((GraphView) view(R.id.graph)).getSeries().isEmpty());
        waitUntil(() -> !text(R.id.textVelocityValue).isEmpty());
        assertEquals(R.drawable.baseline_pause_24, drawable(view(R.id.btn_scan)));
        assertEquals(View.VISIBLE, view(R.id.imageView4).getVisibility());
        // The temperature is not set by the test, so "36.6°" comes from the FakeViPin's default.
        assertEquals("36.6°", text(R.id.textTemperatureValue));
        // RMS of a sine with amplitude 5 is 5/√2 ≈ 3.536 mm/s; acceleration then is
        // 2π·156.25·3.536/1000 ≈ 3.47 m/s².
        double rms = 5 / Math.sqrt(2);
        assertEquals(rms, number(text(R.id.textVelocityValue)), 0.05);
        assertEquals(2 * Math.PI * 156.25 * rms / 1000, number(text(R.id.textAccelerationValue)), 0.02);
        // A battery of 80 must show the six-bar icon.
        assertEquals(R.drawable.baseline_battery_6_bar_24, drawable(view(R.id.batter)));

        DataPoint peak = waitForPeakAt(156.25);
        // Amplitude: window mean 0.55, 888 samples in 1024, times 1.85.
        assertEquals(5 * 0.55 * 888 / 1024 * 1.85, peak.getY(), 0.3);

        // The next spectrum comes by itself and follows the signal.
        pin.frequency = 312.5;
        // A peak moving to 312.5 Hz shows later spectra come without another press.
        waitForPeakAt(312.5);
    }

    @Test
    public void stopKeepsTheLastValuesAndStartResumes() throws Exception {
        open();
        start();

        click(R.id.btn_scan);
        assertEquals(R.drawable.baseline_play_arrow_24, drawable(view(R.id.btn_scan)));
        assertEquals(View.INVISIBLE, view(R.id.imageView4).getVisibility());
        waitUntil(() -> !pin.measuring);
        // After the stop both descriptors must be switched off.
        assertArrayEquals(new byte[]{0, 0}, cccd(3));
        assertArrayEquals(new byte[]{0, 0}, cccd(0));
        String shown = text(R.id.textVelocityValue);
        pin.amplitude = 2;
        sleep(600);
        idle();
        // The amplitude changed and 600 ms passed with the looper idled, yet the shown velocity
        // must be the same, as no live values arrive while stopped.
        assertEquals(shown, text(R.id.textVelocityValue));

        // Started again while the keep-alive is writing: the press returns at once and the start
        // follows once the write is done; fresh live values, and spectra that keep following the signal.
        pin.frequency = 312.5;
        Field waking = ActivityBTLEServicesViPinPage.class.getDeclaredField("is_wake_upping");
        waking.setAccessible(true);
        // The private is_wake_upping flag is set to 1 through reflection and cleared by a
        // background thread after 300 ms, mimicking a keep-alive write in progress.
        waking.setInt(page.get(), 1);
        new Thread(() -> {
            sleep(300);
            try {
                waking.setInt(page.get(), 0);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }).start();
        long pressed = System.currentTimeMillis();
        view(R.id.btn_scan).performClick();
        // Returning within 150 ms, under the 300 ms the flag stays set, shows the press does not
        // block on the keep-alive.
        assertTrue(System.currentTimeMillis() - pressed < 150);
        sleep(400);
        // Moves the looper clock forward 100 ms so delayed UI work from the restart runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Fresh live values: amplitude 2 gives 2/√2 ≈ 1.414 mm/s.
        waitUntil(() -> Math.abs(number(text(R.id.textVelocityValue)) - 2 / Math.sqrt(2)) < 0.05);
        waitForPeakAt(312.5);
        pin.frequency = 156.25;
        waitForPeakAt(156.25);
    }

    @Test
    public void bearingPictureFollowsTheExcess() {
        open();
        ImageView machine = view(R.id.turn_machine);
        pin.amplitude = 5;
        start();
        // A pure sine (excess 1.5): the picture turns.
        assertNotNull(machine.getAnimation());

        pin.shock = 20; // excess about 7: slow steps
        // Slow stepping shows as no animation and the rotation at exactly 324 degrees.
        waitUntil(() -> machine.getAnimation() == null && machine.getRotation() == 324);
        assertEquals(View.VISIBLE, machine.getVisibility());

        pin.shock = 40; // excess about 30: blinking
        // With a stronger shock the picture must go invisible, the blinking state.
        waitUntil(() -> machine.getVisibility() == View.INVISIBLE);

        pin.shock = 0;
        // Without the shock the turning animation returns and the picture is visible again.
        waitUntil(() -> machine.getAnimation() != null && machine.getVisibility() == View.VISIBLE);
    }

    @Test
    public void settingsShowTheExactBatteryAndPowerOffReturnsToTheList() {
        pin.battery = 50;
        // Charging with battery 50 must read "зарядка 50%" in the exact battery text.
        pin.charging = true;
        open();

        // The settings control is found by its visible text rather than by id.
        clickText(page.get(), "Настройки");
        Intent intent = shadowOf(page.get()).getNextStartedActivity();
        ActivityController<SettingViPinPage> settings = Robolectric.buildActivity(SettingViPinPage.class, intent).setup();
        TextView battery = settings.get().findViewById(R.id.batterySettingViPin);
        waitUntil(() -> battery.getText().toString().equals("Точный заряд батареи: зарядка 50%"));

        clickText(settings.get(), "Выключить прибор");
        Intent list = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), list.getComponent().getClassName());
        // The list must be started with FLAG_ACTIVITY_CLEAR_TOP set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, list.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(settings.get().isFinishing());
        waitUntil(() -> pin.poweredOff);
        // Destroying the settings page must clear the static isSettingMenu flag.
        settings.destroy();
        assertFalse(ActivityBTLEServicesViPinPage.isSettingMenu);
    }

    @Test
    public void serviceMenuWritesTheSerialAndRunsCalibrations() {
        open();
        // Five quick taps on the name, a while after the screen opened.
        sleep(2500);
        for (int i = 0; i < 5; i++) click(R.id.textViewName);
        Intent intent = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(ActivitySecretMenuViPin.class.getName(), intent.getComponent().getClassName());
        ActivityController<ActivitySecretMenuViPin> controller = Robolectric.buildActivity(ActivitySecretMenuViPin.class, intent).setup();
        ActivitySecretMenuViPin menu = controller.get();
        assertEquals("ViPin", ((TextView) menu.findViewById(R.id.textViewName)).getText().toString());
        assertEquals("Калибровка 10 мм/с", ((TextView) menu.findViewById(R.id.button2)).getText().toString());
        assertEquals("Калибровка 20 мм/с", ((TextView) menu.findViewById(R.id.button3)).getText().toString());
        assertEquals("Сброс калибровок", ((TextView) menu.findViewById(R.id.button6)).getText().toString());
        // This menu hides button4 for the ViPin.
        assertEquals(View.GONE, menu.findViewById(R.id.button4).getVisibility());

        ((EditText) menu.findViewById(R.id.editTextNewNumber)).setText("4321");
        menu.findViewById(R.id.button).performClick();
        TextView number = menu.findViewById(R.id.textNumber);
        waitUntil(() -> number.getVisibility() == View.VISIBLE);
        assertEquals("Номер прибора: 4321", number.getText().toString());
        // The new serial must reach the sensor, and the static new_number must hold it as text.
        assertEquals(4321, pin.serial);
        assertEquals("4321", ActivitySecretMenuViPin.new_number); // what the sensor now reports

        // Each row holds the button, its progress bar and the first byte of the command the button
        // must send.
        int[][] commands = {{R.id.button2, R.id.progressBar2, 0x10}, {R.id.button3, R.id.progressBar3, 0x11},
                {R.id.button5, R.id.progressBar5, 0x12}, {R.id.button6, R.id.progressBar6, 0x13}};
        for (int[] command : commands) {
            // Counted before each press, so each command's writes are found at index before.
            int before = commands(pin).size();
            View button = menu.findViewById(command[0]);
            View bar = menu.findViewById(command[1]);
            button.performClick();
            assertEquals(View.VISIBLE, bar.getVisibility());
            // While the command runs the bar shows and the button is locked against a second
            // press.
            assertFalse(button.isClickable());
            long pressed = System.currentTimeMillis();
            idle(); // the wait for the sensor does not hold the UI thread
            // The idle must return within a second, showing the wait for the sensor runs off the
            // UI thread.
            assertTrue(System.currentTimeMillis() - pressed < 1000);
            // Each command yields two non-keep-alive writes: the command byte followed by 0, then
            // {2,0}; the button is clickable again afterwards.
            waitUntil(() -> commands(pin).size() == before + 2 && button.isClickable());
            assertArrayEquals(new byte[]{(byte) command[2], 0}, commands(pin).get(before));
            assertArrayEquals(new byte[]{2, 0}, commands(pin).get(before + 1));
            assertEquals(View.INVISIBLE, bar.getVisibility());
            assertTrue(button.isClickable());
        }

        clickText(menu, "Назад");
        assertTrue(menu.isFinishing());
        controller.destroy();
        // Destroying the menu must reset the static onSecretMenu counter to 0.
        assertEquals(0, ActivityBTLEServicesViPinPage.onSecretMenu);
    }

    @Test
    public void backReturnsToTheList() throws Exception {
        open();
        // ON_MAIN is static; zeroing it means the later 1 counts only this return.
        MainActivity.ON_MAIN = 0;
        start(); // left during a measurement: its spectrum requests end cleanly
        Field field = ActivityBTLEServicesViPinPage.class.getDeclaredField("viPinSlaveryThread");
        field.setAccessible(true);
        // The page's private request thread is taken through reflection so its exceptions can be
        // collected by its own handler.
        Thread requests = (Thread) field.get(page.get());
        List<Throwable> crashes = new ArrayList<>();
        requests.setUncaughtExceptionHandler((thread, e) -> crashes.add(e));

        click(R.id.button_back);
        assertTrue(page.get().isFinishing());
        long left = System.currentTimeMillis();
        page.pause().stop().destroy();
        // Destroy must return within 2 s, with the teardown's waits off the UI thread.
        assertTrue(System.currentTimeMillis() - left < 2000); // the teardown's waits are off the UI thread
        // Disconnect and the cleared static gatt_local happen after destroy returns, so both are
        // polled.
        waitUntil(() -> !pin.connected && ActivityBTLEServicesViPinPage.gatt_local == null);
        assertEquals(1, MainActivity.ON_MAIN);
        // The last non-keep-alive command must be {2,0}.
        assertArrayEquals(new byte[]{2, 0}, commands(pin).get(commands(pin).size() - 1));
        requests.join(10000);
        // The request thread must end within 10 s and must not have thrown.
        assertFalse(requests.isAlive());
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    @Test
    public void reopenedAtOnceForAnotherViPinKeepsItsConnectionPastTheOldTeardown() {
        open();
        click(R.id.button_back);
        page.pause().stop().destroy();
        // Six seconds from now is treated as the point by which the old page's teardown is over.
        long teardown = System.currentTimeMillis() + 6000;
        // the first one, still connected, is not listed; the list shows a second ViPin
        FakeViPin first = pin;
        SensorsInRange.clear();
        // A second ViPin with its own address and serial; pin now points to it, so open, start and
        // tearDown act on it.
        pin = SensorsInRange.add(new FakeViPin("00:11:22:33:44:77", 4321));

        open();
        start();
        // Live values must still follow the new sensor once the deadline has passed and the first
        // sensor has disconnected.
        waitUntil(() -> System.currentTimeMillis() > teardown && !first.connected);
        pin.amplitude = 2;
        waitUntil(() -> Math.abs(number(text(R.id.textVelocityValue)) - 2 / Math.sqrt(2)) < 0.05);
    }

    @Test
    public void reopenedAtOnceForTheSameViPinKeepsItsValuesPastTheOldTeardown() {
        open();
        click(R.id.button_back);
        page.pause().stop().destroy();
        // Same sensor reopened: its values must keep updating after the old page's teardown
        // window.
        long teardown = System.currentTimeMillis() + 6000;

        open();
        start();
        waitUntil(() -> System.currentTimeMillis() > teardown);
        pin.amplitude = 2;
        waitUntil(() -> Math.abs(number(text(R.id.textVelocityValue)) - 2 / Math.sqrt(2)) < 0.05);
    }

    @Test
    public void serviceMenuOpensOnlyOnFiveTapsWithinTwoSeconds() {
        open();
        for (int i = 0; i < 4; i++) click(R.id.textViewName);
        // 2.1 s after four taps, so the fifth tap falls outside the two-second window.
        sleep(2100);
        click(R.id.textViewName); // fifth, too late: a new series starts with it
        assertNull(shadowOf(page.get()).getNextStartedActivity());
        // The late tap plus these four make five within two seconds, which opens the service menu.
        for (int i = 0; i < 4; i++) click(R.id.textViewName);
        Intent intent = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(ActivitySecretMenuViPin.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void controlsAreInertUntilConnectedAndAdapterOffReturnsToTheList() {
        openUnconnected();
        // Without a connection, scan, settings, five name taps and back must all do nothing: no
        // icon, no started activity, no finishing and no write on characteristic 1.
        click(R.id.btn_scan);
        clickText(page.get(), "Настройки");
        for (int i = 0; i < 5; i++) click(R.id.textViewName);
        click(R.id.button_back);
        assertEquals(0, drawable(view(R.id.btn_scan)));
        assertNull(shadowOf(page.get()).getNextStartedActivity());
        assertFalse(page.get().isFinishing());
        assertNull(pin.lastWrite(1));

        // A Bluetooth-off broadcast, delivered by the idle, must send the page back to the list.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        Intent list = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), list.getComponent().getClassName());
    }

    /** Commands the sensor took on characteristic 1, keep-alives left out. */
    private static List<byte[]> commands(FakeViPin pin) {
        List<byte[]> taken = new ArrayList<>();
        // Read under the list's own lock, as writes may be appended from another thread; the
        // returned copy holds only values whose first byte is not 4.
        synchronized (pin.writes.get(1)) {
            for (byte[] value : pin.writes.get(1)) if (value[0] != 4) taken.add(value);
        }
        return taken;
    }

    private static void clickText(android.app.Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole window for views with the given text or content description and
        // clicks the first; if none match, get(0) throws IndexOutOfBoundsException.
        activity.getWindow().getDecorView().findViewsWithText(found, text,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        idle();
    }
}
