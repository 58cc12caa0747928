/*
 * Defines the SQLite database for launch records. Each row holds ten text values: Launch, F, two
 * angles, two masses and the First/Second pairs. onCreate builds the table when the file is first
 * made. onUpgrade runs when DATABASE_VERSION rises; it drops the table and recreates it empty,
 * discarding stored launches. databaseExists lets callers test for the file without creating it.
 */
package ru.zenvevel.vib.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelperLaunches extends SQLiteOpenHelper {
    // версия БД
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "data_of_launchesDb";

    public static final String TABLE_NAME = "data_of_launches";
    public static final String KEY_ID = "_id";
    public static final String LAUNCH = "Launch";
    public static final String F = "F";
    public static final String ANGLE_1 = "Angle_1";
    public static final String ANGLE_2 = "Angle_2";
    public static final String MASS_1 = "Mass_1";
    public static final String MASS_2 = "Mass_2";
    public static final String FIRST_1 = "First_1";
    public static final String SECOND_1 = "Second_1";
    public static final String FIRST_2 = "First_2";
    public static final String SECOND_2 = "Second_2";


    public DBHelperLaunches(Context context) {
        // конструктор суперкласса
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Every column except _id is declared text, so numbers are kept as strings. Since _id is an
     * integer primary key, SQLite assigns it when an insert omits it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // создаем БД
        String CREATE_TABLE = "create table " + TABLE_NAME + "("
                + KEY_ID + " integer primary key" + ","
                + LAUNCH + " text" + ","
                + F + " text" + ","
                + ANGLE_1 + " text" + ","
                + ANGLE_2 + " text" + ","
                + MASS_1 + " text" + ","
                + MASS_2 + " text" + ","
                + FIRST_1 + " text" + ","
                + SECOND_1 + " text" + ","
                + FIRST_2 + " text" + ","
                + SECOND_2 + " text" + ")";
        db.execSQL(CREATE_TABLE);
    }

    // метод вызывается при изменении версии БД
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("drop table if exists " + TABLE_NAME);
        // Create tables again
        onCreate(db);
    }

    /**
     * Uses the same probe as the settings helper: a read-only open that never creates the file. An
     * exception means absent, and a successful handle is closed before returning true.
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
}
