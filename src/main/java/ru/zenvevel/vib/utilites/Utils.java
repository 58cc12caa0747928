package ru.zenvevel.vib.utilites;

import java.util.Locale;

/**
 * Разбор данных датчиков: пакеты приходят в виде hex-строк.
 */
public class Utils {

    /**
     * Скорость из двух байт рекламы (4 hex-символа, младший байт первым), в сотых мм/с.
     * Например, "E803" = 1000 даёт "10.00".
     */
    public static String getVelocityBased(String hex) {
        int value = Integer.parseInt(hex.substring(2, 4) + hex.substring(0, 2), 16);
        return String.format(Locale.US, "%.2f", value / 100f);
    }
}
