/*
 * Drives the ViB measurement screens (spectrum/waveform, vibration and settings) through a
 * ViBStand whose FakeViB sensor plays sine inputs, and checks what reaches the graphs, the text
 * views, a saved CSV file and the sensor's own state. The spectrum screen draws on separate
 * sczSlavery threads. The helpers here follow that work through the screen's static fields
 * keyGraph, array_for_indication_for_graph and activate_buttons, and through the identity of the
 * graph's first series. measure strings the helpers together: a start, a wait for one new frame,
 * then a stop that waits for the thread to end and for the buttons to come back. Tests then read
 * the drawn series and compare peaks, sample values or file lines against numbers derived from the
 * sine inputs.
 */
package ru.zenvevel.vib.ViB;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.Series;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import ru.zenvevel.vib.Await;
import ru.zenvevel.vib.R;
import ru.zenvevel.vib.database.DBHealperSettingViB;
import ru.zenvevel.vib.devicesActivity.MainActivity;
import ru.zenvevel.vib.enums.MeasurementTypesViB;
import ru.zenvevel.vib.stubs.FakeViB;
import ru.zenvevel.vib.stubs.ShadowSensorGatt;

/** The ViB measurement screens, opened from the hub, measuring the stand-in's signals. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSensorGatt.class)
public class ActivityBTLEServicesViBSczTest {

    private ViBStand stand;

    @After
    public void leave() {
        stand.close();
    }

    static List<DataPointInterface> points(GraphView graph, int series) {
        List<DataPointInterface> points = new ArrayList<>();
        // The ±1e9 range takes in every x value, so each point of the series is returned in order.
        Iterator<? extends DataPointInterface> values = ((Series<?>) graph.getSeries().get(series)).getValues(-1e9, 1e9);
        while (values.hasNext()) points.add(values.next());
        return points;
    }

    static DataPointInterface peak(List<DataPointInterface> points) {
        DataPointInterface peak = points.get(0);
        // Uses a strict comparison, so among equal maxima the first point is kept.
        for (DataPointInterface p : points) if (p.getY() > peak.getY()) peak = p;
        return peak;
    }

    /** True once no drawing thread of the measurement screen runs. */
    static boolean drawingStopped() {
        // Scans every live thread of the JVM for an instance of the screen's drawing-thread class.
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof ActivityBTLEServicesViBScz.sczSlavery);
    }

    private static Object firstSeries(GraphView graph) {
        try {
            return graph.getSeries().get(0);
        } catch (RuntimeException e) {
            return null; // the drawing thread is replacing the series
        }
    }

    /**
     * Waits until the drawing thread has drawn a frame newer than the one shown now and emptied
     * its buffer; the hub asks for the next frame only 250 ms after taking one, so the screen then
     * stays as it is for a while.
     */
    static void awaitNewFrame(GraphView graph) {
        Object shown = firstSeries(graph);
        // The series object is replaced when a frame is drawn. Comparing identities against the
        // one captured before the wait, and requiring the drawing flag off and the buffer empty,
        // means a whole new frame has finished.
        Await.until("a frame drawn", () -> firstSeries(graph) != null && firstSeries(graph) != shown
                && !ActivityBTLEServicesViBScz.keyGraph && ActivityBTLEServicesViBScz.array_for_indication_for_graph.isEmpty());
    }

    /** Stops the measurement and waits until the drawing thread has ended and the buttons are back. */
    static void stop(ViBStand stand, ActivityBTLEServicesViBScz scz) {
        // The start button toggles: tapped during a measurement it stops it.
        scz.findViewById(R.id.button_vib).performClick();
        Await.until("the drawing stopped", ActivityBTLEServicesViBSczTest::drawingStopped);
        // The stop reaches the sensor as {2, 0} on characteristic 1.
        Await.until("the stop", () -> Arrays.equals(new byte[]{2, 0}, stand.sensor.lastWrite(1)));
        // the hub gives the buttons back after sending the stop a second time
        Await.until("the buttons back", () -> ActivityBTLEServicesViBScz.activate_buttons == 1);
    }

    /** Starts a measurement, waits for its first frame on the graph, and stops it. */
    static GraphView measure(ViBStand stand, ActivityBTLEServicesViBScz scz) {
        GraphView graph = scz.findViewById(R.id.graph_vib1);
        scz.findViewById(R.id.button_vib).performClick();
        awaitNewFrame(graph);
        stop(stand, scz);
        return graph;
    }

    @Test
    public void measuresAndShowsTheSpectrumVelocityBatteryAndMachineState() {
        stand = new ViBStand("ViB-4", 404);
        stand.sensor.battery = 95;
        stand.sensor.inputs[0] = FakeViB.sine(5 * Math.sqrt(2), 50);
        ActivityBTLEServicesViBScz scz = stand.openScz();
        TextView velocity = scz.findViewById(R.id.velocity_status1);
        scz.findViewById(R.id.button_vib).performClick();
        // The button's drawable shows pause while measuring and play once stopped.
        assertEquals(R.drawable.baseline_pause_24, shadowOf(((ImageView) scz.findViewById(R.id.button_vib)).getDrawable()).getCreatedFromResId());
        // A 5·√2 amplitude sine has an RMS of 5.0, shown as the live velocity.
        Await.until("the live velocity", () -> velocity.getText().toString().equals("V = 5.0 мм/с"));
        GraphView graph = scz.findViewById(R.id.graph_vib1);
        awaitNewFrame(graph);
        stop(stand, scz);
        assertEquals(R.drawable.baseline_play_arrow_24, shadowOf(((ImageView) scz.findViewById(R.id.button_vib)).getDrawable()).getCreatedFromResId());
        assertTrue(stand.sensor.spectrum);
        // Input mask 1 means only the first input was measured, the default for this model.
        assertEquals(1, stand.sensor.inputMask);

        assertEquals(1, graph.getSeries().size());
        List<DataPointInterface> spectrum = points(graph, 0);
        // The spectrum has 401 points, and its highest point sits at the 50 Hz input with a height
        // of 5.0, the sine's RMS.
        assertEquals(401, spectrum.size());
        assertEquals(50.0, peak(spectrum).getX(), 0);
        assertEquals(5.0, peak(spectrum).getY(), 0.01);
        // A 95 % battery selects the full-battery icon, and a running machine is shown by a
        // rotation animation.
        assertEquals(R.drawable.baseline_battery_full_24, shadowOf(((ImageView) scz.findViewById(R.id.batter)).getDrawable()).getCreatedFromResId());
        assertTrue(scz.findViewById(R.id.turn_machine).getAnimation() instanceof RotateAnimation);
    }

    @Test
    public void theDrawingThreadLeavesTheGraphToTheUiThread() throws InterruptedException {
        stand = new ViBStand("ViB-2", 42);
        stand.sensor.inputs[0] = FakeViB.sine(4, 50);
        ActivityBTLEServicesViBScz scz = stand.openScz();
        GraphView graph = scz.findViewById(R.id.graph_vib1);
        scz.findViewById(R.id.button_vib).performClick();
        // the main looper stands still while the hub takes a frame, the drawing thread draws it
        // and, 250 ms later, the hub asks for the next one
        long end = System.currentTimeMillis() + 10_000;
        while (stand.sensor.writes.get(2).size() < 2 && System.currentTimeMillis() < end) Thread.sleep(10);
        // The graph must still be empty even though the second frame request has gone out. This
        // shows the drawn frame reaches the graph only through work posted to the UI thread, which
        // has not run yet.
        assertTrue(graph.getSeries().isEmpty());
        Await.until("the frame on the graph", () -> graph.getSeries().size() == 1);
        stop(stand, scz);
    }

    /** Taps start while the hub wakes the sensor for 300 ms: the tap returns at once, the start follows. */
    private void startWhileTheSensorWakesUp(View start) {
        // The static wake-up flag makes the screen wait for the sensor; the thread clears it 300
        // ms later.
        ActivityBTLEServicesViBMods.isViBWakeUpping = 1;
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            ActivityBTLEServicesViBMods.isViBWakeUpping = 0;
        }).start();
        long tap = System.nanoTime();
        start.performClick();
        // The tap must return within 150 ms, half the wake time, so the start cannot be waiting
        // inside the click.
        assertTrue(System.nanoTime() - tap < 150_000_000L);
        Await.until("the start", () -> stand.sensor.measuring);
    }

    @Test
    public void startTappedWhileTheSensorWakesUpFollowsOnceItIsAwake() {
        stand = new ViBStand("ViB-2", 42);
        ActivityBTLEServicesViBScz scz = stand.openScz();
        startWhileTheSensorWakesUp(scz.findViewById(R.id.button_vib));
        awaitNewFrame(scz.findViewById(R.id.graph_vib1));
        stop(stand, scz);
        scz.findViewById(R.id.button_back).performClick();
        stand.settle();
        // The vibration screen is opened from the same hub so that the wake-up case is checked
        // there too.
        ActivityBTLEServicesViBVibration vibration = stand.open(stand.hub, R.id.activate_vibration,
                ActivityBTLEServicesViBVibration.class);
        startWhileTheSensorWakesUp(vibration.findViewById(R.id.button_vib));
    }

    @Test
    public void graphTypeSwitchMeasuresTheWaveformOfTheSignalUntilTheScreenIsLeft() {
        stand = new ViBStand("ViB-2", 42);
        double amplitude = 3, hz = 40;
        stand.sensor.inputs[0] = FakeViB.sine(amplitude, hz);
        ActivityBTLEServicesViBScz scz = stand.openScz();
        scz.findViewById(R.id.imageButton2).performClick();
        // imageButton2 switches the screen to the waveform: the label changes and the CSV save
        // button appears.
        assertEquals("Сигнал", ((TextView) scz.findViewById(R.id.fmaxSpecter)).getText().toString());
        assertEquals(View.VISIBLE, scz.findViewById(R.id.saveSVC).getVisibility());
        GraphView graph = measure(stand, scz);
        assertFalse(stand.sensor.spectrum);
        List<DataPointInterface> wave = points(graph, 0);
        // The waveform holds one point per sample, with x = n / RATE in seconds and y =
        // A·sin(2π·f·n / RATE). With A = 3 and f = 40, the sample at n = RATE / 160 has x = 1/160
        // s and y = 3.
        assertEquals(FakeViB.SAMPLES, wave.size());
        for (int n = 0; n < wave.size(); n++) {
            assertEquals(n / FakeViB.RATE, wave.get(n).getX(), 1e-7);
            assertEquals(amplitude * Math.sin(2 * Math.PI * hz * n / FakeViB.RATE), wave.get(n).getY(), 0.001);
        }
        scz.findViewById(R.id.button_back).performClick();
        stand.settle();
        // Reopening the screen from the hub brings back the spectrum and hides the save button, so
        // the waveform choice lasts only until the screen is left.
        scz = stand.open(stand.hub, R.id.activate_scz, ActivityBTLEServicesViBScz.class);
        assertEquals("Спектр", ((TextView) scz.findViewById(R.id.fmaxSpecter)).getText().toString());
        assertEquals(View.GONE, scz.findViewById(R.id.saveSVC).getVisibility());
        measure(stand, scz);
        assertTrue(stand.sensor.spectrum);
    }

    /** The text save writes: MediaStore has no provider here, so the stream of its first insert is kept. */
    static ByteArrayOutputStream csvFile(ActivityBTLEServicesViBScz scz) {
        ByteArrayOutputStream csv = new ByteArrayOutputStream();
        shadowOf(scz.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Files.getContentUri("external") + "/1"), csv);
        return csv;
    }

    /** Stores {@code type} as the one the settings screen stores for {@code model}. */
    static void storeType(String model, MeasurementTypesViB type) {
        SQLiteDatabase db = new DBHealperSettingViB(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // The 0 passed along with the type and model is handed through unchanged to the helper.
        DBHealperSettingViB.updateOrInsertMeasurementType(db, 0, type, model);
    }

    @Test
    public void savesTheShownWaveformOfEachChannelToCsv() {
        stand = new ViBStand("ViB-4", 404);
        storeType("ViB-4", MeasurementTypesViB.OUTSIDE_1_2);
        stand.sensor.inputs[1] = FakeViB.sine(1, 75);
        ActivityBTLEServicesViBScz scz = stand.openScz();
        // The first input has amplitude 1 here, while the saved waveform has 6, so a file carrying
        // the earlier RMS would fail the check below.
        measure(stand, scz); // a spectrum first: the file must hold the RMS of the waveform saved
        stand.sensor.inputs[1] = FakeViB.sine(6, 75);
        stand.sensor.inputs[2] = FakeViB.sine(2, 150);
        scz.findViewById(R.id.imageButton2).performClick();
        GraphView graph = measure(stand, scz);
        ByteArrayOutputStream file = csvFile(scz);
        scz.findViewById(R.id.saveSVC).performClick();
        // Tapping imageButton2 again switches the screen back from the waveform.
        scz.findViewById(R.id.imageButton2).performClick();

        String[] lines = file.toString().split("\\n");
        assertEquals(1 / FakeViB.RATE, Double.parseDouble(lines[0]), 1e-9);
        assertEquals(FakeViB.RATE, Double.parseDouble(lines[1]), 0);
        // RMS of the saved sines: 6/√2 ≈ 4.243 and 2/√2 ≈ 1.414.
        double[] rms = {6 / Math.sqrt(2), 2 / Math.sqrt(2)};
        for (int channel = 0; channel < 2; channel++) {
            int block = 2 + channel * (FakeViB.SAMPLES + 2);
            assertEquals(rms[channel], Double.parseDouble(lines[block]), 0.001);
            float coef = Float.parseFloat(lines[block + 1]);
            List<DataPointInterface> shown = points(graph, channel);
            for (int n = 0; n < FakeViB.SAMPLES; n++) {
                // A raw sample times the channel's coefficient must give back the value drawn on
                // the graph.
                assertEquals(shown.get(n).getY(), Double.parseDouble(lines[block + 2 + n]) * coef, 1e-9);
            }
        }
    }

    @Test
    public void settingsChooseTheMeasurementTypeOfTheNextMeasurement() {
        stand = new ViBStand("ViB-4", 404);
        stand.sensor.inputs[1] = FakeViB.sine(4, 50);
        stand.sensor.inputs[2] = FakeViB.sine(2, 100);
        ActivityBTLEServicesViBScz scz = stand.openScz();
        ViBStand.withText(scz, "Настройки").performClick();
        SettingViBScz settings = stand.started(scz, SettingViBScz.class);
        // The inside sensor is the default; choosing the outside 1-2 option changes the next
        // measurement.
        assertTrue(((RadioButton) settings.findViewById(R.id.radioButtonInside)).isChecked());
        settings.findViewById(R.id.radioOutside12).performClick();
        settings.findViewById(R.id.button_back).performClick();
        stand.settle();
        GraphView graph = measure(stand, scz);
        // Mask 0x06 selects inputs 1 and 2. That gives two series, with peaks at 50 Hz (4/√2 ≈
        // 2.83) and 100 Hz (2/√2 ≈ 1.41).
        assertEquals(0x06, stand.sensor.inputMask);
        assertEquals(2, graph.getSeries().size());
        assertEquals(50.0, peak(points(graph, 0)).getX(), 0);
        assertEquals(4 / Math.sqrt(2), peak(points(graph, 0)).getY(), 0.01);
        assertEquals(100.0, peak(points(graph, 1)).getX(), 0);
        assertEquals(2 / Math.sqrt(2), peak(points(graph, 1)).getY(), 0.01);
    }

    @Test
    public void settingsShowTheSensorsNumberFirmwareAndBatteryAndPowerItOff() {
        stand = new ViBStand("ViB-2", 42);
        stand.sensor.charging = true;
        stand.sensor.battery = 55;
        stand.sensor.firmware = 212;
        ActivityBTLEServicesViBScz scz = stand.openScz();
        ViBStand.withText(scz, "Настройки").performClick();
        SettingViBScz settings = stand.started(scz, SettingViBScz.class);
        // For a ViB-2 the settings hide the outside-1 option and show the inside-marker option.
        assertEquals(View.GONE, settings.findViewById(R.id.radioOutside1).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.radioInsideMarker).getVisibility());
        TextView number = settings.findViewById(R.id.numberSettingViB);
        // The number comes from the sensor's record after the screen opens, so it is polled for.
        // The firmware 212 and the charging 55 % are then checked against their shown texts.
        Await.until("the sensor's record", () -> number.getText().toString().equals("Номер прибора: 42"));
        assertEquals("Номер Firmware: 2.12", ((TextView) settings.findViewById(R.id.firmwareSettingViB)).getText().toString());
        assertEquals("Точный заряд батареи: зарядка 55%", ((TextView) settings.findViewById(R.id.batterySettingViB)).getText().toString());
        ViBStand.withText(settings, "Выключить прибор").performClick();
        // Powering off writes {3, 0} to characteristic 1, then finishes the settings and returns
        // to the device list with CLEAR_TOP set.
        Await.until("the power off", () -> Arrays.equals(new byte[]{3, 0}, stand.sensor.lastWrite(1)));
        assertTrue(settings.isFinishing());
        Intent list = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), list.getComponent().getClassName());
        assertTrue((list.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void vibrationScreenShowsTheLiveVelocityAndBattery() {
        stand = new ViBStand("ViB-1", 7);
        stand.sensor.battery = 30;
        stand.sensor.inputs[0] = FakeViB.sine(3 * Math.sqrt(2), 25);
        ActivityBTLEServicesViBVibration screen = stand.open(stand.connectHub(), R.id.activate_vibration,
                ActivityBTLEServicesViBVibration.class);
        ImageView button = screen.findViewById(R.id.button_vib);
        button.performClick();
        assertEquals(R.drawable.baseline_pause_24, shadowOf(button.getDrawable()).getCreatedFromResId());
        TextView velocity = screen.findViewById(R.id.velocity_status1);
        Await.until("the live velocity", () -> velocity.getText().toString().equals("V = 3.0 мм/с"));
        // A 30 % charge selects the two-bar battery icon.
        assertEquals(R.drawable.baseline_battery_2_bar_24,
                shadowOf(((ImageView) screen.findViewById(R.id.batter)).getDrawable()).getCreatedFromResId());
        assertEquals(0x01, stand.sensor.inputMask);
        button.performClick();
        assertEquals(R.drawable.baseline_play_arrow_24, shadowOf(button.getDrawable()).getCreatedFromResId());
        // The second tap sends the stop {2, 0}, after which the sensor no longer measures.
        Await.until("the stop", () -> Arrays.equals(new byte[]{2, 0}, stand.sensor.lastWrite(1)));
        assertFalse(stand.sensor.measuring);
    }
}
