/*
 * Keeps the chosen measurement type for each ViB device model in a SQLite table of its own, with
 * one text column per model. The helper creates the table on first open. When the version changes
 * it drops and recreates the table, so stored values are lost. Callers pass an open database to
 * updateOrInsertMeasurementType, which writes only the named device's column into the row with the
 * given id. databaseExists tells whether the file can be opened at all.
 */
package ru.zenvevel.vib.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.zenvevel.vib.enums.MeasurementTypesViB;

public class DBHealperSettingViB extends SQLiteOpenHelper {
    // версия БД
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "data_of_setting_ViB";

    public static final String TABLE_NAME = "data_of_setting_ViB";
    public static final String KEY_ID = "_id";
    public static final String MEAS_TYPE_VIB_1 = "MEAS_TYPE_VIB_1";
    public static final String MEAS_TYPE_VIB_2 = "MEAS_TYPE_VIB_2";
    public static final String MEAS_TYPE_VIB_4 = "MEAS_TYPE_VIB_4";




    public DBHealperSettingViB(Context context) {
        // конструктор суперкласса
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_TABLE = "create table " + TABLE_NAME + "("
                + KEY_ID + " integer primary key" + ","
                + MEAS_TYPE_VIB_1 + " text" + ","
                + MEAS_TYPE_VIB_2 + " text" + ","
                + MEAS_TYPE_VIB_4 + " text" + ")";
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("drop table if exists " + TABLE_NAME);
        // Create tables again
        onCreate(db);
    }

    /**
     * Opens the file read-only and without the create flag, so the probe never makes an empty
     * database. Any exception, such as a missing file, counts as absent, and a handle that did
     * open is closed before true is returned.
     */
    public static boolean databaseExists(Context context, String databaseName) {
        SQLiteDatabase checkDB = null;
        try {
            checkDB = SQLiteDatabase.openDatabase(context.getDatabasePath(databaseName).getPath(), null,
                    SQLiteDatabase.OPEN_READONLY);
        } catch (Exception e) {
            // БД не открылась — считаем, что её нет
        }
        if (checkDB != null) {
            checkDB.close();
        }
        return checkDB != null;
    }

    /**
     * Only the matched device's column goes into values, so an update leaves the other models'
     * columns as they were. The name must equal "ViB-1", "ViB-2" or "ViB-4" exactly; anything else
     * throws. For id 1 and "ViB-2", the row with _id 1 gets MEAS_TYPE_VIB_2 set to the enum's
     * toString().
     */
    public static void updateOrInsertMeasurementType(SQLiteDatabase db, int id, MeasurementTypesViB measurementTypesViB, String connectedDeviceName) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, id); // используем переданный id
        switch (connectedDeviceName) {
            case "ViB-1":
                values.put(MEAS_TYPE_VIB_1, measurementTypesViB.toString());
                break;
            case "ViB-2":
                values.put(MEAS_TYPE_VIB_2, measurementTypesViB.toString());
                break;
            case "ViB-4":
                values.put(MEAS_TYPE_VIB_4, measurementTypesViB.toString());
                break;
            default:
                throw new IllegalArgumentException("Unknown vibType: " + connectedDeviceName);
        }


        // Проверяем существует ли запись с заданным id
        int rowsAffected = db.update(TABLE_NAME, values, KEY_ID + " = ?", new String[]{String.valueOf(id)});

        // Если ни одна строка не была обновлена (то есть записи с id нет), вставляем новую запись
        if (rowsAffected == 0) {
            // No row with this id exists yet, so one is inserted; the other models' columns stay
            // null in it.
            db.insert(TABLE_NAME, null, values);
        }
    }

}
