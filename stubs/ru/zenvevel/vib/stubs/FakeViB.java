/*
 * Part of the sensor stand-in in stubs/ (not of the app): a ViB-1, ViB-2 or ViB-4 vibration and
 * balancing sensor. Its advertisement carries the serial (bytes 15-16, low byte first) and the
 * battery (byte 17; 128 is added while it charges).
 */
package ru.zenvevel.vib.stubs;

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
}
