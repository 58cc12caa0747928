/*
 * Drives the device list screen under Robolectric against a set of fake sensors. Each test fills
 * SensorsInRange, starts MainActivity, makes the fakes advertise and then reads the rows back from
 * the RecyclerView's attached child views. The tests check row text and pictures per model, the
 * signal cut-off, which screen a tap opens and with which extras, the three search modes, and that
 * the sort and search spinners keep their choice across a restart. Sort and search modes are
 * static on MainActivity, so each setup resets them before the activity starts.
 */
package ru.zenvevel.vib.devicesActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

import ru.zenvevel.vib.Await;
import ru.zenvevel.vib.R;
import ru.zenvevel.vib.ViB.ActivityBTLEServicesViBMods;
import ru.zenvevel.vib.ViPen.ActivityBTLEServicesViPenPage;
import ru.zenvevel.vib.ViPin.ActivityBTLEServicesViPinPage;
import ru.zenvevel.vib.enums.FindTypes;
import ru.zenvevel.vib.enums.SortTypes;
import ru.zenvevel.vib.stubs.FakeSensor;
import ru.zenvevel.vib.stubs.FakeViB;
import ru.zenvevel.vib.stubs.FakeViPen;
import ru.zenvevel.vib.stubs.FakeViPin;
import ru.zenvevel.vib.stubs.SensorsInRange;
import ru.zenvevel.vib.stubs.ShadowSensorGatt;

/**
 * The h1000dp height lets all six rows be laid out at once, since rows() sees only attached
 * children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSensorGatt.class, qualifiers = "h1000dp")
public class MainActivityTest {

    /**
     * Rebuilt by start(); the restart test destroys it and builds a new one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void sensorsInRange() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before start() so the activity finds these permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // These modes are static and outlive each test, so they are reset to name order and name
        // search before the activity reads them.
        MainActivity.howToSort = SortTypes.NAME;
        MainActivity.howToFind = FindTypes.NAME;
        // Drops fakes left by an earlier test. The insertion order below is what the tests index
        // into: 0 ViB-1, 1 ViB-2, 2 ViB-4, 3 ViPen, 4 ViP-2, 5 ViPin, 6 Mi Band.
        SensorsInRange.clear();
        SensorsInRange.add(new FakeViB("ViB-1", "00:11:22:33:44:01", 1));
        // add returns its argument with its own type, so the fake can be tuned after it is
        // registered.
        FakeViB vib2 = SensorsInRange.add(new FakeViB("ViB-2", "00:11:22:33:44:02", 42));
        vib2.charging = true;
        vib2.battery = 55;
        SensorsInRange.add(new FakeViB("ViB-4", "00:11:22:33:44:04", 404));
        FakeViPen vipen = SensorsInRange.add(new FakeViPen("ViPen", "00:11:22:33:44:05", 7));
        vipen.velocity = 3.25;
        SensorsInRange.add(new FakeViPen("ViP-2", "00:11:22:33:44:06", 1234));
        // FakeViPin takes no name, yet its row shows as ViPin.
        SensorsInRange.add(new FakeViPin("00:11:22:33:44:07", 9876));
        SensorsInRange.add(new FakeSensor("Mi Band", "00:11:22:33:44:08", 0) { // not a sensor: never listed
            @Override
            public byte[] scanRecord() {
                return emptyRecord();
            }
        });
        start();
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Joins the name, address and advert text of each attached row; a row scrolled off screen
     * would be missed.
     */
    private List<String> rows() {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            MyViewHolder row = (MyViewHolder) list.getChildViewHolder(list.getChildAt(i));
            rows.add(row.tv_name.getText() + " " + row.tv_macaddr.getText() + " " + row.tv_advert.getText());
        }
        return rows;
    }

    /**
     * Polls rather than asserting at once, as the list fills only after the advertisements arrive.
     */
    private void awaitRows(int count) {
        Await.until(count + " rows", () -> rows().size() == count);
    }

    @Test
    public void listsEachModelWithItsDecodedAdvertAndPicture() {
        SensorsInRange.advertise();
        awaitRows(6);
        // Rows come sorted by name, so ViP-2 precedes ViPen; the charging ViB-2 shows its charge
        // state beside the percentage.
        assertEquals(List.of(
                "ViB-1 00:11:22:33:44:01 S/N: 0001 Батарея: 80%",
                "ViB-2 00:11:22:33:44:02 S/N: 0042 Батарея: зарядка 55%",
                "ViB-4 00:11:22:33:44:04 S/N: 0404 Батарея: 80%",
                "ViP-2 00:11:22:33:44:06 S/N: 1234 Батарея: 80%",
                "ViPen 00:11:22:33:44:05 S/N: 0007 Скорость: 3.25 мм/с",
                "ViPin 00:11:22:33:44:07 S/N: 9876 Скорость: 2.50 мм/с"), rows());
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Expected picture per row, in the same name order as the text above.
        int[] pictures = {R.drawable.vib11, R.drawable.vib22, R.drawable.vib44, R.drawable.vipen2,
                R.drawable.vipen_black_white_numbers_cutted, R.drawable.vipin_cutted};
        for (int i = 0; i < pictures.length; i++) {
            ImageView picture = list.getChildAt(i).findViewById(R.id.imageView2);
            assertEquals(pictures[i], shadowOf(picture.getDrawable()).getCreatedFromResId());
        }
        TextView rssi = list.getChildAt(0).findViewById(R.id.tv_rssi);
        // -50 is FakeSensor's default rssi.
        assertEquals("RSSI: -50", rssi.getText().toString());
    }

    @Test
    public void marksChargingAndDropsSensorsAtTheSignalThreshold() {
        // By insertion order, index 4 is ViP-2, index 0 ViB-1 and index 5 ViPin.
        FakeViPen vip2 = (FakeViPen) SensorsInRange.sensors.get(4);
        vip2.charging = true;
        vip2.battery = 100;
        ((FakeViB) SensorsInRange.sensors.get(0)).battery = 100;
        // The test expects -99 to keep ViB-1 listed and -100 to drop ViPin, so five rows remain.
        SensorsInRange.sensors.get(0).rssi = -99;
        SensorsInRange.sensors.get(5).rssi = -100;
        SensorsInRange.advertise();
        awaitRows(5);
        assertEquals("ViB-1 00:11:22:33:44:01 S/N: 0001 Батарея: 100%", rows().get(0));
        // In name order without ViPin, ViP-2 is row 3 and ViPen row 4.
        assertEquals("ViP-2 00:11:22:33:44:06 S/N: 1234 Батарея: зарядка 100%", rows().get(3));
        assertEquals("ViPen", rows().get(4).split(" ")[0]);
    }

    @Test
    public void tapOpensTheSensorScreenWithItsExtras() {
        SensorsInRange.advertise();
        awaitRows(6);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        Class<?>[] screens = {ActivityBTLEServicesViBMods.class, ActivityBTLEServicesViBMods.class,
                ActivityBTLEServicesViBMods.class, ActivityBTLEServicesViPenPage.class,
                ActivityBTLEServicesViPenPage.class, ActivityBTLEServicesViPinPage.class};
        // Each click starts one activity and getNextStartedActivity consumes its intent, so each
        // pass sees the intent of its own row.
        for (int i = 0; i < screens.length; i++) {
            list.getChildAt(i).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
        }
        list.getChildAt(1).performClick();
        Intent vib2 = shadowOf(activity).getNextStartedActivity();
        assertEquals("ViB-2", vib2.getStringExtra(ActivityBTLEServicesViBMods.EXTRA_NAME));
        assertEquals("00:11:22:33:44:02", vib2.getStringExtra(ActivityBTLEServicesViBMods.EXTRA_ADDRESS));
        // "зарядка" in the advert reads as 101, a percentage as its number
        assertEquals("101", vib2.getStringExtra(ActivityBTLEServicesViBMods.EXTRA_BATTERY));
        list.getChildAt(3).performClick();
        // ViP-2 at row 3 advertises 80%, which arrives as the string 80.
        assertEquals("80", shadowOf(activity).getNextStartedActivity().getStringExtra(ActivityBTLEServicesViPenPage.EXTRA_BATTERY));
    }

    /**
     * Picks the spinner item by enum ordinal, so the spinner entries must follow FindTypes order;
     * the new text is expected to refilter the list.
     */
    private void search(FindTypes mode, String text) {
        ((Spinner) activity.findViewById(R.id.spinner_find)).setSelection(mode.ordinal());
        ((EditText) activity.findViewById(R.id.search_text)).setText(text);
    }

    @Test
    public void searchesByNameAddressAndNumber() {
        SensorsInRange.advertise();
        awaitRows(6);
        search(FindTypes.NAME, "vib");
        // "vib" is expected to match ViB-1, ViB-2 and ViB-4 despite the case difference, leaving
        // three rows.
        awaitRows(3);
        search(FindTypes.ADDRESS, "44:0");
        // All six addresses contain 44:0; a new round of advertisements refills the list under the
        // address mode.
        SensorsInRange.advertise();
        awaitRows(6);
        search(FindTypes.ADDRESS, "44:05");
        awaitRows(1);
        assertEquals("ViPen", rows().get(0).split(" ")[0]);
        // Only ViB-2 has serial 42.
        search(FindTypes.NUMBER, "42");
        SensorsInRange.advertise();
        awaitRows(1);
        assertEquals("ViB-2", rows().get(0).split(" ")[0]);
    }

    @Test
    public void keepsSortAndSearchModesAcrossARestart() {
        ((Spinner) activity.findViewById(R.id.spinner_sort)).setSelection(SortTypes.RSSI.ordinal());
        ((Spinner) activity.findViewById(R.id.spinner_find)).setSelection(FindTypes.NUMBER.ordinal());
        // Waits until the spinner's choice has reached the static field before the activity is
        // torn down.
        Await.until("settings saved", () -> MainActivity.howToFind == FindTypes.NUMBER);
        controller.pause().stop().destroy();
        // Resetting the statics means the restored selection can come only from what was saved.
        MainActivity.howToSort = SortTypes.NAME;
        MainActivity.howToFind = FindTypes.NAME;
        start();
        assertEquals(SortTypes.RSSI.ordinal(), ((Spinner) activity.findViewById(R.id.spinner_sort)).getSelectedItemPosition());
        assertEquals(FindTypes.NUMBER.ordinal(), ((Spinner) activity.findViewById(R.id.spinner_find)).getSelectedItemPosition());
        // -30 beats every other fake's default -50, so RSSI order must put ViPin first.
        SensorsInRange.sensors.get(5).rssi = -30;
        SensorsInRange.advertise();
        Await.until("strongest first", () -> rows().size() == 6 && rows().get(0).startsWith("ViPin"));
    }
}
