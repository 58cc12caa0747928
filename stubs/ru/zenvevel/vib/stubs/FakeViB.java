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
 * For the hub and its measurement screens (see the hub part below) it answers reads of
 * characteristics 0 and 1 with its live record, takes the service-menu commands, and measures the
 * signals at its inputs: live values on characteristic 0, frames on characteristic 3.
 */
package ru.zenvevel.vib.stubs;

import android.bluetooth.BluetoothGattDescriptor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.DoubleUnaryOperator;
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
        else onHubWrite(index, value);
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
        ByteBuffer frame = ByteBuffer.allocate(PACKET).order(ByteOrder.LITTLE_ENDIAN);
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
        if (index == 0 || index == 1) return liveRecord();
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

    /** Largest |sample| over the measurement / Short.MAX_VALUE: one step of the 16-bit samples, in mm/s. */
    public float testCoefficient() {
        double max = 0;
        for (int n = 0; n < TEST_PACKAGES * TEST_SAMPLES_PER_PACKAGE; n++) {
            max = Math.max(max, Math.abs(testSignal.applyAsDouble(n)));
        }
        return (float) (max / Short.MAX_VALUE);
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

    // ---- the hub: reads, service-menu commands, live values and measurement frames ---------------

    /*
     * Commands on characteristic 1: the start (21 bytes: 01 00 00 00 [4] 00 00 00 01 ... [20]; byte
     * 4 05 = spectrum, 00 = waveform; byte 20 the inputs, bit i = input i), the stop 02 00, the
     * power off 03 00, and the 24-byte service-menu commands: 40 = new serial (bytes 4-5, low byte
     * first), 11 = inside calibration, 12 = outside calibration (byte 20 22 or 44), 10 = reset,
     * 20 = save the coefficients. A calibration or reset is answered on characteristic 1 with a
     * notification "<command> 06" (06 = done). Any command but a start ends the measurement.
     * While measuring it notifies its live record on characteristic 0 every LIVE_PERIOD_MS, and
     * answers each "10 00" on characteristic 2 with one frame on characteristic 3.
     */

    /** Firmware version in hundredths: 105 is "1.05". */
    public int firmware = 105;
    /** Temperature, °C. */
    public double temperature = 24.5;
    /**
     * The signal at each input, as a function of the time in seconds: 0 inside, 1 outside 1,
     * 2 outside 2 (velocity, mm/s), 3 the marker (volts).
     */
    public final DoubleUnaryOperator[] inputs = {t -> 0, t -> 0, t -> 0, t -> 0};

    /** A frame holds SAMPLES samples taken at RATE per second; a spectrum LINES lines, RATE / SAMPLES apart. */
    public static final double RATE = 2560;
    public static final int SAMPLES = 1024;
    public static final int LINES = 401;
    /** Length of every frame packet; its first two bytes are the packet and measurement numbers. */
    public static final int PACKET = 236;
    public static final int PER_PACKET = (PACKET - 2) / 2;
    public static final long LIVE_PERIOD_MS = 500;

    public volatile boolean measuring;
    public volatile boolean spectrum;
    /** Byte 20 of the last start command. */
    public volatile int inputMask = 1;
    /** Number of the last frame sent (1-255). */
    private int frameNumber;

    private final ScheduledExecutorService liveClock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "sensor-live");
        t.setDaemon(true);
        return t;
    });
    private boolean liveStarted;

    /** {@code amplitude} × sin(2π × {@code hz} × t). */
    public static DoubleUnaryOperator sine(double amplitude, double hz) {
        return t -> amplitude * Math.sin(2 * Math.PI * hz * t);
    }

    protected void onHubWrite(int index, byte[] value) {
        if (index == 2 && value.length == 2 && value[0] == 0x10 && value[1] == 0) {
            if (measuring && enabled(3, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                for (byte[] packet : frame()) send(3, packet);
            }
            return;
        }
        if (index != 1 || value.length == 0) return;
        if (value.length == 21 && value[0] == 1 && (value[4] == 5 || value[4] == 0)) {
            spectrum = value[4] == 5;
            inputMask = value[20];
            measuring = true;
            startLive();
            return;
        }
        measuring = false;
        int command = value[0] & 0xFF;
        if (value.length == 24 && command == 0x40) {
            serial = (value[4] & 0xFF) | (value[5] & 0xFF) << 8;
        } else if (value.length == 24 && (command == 0x10 || command == 0x11 || command == 0x12)) {
            if (enabled(1, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) send(1, new byte[]{(byte) command, 0x06});
        }
    }

    private boolean enabled(int index, byte[] cccValue) {
        return Arrays.equals(characteristic(index).getDescriptor(CCC_DESCRIPTOR).getValue(), cccValue);
    }

    private synchronized void startLive() {
        if (liveStarted) return;
        liveStarted = true;
        liveClock.scheduleAtFixedRate(() -> {
            if (measuring && connected && enabled(0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) send(0, liveRecord());
        }, LIVE_PERIOD_MS, LIVE_PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    /** The inputs of the last start command, in input order (at most three). */
    public List<Integer> measuredInputs() {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < 4 && list.size() < 3; i++) if ((inputMask & 1 << i) != 0) list.add(i);
        return list;
    }

    /** SAMPLES samples of input {@code input}. */
    public double[] samples(int input) {
        double[] x = new double[SAMPLES];
        for (int n = 0; n < SAMPLES; n++) x[n] = inputs[input].applyAsDouble(n / RATE);
        return x;
    }

    public static double rms(double[] x) {
        double sum = 0;
        for (double v : x) sum += v * v;
        return Math.sqrt(sum / x.length);
    }

    /** Kurtosis, m4 / m2² about the mean: 1.5 for a sine, higher for shocks. */
    public static double kurtosis(double[] x) {
        double mean = Arrays.stream(x).average().orElse(0), m2 = 0, m4 = 0;
        for (double v : x) {
            double d = (v - mean) * (v - mean);
            m2 += d;
            m4 += d * d;
        }
        return m2 == 0 ? 0 : m4 * x.length / (m2 * m2);
    }

    /** RMS value of each spectrum line k (k × RATE / SAMPLES Hz), from the discrete Fourier transform. */
    public static double[] spectrum(double[] x) {
        double[] lines = new double[LINES];
        for (int k = 0; k < LINES; k++) {
            double re = 0, im = 0;
            for (int n = 0; n < x.length; n++) {
                double a = 2 * Math.PI * k * n / x.length;
                re += x[n] * Math.cos(a);
                im -= x[n] * Math.sin(a);
            }
            lines[k] = Math.hypot(re, im) / x.length * (k == 0 ? 1 : Math.sqrt(2));
        }
        return lines;
    }

    /** Frequency of the highest spectrum line above 0 Hz. */
    public static double peakFrequency(double[] lines) {
        int peak = 1;
        for (int k = 1; k < lines.length; k++) if (lines[k] > lines[peak]) peak = k;
        return peak * RATE / SAMPLES;
    }

    /**
     * The live record (13 bytes, low byte first): 0-1 serial, 2 battery (+128 while charging), 3-4
     * temperature, 5-6 acceleration (m/s²), 7-8 velocity (RMS, mm/s), 9-10 kurtosis, 11-12 firmware,
     * all but the battery in hundredths; the values are those of the first measured input.
     */
    public byte[] liveRecord() {
        int input = measuredInputs().isEmpty() ? 0 : measuredInputs().get(0);
        double[] x = samples(input);
        double[] a = new double[SAMPLES];
        for (int n = 0; n < SAMPLES; n++) {
            double t = n / RATE, h = 1e-5;
            a[n] = (inputs[input].applyAsDouble(t + h) - inputs[input].applyAsDouble(t - h)) / (2 * h) / 1000;
        }
        byte[] record = new byte[13];
        putShort(record, 0, serial);
        record[2] = (byte) (battery + (charging ? 128 : 0));
        putShort(record, 3, (int) Math.round(temperature * 100));
        putShort(record, 5, (int) Math.round(rms(a) * 100));
        putShort(record, 7, (int) Math.round(rms(x) * 100));
        putShort(record, 9, (int) Math.round(kurtosis(x) * 100));
        putShort(record, 11, firmware);
        return record;
    }

    /**
     * One frame of the measured inputs: a header packet, then data packets 1, 2, ... Header: byte 1
     * 0, byte 2 the number of packets with the header, byte 3 the frame number, float 12 the sample
     * rate, then one 44-byte block per input from byte 16: [0] 1 = present, [1] the input bit,
     * floats [4] dx (Hz a line for a spectrum, s a sample for a waveform), [8] the coefficient, [16]
     * RMS, [20] kurtosis, [24] the peak frequency. Data: the values of each input in turn (LINES
     * spectrum lines or SAMPLES samples), 16-bit, low byte first; value = number × coefficient.
     */
    public List<byte[]> frame() {
        frameNumber = frameNumber % 255 + 1;
        List<Integer> measured = measuredInputs();
        ByteBuffer header = ByteBuffer.allocate(PACKET).order(ByteOrder.LITTLE_ENDIAN);
        header.put(3, (byte) frameNumber);
        header.putFloat(12, (float) RATE);
        List<Integer> numbers = new ArrayList<>();
        for (int c = 0; c < measured.size(); c++) {
            double[] x = samples(measured.get(c));
            double[] lines = spectrum(x);
            double[] values = spectrum ? lines : x;
            double max = Arrays.stream(values).map(Math::abs).max().orElse(0);
            float coef = (float) (max == 0 ? 1e-4 : max / 32000);
            int block = 16 + 44 * c;
            header.put(block, (byte) 1);
            header.put(block + 1, (byte) (1 << measured.get(c)));
            header.putFloat(block + 4, (float) (spectrum ? RATE / SAMPLES : 1 / RATE));
            header.putFloat(block + 8, coef);
            header.putFloat(block + 16, (float) rms(x));
            header.putFloat(block + 20, (float) kurtosis(x));
            header.putFloat(block + 24, (float) peakFrequency(lines));
            for (double v : values) numbers.add((int) Math.round(v / coef));
        }
        int packets = (numbers.size() + PER_PACKET - 1) / PER_PACKET;
        header.put(2, (byte) (packets + 1));
        List<byte[]> frame = new ArrayList<>();
        frame.add(header.array());
        for (int p = 0; p < packets; p++) {
            byte[] data = new byte[PACKET];
            data[0] = (byte) (p + 1);
            data[1] = (byte) frameNumber;
            for (int j = 0; j < PER_PACKET && p * PER_PACKET + j < numbers.size(); j++) {
                putShort(data, 2 + 2 * j, numbers.get(p * PER_PACKET + j));
            }
            frame.add(data);
        }
        return frame;
    }
}
