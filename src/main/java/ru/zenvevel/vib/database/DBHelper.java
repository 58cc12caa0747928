/*
 * Defines the SQLite database and the single table for measurement records: an integer primary key
 * plus RMS, Freq1 and Dx columns, all stored as text. SQLiteOpenHelper calls onCreate when the
 * file is first made and onUpgrade when DATABASE_VERSION rises. The upgrade drops the table and
 * rebuilds it empty, so every existing record is lost.
 */
package ru.zenvevel.vib.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    // версия БД
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "data_of_measurementDb";

    public static final String TABLE_NAME = "data_of_measurement";
    public static final String KEY_ID = "_id";
    public static final String KEY_RMS = "RMS";
    public static final String KEY_FREQ1 = "Freq1";
    public static final String KEY_DX = "Dx";


    public DBHelper(Context context) {
        // конструктор суперкласса
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Because _id is an integer primary key, SQLite assigns it whenever an insert leaves it out.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // создаем БД
        String CREATE_TABLE = "create table " + TABLE_NAME + "("
                + KEY_ID + " integer primary key" + ","
                + KEY_RMS + " text" + ","
                + KEY_FREQ1 + " text" + ","
                + KEY_DX + " text" + ")";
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
}
