package ru.zenvevel.vib.ViPen;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Locale;

import ru.zenvevel.vib.utilites.Utils;

/** The readers the ViPen page decodes its packets with, under the phone's Russian locale. */
public class ViPenReadersTest {

    private Locale locale;

    @Before
    public void russian() {
        locale = Locale.getDefault();
        Locale.setDefault(new Locale("ru", "RU"));
    }

    @After
    public void restore() {
        Locale.setDefault(locale);
    }

    @Test
    public void liveValueOfCharacteristic0() {
        // serial 1234, battery 50% charging, -5.30 °C, 2.36 m/s², 1.50 mm/s, excess 8.71
        byte[] value = {(byte) 0xD2, 0x04, (byte) (50 + 128), (byte) 0xEE, (byte) 0xFD, (byte) 236, 0, (byte) 150, 0, 0x67, 0x03};
        String hex = Utils.hexToString(value);

        assertEquals("D2 04 B2 EE FD EC 00 96 00 67 03 ", hex);
        assertEquals("1234", Utils.getNumberOfDevice(hex));
        assertEquals(178, Utils.get_bat(hex));
        assertEquals("-5.3", Utils.getTemperature(hex));
        assertEquals("2.36", Utils.getAccelerationBased(hex));
        assertEquals("1.50", Utils.getVelocityBasedLong(hex));
        // parsed with Float.parseFloat by the page: dot decimals whatever the locale
        assertEquals(1.5f, Float.parseFloat(Utils.getVelocity(hex)), 0);
        assertEquals(8.71f, Float.parseFloat(Utils.getExcess(hex)), 1e-6);
    }

    @Test
    public void spectrumSamplesScaleByTheHeaderCoefficient() {
        int bits = Float.floatToIntBits(0.000125f);
        byte[] header = {1, 7, 23, 0, 0, 0, 0, 0, (byte) bits, (byte) (bits >> 8), (byte) (bits >> 16), (byte) (bits >> 24)};
        float coef = Utils.getCoef(new byte[]{header[8], header[9], header[10], header[11]});
        assertEquals(0.000125f, coef, 0);
        assertEquals(1, Utils.get_number_of_package(Utils.hexToString(header)));

        // package 2 of measurement 7: samples 1000 and -1000, low byte first
        String data = Utils.hexToString(new byte[]{2, 7, (byte) 0xE8, 0x03, 0x18, (byte) 0xFC});
        assertEquals(2, Utils.get_number_of_package(data));
        assertEquals(7, Utils.get_number_of_measurment(data));
        // the page takes 5 characters at each 6-character step after the 6-character header
        assertEquals(1000f, Utils.getTest(data.substring(6, 11)), 0);
        assertEquals(-0.125f, Float.parseFloat(Utils.getVelocityForGraph(data.substring(12, 17), coef)), 1e-7);
    }
}
