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
import java.util.concurrent.CopyOnWriteArrayList;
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
        if (onBalancingWrite(index, value)) return;
        if (index == 2 && value.length == 0) indicateTestPackages();
    }

    // ---- balancing: the rotor the sensor stands on, and its balancing frames ----------------------

    /*
     * The rotor is linear: the 1x vibration (velocity, mm/s) at sensor s is the sum over the two
     * correction planes p of influence[s][p] times the plane's unbalance, where the unbalance is
     * the rotor's own plus every mass placed on it, each a vector of its mass and angle. An angle
     * turns the vibration phase the same way, so a mass at +90° moves the phase by +90°.
     */

    /** Rotation frequency, Hz. */
    public volatile double rotorHz = 25;
    /** The rotor's own unbalance in each plane: {mass, angle in degrees}, at the correction radius. */
    public final double[][] unbalance = {{0, 0}, {0, 0}};
    /** Masses put on the rotor (trial or correction ones): {plane, mass, angle in degrees}. */
    public final List<double[]> placed = new CopyOnWriteArrayList<>();
    /** Effect of a unit mass in plane p on sensor s: influence[s][p] = {mm/s per unit mass, lag in degrees}. */
    public final double[][][] influence = {{{0.08, 40}, {0.02, 70}}, {{0.03, 20}, {0.09, 50}}};
    /** Between the balancing start command and any other command on characteristic 1. */
    public volatile boolean balancing;
    /** Channels of the start command (its byte 20): 1 inside, 2 outside 1, 4 outside 2, 8 marker. */
    private int balancingChannels;
    private int balancingFrames;

    public void placeMass(int plane, double mass, double angle) {
        placed.add(new double[]{plane, mass, angle});
    }

    /** The 1x vibration at sensor {@code sensor}: {amplitude mm/s, phase in degrees, 0..360}. */
    public double[] vibration(int sensor) {
        double re = 0, im = 0;
        for (int plane = 0; plane < 2; plane++) {
            double[] k = influence[sensor][plane];
            double[] u = unbalance[plane];
            re += k[0] * u[0] * Math.cos(Math.toRadians(u[1] + k[1]));
            im += k[0] * u[0] * Math.sin(Math.toRadians(u[1] + k[1]));
            for (double[] m : placed) {
                if (m[0] != plane) continue;
                re += k[0] * m[1] * Math.cos(Math.toRadians(m[2] + k[1]));
                im += k[0] * m[1] * Math.sin(Math.toRadians(m[2] + k[1]));
            }
        }
        return new double[]{Math.hypot(re, im), (Math.toDegrees(Math.atan2(im, re)) + 360) % 360};
    }

    /**
     * The balancing start (21 bytes, byte 0 = 1, byte 4 = 1) on characteristic 1 and each "10 00"
     * request on characteristic 2 while balancing are answered with a balancing frame on
     * characteristic 3. Any other command on characteristic 1 (a stop, another start) ends
     * balancing. Returns whether the write was the balancing part's.
     */
    protected boolean onBalancingWrite(int index, byte[] value) {
        if (index == 1) {
            balancing = value.length == 21 && value[0] == 1 && value[4] == 1;
            if (!balancing) return false;
            balancingChannels = value[20];
        } else if (!(balancing && index == 2 && value.length == 2 && value[0] == 0x10)) {
            return false;
        }
        send(3, balancingFrame());
        return true;
    }

    /**
     * One frame: its header alone (236 bytes; byte 2, the packet count, is 1). Byte 3 counts the
     * frames. One 44-byte block per channel of the start command, from byte 16: [16] 1 = present,
     * [17] the channel, floats (low byte first) at 32 rms, 40 frequency, 52 1x amplitude, 56 1x
     * phase. The inside sensor and outside 1 sit on the bearing of plane 1 (sensor 0), outside 2
     * on the bearing of plane 2 (sensor 1).
     */
    private byte[] balancingFrame() {
        ByteBuffer frame = ByteBuffer.allocate(236).order(ByteOrder.LITTLE_ENDIAN);
        frame.put(2, (byte) 1);
        frame.put(3, (byte) ++balancingFrames);
        int block = 16;
        for (int channel : new int[]{1, 2, 4}) {
            if ((balancingChannels & channel) == 0) continue;
            double[] v = vibration(channel == 4 ? 1 : 0);
            frame.put(block, (byte) 1);
            frame.put(block + 1, (byte) channel);
            frame.putFloat(block + 16, (float) v[0]);
            frame.putFloat(block + 24, (float) rotorHz);
            frame.putFloat(block + 36, (float) v[0]);
            frame.putFloat(block + 40, (float) v[1]);
            block += 44;
        }
        return frame.array();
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
