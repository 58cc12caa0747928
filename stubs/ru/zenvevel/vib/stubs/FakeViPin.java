/*
 * Part of the sensor stand-in in stubs/ (not of the app): a ViPin. It advertises its velocity
 * (bytes 21-22, hundredths of mm/s, low byte first) and serial (bytes 29-30). Its own service is the
 * second one.
 */
package ru.zenvevel.vib.stubs;

public class FakeViPin extends FakeSensor {

    public int battery = 80;
    /** RMS velocity of the signal, mm/s. */
    public double velocity = 2.5;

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
}
