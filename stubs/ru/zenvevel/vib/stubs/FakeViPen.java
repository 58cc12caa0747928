/*
 * Part of the sensor stand-in in stubs/ (not of the app): a ViPen or ViP-2 vibration pen. A ViPen
 * advertises its velocity (bytes 21-22, hundredths of mm/s, low byte first) and serial (bytes 29-30);
 * a ViP-2 its serial (bytes 15-16) and battery (byte 29; 128 is added while it charges).
 *
 * Over GATT (its own service is the third one, characteristics 0-3): characteristic 1 takes the
 * commands 01 00 start, 02 00 stop, 03 00 power off, 04 00 keep-alive; characteristic 2 takes 10 00,
 * a spectrum capture request. While a measurement runs it notifies the live value on
 * characteristic 0 (the layout Utils reads: serial, battery, temperature, acceleration, velocity,
 * excess, each two bytes low first in hundredths, battery one byte); a read of characteristic 0
 * answers the same value. After the start and each capture request it indicates on
 * characteristic 3 one capture of the signal sampled at 4000 Hz: a header package (number 1,
 * measurement number, package count, the float coefficient at bytes 8-11), packages 2-22 of 74
 * signed 16-bit samples each (sample x coefficient = velocity, mm/s), then a closing package 23.
 * The signal is a sine of RMS {@link #velocity} at {@link #frequency}, plus {@link #knock}-high
 * single-sample knocks ten times a second, which raise its kurtosis (the excess).
 */
package ru.zenvevel.vib.stubs;

public class FakeViPen extends FakeSensor {

    public static final int SAMPLE_RATE = 4000;
    public static final int SAMPLES_PER_PACKAGE = 74;
    public static final int DATA_PACKAGES = 21;
    static final int KNOCKS_PER_SECOND = 10;
    static final long LIVE_PERIOD_MS = 200;

    public int battery = 80;
    public boolean charging;
    /** RMS velocity of the sine, mm/s. */
    public volatile double velocity = 2.5;
    /** Frequency of the sine, Hz. */
    public volatile double frequency = 125;
    /** Height of the knocks, mm/s; 0: a pure sine. */
    public volatile double knock;
    /** Temperature of the pen's tip, °C. */
    public volatile double temperature = 24.5;

    /** True between a start and a stop (or power off): live values are sent. */
    public volatile boolean measuring;
    public volatile boolean poweredOff;
    /** Spectrum captures sent so far. */
    public volatile int captures;
    private int measurement;

    public FakeViPen(String name, String address, int serial) {
        super(name, address, serial);
    }

    @Override
    public byte[] scanRecord() {
        byte[] record = emptyRecord();
        if (name.equals("ViP-2")) {
            putShort(record, 15, serial);
            record[29] = (byte) (battery + (charging ? 128 : 0));
        } else {
            putShort(record, 21, (int) Math.round(velocity * 100));
            putShort(record, 29, serial);
        }
        return record;
    }

    /** The signal at sample {@code n}, mm/s. */
    public double signal(int n) {
        double value = Math.sqrt(2) * velocity * Math.sin(2 * Math.PI * frequency * n / SAMPLE_RATE);
        if (n % (SAMPLE_RATE / KNOCKS_PER_SECOND) == SAMPLE_RATE / KNOCKS_PER_SECOND / 2) value += knock;
        return value;
    }

    /** Kurtosis of one second of the signal (3 for noise, 1.5 for a sine). */
    public double excess() {
        double m2 = 0, m4 = 0;
        for (int n = 0; n < SAMPLE_RATE; n++) {
            double v = signal(n);
            m2 += v * v;
            m4 += v * v * v * v;
        }
        m2 /= SAMPLE_RATE;
        return m4 / SAMPLE_RATE / (m2 * m2);
    }

    /** RMS velocity of one second of the signal, mm/s. */
    public double rmsVelocity() {
        double m2 = 0;
        for (int n = 0; n < SAMPLE_RATE; n++) m2 += signal(n) * signal(n);
        return Math.sqrt(m2 / SAMPLE_RATE);
    }

    /** RMS acceleration of the sine, m/s² (velocity in mm/s times 2πf). */
    public double acceleration() {
        return 2 * Math.PI * frequency * velocity / 1000;
    }

    /** The live value of characteristic 0. */
    public byte[] liveValue() {
        byte[] value = new byte[11];
        putShort(value, 0, serial);
        value[2] = (byte) (battery + (charging ? 128 : 0));
        putShort(value, 3, (int) Math.round(temperature * 100));
        putShort(value, 5, (int) Math.round(acceleration() * 100));
        putShort(value, 7, (int) Math.round(rmsVelocity() * 100));
        putShort(value, 9, (int) Math.round(excess() * 100));
        return value;
    }

    @Override
    protected byte[] onRead(int index) {
        return index == 0 ? liveValue() : new byte[0];
    }

    @Override
    protected void onWrite(int index, byte[] value) {
        if (value.length == 0 || poweredOff) return;
        if (index == 1 && value[0] == 1 && !measuring) {
            measuring = true;
            later(LIVE_PERIOD_MS, this::live);
        } else if (index == 1 && value[0] == 2) {
            measuring = false;
        } else if (index == 1 && value[0] == 3) {
            measuring = false;
            poweredOff = true;
        } else if (index == 2 && value[0] == 0x10) {
            // The pen answers after it has sampled, not within the write.
            later(300, this::capture);
        }
    }

    private void live() {
        if (!measuring || !connected) return;
        send(0, liveValue());
        later(LIVE_PERIOD_MS, this::live);
    }

    /** One capture: header, the numbered sample packages, the closing package. */
    private void capture() {
        measurement = (measurement + 1) & 0xFF;
        int count = DATA_PACKAGES * SAMPLES_PER_PACKAGE;
        double peak = 0;
        for (int n = 0; n < count; n++) peak = Math.max(peak, Math.abs(signal(n)));
        float coef = (float) (peak / 32000);
        if (coef == 0) coef = 1e-4f;

        byte[] header = new byte[12];
        header[0] = 1;
        header[1] = (byte) measurement;
        header[2] = (byte) (DATA_PACKAGES + 2);
        int bits = Float.floatToIntBits(coef);
        for (int i = 0; i < 4; i++) header[8 + i] = (byte) (bits >> (8 * i));
        send(3, header);
        for (int p = 0; p < DATA_PACKAGES; p++) {
            byte[] data = new byte[2 + 2 * SAMPLES_PER_PACKAGE];
            data[0] = (byte) (p + 2);
            data[1] = (byte) measurement;
            for (int i = 0; i < SAMPLES_PER_PACKAGE; i++) {
                putShort(data, 2 + 2 * i, (int) Math.round(signal(p * SAMPLES_PER_PACKAGE + i) / coef));
            }
            send(3, data);
        }
        send(3, new byte[]{(byte) (DATA_PACKAGES + 2), (byte) measurement});
        captures++;
    }
}
