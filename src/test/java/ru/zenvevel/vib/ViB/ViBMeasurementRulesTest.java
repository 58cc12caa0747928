/*
 * Checks under Robolectric the rules the ViB measurement screens depend on. Each test builds a
 * ViBStand, which puts one FakeViB in range and opens the hub and measurement screen the way the
 * app does. Tests feed the sensor signals as functions of time, then use Await to wait for results
 * another thread produces: the buffers filled from a frame, the spectrum's axis and marker series,
 * the machine picture and the battery icon. One test also writes the per-model measurement type
 * table directly and checks what the screen reads back.
 */
package ru.zenvevel.vib.ViB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.jjoe64.graphview.GraphView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.function.DoubleUnaryOperator;

import ru.zenvevel.vib.Await;
import ru.zenvevel.vib.R;
import ru.zenvevel.vib.database.DBHealperSettingViB;
import ru.zenvevel.vib.enums.MeasurementTypesViB;
import ru.zenvevel.vib.stubs.FakeViB;
import ru.zenvevel.vib.stubs.ShadowSensorGatt;

/** The rules the ViB measurement screens rest on: frame parsing, graph scaling, stored type, icons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSensorGatt.class)
public class ViBMeasurementRulesTest {

    /**
     * Set by every test, so leave can close its screens and sensors and wait out the radio thread
     * before the next test.
     */
    private ViBStand stand;

    @After
    public void leave() {
        stand.close();
    }

    @Test
    public void hubTakesAFrameOfThreeInputsIntoTheMeasurementBuffers() {
        stand = new ViBStand("ViB-4", 404);
        stand.connectHub();
        FakeViB sensor = stand.sensor;
        sensor.inputs[1] = FakeViB.sine(4, 50);
        sensor.inputs[2] = FakeViB.sine(2, 100);
        sensor.inputs[3] = FakeViB.sine(1, 25);
        // Mask 0x0e has bits 1, 2 and 3 set, matching the three inputs given signals above.
        sensor.inputMask = 0x0e;
        List<byte[]> frame = sensor.frame();
        for (byte[] packet : frame) sensor.send(3, packet);
        // The expected buffer size counts PER_PACKET values for each packet of the frame but one.
        int values = (frame.size() - 1) * FakeViB.PER_PACKET;
        Await.until("the frame taken", () -> ActivityBTLEServicesViBScz.array_for_indication_for_graph.size() == values);
        assertTrue(ActivityBTLEServicesViBScz.keyGraph);
        // The sample step is the reciprocal of the rate, and the frequency is the rate itself.
        assertEquals(1 / FakeViB.RATE, Double.parseDouble(ActivityBTLEServicesViBScz.Dx), 1e-9);
        assertEquals(FakeViB.RATE, Double.parseDouble(ActivityBTLEServicesViBScz.Freq), 0);
        // Shown values are raw samples divided by a per-channel coefficient, so multiplying back
        // must land within one coefficient of the sample.
        float[] coefs = {ActivityBTLEServicesViBScz.COEF_ViB1, ActivityBTLEServicesViBScz.COEF_ViB2, ActivityBTLEServicesViBScz.COEF_ViB3};
        List<String> rms = ActivityBTLEServicesViBScz.arrayOfRms;
        for (int c = 0; c < 3; c++) {
            double[] x = sensor.samples(c + 1);
            for (int n = 0; n < FakeViB.SAMPLES; n++) {
                // Channels lie end to end in the buffer: channel c occupies SAMPLES values
                // starting at c × SAMPLES.
                double shown = Double.parseDouble(ActivityBTLEServicesViBScz.array_for_indication_for_graph.get(c * FakeViB.SAMPLES + n));
                assertEquals(x[n], shown * coefs[c], coefs[c]);
            }
            // The last three RMS entries belong to this frame, one per channel in order.
            assertEquals(FakeViB.rms(x), Double.parseDouble(rms.get(rms.size() - 3 + c)), 1e-5);
        }
    }

    /** The highest point of the shown series {@code series}, or NaN while the drawing thread replaces it. */
    private static double shownPeak(GraphView graph, int series) {
        // points or peak can throw while the drawing thread swaps the series. NaN makes the Await
        // comparison false, so the wait simply tries again.
        try {
            return ActivityBTLEServicesViBSczTest.peak(ActivityBTLEServicesViBSczTest.points(graph, series)).getY();
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    @Test
    public void spectrumAxisKeepsTheLargestPeakAndTheMarkerIsStretchedToIt() {
        stand = new ViBStand("ViB-2", 42);
        // Marker type is stored for ViB-2 before the screen opens, so the spectrum gets a second,
        // marker series.
        ActivityBTLEServicesViBSczTest.storeType("ViB-2", MeasurementTypesViB.INSIDE_MARKER);
        stand.sensor.inputs[0] = FakeViB.sine(4, 50);
        stand.sensor.inputs[3] = FakeViB.sine(0.5, 25);
        ActivityBTLEServicesViBScz scz = stand.openScz();
        GraphView graph = scz.findViewById(R.id.graph_vib1);
        scz.findViewById(R.id.button_vib).performClick();
        // Peaks of 4, then 2, then 8; the axis follows the largest seen so far: 4, 4 and 8.
        double[] peaks = {4, 2, 8};
        double[] axis = {4, 4, 8};
        for (int i = 0; i < peaks.length; i++) {
            double rms = peaks[i] / Math.sqrt(2);
            stand.sensor.inputs[0] = FakeViB.sine(peaks[i], 50);
            // A sine's spectrum peak is its RMS, peak / √2 (4 gives 2.83). Two series means the
            // marker has been drawn as well.
            Await.until("a spectrum of " + rms, () -> Math.abs(shownPeak(graph, 0) - rms) < 0.01 && graph.getSeries().size() == 2);
            // The axis top sits 25% above the largest RMS, e.g. 1.25 × 4 / √2 = 3.54, and the
            // marker reaches exactly that height.
            double top = 1.25 * axis[i] / Math.sqrt(2);
            assertEquals(top, graph.getViewport().getMaxY(false), 0.01);
            assertEquals(graph.getViewport().getMaxY(false), shownPeak(graph, 1), 1e-9);
        }
        scz.findViewById(R.id.button_vib).performClick();
        Await.until("the drawing stopped", ActivityBTLEServicesViBSczTest::drawingStopped);
    }

    @Test
    public void measurementTypeIsSeededOnFirstUseAndStoredPerModel() {
        stand = new ViBStand("ViB-2", 42);
        ActivityBTLEServicesViBScz scz = stand.openScz();
        SQLiteDatabase db = ActivityBTLEServicesViBScz.db;
        DBHealperSettingViB.updateOrInsertMeasurementType(db, 0, MeasurementTypesViB.OUTSIDE_1, "ViB-4");
        try (Cursor row = db.query("data_of_setting_ViB", null, null, null, null, null, null)) {
            // One row holds a column per model. ViB-1 was never set, ViB-2 was seeded with INSIDE
            // when its screen first opened, and ViB-4 holds what was just written.
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertNull(row.getString(row.getColumnIndex("MEAS_TYPE_VIB_1")));
            assertEquals("INSIDE", row.getString(row.getColumnIndex("MEAS_TYPE_VIB_2")));
            assertEquals("OUTSIDE_1", row.getString(row.getColumnIndex("MEAS_TYPE_VIB_4")));
        }
        assertThrows(IllegalArgumentException.class,
                () -> DBHealperSettingViB.updateOrInsertMeasurementType(db, 0, MeasurementTypesViB.INSIDE, "ViB-3"));
        DBHealperSettingViB.updateOrInsertMeasurementType(db, 0, MeasurementTypesViB.MARKER, "ViB-2");
        // Visit 0 shows INSIDE, which the screen read before MARKER was written. Coming back
        // rereads the store, so visit 1 shows the marker checked.
        for (int visit = 0; visit < 2; visit++) {
            // the screen reads the store when it comes back; the settings show what it read
            ViBStand.withText(scz, "Настройки").performClick();
            SettingViBScz settings = stand.started(scz, SettingViBScz.class);
            assertEquals(visit == 1, ((RadioButton) settings.findViewById(R.id.radioMarker)).isChecked());
            settings.findViewById(R.id.button_back).performClick();
            // Destroys the finished settings screen and resumes the measurement screen, which is
            // when it rereads the type.
            stand.settle();
            assertEquals(MeasurementTypesViB.MARKER, ActivityBTLEServicesViBScz.currentType);
        }
    }

    @Test
    public void batteryIconFollowsTheChargeBands() {
        stand = new ViBStand("ViB-2", 42);
        ActivityBTLEServicesViBScz scz = stand.openScz();
        ImageView icon = scz.findViewById(R.id.batter);
        // One charge per band, from 129, which shows the charging icon, down to 10, which shows
        // one bar.
        int[] charges = {129, 95, 80, 70, 55, 40, 25, 10};
        int[] icons = {R.drawable.baseline_battery_charging_full_24, R.drawable.baseline_battery_full_24,
                R.drawable.baseline_battery_6_bar_24, R.drawable.baseline_battery_5_bar_24,
                R.drawable.baseline_battery_4_bar_24, R.drawable.baseline_battery_3_bar_24,
                R.drawable.baseline_battery_2_bar_24, R.drawable.baseline_battery_1_bar_24};
        for (int i = 0; i < charges.length; i++) {
            scz.batteryCheck(charges[i]);
            assertEquals("charge " + charges[i], icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    /** Pulses of {@code height} lasting {@code duty} of each 1/25 s: kurtosis (1 - 3d + 3d²) / (d (1 - d)). */
    private static DoubleUnaryOperator pulses(double height, double duty) {
        // t × 25 counts cycles. The signal is height during the first duty fraction of each cycle
        // and 0 for the rest.
        return t -> (t * 25) % 1 < duty ? height : 0;
    }

    @Test
    public void machinePictureFollowsTheVelocityAndTheKurtosisOfTheSignal() {
        stand = new ViBStand("ViB-2", 42);
        stand.sensor.inputs[0] = FakeViB.sine(2, 50);
        ActivityBTLEServicesViBScz scz = stand.openScz();
        View machine = scz.findViewById(R.id.turn_machine);
        scz.findViewById(R.id.button_vib).performClick();
        // A sine of amplitude 2 has RMS 2 / √2 = 1.41 mm/s. For a smooth signal like this, the
        // machine spins under a RotateAnimation.
        Await.until("a slow machine turning", () -> ((android.widget.TextView) scz.findViewById(R.id.velocity_status1))
                .getText().toString().equals("V = 1.41 мм/с") && machine.getAnimation() instanceof RotateAnimation);

        // Duty 0.05 gives a kurtosis of 0.8575 / 0.0475 ≈ 18.1. The animation is dropped and the
        // machine blinks: hidden first, then shown again.
        stand.sensor.inputs[0] = pulses(20, 0.05);
        Await.until("shocks blinking", () -> machine.getAnimation() == null && machine.getVisibility() == View.INVISIBLE);
        Await.until("and back", () -> machine.getVisibility() == View.VISIBLE);

        // Duty 0.125 gives a kurtosis of 0.671875 / 0.109375 ≈ 6.1. There is no animation and no
        // blinking; the picture is turned in steps, so its rotation keeps changing.
        stand.sensor.inputs[0] = pulses(12, 0.125);
        Await.until("wear turning slowly", () -> machine.getAnimation() == null && machine.getVisibility() == View.VISIBLE
                && machine.getRotation() != 0);
        float angle = machine.getRotation();
        Await.until("a step on", () -> machine.getRotation() != angle);

        scz.findViewById(R.id.button_vib).performClick();
        // Waits until the drawing has stopped after the second tap.
        Await.until("the drawing stopped", ActivityBTLEServicesViBSczTest::drawingStopped);
    }
}
