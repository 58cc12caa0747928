/*
 * Drives the balancing flow end to end under Robolectric against a FakeViB registered in
 * SensorsInRange. The hub is opened with the sensor's name, address and battery and connected by
 * an advertisement, and its balancing button starts the launch list; the Measurement, Settings,
 * VectorCalculation and Calculation screens are started from there. Every screen goes through
 * open, which records its controller on a stack so tearDown can destroy whatever a test left
 * running, while close and leave end a single screen with or without onDestroy. Launch rows and
 * settings live in static lists of ActivityBTLEServicesViBBalancing, so setUp and tearDown reset
 * them and other static flags between tests.
 */
package ru.zenvevel.vib.ViB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ru.zenvevel.vib.Await;
import ru.zenvevel.vib.R;
import ru.zenvevel.vib.ViB.ViBBalancing.Calculation;
import ru.zenvevel.vib.ViB.ViBBalancing.Measurement;
import ru.zenvevel.vib.ViB.ViBBalancing.Settings;
import ru.zenvevel.vib.ViB.ViBBalancing.VectorCalculation;
import ru.zenvevel.vib.stubs.FakeViB;
import ru.zenvevel.vib.stubs.SensorsInRange;
import ru.zenvevel.vib.stubs.ShadowSensorGatt;

/**
 * Balancing as the ViB hub opens it, with the ViB stand-in on a rotor: its influence of a unit mass
 * on sensor 1 in plane 1 is 0.08 mm/s at a 40° lag, on sensor 2 in plane 2 0.09 mm/s at 50°; the
 * rotor turns at 25 Hz (1500 rpm).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSensorGatt.class)
public class BalancingTest {

    /**
     * The sensor the hub connects to. Tests set its unbalance per plane and place masses on it,
     * which changes the vibration it reports.
     */
    private FakeViB vib;
    /**
     * Controllers of the screens opened by open, newest on top. tearDown pops them, so later
     * screens are destroyed before the ones beneath.
     */
    private final Deque<ActivityController<? extends Activity>> opened = new ArrayDeque<>();

    @Before
    public void setUp() {
        // Granting scan, connect and location up front lets the hub scan and connect without a
        // permission request in the way.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        // Sensors from an earlier test are dropped, so the hub meets only this test's sensor.
        SensorsInRange.clear();
        vib = SensorsInRange.add(new FakeViB("ViB-4", "00:11:22:33:44:66", 4321));
        // the settings list is static: back to what a fresh install loads
        ActivityBTLEServicesViBBalancing.dataSetting = new java.util.ArrayList<>(
                Arrays.asList("0", "1", "1", "0", "1", "0", "0", "0", "0", "0"));
    }

    @After
    public void tearDown() {
        // Static switches outlive the test instance. Resetting them keeps one test's repeat or
        // wake-up state out of the next.
        Measurement.repeat = false;
        ActivityBTLEServicesViBMods.shouldViBWakeUpping = 1;
        while (!opened.isEmpty()) {
            ActivityController<? extends Activity> controller = opened.pop();
            // Only screens still alive are taken through pause, stop and destroy; ones a test
            // already closed are skipped.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so it is ready for clicks
        // when returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.push(controller);
        return controller.get();
    }

    /** The next screen the given one started, opened. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // The intent the given screen last started. Checking its class catches a tap that opened
        // the wrong screen before that screen is built.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    private void close(Activity activity) {
        for (ActivityController<? extends Activity> controller : opened) {
            // Runs the screen's onDestroy work. The controller stays on the stack, and tearDown
            // later skips it as destroyed.
            if (controller.get() == activity) controller.pause().stop().destroy();
        }
    }

    /** Left for another app: stopped, and the system may kill the process without onDestroy. */
    private void leave(Activity activity) {
        for (ActivityController<? extends Activity> controller : opened) {
            // Unlike close, onDestroy never runs. Whatever a reopened screen shows afterwards must
            // therefore have been written by the time the screen stopped.
            if (controller.get() == activity) controller.pause().stop();
        }
    }

    private static Set<Thread> pollers() {
        // Live threads of type Measurement.slavery across the whole JVM. Tests compare a set taken
        // before a start with one taken after, to count the pollers it added.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof Measurement.slavery && t.isAlive()).collect(Collectors.toSet());
    }

    /** The hub opened as the device list opens it, connected, then its balancing button. */
    private ActivityBTLEServicesViBBalancing openBalancing() {
        // The same three extras the device list passes, with the battery as a string.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityBTLEServicesViBMods.class)
                .putExtra(ActivityBTLEServicesViBMods.EXTRA_NAME, vib.name)
                .putExtra(ActivityBTLEServicesViBMods.EXTRA_ADDRESS, vib.address)
                .putExtra(ActivityBTLEServicesViBMods.EXTRA_BATTERY, String.valueOf(vib.battery));
        ActivityBTLEServicesViBMods hub = open(ActivityBTLEServicesViBMods.class, intent);
        // The hub connects only once its scan sees the sensor's advertisement.
        SensorsInRange.advertise();
        View balancing = hub.findViewById(R.id.activate_balancing);
        // The balancing button stays translucent until the hub has connected. Full opacity means a
        // tap will open the screen.
        Await.until("the hub connected", () -> balancing.getAlpha() == 1f);
        balancing.performClick();
        return next(hub, ActivityBTLEServicesViBBalancing.class);
    }

    /** The balancing screen as the hub starts it, without a connection. */
    private ActivityBTLEServicesViBBalancing openBalancingAlone(String name) {
        // No hub and no connection: enough for tests that only read or write the stored launches
        // and settings.
        return open(ActivityBTLEServicesViBBalancing.class, new Intent()
                .putExtra(ActivityBTLEServicesViBBalancing.EXTRA_NAME, name));
    }

    private View row(int position) {
        // The list is a static field of the balancing screen, so the most recently opened screen's
        // list is the one read.
        ListView list = ActivityBTLEServicesViBBalancing.listView;
        // A fresh row built without a recycled view, so it reflects the adapter's data as it is
        // now.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private Measurement openLaunch(ActivityBTLEServicesViBBalancing bal, int position) {
        // The click tells the screen which launch to open; the Measurement it starts is then built
        // from its intent.
        ActivityBTLEServicesViBBalancing.listView.performItemClick(row(position), position, position);
        return next(bal, Measurement.class);
    }

    /** Start, wait for the readouts to show amplitude {@code a}, then stop. */
    private void measure(Measurement meas, String a) {
        // The first tap starts polling. The readout is awaited because values arrive on another
        // thread.
        meas.findViewById(R.id.launch).performClick();
        Await.until("amplitude " + a, () -> text(meas, R.id.ampltext1).equals("А = " + a));
        // The second tap stops. The wait for activate_buttons 1 and secondStopper 0 makes the save
        // that follows run after the stop has finished.
        meas.findViewById(R.id.launch).performClick();
        Await.until("save unlocked", () -> ActivityBTLEServicesViBBalancing.activate_buttons == 1
                && ActivityBTLEServicesViBMods.secondStopper == 0);
    }

    private void save(Measurement meas, String mass1, String angle1) {
        ((EditText) meas.findViewById(R.id.editTextText2)).setText(mass1);
        ((EditText) meas.findViewById(R.id.editTextText3)).setText(angle1);
        // Called directly with a null view, as the layout's onClick would be. The screen is then
        // destroyed, so the list shows the result.
        meas.onSaveClickedMeasurement(null);
        close(meas);
    }

    private static void okDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work the positive button posted, so the list reflects the deletion
        // before the next assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static List<String> launch(int i) {
        // Only the first ten entries of a row are compared: the layout storeLaunch writes, from
        // the two planes' masses and angles to the speed at index 9.
        return ActivityBTLEServicesViBBalancing.dataForList.get(i).subList(0, 10);
    }

    @Test
    public void launchesAreKeptOpenedAndDeleted() {
        ActivityBTLEServicesViBBalancing bal = openBalancing();
        // Twenty launches, rows 0 to 19, exist before anything is saved, and an unsaved launch
        // shows an empty mass.
        assertEquals(20, ActivityBTLEServicesViBBalancing.listView.getAdapter().getCount());
        assertEquals("Пуск 19", text(row(19), R.id.textView4));
        assertEquals("", text(row(5), R.id.amplitude_1));

        Measurement meas = openLaunch(bal, 5);
        assertEquals("Пуск 5", text(meas, R.id.textViewName));
        save(meas, "12.5", "40");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Back on the list, row 5 shows the saved mass of 12.5.
        assertEquals("М = 12.5", text(row(5), R.id.amplitude_1));
        // a mass saved without its angle: the launch reopens with its mass and no marker
        save(openLaunch(bal, 6), "7", "");
        // Reopening launch 6 reads back the stored mass. With no angle there is no position, so
        // the mass marker stays hidden.
        meas = openLaunch(bal, 6);
        assertEquals("7", text(meas, R.id.editTextText2));
        assertEquals(View.INVISIBLE, meas.findViewById(R.id.imageViewCircleMass).getVisibility());
        close(meas);

        // the launches are written once the screen is left, and live on across a restart
        leave(bal);
        // A fresh screen without a connection loads the stored launches: row 5 kept 12.5 at 40°,
        // and the rest of the row is as stored.
        bal = openBalancingAlone("ViB-4");
        assertEquals(Arrays.asList("12.5", "40", "0", "0", "_", "0", "0", "0", "0", "0"), launch(5));
        assertEquals("∠ = 40", text(row(5), R.id.angle_1_1));

        // Deleting asks for confirmation, and only the positive button clears the launches.
        bal.ondelete_balancing_clicked(null);
        okDialog();
        assertEquals("", text(row(5), R.id.amplitude_1));
        close(bal);
        openBalancingAlone("ViB-4");
        // After a destroy and a reopen, row 5 is still cleared, while row 1 keeps 1 in its fifth
        // entry.
        assertEquals(Arrays.asList("0", "0", "0", "0", "_", "0", "0", "0", "0", "0"), launch(5));
        assertEquals("1", launch(1).get(4));
    }

    @Test
    public void measurementShowsTheRotorAndSavesTheLaunch() {
        // 50 g at 30° in plane 1: 4.0 mm/s at 70°; shown as displacement (the default unit),
        // 4.0 * 1000 / (25 * 6.28) = 25.5 µm, 70° + 90°
        vib.unbalance[0] = new double[]{50, 30};
        ActivityBTLEServicesViBBalancing bal = openBalancing();
        Measurement meas = openLaunch(bal, 0);
        // Pollers alive before any start. The later count then sees only threads this screen
        // created.
        Set<Thread> earlier = pollers();

        // start while the hub is waking the sensor: the tap does not wait for the wake-up
        ActivityBTLEServicesViBMods.isViBWakeUpping = 1;
        // Clears the wake-up flag after 300 ms on another thread. A tap that waited for the
        // wake-up could not return within the 150 ms checked below.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) { }
            ActivityBTLEServicesViBMods.isViBWakeUpping = 0;
        }).start();
        long tap = System.currentTimeMillis();
        meas.findViewById(R.id.launch).performClick();
        assertTrue("the tap returned at once", System.currentTimeMillis() - tap < 150);
        Await.until("the first reading", () -> text(meas, R.id.ampltext1).equals("А = 25.5"));
        // The phase is 70° + 90° for displacement, and 1500 rpm is 25 Hz × 60.
        assertEquals("Ф = 160.0", text(meas, R.id.phasetext1));
        assertEquals("N(об/мин) = 1500", text(meas, R.id.f_meaning));

        // a mass of 25 g opposite halves it, and the readings follow
        vib.placeMass(0, 25, 210);
        // 25 g at 210° cancels half of 50 g at 30°, leaving 25 g at 30°. That is 2.0 mm/s, and
        // 25.5 / 2 = 12.75 is shown as 12.7, with the phase unchanged.
        Await.until("the next readings", () -> text(meas, R.id.ampltext1).equals("А = 12.7"));
        assertEquals("Ф = 160.0", text(meas, R.id.phasetext1));

        meas.findViewById(R.id.launch).performClick();
        Await.until("save unlocked", () -> ActivityBTLEServicesViBBalancing.activate_buttons == 1);
        // started again at once: one thread polls, not the old one beside the new
        meas.findViewById(R.id.launch).performClick();
        // Threads alive before the screen opened are excluded, and the wait ends only when exactly
        // one new poller is alive.
        Await.until("a single poller", () -> pollers().stream().filter(t -> !earlier.contains(t)).count() == 1);
        meas.findViewById(R.id.launch).performClick();
        Await.until("save unlocked", () -> ActivityBTLEServicesViBBalancing.activate_buttons == 1);
        // an angle begun with its decimal point
        ((EditText) meas.findViewById(R.id.editTextText2)).setText("25");
        ((EditText) meas.findViewById(R.id.editTextText3)).setText(".");
        // A lone decimal point is turned into 0. by the field; the save below then overwrites it.
        assertEquals("0.", text(meas, R.id.editTextText3));
        save(meas, "25", "210");
        // The saved row: 25 at 210 in plane 1, launch 0, sensor 1 at 12.7 and 160.0, the second
        // sensor zero, and 1500 rpm.
        assertEquals(Arrays.asList("25", "210", "0", "0", "0", "12.7", "160.0", "0", "0", "1500"), launch(0));
        // Stopping also tells the sensor to leave balancing mode.
        assertFalse("the sensor was told to stop", vib.balancing);
    }

    @Test
    public void settingsAreSavedAndUsed() {
        vib.unbalance[0] = new double[]{50, 30};   // sensor 1: 4.0 mm/s at 70°, sensor 2: 1.5 mm/s at 50°
        ActivityBTLEServicesViBBalancing bal = openBalancing();
        bal.onsetting_clicked(null);
        Settings settings = next(bal, Settings.class);
        settings.findViewById(R.id.radioButton4).performClick();   // two planes
        settings.findViewById(R.id.radioButton5).performClick();   // V mm/s
        settings.findViewById(R.id.radioButton8).performClick();   // reversed rotation
        ((SeekBar) settings.findViewById(R.id.seekBarSensor)).setProgress(4);
        ((SeekBar) settings.findViewById(R.id.seekBarMarker)).setProgress(6);
        // reversed: the marker at 60° is drawn at 120°, the sensor 40° against the rotation
        assertEquals(80f, settings.findViewById(R.id.imageViewMagnet).getRotation(), 0);
        settings.onsave_setting_clicked(null);
        close(settings);
        // Index 0 holds the plane count, and indexes 3 and 5 hold the sensor and marker angles
        // with a degree sign.
        assertEquals(Arrays.asList("2", "0", "0", "40°", "0", "60°", "0", "0", "0", "0"),
                ActivityBTLEServicesViBBalancing.dataSetting);

        Measurement meas = openLaunch(bal, 0);
        // reversed: the marker at 60° is drawn mirrored, at 120°
        assertEquals(120f, meas.findViewById(R.id.imageViewLaser).getRotation(), 0);
        assertEquals(View.VISIBLE, meas.findViewById(R.id.editTextText5).getVisibility());
        // With velocity as the unit, the readout is the 4.0 mm/s of 50 g at 30° itself, not the
        // 25.5 µm of displacement.
        measure(meas, "4.0");
        // velocity as measured, phase + 40° for the sensor; the second plane's sensor as well
        assertEquals("Ф = 110.0", text(meas, R.id.phasetext1));
        assertEquals("А = 1.5", text(meas, R.id.ampltext2));
        // Sensor 2: 50° + 40° gives 90°.
        assertEquals("Ф = 90.0", text(meas, R.id.phasetext2));
        // the arrow turns against the drawing: 120° - 110°
        assertEquals(10f, meas.findViewById(R.id.imageViewArrowCenter).getRotation(), 0);
        save(meas, "0", "0");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The list row names the chosen unit and shows both sensors' amplitudes.
        assertEquals("V мм/с", text(row(0), R.id.textView5));
        assertEquals("А = 4.0", text(row(0), R.id.a_1));
        assertEquals("А = 1.5", text(row(0), R.id.a_2));
    }

    @Test
    public void vectorCalculatorAddsTwoVectors() {
        ActivityBTLEServicesViBBalancing bal = openBalancing();
        Measurement meas = openLaunch(bal, 0);
        meas.onVectorCalcClicked(null);
        VectorCalculation vec = next(meas, VectorCalculation.class);
        setVectors(vec, "3", "", "4", "90", "0", "0"); // an empty field counts as 0
        vec.onVectorCalculationCalculatorClicked(null);
        // 3 at 0° plus 4 at 90° is (3, 4), whose length is 5 and whose angle is atan(4/3) =
        // 53.13°, shown to one decimal.
        assertEquals("5.0", text(vec, R.id.editTextText7));
        assertEquals("53.1", text(vec, R.id.editTextText10));
    }

    private static void setVectors(Activity vec, String... values) {
        int[] ids = {R.id.editTextText, R.id.editTextText8, R.id.editTextText6, R.id.editTextText9,
                R.id.editTextText7, R.id.editTextText10};
        for (int i = 0; i < ids.length; i++) ((EditText) vec.findViewById(ids[i])).setText(values[i]);
    }

    @Test
    public void vectorCalculatorInvertsTheSum() {
        // Opened on its own with an empty intent; the calculator needs no sensor.
        VectorCalculation vec = open(VectorCalculation.class, new Intent());
        // C = A + B with A = 3 at 0° and B = 4 at 90°: B = C - A, A = C - B
        setVectors(vec, "3", "0", "", "", "5", "53.13");
        // With B's fields empty and C given, B is filled in: (5 cos 53.13°, 5 sin 53.13°) − (3, 0)
        // = (0, 4), which is 4 at 90°.
        vec.onVectorCalculationCalculatorClicked(null);
        assertEquals("4.0", text(vec, R.id.editTextText6));
        assertEquals("90.0", text(vec, R.id.editTextText9));
        setVectors(vec, "0", "0", "4", "90", "5", "53.13");
        // Now A is given as zero and B is filled, and A comes out as (3, 4) − (0, 4) = (3, 0),
        // which is 3 at 0°.
        vec.onVectorCalculationCalculatorClicked(null);
        assertEquals("3.0", text(vec, R.id.editTextText));
        assertEquals("0.0", text(vec, R.id.editTextText8));
    }

    @Test
    public void calculationFindsTheCorrectionOfTheMeasuredRotor() {
        // 50 g at 30° in plane 1, a trial mass of 50 g at 150°: the correction is 50 g at 210°
        vib.unbalance[0] = new double[]{50, 30};
        ActivityBTLEServicesViBBalancing bal = openBalancing();
        Measurement meas = openLaunch(bal, 0);
        // Launch 0 is the initial run: 50 g at 30° gives 25.5 µm.
        measure(meas, "25.5");
        save(meas, "0", "0");

        // 50 g at 150° plus 50 g at 30° is (0, 50), or 50 g at 90°. The magnitude is the same, so
        // the amplitude stays 25.5, but the unbalance turns by 60°.
        vib.placeMass(0, 50, 150);
        meas = openLaunch(bal, 1);
        measure(meas, "25.5");
        // The phase turns with it: 160° + 60° = 220°.
        assertEquals("Ф = 220.0", text(meas, R.id.phasetext1));
        save(meas, "50", "150");

        bal.oncalculation_clicked(null);
        Calculation calc = next(bal, Calculation.class);
        // The trial turned the vector by 60° at unchanged size, so the unbalance is 50 g at 30°
        // and the correction lies opposite it, at 210°.
        assertEquals("Плоскость 1: М = 50.0, ∠ = 210.0°", text(calc, R.id.textViewCorrection1));
        // With the default single plane, the second correction line is removed.
        assertEquals(View.GONE, calc.findViewById(R.id.textViewCorrection2).getVisibility());
        ListView list = calc.findViewById(R.id.listViewCalculation);
        // Row 1 is the trial launch, listed with its 50 g mass.
        View trial = list.getAdapter().getView(1, null, list);
        assertEquals("ПРОБНЫЙ 1", text(trial, R.id.textView6));
        assertEquals("М = 50", text(trial, R.id.amplitude_1));
    }

    /** A launch row as Measurement saves it, from the rotor's vibration (velocity, sensor at 0°). */
    private void storeLaunch(int i, String mass1, String angle1, String mass2, String angle2) {
        // Each sensor's current amplitude and phase, as produced by the unbalance plus the placed
        // masses.
        double[] v1 = vib.vibration(0), v2 = vib.vibration(1);
        // Only the first ten entries are replaced; anything after them in the row is kept.
        ActivityBTLEServicesViBBalancing.dataForList.get(i).subList(0, 10).clear();
        // The launch number goes at index 4, and 1500 rpm for the 25 Hz rotor goes at index 9.
        ActivityBTLEServicesViBBalancing.dataForList.get(i).addAll(0, Arrays.asList(mass1, angle1, mass2, angle2,
                String.valueOf(i), String.valueOf(v1[0]), String.valueOf(v1[1]), String.valueOf(v2[0]),
                String.valueOf(v2[1]), "1500"));
    }

    @Test
    public void correctionOfAKnownUnbalance() {
        // two planes: 40 g at 60° and 30 g at 300° call for 40 g at 240° and 30 g at 120°
        ActivityBTLEServicesViBBalancing.dataSetting.set(0, "2");
        // Opened without a connection; the launches are written straight into the static list.
        ActivityBTLEServicesViBBalancing bal = openBalancingAlone("ViB-4");
        vib.unbalance[0] = new double[]{40, 60};
        vib.unbalance[1] = new double[]{30, 300};
        storeLaunch(0, "0", "0", "0", "0");
        // Trial 1 adds 25 g at 0° in plane 1 on top of the unbalance.
        vib.placeMass(0, 25, 0);
        storeLaunch(1, "25", "0", "0", "0");
        // The plane 1 trial mass is removed first, so launch 2 adds only 20 g at 90° in plane 2.
        vib.placed.clear();
        vib.placeMass(1, 20, 90);
        storeLaunch(2, "0", "0", "20", "90");
        bal.oncalculation_clicked(null);
        Calculation calc = next(bal, Calculation.class);
        // Each correction lies opposite its unbalance: 60° + 180° = 240°, and 300° + 180° = 480°,
        // which is 120°.
        assertEquals("Плоскость 1: М = 40.0, ∠ = 240.0°", text(calc, R.id.textViewCorrection1));
        assertEquals("Плоскость 2: М = 30.0, ∠ = 120.0°", text(calc, R.id.textViewCorrection2));
        close(calc);

        // a trial launch that changed nothing leaves nothing to compute
        for (int i = 5; i <= 8; i++) {
            // Copies launch 0's amplitudes and phases into launch 1, so the plane 1 trial shows no
            // change at all.
            ActivityBTLEServicesViBBalancing.dataForList.get(1).set(i, ActivityBTLEServicesViBBalancing.dataForList.get(0).get(i));
        }
        bal.oncalculation_clicked(null);
        calc = next(bal, Calculation.class);
        assertEquals("Недостаточно данных для расчёта", text(calc, R.id.textViewCorrection1));
    }

    @Test
    public void settingsRowIsKeptAndAViB2StaysInOnePlane() {
        ActivityBTLEServicesViBBalancing bal = openBalancingAlone("ViB-4");
        bal.onsetting_clicked(null);
        Settings settings = next(bal, Settings.class);
        // radioButton3 and progress 15 produce the 1 at index 0 and the 150° at index 5 checked
        // below.
        settings.findViewById(R.id.radioButton3).performClick();
        ((SeekBar) settings.findViewById(R.id.seekBarMarker)).setProgress(15);
        settings.onsave_setting_clicked(null);
        close(settings);
        // Deleting the launches must leave the settings row alone.
        bal.ondelete_balancing_clicked(null);
        okDialog();
        close(bal);

        bal = openBalancingAlone("ViB-4");
        // On a fresh open, the settings read back are the ones saved before the delete.
        assertEquals(Arrays.asList("1", "0", "1", "0°", "1", "150°", "0", "0", "0", "0"),
                ActivityBTLEServicesViBBalancing.dataSetting);
        close(bal);
        openBalancingAlone("ViB-2");
        // The same stored settings opened for a ViB-2 drop index 0 to 0, while the marker angle is
        // kept.
        assertEquals("0", ActivityBTLEServicesViBBalancing.dataSetting.get(0));
        assertEquals("150°", ActivityBTLEServicesViBBalancing.dataSetting.get(5));
    }
}
