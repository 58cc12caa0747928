package ru.zenvevel.vib.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.zenvevel.vib.enums.FindTypes;
import ru.zenvevel.vib.enums.SortTypes;

/**
 * Store for the chosen sort and search mode. A version bump drops the table and resets both.
 */
public class DBHelperSortAndFindSettings extends SQLiteOpenHelper {
    // версия БД
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "data_of_sort_and_find";

    public static final String TABLE_NAME = "data_of_find_and_sort";
    public static final String KEY_ID = "_id";
    public static final String SORT_TYPE = "Sort";
    public static final String SEARCH_TYPE = "Search";

    public DBHelperSortAndFindSettings(Context context) {
        // конструктор суперкласса
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // создаем БД
        String CREATE_TABLE = "create table " + TABLE_NAME + "("
                + KEY_ID + " integer primary key" + ","
                + SORT_TYPE + " text" + ","
                + SEARCH_TYPE + " text" + ")";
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
     * Read-only open never creates the file; any open failure is treated as "does not exist".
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
     * Update first, insert only if no row has this id. String.valueOf on a null enum stores the
     * text "null", not SQL NULL.
     */
    public static void updateOrInsertSortAndSearchSettings(SQLiteDatabase db, int id, SortTypes sortTypes, FindTypes findTypes) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, id); // используем переданный id
        values.put(SORT_TYPE, String.valueOf(sortTypes));
        values.put(SEARCH_TYPE, String.valueOf(findTypes));

        // Проверяем существует ли запись с заданным id
        int rowsAffected = db.update(TABLE_NAME, values, KEY_ID + " = ?", new String[]{String.valueOf(id)});

        // Если ни одна строка не была обновлена (то есть записи с id нет), вставляем новую запись
        if (rowsAffected == 0) {
            // The values include _id, so the inserted row takes the caller's id and a later call
            // with the same id updates it.
            db.insert(TABLE_NAME, null, values);
        }
    }
}
