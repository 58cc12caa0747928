package ru.zenvevel.vib.enums;

/**
 * Порядок строк в списке устройств: по имени, по адресу или по уровню сигнала.
 */
public enum SortTypes {
    NAME,
    ADDRESS,
    RSSI
}
