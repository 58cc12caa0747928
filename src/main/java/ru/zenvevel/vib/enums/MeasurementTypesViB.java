package ru.zenvevel.vib.enums;

/**
 * Тип измерения ViB: внутренний датчик, внешние 1 и 2, отметчик и их сочетания.
 * Имя значения хранится в настройках (DBHealperSettingViB) и сравнивается по строке.
 */
public enum MeasurementTypesViB {
    INSIDE,
    OUTSIDE_1,
    OUTSIDE_2,
    OUTSIDE_1_2,
    MARKER,
    INSIDE_MARKER,
    OUTSIDE_1_MARKER,
    OUTSIDE_2_MARKER,
    OUTSIDE_1_2_MARKER
}
