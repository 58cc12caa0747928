/*
 * Tests Service_BTLE_GATT by itself against one fake ViB. Setup connects to the fake and waits for
 * service discovery. The tests then check the discovered service list, the disconnect broadcast,
 * where the service stores indicated, notified and read values, and what it writes. Progress is
 * observed through the application's recorded broadcasts, which accumulate over the test.
 */
package ru.zenvevel.vib.servicesActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.stream.Collectors;

import ru.zenvevel.vib.Await;
import ru.zenvevel.vib.ViB.ActivityBTLEServicesViB;
import ru.zenvevel.vib.stubs.FakeViB;
import ru.zenvevel.vib.stubs.SensorsInRange;
import ru.zenvevel.vib.stubs.ShadowSensorGatt;

/** The bound service on its own: what it broadcasts and where it puts what the sensor sends. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSensorGatt.class)
public class Service_BTLE_GATTTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private FakeViB vib;
    private BluetoothDevice device;
    private Service_BTLE_GATT service;

    @Before
    public void setUp() {
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        SensorsInRange.clear();
        vib = SensorsInRange.add(new FakeViB("ViB-4", "00:11:22:33:44:77", 7));
        device = SensorsInRange.device(vib); // in range: connections to its address go to it
        // create() runs onCreate without binding; initialize() must report success before connect
        // is called.
        service = Robolectric.buildService(Service_BTLE_GATT.class).create().get();
        assertTrue(service.initialize());
        service.connect(vib.address);
        // The tests start only after the discovery broadcast, so the gatt and its services are in
        // place.
        Await.until("discovery", () -> actions().contains(Service_BTLE_GATT.ACTION_GATT_SERVICES_DISCOVERED));
    }

    private List<String> actions() {
        // Every broadcast sent since the test began, in order, so the list only grows.
        return shadowOf(application).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    /**
     * Each arriving value adds one ACTION_DATA_AVAILABLE broadcast, so waiting for the count to
     * reach 1, 2 and 3 orders the steps below.
     */
    private long dataBroadcasts() {
        return actions().stream().filter(Service_BTLE_GATT.ACTION_DATA_AVAILABLE::equals).count();
    }

    @Test
    public void listsTheSensorsServicesInOrderAndBroadcastsTheDisconnect() {
        // Same services in the same order: the three the fake builds, with its own service at
        // index 2.
        assertEquals(vib.services, service.getSupportedGattServices());
        // Uses the gatt the service opened, because FakeSensor ignores a disconnect from any
        // client that is not its current one.
        shadowOf(device).getBluetoothGatts().get(0).disconnect();
        Await.until("the disconnect", () -> actions().contains(Service_BTLE_GATT.ACTION_GATT_DISCONNECTED));
    }

    @Test
    public void putsWhatItIsIndicatedNotifiedAndReadWhereTheScreenReadsItAndWritesTheScreensCharacteristic() {
        // Characteristic 3 is registered as CHARACTER_2, and values sent on it are expected in the
        // indication buffer.
        BluetoothGattCharacteristic indicated = vib.characteristic(3);
        ActivityBTLEServicesViB.CHARACTER_2 = indicated;
        byte[] indication = {5, 1, 0x10, 0x27};
        byte[] notification = {42, 0, 80};

        vib.send(3, indication);
        Await.until("the indication", () -> dataBroadcasts() == 1);
        assertArrayEquals(indication, ActivityBTLEServicesViB.DATA_FROM_INDICATIONS_VIB);
        // A notification on characteristic 0 fills the notification buffer and, as the next
        // asserts check, leaves the indication buffer as it was.
        vib.send(0, notification);
        Await.until("the notification", () -> dataBroadcasts() == 2);
        assertArrayEquals(notification, ActivityBTLEServicesViB.DATA_FROM_NOTIFICATIONS_VIB);
        assertArrayEquals(indication, ActivityBTLEServicesViB.DATA_FROM_INDICATIONS_VIB);

        // Reading the indicated characteristic is expected to leave the same bytes in the reading
        // buffer.
        service.readCharacteristic(indicated);
        Await.until("the read", () -> dataBroadcasts() == 3);
        assertArrayEquals(indication, ActivityBTLEServicesViB.DATA_FROM_READING_VIB);

        ActivityBTLEServicesViB.CHARACTER = vib.characteristic(1);
        vib.characteristic(1).setValue(new byte[]{0x02, 0x00});
        // writeCharacteristic takes no argument and writes CHARACTER with the value set on it just
        // before.
        service.writeCharacteristic();
        // The fake records writes on its radio thread, so the test waits for the record to appear.
        Await.until("the write", () -> vib.lastWrite(1) != null);
        assertArrayEquals(new byte[]{0x02, 0x00}, vib.lastWrite(1));
    }
}
