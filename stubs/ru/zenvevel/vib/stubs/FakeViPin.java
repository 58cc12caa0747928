/*
 * Part of the sensor stand-in in stubs/ (not of the app): a ViPin. It advertises its velocity
 * (bytes 21-22, hundredths of mm/s, low byte first) and serial (bytes 29-30). Its own service is the
 * second one: characteristic 0 carries the live values (serial, battery, temperature, acceleration,
 * velocity, excess; the same block answers a read), 1 takes commands, 2 takes the spectrum request,
 * 3 indicates the spectrum burst. Live values and bursts are computed from the signal it is given:
 * a velocity sine (amplitude, frequency) with optional shocks, sampled at 4000 Hz.
 */
package ru.zenvevel.vib.stubs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class FakeViPin extends FakeSensor {

    public static final double SAMPLE_RATE = 4000;
    /** Samples in one burst: 12 data packages of 74 samples. */
    public static final int SAMPLES = 888;
    private static final int PER_PACKAGE = 74;

    private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "vipin-clock");
        t.setDaemon(true);
        return t;
    });

    public int battery = 80;
    public boolean charging;
    /** RMS velocity of the signal, mm/s. */
    public double velocity = 2.5;

    /** The signal: velocity sine amplitude (mm/s) and frequency (Hz). */
    public volatile double amplitude = 5, frequency = 156.25;
    /** Height (mm/s) of a shock every 20 ms, as a bearing defect gives; 0 for none. */
    public volatile double shock;
    public volatile double temperature = 36.6;

    /** True between the start command (01 00) and the stop (02 00) or power-off (03 00). */
    public volatile boolean measuring;
    public volatile boolean poweredOff;
    private ScheduledFuture<?> live;
    private int measurement;

    public FakeViPin(String address, int serial) {
        super("ViPin", address, serial);
    }

    @Override
    protected int sensorServiceIndex() {
        return 1;
    }

    @Override
    public byte[] scanRecord() {
        byte[] record = emptyRecord();
        putShort(record, 21, (int) Math.round(velocity * 100));
        putShort(record, 29, serial);
        return record;
    }

    @Override
    protected byte[] onRead(int index) {
        return index == 0 ? liveValues() : new byte[0];
    }

    @Override
    protected synchronized void onWrite(int index, byte[] value) {
        if (value.length == 0) return;
        if (index == 1) {
            switch (value[0]) {
                case 0x01:
                    measuring = true;
                    if (live == null) live = CLOCK.scheduleAtFixedRate(() -> {
                        if (measuring && subscribed(0)) send(0, liveValues());
                    }, 250, 250, TimeUnit.MILLISECONDS);
                    break;
                case 0x03:
                    poweredOff = true;
                    // fall through
                case 0x02:
                    measuring = false;
                    if (live != null) live.cancel(false);
                    live = null;
                    break;
                case 0x20:
                    serial = (value[2] & 0xFF) | (value[3] & 0xFF) << 8;
                    break;
                default:
                    // 04 keep-alive; 10/11 calibrations, 12 save, 13 reset: taken, and answered by
                    // the write's acknowledgement
            }
        } else if (index == 2 && value[0] == 0x11) {
            measurement = (measurement + 1) & 0xFF;
            int m = measurement;
            // The burst follows once the samples are taken (888 at 4000 Hz, about 0.2 s).
            CLOCK.schedule(() -> sendBurst(m), 250, TimeUnit.MILLISECONDS);
        }
    }

    /** Whether the app has switched on notifications or indications of characteristic {@code index}. */
    private boolean subscribed(int index) {
        byte[] cccd = characteristic(index).getDescriptor(CCC_DESCRIPTOR).getValue();
        return cccd != null && cccd.length > 0 && (cccd[0] & 3) != 0;
    }

    /** The signal, {@link #SAMPLES} samples of velocity in mm/s. */
    public double[] signal() {
        double[] v = new double[SAMPLES];
        for (int n = 0; n < SAMPLES; n++) {
            v[n] = amplitude * Math.sin(2 * Math.PI * frequency * n / SAMPLE_RATE) + (n % 80 == 40 ? shock : 0);
        }
        return v;
    }

    /** Characteristic 0: serial 0-1, battery 2, then temperature, acceleration, velocity, excess (LE hundredths). */
    byte[] liveValues() {
        double[] v = signal();
        double mean = 0;
        for (double x : v) mean += x / v.length;
        double m2 = 0, m4 = 0;
        for (double x : v) {
            m2 += Math.pow(x - mean, 2) / v.length;
            m4 += Math.pow(x - mean, 4) / v.length;
        }
        double rms = Math.sqrt(m2);
        // Acceleration of the sine part, m/s²: its RMS derivative.
        double acceleration = 2 * Math.PI * frequency * amplitude / Math.sqrt(2) / 1000;
        double excess = m2 == 0 ? 0 : m4 / (m2 * m2);
        byte[] b = new byte[11];
        putShort(b, 0, serial);
        b[2] = (byte) (battery + (charging ? 128 : 0));
        putShort(b, 3, (int) Math.round(temperature * 100));
        putShort(b, 5, (int) Math.round(acceleration * 100));
        putShort(b, 7, (int) Math.round(rms * 100));
        putShort(b, 9, (int) Math.round(excess * 100));
        return b;
    }

    /** Header with the coefficient, packages 2-13 with the samples, closing package 14. */
    private void sendBurst(int m) {
        if (!connected || poweredOff || !subscribed(3)) return;
        double[] v = signal();
        double peak = 0;
        for (double x : v) peak = Math.max(peak, Math.abs(x));
        float coef = (float) (peak == 0 ? 1 : peak / 32000);
        byte[] header = new byte[20];
        header[0] = 1;
        header[1] = (byte) m;
        header[2] = 13;
        ByteBuffer.wrap(header, 8, 4).order(ByteOrder.LITTLE_ENDIAN).putFloat(coef);
        send(3, header);
        for (int p = 0; p < SAMPLES / PER_PACKAGE; p++) {
            byte[] data = new byte[2 + 2 * PER_PACKAGE];
            data[0] = (byte) (p + 2);
            data[1] = (byte) m;
            for (int s = 0; s < PER_PACKAGE; s++) {
                putShort(data, 2 + 2 * s, (int) Math.round(v[p * PER_PACKAGE + s] / coef));
            }
            send(3, data);
        }
        send(3, new byte[]{14, (byte) m});
    }
}
