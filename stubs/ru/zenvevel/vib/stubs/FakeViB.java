/*
 * Part of the sensor stand-in in stubs/ (not of the app): a ViB-1, ViB-2 or ViB-4 vibration and
 * balancing sensor. Its advertisement carries the serial (bytes 15-16, low byte first) and the
 * battery (byte 17; 128 is added while it charges).
 * For the test screen (ActivityBTLEServicesViB) an empty write to characteristic 2 asks for a
 * measurement of testSignal, indicated on characteristic 3 in 150-byte packages: a first package
 * (bytes 0-1 zero, byte 2 the count of packages, byte 3 the measurement number, bytes 8-11 the
 * coefficient, a float, low byte first), then packages 1 to 23 (byte 0 the package number, byte 1
 * the measurement number, then 74 samples of 16 bits, low byte first; sample x coefficient = mm/s).
 * A read of characteristic 3 answers its value: the last package sent.
 */
package ru.zenvevel.vib.stubs;

import android.bluetooth.BluetoothGattDescriptor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntToDoubleFunction;

public class FakeViB extends FakeSensor {

    public int battery = 80;
    public boolean charging;

    public FakeViB(String name, String address, int serial) {
        super(name, address, serial);
    }

    @Override
    public byte[] scanRecord() {
        byte[] record = emptyRecord();
        putShort(record, 15, serial);
        record[17] = (byte) (battery + (charging ? 128 : 0));
        return record;
    }

    @Override
    protected void onWrite(int index, byte[] value) {
        if (index == 2 && value.length == 0) indicateTestPackages();
    }

    @Override
    protected byte[] onRead(int index) {
        if (index != 3) return super.onRead(index);
        byte[] value = characteristic(3).getValue();
        return value == null ? new byte[0] : value;
    }

    // ---- the test screen's measurement --------------------------------------------------------

    public static final int TEST_PACKAGE_LENGTH = 150;
    public static final int TEST_SAMPLES_PER_PACKAGE = (TEST_PACKAGE_LENGTH - 2) / 2;
    public static final int TEST_PACKAGES = 23;

    /** The signal the test screen's measurement carries: sample n, in mm/s. */
    public IntToDoubleFunction testSignal = n -> 4.0 * Math.sin(2 * Math.PI * n / 40);
    /** Pause before each indication package, ms. */
    public long testPackageInterval = 60;
    /** Number of the last measurement sent (1-255). */
    public int testMeasurement;
    /** Set by a test to let the packages out one at a time: one permit a package. */
    public volatile Semaphore testPackageGate;
    /** Packages handed to the app so far, counted once its callback has returned. */
    public final AtomicInteger testPackagesSent = new AtomicInteger();

    /** Largest |sample| over the measurement / 32767: one step of the 16-bit samples, in mm/s. */
    public float testCoefficient() {
        double max = 0;
        for (int n = 0; n < TEST_PACKAGES * TEST_SAMPLES_PER_PACKAGE; n++) {
            max = Math.max(max, Math.abs(testSignal.applyAsDouble(n)));
        }
        return (float) (max / 32767);
    }

    /** The first package and packages 1 to 23 of measurement {@code measurement}. */
    public List<byte[]> testPackages(int measurement) {
        float coefficient = testCoefficient();
        List<byte[]> packages = new ArrayList<>();
        byte[] first = new byte[TEST_PACKAGE_LENGTH];
        first[2] = (byte) (TEST_PACKAGES + 1);
        first[3] = (byte) measurement;
        ByteBuffer.wrap(first, 8, 4).order(ByteOrder.LITTLE_ENDIAN).putFloat(coefficient);
        packages.add(first);
        for (int k = 1; k <= TEST_PACKAGES; k++) {
            byte[] data = new byte[TEST_PACKAGE_LENGTH];
            data[0] = (byte) k;
            data[1] = (byte) measurement;
            for (int j = 0; j < TEST_SAMPLES_PER_PACKAGE; j++) {
                int n = (k - 1) * TEST_SAMPLES_PER_PACKAGE + j;
                putShort(data, 2 + 2 * j, (int) Math.round(testSignal.applyAsDouble(n) / coefficient));
            }
            packages.add(data);
        }
        return packages;
    }

    private void indicateTestPackages() {
        testMeasurement = testMeasurement % 255 + 1;
        indicateTestPackage(testPackages(testMeasurement), 0);
    }

    /** One package after the pause, while the app keeps indications on characteristic 3 enabled. */
    private void indicateTestPackage(List<byte[]> packages, int i) {
        later(testPackageInterval, () -> {
            byte[] ccc = characteristic(3).getDescriptor(CCC_DESCRIPTOR).getValue();
            if (!Arrays.equals(ccc, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) return;
            if (testPackageGate != null) testPackageGate.acquireUninterruptibly();
            send(3, packages.get(i));
            later(0, testPackagesSent::incrementAndGet);
            if (i + 1 < packages.size()) indicateTestPackage(packages, i + 1);
        });
    }
}
