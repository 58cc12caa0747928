/*
 * Drives the ViPen measuring page end to end under Robolectric, with a FakeViPen registered in
 * SensorsInRange as the only sensor. Each test calls open, which goes through the device list: it
 * taps the first row, builds the page from the intent the list started, and waits for the scan
 * button to get its drawable. Tests then press views, change the FakeViPen's signal fields and
 * poll until the page's texts, graph and icons, or the descriptor values and writes recorded on
 * the FakeViPen, show the expected result. The pen and page fields are set by open and read by
 * tearDown, which stops a running measurement before driving the page to destroy.
 */
package ru.zenvevel.vib.ViPen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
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
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import ru.zenvevel.vib.Await;
import ru.zenvevel.vib.R;
import ru.zenvevel.vib.ViPen2.SettingVipen2Page;
import ru.zenvevel.vib.devicesActivity.MainActivity;
import ru.zenvevel.vib.stubs.FakeViPen;
import ru.zenvevel.vib.stubs.SensorsInRange;
import ru.zenvevel.vib.stubs.ShadowSensorGatt;

/** The ViPen / ViP-2 page as the device list opens it, with the pen stand-in in range. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSensorGatt.class)
public class ViPenPageTest {

    /**
     * Assigned in open before page, so whenever tearDown finds a page it also has a pen to read
     * measuring from.
     */
    private FakeViPen pen;
    /**
     * Kept as the controller rather than the activity so tests and tearDown can drive pause, stop
     * and destroy themselves.
     */
    private ActivityController<ActivityBTLEServicesViPenPage> page;

    @Before
    public void setUp() {
        Application application = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so the list's scan and the page's connect find
        // these permissions already held.
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        // SensorsInRange is static and outlives a test; clearing it keeps an earlier test's sensor
        // out of the list, so row 0 is this test's pen.
        SensorsInRange.clear();
    }

    @After
    public void tearDown() {
        // Skips tests that never opened a page, and those that destroyed it themselves, such as
        // leavingDuringAMeasurementEndsTheRepeatLoop and backReturnsToTheList.
        if (page != null && !page.get().isDestroyed()) {
            // Pressing scan while measuring is the stop (see stopEndsTheMeasurement), so the page
            // is not destroyed in the middle of a measurement.
            if (pen.measuring) click(R.id.btn_scan);
            page.pause().stop().destroy();
        }
    }

    /** Lists the pen, taps its row, opens the page from the intent the list sends, waits for the unlock. */
    private void open(String name, int serial) {
        pen = SensorsInRange.add(new FakeViPen(name, "00:11:22:33:44:55", serial));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advertised only after the list exists so its scan sees the pen; idle then runs the
        // posted main-looper work that adds the row.
        SensorsInRange.advertise();
        idle();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Robolectric does not lay views out by itself; without this measure and layout at
        // 1080x1920 the RecyclerView creates no view holders and
        // findViewHolderForAdapterPosition(0) returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Robolectric records the started activity instead of launching it, so the intent is taken
        // and passed to buildActivity, giving the page the extras the list put in.
        Intent intent = shadowOf(main).getNextStartedActivity();
        page = Robolectric.buildActivity(ActivityBTLEServicesViPenPage.class, intent).setup();
        SensorsInRange.advertise();
        // The scan button has no drawable until the page unlocks; every test after open relies on
        // this point being reached.
        Await.until("the unlock", () -> ((ImageButton) view(R.id.btn_scan)).getDrawable() != null);
    }

    private <T extends View> T view(int id) {
        return page.get().findViewById(id);
    }

    private void click(int id) {
        // Idling after the click runs what the click posted to the main looper, so the next
        // assertion sees the updated views.
        view(id).performClick();
        idle();
    }

    private static void idle() {
        // Runs only tasks already due on the paused main looper; delayed tasks stay queued until
        // the clock is advanced, as idleFor does below.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms and fails after 10 s, but never idles the main looper, so work the page
     * posts to the UI thread stays queued while Bluetooth-side effects are observed.
     */
    private static void waitWithoutTheLooper(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static int drawableOf(ImageButton button) {
        // Returns the resource id the drawable was inflated from, so icons compare directly with
        // R.drawable ids.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** The highest point of the spectrum on screen, or null while none is drawn. */
    private DataPoint spectrumPeak() {
        GraphView graph = view(R.id.graph);
        // An empty graph means no spectrum has been drawn yet, which callers treat as null.
        if (graph.getSeries().isEmpty()) return null;
        Series<?> series = graph.getSeries().get(0);
        DataPoint peak = null;
        // Walks every point of the first series from its lowest to highest x; the strict > keeps
        // the earliest point when several share the top value.
        for (Iterator<?> it = series.getValues(series.getLowestValueX(), series.getHighestValueX()); it.hasNext(); ) {
            DataPoint point = (DataPoint) it.next();
            if (peak == null || point.getY() > peak.getY()) peak = point;
        }
        return peak;
    }

    private void startAndWaitForLiveValues() {
        click(R.id.btn_scan);
        // The velocity text is empty until the first live value arrives, so it turning non-empty
        // marks the measurement as running.
        Await.until("live values", () -> !text(R.id.textVelocityValue).isEmpty());
    }

    @Test
    public void connectsAndUnlocks() {
        open("ViPen", 1234);

        assertEquals("ViPen", text(R.id.textViewName));
        // The play icon marks the unlocked, idle state.
        assertEquals(R.drawable.baseline_play_arrow_24, drawableOf(view(R.id.btn_scan)));
        // Spectrum indications, then live notifications, subscribed.
        assertArrayEquals(new byte[]{2, 0}, pen.characteristic(3).getDescriptor(FakeViPen.CCC_DESCRIPTOR).getValue());
        // Characteristic 0's descriptor is written after characteristic 3's and may still be unset
        // when open returns.
        Await.until("live notifications on", () -> pen.characteristic(0).getDescriptor(FakeViPen.CCC_DESCRIPTOR).getValue() != null);
        assertArrayEquals(new byte[]{1, 0}, pen.characteristic(0).getDescriptor(FakeViPen.CCC_DESCRIPTOR).getValue());
    }

    @Test
    public void startShowsLiveValuesAndRepeatsTheSpectrumOfTheSignal() {
        open("ViPen", 1234);
        pen.velocity = 3.0;
        pen.frequency = 125;
        pen.temperature = 23.4;

        startAndWaitForLiveValues();
        assertEquals(R.drawable.baseline_pause_24, drawableOf(view(R.id.btn_scan)));
        assertEquals(View.VISIBLE, view(R.id.imageView4).getVisibility());
        assertEquals("23.4°", text(R.id.textTemperatureValue));
        // Acceleration is derived from velocity and frequency: 2π·125·3.0/1000 ≈ 2.356, which
        // "%.2f" under Locale.US turns into "2.36" with a dot decimal.
        assertEquals(String.format(Locale.US, "%.2f", 2 * Math.PI * 125 * 3.0 / 1000), text(R.id.textAccelerationValue));
        assertEquals("3.00", text(R.id.textVelocityValue));

        // Stopped during the capture and started again, the page still repeats its captures.
        click(R.id.btn_scan);
        // Waits until the FakeViPen has really stopped, so the restart below starts a new
        // measurement rather than joining the old one.
        Await.until("the stop", () -> !pen.measuring);
        startAndWaitForLiveValues();

        // A sine of RMS 3 mm/s has the amplitude 3·√2 mm/s.
        Await.until("a spectrum", () -> spectrumPeak() != null);
        DataPoint peak = spectrumPeak();
        // The peak's x must lie within 4000/1024 ≈ 3.91 Hz of the 125 Hz signal.
        assertEquals(125, peak.getX(), 4000.0 / 1024);
        // Expected 3√2 ≈ 4.243, with a tolerance of 5% (about 0.212).
        assertEquals(3.0 * Math.sqrt(2), peak.getY(), 0.05 * 3.0 * Math.sqrt(2));

        // The next capture shows the signal as it is then.
        pen.frequency = 250;
        // Only a later capture can move the peak near 250 Hz, so passing this shows the page went
        // on capturing and replaced the graph.
        Await.until("the next spectrum", () -> spectrumPeak() != null && Math.abs(spectrumPeak().getX() - 250) < 4000.0 / 1024);
        assertEquals(3.0 * Math.sqrt(2), spectrumPeak().getY(), 0.05 * 3.0 * Math.sqrt(2));
    }

    @Test
    public void startedAgainAfterAStopInThePauseDrawsASpectrum() {
        open("ViPen", 1234);
        startAndWaitForLiveValues();
        Await.until("a spectrum", () -> spectrumPeak() != null);
        long stop = System.currentTimeMillis() + 1000;
        // Waits about one second after the first spectrum, so that the stop below falls inside the
        // 3 s pause.
        Await.until("a second", () -> System.currentTimeMillis() > stop);
        // stopped within the 3 s before the page asks for the next capture
        click(R.id.btn_scan);
        long restart = System.currentTimeMillis() + 5000;
        // Five seconds outlasts the 3 s pause, so the page's moment to ask for the next capture
        // passes while it is stopped; the restart must still lead to a spectrum.
        Await.until("the pause to pass", () -> System.currentTimeMillis() > restart);

        startAndWaitForLiveValues();
        Await.until("a new spectrum", () -> spectrumPeak() != null);
    }

    @Test
    public void spectrumIsDrawnOnTheMainThread() throws Exception {
        open("ViPen", 1234);
        click(R.id.btn_scan);
        // The page switches the indications off when the capture is complete, draws it, and
        // switches them on again 3 s later; meanwhile the main looper does not run.
        BluetoothGattDescriptor indications = pen.characteristic(3).getDescriptor(FakeViPen.CCC_DESCRIPTOR);
        // The capture's end shows as indications switched off ({0,0}), then switched on again
        // ({2,0}); both waits leave the main looper alone.
        waitWithoutTheLooper(() -> Arrays.equals(indications.getValue(), new byte[]{0, 0}));
        waitWithoutTheLooper(() -> Arrays.equals(indications.getValue(), new byte[]{2, 0}));
        // Still no series while the UI work sits queued shows the drawing was posted to the main
        // thread; the idle below runs it and a peak appears.
        assertNull("the graph is not changed from the Bluetooth thread", spectrumPeak());
        idle();
        assertNotNull(spectrumPeak());
    }

    @Test
    public void startWaitsForTheKeepAliveWithoutBlocking() throws Exception {
        open("ViPen", 1234);
        // The private flag is_wake_upping is set to 1 through reflection, and a background thread
        // puts it back to 0 after 300 ms.
        Field waking = ActivityBTLEServicesViPenPage.class.getDeclaredField("is_wake_upping");
        waking.setAccessible(true);
        waking.setInt(page.get(), 1);
        new Thread(() -> {
            try {
                Thread.sleep(300);
                waking.setInt(page.get(), 0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();

        long start = System.currentTimeMillis();
        // Called directly rather than through click, so nothing is idled; returning in under 150
        // ms, well below the 300 ms, shows the press does not wait for the flag.
        view(R.id.btn_scan).performClick();
        assertTrue("the press returns at once", System.currentTimeMillis() - start < 150);
        Await.until("live values", () -> !text(R.id.textVelocityValue).isEmpty());
        assertTrue(pen.measuring);
    }

    @Test
    public void leavingDuringAMeasurementEndsTheRepeatLoop() throws Exception {
        open("ViPen", 1234);
        startAndWaitForLiveValues();
        Await.until("a spectrum", () -> spectrumPeak() != null);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // A default handler collects exceptions from every thread, including the page's
        // viPenSlaveryThread; the finally block restores the previous handler for later tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // within the 3 s before the page asks for the next capture
            page.pause().stop().destroy();
            // Allows the loop thread up to 5 s to finish once the page is destroyed; it must be
            // dead and must have thrown nothing.
            page.get().viPenSlaveryThread.join(5000);
            assertFalse(page.get().viPenSlaveryThread.isAlive());
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void stopEndsTheMeasurement() {
        open("ViPen", 1234);
        startAndWaitForLiveValues();

        click(R.id.btn_scan);

        Await.until("the stop", () -> !pen.measuring);
        // {2,0} as the last write to characteristic 1 is the stop command the page sends.
        assertArrayEquals(new byte[]{2, 0}, pen.lastWrite(1));
        assertEquals(R.drawable.baseline_play_arrow_24, drawableOf(view(R.id.btn_scan)));
        assertEquals(View.INVISIBLE, view(R.id.imageView4).getVisibility());
    }

    @Test
    public void machinePictureFollowsTheExcess() {
        open("ViPen", 1234);
        View machine = view(R.id.turn_machine);
        startAndWaitForLiveValues();
        // A pure sine is expected to leave the picture running its turning animation.
        assertNotNull("a sine (kurtosis 1.5): turning", machine.getAnimation());

        pen.knock = 8 * pen.velocity; // kurtosis about 8.7
        Await.until("slow turn", () -> machine.getAnimation() == null);
        // Advancing the main looper's clock 500 ms runs the delayed step tasks, after which the
        // picture is turned by some angle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue("slow steps", machine.getRotation() != 0);
        assertEquals(View.VISIBLE, machine.getVisibility());

        pen.knock = 20 * pen.velocity; // kurtosis about 40
        Await.until("blinking", () -> machine.getVisibility() == View.INVISIBLE);
        // Half a second after it went invisible the picture must be visible again, which is what
        // tells blinking apart from hiding.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("blinking", View.VISIBLE, machine.getVisibility());

        pen.knock = 0;
        // With the knock removed the animation returns; a further 1000 ms of looper time must
        // neither turn nor hide the picture, so the step and blink tasks no longer change it.
        Await.until("turning", () -> machine.getAnimation() != null);
        float angle = machine.getRotation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("no more steps", angle, machine.getRotation(), 0);
        assertEquals("no more blinking", View.VISIBLE, machine.getVisibility());
    }

    @Test
    public void settingsShowTheNumberAndPowerOff() {
        open("ViPen", 1234);
        click(R.id.button_setting);
        Intent intent = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(SettingVipenPage.class.getName(), intent.getComponent().getClassName());
        SettingVipenPage settings = Robolectric.buildActivity(SettingVipenPage.class, intent).setup().get();

        TextView number = settings.findViewById(R.id.deviceNumberSettingViPen);
        // The number text is filled after the settings page reads the FakeViPen, so it is polled;
        // 1234 is the serial given in open.
        Await.until("the number", () -> number.getText().length() > 0);
        assertEquals("Номер прибора: 1234", number.getText().toString());

        settings.findViewById(R.id.button_off).performClick();
        Await.until("power off", () -> pen.poweredOff);
        // {3,0} is the last command on characteristic 1 after the off press.
        assertArrayEquals(new byte[]{3, 0}, pen.lastWrite(1));
        assertList(shadowOf(settings).getNextStartedActivity());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void vip2SettingsShowTheNumberAndBatteryAndPowerOff() {
        // The name "ViP-2" makes the settings button open SettingVipen2Page instead of
        // SettingVipenPage.
        open("ViP-2", 4321);
        // Set after open but before the settings page reads it, so 67 must appear in the exact
        // battery text.
        pen.battery = 67;
        click(R.id.button_setting);
        Intent intent = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(SettingVipen2Page.class.getName(), intent.getComponent().getClassName());
        SettingVipen2Page settings = Robolectric.buildActivity(SettingVipen2Page.class, intent).setup().get();

        TextView number = settings.findViewById(R.id.deviceNumberSettingViPen);
        Await.until("the number", () -> number.getText().length() > 0);
        assertEquals("Номер прибора: 4321", number.getText().toString());
        assertEquals("Точный заряд батареи: 67%",
                ((TextView) settings.findViewById(R.id.deviceBatterySettingViPen)).getText().toString());

        settings.findViewById(R.id.button_off).performClick();
        Await.until("power off", () -> pen.poweredOff);
        assertList(shadowOf(settings).getNextStartedActivity());
    }

    private static void assertList(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The list must be started with FLAG_ACTIVITY_CLEAR_TOP set.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void backReturnsToTheList() {
        open("ViPen", 1234);
        // ON_MAIN is static; zeroing it first means the later value of 1 counts only this return
        // to the list.
        MainActivity.ON_MAIN = 0;
        List<byte[]> writes = pen.writes.get(1);
        // The size now marks where this test's writes begin, so the search below ignores writes
        // made before back.
        int before = writes.size();

        click(R.id.button_back);
        assertTrue(page.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page.get()).getResultCode());
        // Robolectric only marks the activity as finishing; the controller drives the remaining
        // lifecycle callbacks.
        page.pause().stop().destroy();

        assertEquals("the list scans anew", 1, MainActivity.ON_MAIN);
        assertFalse(pen.connected);
        // the keep-alive thread, woken by back, may still write its 04 00 after the stop
        Await.until("the stop", () -> {
            // Read under the list's own lock because writes may still be appended from another
            // thread while this polls.
            synchronized (writes) {
                return writes.subList(before, writes.size()).stream().anyMatch(w -> Arrays.equals(w, new byte[]{2, 0}));
            }
        });
        assertNull(ActivityBTLEServicesViPenPage.gatt_local);
    }
}
