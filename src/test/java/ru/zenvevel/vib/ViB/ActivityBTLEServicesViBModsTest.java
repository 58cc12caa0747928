/*
 * Runs the ViB hub screen and its service menu under Robolectric against a ViBStand, whose FakeViB
 * sensor records every write per characteristic and answers the hub. Each test builds its own
 * stand, opens or connects the hub through it, presses buttons and then checks three things: the
 * views, the bytes last written to characteristic 1, and the sensor's resulting state. Replies
 * arrive on other threads, so the checks poll with Await.until rather than assert at once. The
 * last test calls the Utils parsers directly on records and frame packets the FakeViB builds.
 */
package ru.zenvevel.vib.ViB;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import ru.zenvevel.vib.Await;
import ru.zenvevel.vib.R;
import ru.zenvevel.vib.stubs.FakeSensor;
import ru.zenvevel.vib.stubs.FakeViB;
import ru.zenvevel.vib.stubs.ShadowSensorGatt;
import ru.zenvevel.vib.utilites.Utils;

/** The ViB hub as the device list opens it, with the sensor stand-in; then its service menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSensorGatt.class)
public class ActivityBTLEServicesViBModsTest {

    /**
     * Set by every test before anything else, so that leave can close it after the test.
     */
    private ViBStand stand;

    @After
    public void leave() {
        stand.close();
    }

    /** A 24-byte service-menu command: byte 0 the command, then {index, value} pairs. */
    private static byte[] command(int code, int... bytes) {
        // Each command is a zeroed 24-byte array. For example, command(0x40, 4, 0xD2, 5, 0x04)
        // sets byte 0 to 0x40, byte 4 to 0xD2 and byte 5 to 0x04.
        byte[] command = new byte[24];
        command[0] = (byte) code;
        // The varargs are read two at a time as an index and then the byte to store there, so each
        // index must lie below 24.
        for (int i = 0; i < bytes.length; i += 2) command[bytes[i]] = (byte) bytes[i + 1];
        return command;
    }

    /** The menu waits for the sensor off the UI thread: what the tap left on the main looper runs at once. */
    private static void assertTheUiThreadIsFree() {
        long start = System.nanoTime();
        // idle() runs everything queued on the main looper. Finishing within 300 ms means the
        // click left no task there that blocks until the sensor answers.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(System.nanoTime() - start < 300_000_000L);
    }

    @Test
    public void connectsAndUnlocksItsModesWithoutBalancingForAViB1() {
        // A ViB-1 hub is expected to hide the balancing button and dim the mode buttons to 0.3
        // alpha until connected.
        stand = new ViBStand("ViB-1", 7);
        ActivityBTLEServicesViBMods hub = stand.openHub();
        assertEquals("ViB-1", ((TextView) hub.findViewById(R.id.textViewName)).getText().toString());
        assertEquals(View.GONE, hub.findViewById(R.id.activate_balancing).getVisibility());
        assertEquals(0.3f, hub.findViewById(R.id.activate_scz).getAlpha(), 0.01);
        stand.connectHub();
        assertEquals(1f, hub.findViewById(R.id.activate_vibration).getAlpha(), 0);
        // Indications on characteristic 3 are already on when connectHub returns. Notifications on
        // characteristic 0 are enabled by a later descriptor write, so they are polled for.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE,
                stand.sensor.characteristic(3).getDescriptor(FakeSensor.CCC_DESCRIPTOR).getValue());
        Await.until("live values enabled", () -> Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                stand.sensor.characteristic(0).getDescriptor(FakeSensor.CCC_DESCRIPTOR).getValue()));
    }

    @Test
    public void eachModeButtonOpensItsScreen() {
        stand = new ViBStand("ViB-4", 404);
        ActivityBTLEServicesViBMods hub = stand.connectHub();
        int[] buttons = {R.id.activate_scz, R.id.activate_vibration, R.id.activate_balancing};
        Class<?>[] screens = {ActivityBTLEServicesViBScz.class, ActivityBTLEServicesViBVibration.class,
                ActivityBTLEServicesViBBalancing.class};
        for (int i = 0; i < buttons.length; i++) {
            hub.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the start caused by its own click.
            Intent intent = shadowOf(hub).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals("ViB-4", intent.getStringExtra(ActivityBTLEServicesViBScz.EXTRA_NAME));
        }
    }

    @Test
    public void backSendsTheStopAndReturnsToTheList() {
        stand = new ViBStand("ViB-2", 42);
        ActivityBTLEServicesViBMods hub = stand.connectHub();
        hub.findViewById(R.id.button_back).performClick();
        assertTrue(hub.isFinishing());
        // settle lets the finishing hub run its teardown; only after that are the stop command {2,
        // 0} on characteristic 1 and the disconnection awaited.
        stand.settle();
        Await.until("the stop", () -> Arrays.equals(new byte[]{2, 0}, stand.sensor.lastWrite(1)));
        Await.until("disconnected", () -> !stand.sensor.connected);
    }

    @Test
    public void closesAfter15sWithoutAConnection() throws InterruptedException {
        stand = new ViBStand("ViB-2", 42);
        ActivityBTLEServicesViBMods hub = stand.openHub();
        // openHub does not connect, so after 14 s the hub must still be open and must close on its
        // own shortly after.
        Thread.sleep(14_000);
        assertFalse(hub.isFinishing());
        Await.until("the hub closed", hub::isFinishing);
        assertFalse(stand.sensor.connected);
    }

    @Test
    public void serviceMenuSavesATypedSerialAndShowsTheNumberReadBack() {
        stand = new ViBStand("ViB-2", 42);
        stand.connectHub();
        ActivitySecretMenuViB menu = stand.openServiceMenu();
        // A ViB-2 service menu hides the button3 and button4 calibrations that the ViB-4 test
        // below shows.
        assertEquals(View.GONE, menu.findViewById(R.id.button3).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.button4).getVisibility());
        ((EditText) menu.findViewById(R.id.editTextNewNumber)).setText("1234");
        menu.findViewById(R.id.button).performClick();
        assertTheUiThreadIsFree();
        TextView number = menu.findViewById(R.id.textNumber);
        Await.until("the number read back", () -> number.getVisibility() == View.VISIBLE);
        assertEquals("Номер прибора: 1234", number.getText().toString());
        // 1234 is 0x04D2, so its low byte 0xD2 goes to byte 4 and its high byte 0x04 to byte 5
        // after the 0x40 command.
        assertArrayEquals(command(0x40, 4, 0xD2, 5, 0x04), stand.sensor.lastWrite(1));
        assertEquals(1234, stand.sensor.serial);
    }

    @Test
    public void serviceMenuRunsEachCalibrationUntilTheSensorRepliesAndSavesTheCoefficients() {
        stand = new ViBStand("ViB-4", 404);
        stand.connectHub();
        ActivitySecretMenuViB menu = stand.openServiceMenu();
        int[] buttons = {R.id.button2, R.id.button3, R.id.button4, R.id.button6};
        int[] bars = {R.id.progressBar2, R.id.progressBar3, R.id.progressBar4, R.id.progressBar6};
        byte[][] commands = {command(0x11, 4, 1, 8, 1, 20, 0x01), command(0x12, 4, 1, 8, 1, 20, 0x22),
                command(0x12, 4, 1, 8, 1, 20, 0x44), command(0x10)};
        // the hub holds the callback of the first write after a start or stop 1.25 s, and the reply behind it
        ActivityBTLEServicesViBMods.firstWriteHandled = 0;
        // Runs the calibrations one after another: each bar must show on the tap and hide again
        // once the sensor replies, before the next button is pressed.
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(View.VISIBLE, menu.findViewById(buttons[i]).getVisibility());
            menu.findViewById(buttons[i]).performClick();
            View bar = menu.findViewById(bars[i]);
            assertEquals(View.VISIBLE, bar.getVisibility());
            assertTheUiThreadIsFree();
            Await.until("the sensor's reply", () -> bar.getVisibility() == View.INVISIBLE);
            assertArrayEquals(commands[i], stand.sensor.lastWrite(1));
        }
        menu.findViewById(R.id.button5).performClick();
        // Button5 sends command 0x20. Afterwards the menu's buttons must be clickable again, which
        // shows the calibration runs released them.
        Await.until("the coefficients saved", () -> Arrays.equals(command(0x20), stand.sensor.lastWrite(1)));
        for (int button : new int[]{R.id.button, R.id.button2, R.id.button5, R.id.button6}) {
            assertTrue(menu.findViewById(button).isClickable());
        }
    }

    @Test
    public void serialNumberCommandKeepsTheLow16BitsLowByteFirst() {
        stand = new ViBStand("ViB-2", 42);
        stand.connectHub();
        ActivitySecretMenuViB menu = stand.openServiceMenu();
        ((EditText) menu.findViewById(R.id.editTextNewNumber)).setText("70000");
        menu.findViewById(R.id.button).performClick();
        TextView number = menu.findViewById(R.id.textNumber);
        Await.until("the number read back", () -> number.getVisibility() == View.VISIBLE);
        // 70000 is 0x11170; only its low 16 bits 0x1170 = 4464 are sent, as 0x70 at byte 4 and
        // 0x11 at byte 5, and the menu shows 4464 read back.
        assertArrayEquals(command(0x40, 4, 0x70, 5, 0x11), stand.sensor.lastWrite(1));
        assertEquals("Номер прибора: 4464", number.getText().toString());
    }

    @Test
    public void utilsReadTheSensorsRecordAndFramePackets() {
        stand = new ViBStand("ViB-4", 1234);
        FakeViB sensor = stand.sensor;
        sensor.battery = 45;
        sensor.charging = true;
        sensor.firmware = 107;
        sensor.inputs[0] = FakeViB.sine(2.5 * Math.sqrt(2), 30);
        String record = Utils.hexToString(sensor.liveRecord());
        assertEquals("1234", Utils.getNumberOfDevice(record));
        // The 45 % charge comes back as 45 + 128, the charging state adding the top bit of a byte.
        // Firmware 107 reads as "1.07".
        assertEquals(45 + 128, Utils.get_bat(record));
        assertEquals("1.07", Utils.getVersionOfDevice(record));
        // A sine of amplitude 2.5·√2 has an RMS of 2.5, the velocity the record must carry.
        assertEquals("2.5", Utils.getvelocity1VIB(record));

        sensor.spectrum = true;
        List<byte[]> frame = sensor.frame();
        // The first packet of a frame is a header: it holds the packet count and, at bytes 24 to
        // 27, the float coefficient used to scale the samples.
        assertEquals(frame.size(), Utils.get_quantity_of_package(Utils.hexToString(frame.get(0))));
        float coef = Utils.getCoef(Arrays.copyOfRange(frame.get(0), 24, 28));
        double[] lines = FakeViB.spectrum(sensor.samples(0));
        for (int p = 1; p < frame.size(); p++) {
            String packet = Utils.hexToString(frame.get(p));
            assertEquals(p, Utils.get_number_of_package(packet));
            // Packet p carries spectrum lines (p − 1)·PER_PACKET onward. The bound at LINES stops
            // the check early when the last packet is only partly filled.
            for (int k = 0; k < FakeViB.PER_PACKET && (p - 1) * FakeViB.PER_PACKET + k < FakeViB.LINES; k++) {
                // In the hex string the k-th sample starts at character 6 + 6k, and its first 5
                // characters are what getVelocityForGraphViB parses.
                String sample = packet.substring(6 + 6 * k, 11 + 6 * k);
                // A parsed sample times the coefficient must match the computed spectrum line to
                // within one coefficient step.
                assertEquals(lines[(p - 1) * FakeViB.PER_PACKET + k], Double.parseDouble(Utils.getVelocityForGraphViB(sample)) * coef, coef);
            }
        }
    }
}
