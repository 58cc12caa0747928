package ru.zenvevel.vib.enums;

/**
 * Что сравнивает поиск в списке устройств: имя, адрес или серийный номер.
 */
public enum FindTypes {
    NAME,
    ADDRESS,
    NUMBER
}
