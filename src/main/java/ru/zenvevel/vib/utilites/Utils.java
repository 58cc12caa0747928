package ru.zenvevel.vib.utilites;

import android.content.IntentFilter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

import ru.zenvevel.vib.servicesActivity.Service_BTLE_GATT;

/**
 * Разбор данных датчиков. Пакет переводится в текст hexToString: три символа на байт ("0A FF "),
 * остальные методы читают байты этого текста по номеру.
 */
public class Utils {

    /** Каждый байт даёт две hex-цифры и пробел: {0x0A, 0xFF} даёт "0A FF ". */
    public static String hexToString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) {
            builder.append(String.format("%02X ", b & 0xFF));
        }
        return builder.toString();
    }

    /** Байт номер {@code index} из текста hexToString. */
    static int byteAt(String hex, int index) {
        return Integer.parseInt(hex.substring(index * 3, index * 3 + 2), 16);
    }

    /** Четыре байта числа float, младший байт первым. */
    public static float getCoef(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    /** Номер пакета в посылке: байт 0. */
    public static int get_number_of_package(String hex) {
        return byteAt(hex, 0);
    }

    /** Номер измерения, к которому относится пакет: байт 1. */
    public static int get_number_of_measurment(String hex) {
        return byteAt(hex, 1);
    }

    /** Число пакетов посылки вместе с заголовком: байт 2 заголовка. */
    public static int get_quantity_of_package(String hex) {
        return byteAt(hex, 2);
    }

    /** Номер измерения в заголовке посылки (у заголовка байт 1 равен 0): байт 3. */
    public static int get_number_of_measurment_for_name(String hex) {
        return byteAt(hex, 3);
    }

    /*
     * Текущие значения (характеристика 0), младший байт первым: 0-1 серийный номер, 2 батарея
     * (+128 на зарядке), 3-4 температура (сотые °C, со знаком), 5-6 ускорение (сотые м/с²),
     * 7-8 скорость (сотые мм/с), 9-10 эксцесс (сотые), 11-12 версия прошивки ViB (сотые).
     */

    /** Двухбайтовое число без знака с байта {@code index}, младший байт первым. */
    static int shortAt(String hex, int index) {
        return byteAt(hex, index) | byteAt(hex, index + 1) << 8;
    }

    /** Серийный номер без ведущих нулей: "42", а не "0042". */
    public static String getNumberOfDevice(String hex) {
        return String.valueOf(shortAt(hex, 0));
    }

    /** Заряд в процентах; больше 100 значит зарядку (прибавлено 128). */
    public static int get_bat(String hex) {
        return byteAt(hex, 2);
    }

    public static String getTemperature(String hex) {
        return String.format(Locale.US, "%.1f", (short) shortAt(hex, 3) / 100f);
    }

    public static String getAccelerationBased(String hex) {
        return String.format(Locale.US, "%.2f", shortAt(hex, 5) / 100f);
    }

    public static String getVelocityBasedLong(String hex) {
        return String.format(Locale.US, "%.2f", shortAt(hex, 7) / 100f);
    }

    public static String getVelocity(String hex) {
        return String.valueOf(shortAt(hex, 7) / 100f);
    }

    /** Скорость ViB (байты 7-8). */
    public static String getvelocity1VIB(String hex) {
        return getVelocity(hex);
    }

    public static String getExcess(String hex) {
        return String.valueOf(shortAt(hex, 9) / 100f);
    }

    /** Версия прошивки ViB, байты 11-12: 105 даёт "1.05". */
    public static String getVersionOfDevice(String hex) {
        return String.valueOf(shortAt(hex, 11) / 100f);
    }

    /** Отсчёт сигнала: срез "LL HH" из пяти символов, число со знаком, младший байт первым. */
    public static float getTest(String sample) {
        return (short) (Integer.parseInt(sample.substring(3, 5) + sample.substring(0, 2), 16));
    }

    /** Отсчёт, умноженный на коэффициент посылки. */
    public static String getVelocityForGraph(String sample, float coef) {
        return String.valueOf(getTest(sample) * coef);
    }

    /** Отсчёт ViB без коэффициента (его применяет экран). */
    public static String getVelocityForGraphViB(String sample) {
        return String.valueOf(getTest(sample));
    }

    /**
     * Скорость из двух байт рекламы (4 hex-символа, младший байт первым), в сотых мм/с.
     * Например, "E803" = 1000 даёт "10.00".
     */
    public static String getVelocityBased(String hex) {
        int value = Integer.parseInt(hex.substring(2, 4) + hex.substring(0, 2), 16);
        return String.format(Locale.US, "%.2f", value / 100f);
    }

    /** События Service_BTLE_GATT, которые слушает экран ViB. */
    public static IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Service_BTLE_GATT.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(Service_BTLE_GATT.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(Service_BTLE_GATT.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }
}
