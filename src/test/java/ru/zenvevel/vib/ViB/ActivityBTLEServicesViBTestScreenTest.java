/*
 * Checks the ViB test screen, ActivityBTLEServicesViB, opened the way the hub's test button opens
 * it, against a FakeViB registered with SensorsInRange and a Service_BTLE_GATT bound locally.
 * openFromHub must run first in every test, because it sets the screen controller that field and
 * adapter read. The tests check the listed services, the notification descriptors switched on and
 * off, and the signal the screen rebuilds from indicated measurement packages. They read private
 * fields of the screen through reflection. The package gate of FakeViB paces the indications so
 * that each one is handled before the next arrives.
 */
package ru.zenvevel.vib.ViB;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import ru.zenvevel.vib.Await;
import ru.zenvevel.vib.R;
import ru.zenvevel.vib.servicesActivity.ListAdapter_BTLE_Services;
import ru.zenvevel.vib.servicesActivity.Service_BTLE_GATT;
import ru.zenvevel.vib.stubs.FakeSensor;
import ru.zenvevel.vib.stubs.FakeViB;
import ru.zenvevel.vib.stubs.SensorsInRange;
import ru.zenvevel.vib.stubs.ShadowSensorGatt;

/** The ViB test screen as the hub's test button opens it, with the ViB stand-in in range. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSensorGatt.class, qualifiers = "h800dp")
public class ActivityBTLEServicesViBTestScreenTest {

    private static final String ADDRESS = "00:11:22:33:44:66";

    private final Application application = RuntimeEnvironment.getApplication();
    private FakeViB vib;
    private ActivityController<ActivityBTLEServicesViBMods> hub;
    private ActivityController<ActivityBTLEServicesViB> screen;

    @Before
    public void setUp() {
        // Permissions are granted up front, so the hub's scanning and connecting are not refused.
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        // The sensor registry is shared across tests and is cleared before the one sensor of this
        // test is added.
        SensorsInRange.clear();
        vib = SensorsInRange.add(new FakeViB("ViB-2", ADDRESS, 42));
        // the host has no service manager: the screen's bindService gets the service's own binder
        Service_BTLE_GATT service = Robolectric.buildService(Service_BTLE_GATT.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, Service_BTLE_GATT.class), service.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        // The screen is torn down before the hub, and a controller already destroyed by the test
        // is skipped.
        if (screen != null && !screen.get().isDestroyed()) screen.pause().stop().destroy();
        if (hub != null && !hub.get().isDestroyed()) hub.pause().stop().destroy();
    }

    /** Opens the hub as the device list does, presses its test button, opens what it starts, waits for the list. */
    private void openFromHub() {
        Intent intent = new Intent(application, ActivityBTLEServicesViBMods.class)
                .putExtra(ActivityBTLEServicesViBMods.EXTRA_NAME, vib.name)
                .putExtra(ActivityBTLEServicesViBMods.EXTRA_ADDRESS, vib.address)
                .putExtra(ActivityBTLEServicesViBMods.EXTRA_BATTERY, String.valueOf(vib.battery));
        // setup runs the hub through create, start and resume. advertise then lets it find the
        // sensor.
        hub = Robolectric.buildActivity(ActivityBTLEServicesViBMods.class, intent).setup();
        SensorsInRange.advertise();
        // The hub counts as connected once the mode buttons are fully opaque and notifications are
        // on at characteristic 0.
        Await.until("the hub's connection", () -> hub.get().findViewById(R.id.activate_scz).getAlpha() == 1f
                && ccc(0) == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        hub.get().onActivateTestClicked(null);
        Intent started = shadowOf(hub.get()).getNextStartedActivity();
        assertEquals(ActivityBTLEServicesViB.class.getName(), started.getComponent().getClassName());
        // The hub is paused, the screen set up and then the hub stopped, in the order Android runs
        // when one activity starts another.
        hub.pause();
        screen = Robolectric.buildActivity(ActivityBTLEServicesViB.class, started).setup();
        hub.stop();
        // The screen is ready once the adapter holds the sensor's three services.
        Await.until("the services listed", () -> adapter().getGroupCount() == 3);
    }

    private ListAdapter_BTLE_Services adapter() {
        return field("expandableListAdapter");
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) {
        try {
            // Reads a private field of the screen. A missing or inaccessible field ends the test
            // with an AssertionError.
            java.lang.reflect.Field field = ActivityBTLEServicesViB.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(screen.get());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private byte[] ccc(int index) {
        return vib.characteristic(index).getDescriptor(FakeSensor.CCC_DESCRIPTOR).getValue();
    }

    @Test
    public void opensFromTheHubListsTheServicesAndBackStopsTheNotifications() {
        openFromHub();
        assertEquals("ViB-2", ((TextView) screen.get().findViewById(R.id.textViewName)).getText().toString());
        // The third service's children are the sensor's four characteristics, in their order.
        for (int c = 0; c < 4; c++) {
            assertEquals(vib.characteristic(c), adapter().getChild(2, c));
        }
        assertEquals(4, adapter().getChildrenCount(2));
        // on the screen: the list below the buttons, the third service expanded shows its characteristics
        ViewGroup content = screen.get().findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        // The list is taken as the last child of the layout's root view.
        ExpandableListView list = (ExpandableListView) root.getChildAt(root.getChildCount() - 1);
        list.expandGroup(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Expanding group 2 gives three service rows plus four characteristic rows. A list view
        // counts only rows it has laid out, so the tall configuration gives room for all seven.
        assertEquals(7, list.getChildCount());
        for (int row = 0; row < 7; row++) {
            Object shown = row < 3 ? vib.services.get(row).getUuid() : vib.characteristic(row - 3).getUuid();
            assertEquals(shown.toString(), ((TextView) list.getChildAt(row)).getText().toString());
        }

        screen.get().onbutton_backClicked(screen.get().findViewById(R.id.button_back));
        // Back turns off indications on characteristic 3 and notifications on characteristic 0,
        // and finishes the screen with RESULT_OK.
        Await.until("indications and notifications off", () ->
                ccc(3) == BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                        && ccc(0) == BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        assertTrue(screen.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
    }

    @Test
    public void writeButtonGetsAMeasurementWhosePackagesAreCollectedAndReadButtonReadsTheLastOne() {
        // The test signal is a 2.5-amplitude sine with a 64-sample period plus a 1.0-amplitude
        // sine with a 9-sample period.
        vib.testSignal = n -> 2.5 * Math.sin(2 * Math.PI * n / 64) + 1.0 * Math.sin(2 * Math.PI * n / 9);
        openFromHub();

        // the app reads each package from a static before the next one comes: let them out one at a time
        vib.testPackageGate = new Semaphore(0);
        // With no interval, each package leaves as soon as the semaphore gives a permit, so one
        // release sends exactly one package.
        vib.testPackageInterval = 0;
        screen.get().onBatbuttonClick(screen.get().findViewById(R.id.button_vib));
        // TEST_PACKAGES + 1 packages are sent; the last, at index TEST_PACKAGES, is the one the
        // read button must later return.
        for (int p = 1; p <= FakeViB.TEST_PACKAGES + 1; p++) {
            vib.testPackageGate.release();
            int sent = p;
            Await.until("package " + p, () -> vib.testPackagesSent.get() == sent);
            shadowOf(Looper.getMainLooper()).idle(); // its broadcast, posted before the count
        }
        List<String> graph = field("array_for_indication_for_graph");
        // The collected packages give 1600 values. The measurement was asked for by a single empty
        // write to characteristic 2.
        assertEquals(1600, graph.size());
        assertArrayEquals(new byte[0], vib.lastWrite(2));
        assertEquals(1, vib.writes.get(2).size());
        float coefficient = vib.testCoefficient();
        assertEquals(coefficient, ActivityBTLEServicesViB.COEF, 0f);
        for (int n = 0; n < graph.size(); n++) {
            // Each value must match the signal within one coefficient step, the coefficient the
            // screen keeps in COEF. Indications are off again once the measurement is collected.
            assertEquals(vib.testSignal.applyAsDouble(n), Double.parseDouble(graph.get(n)), coefficient);
        }
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, ccc(3));

        screen.get().onBatbuttonClick_2(null);
        byte[] last = vib.testPackages(vib.testMeasurement).get(FakeViB.TEST_PACKAGES);
        // The read reply is stored in a static array and is awaited until it is non-empty.
        Await.until("the read answered", () -> ActivityBTLEServicesViB.DATA_FROM_READING_VIB.length > 0);
        assertArrayEquals(last, ActivityBTLEServicesViB.DATA_FROM_READING_VIB);
    }

    @Test
    public void aMeasurementStartedAgainKeepsOnlyItsOwnPackages() {
        openFromHub();
        // the write pressed again after five packages: the sensor starts a new measurement
        List<byte[]> packages = new ArrayList<>(vib.testPackages(1).subList(0, 6));
        // The new signal is set after measurement 1's packages are built, so only measurement 2
        // carries the 3.0-amplitude cosine with a 50-sample period.
        vib.testSignal = n -> 3.0 * Math.cos(2 * Math.PI * n / 50);
        packages.addAll(vib.testPackages(2));
        for (byte[] indicated : packages) { // as the service hands each indication to the screen
            // Each package is placed in the static field the screen reads, and then the screen's
            // update is called directly.
            ActivityBTLEServicesViB.DATA_FROM_INDICATIONS_VIB = indicated;
            screen.get().updateCharacteristicGraph();
        }
        List<String> graph = field("array_for_indication_for_graph");
        // The graph must hold 1600 values of measurement 2 alone, matched against the cosine
        // within one coefficient step.
        assertEquals(1600, graph.size());
        for (int n = 0; n < graph.size(); n++) {
            assertEquals(vib.testSignal.applyAsDouble(n), Double.parseDouble(graph.get(n)), vib.testCoefficient());
        }
    }
}
