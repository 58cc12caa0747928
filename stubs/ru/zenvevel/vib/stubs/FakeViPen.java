/*
 * Part of the sensor stand-in in stubs/ (not of the app): a ViPen or ViP-2 vibration pen. A ViPen
 * advertises its velocity (bytes 21-22, hundredths of mm/s, low byte first) and serial (bytes 29-30);
 * a ViP-2 its serial (bytes 15-16) and battery (byte 29; 128 is added while it charges).
 */
package ru.zenvevel.vib.stubs;

public class FakeViPen extends FakeSensor {

    public int battery = 80;
    public boolean charging;
    /** RMS velocity of the signal, mm/s. */
    public double velocity = 2.5;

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
}
