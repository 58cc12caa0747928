/*
 * Writes measurement records to one CSV named data.csv in the shared Documents folder and replaces
 * its previous content on each call. saveArrayToCsv picks the route by API level. From Android 10
 * it finds or creates the entry through MediaStore and writes through a content URI; below that it
 * checks storage permissions and writes a File directly. Both writers produce the same layout: two
 * header lines, then the data lines, with extra metadata lines inserted before indices 0, 1024 and
 * 2048. Failures are only logged as stack traces, and nothing is reported back to the caller.
 */
package ru.zenvevel.vib.ViB;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class CsvHelper {

    /**
     * The system delivers the result of the storage permission request to the Activity's
     * permission callback under this code.
     */
    private static final int PERMISSION_REQUEST_CODE = 1; // Код запроса разрешения

    /**
     * The three lists are indexed by block, so the caller must supply enough entries for the
     * length of data (see the writers). On older devices with missing permissions the call returns
     * without writing anything, and nothing here retries the save after the user grants them.
     */
    public static void saveArrayToCsv(Context context , String headers1 , String headers2, String[] data, ArrayList<String> dateStartRecord,  ArrayList<String> reflectionsVoltage4_20mA, ArrayList<String> coefficientsDataLogger) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Для API 29 и выше используем MediaStore API
            saveUsingMediaStore(context , headers1  , headers2, data, dateStartRecord ,reflectionsVoltage4_20mA,coefficientsDataLogger );
        } else {
            // Для API ниже 29 используем стандартную файловую систему
            if (checkAndRequestPermissions(context)) {
                saveToFileSystem(context, headers1  , headers2 , data, dateStartRecord ,reflectionsVoltage4_20mA,coefficientsDataLogger);
            }
        }
    }


    /**
     * List sizes needed follow from data.length. Up to 1024 lines need index 0 of dateStartRecord
     * and coefficientsDataLogger. From 1025 to 2048 lines, reflectionsVoltage index 1 and
     * coefficients index 1 are also needed. Above 2048 lines, dateStartRecord index 1,
     * reflectionsVoltage index 2 and coefficients index 2 are needed. Otherwise get() throws
     * IndexOutOfBoundsException, which is not caught here.
     */
    private static void saveUsingMediaStore(Context context, String headers1, String headers2, String[] data, ArrayList<String> dateStartRecord, ArrayList<String> reflectionsVoltage, ArrayList<String> coefficientsDataLogger) {
        // Check if the file already exists
        Uri fileUri = findFileInMediaStore(context, "data.csv");


        OutputStream outputStream = null;

        try {
            // Reusing an entry found by name keeps a single data.csv instead of inserting another
            // entry with the same name on every save.
            if (fileUri == null) {
                // If the file does not exist, create a new file
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, "data.csv");
                values.put(MediaStore.MediaColumns.MIME_TYPE, "text/csv");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Documents/");

                fileUri = context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
            }

            if (fileUri == null) {
                throw new IOException("Не удалось создать URI для файла");
            }

            // Mode "wt" truncates the existing content, so a shorter export leaves no trailing
            // lines from a longer previous one.
            outputStream = context.getContentResolver().openOutputStream(fileUri, "wt");
            if (outputStream == null) {
                throw new IOException("Не удалось открыть OutputStream");
            }

            StringBuilder csvContent = new StringBuilder();
            csvContent.append(headers1).append("\n"); // Headers1
            csvContent.append(headers2).append("\n"); // Headers2

            // Example with 1500 entries: header1, header2, date 0, coefficients 0, data[0..1023],
            // reflections 1, coefficients 1, data[1024..1499]. With 3000 entries, date 1 replaces
            // reflections 1 before data[1024], and reflections 2 plus coefficients 2 come before
            // data[2048].
            for (int i = 0; i < data.length; i++) {
                if (i == 0) {
                    csvContent.append(dateStartRecord.get(0)).append("\n"); // Start date
                    csvContent.append(coefficientsDataLogger.get(0)).append("\n"); // Coefficients data
                } else if (i == 1024) {
                    if (data.length <= 2048) {
                        csvContent.append(reflectionsVoltage.get(1)).append("\n"); // Reflections
                    } else {
                        csvContent.append(dateStartRecord.get(1)).append("\n"); // Start date for second block
                    }
                    csvContent.append(coefficientsDataLogger.get(1)).append("\n"); // Coefficients data
                } else if (i == 2048) {
                    csvContent.append(reflectionsVoltage.get(2)).append("\n"); // Reflections
                    csvContent.append(coefficientsDataLogger.get(2)).append("\n"); // Coefficients data
                }
                csvContent.append(data[i]).append("\n"); // Data line
            }

            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            outputStream.write(csvContent.toString().getBytes());
            outputStream.flush();
            Log.d("My", "CSV файл успешно обновлен в Documents");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Метод для поиска файла в MediaStore
    private static Uri findFileInMediaStore(Context context, String fileName) {
        // Matches on display name only, across the whole external Files collection, so the first
        // row returned wins, even one outside Documents. Try-with-resources closes the cursor, and
        // a null cursor or an empty result gives null.
        String[] projection = {MediaStore.MediaColumns._ID};
        String selection = MediaStore.MediaColumns.DISPLAY_NAME + "=?";
        String[] selectionArgs = {fileName};

        try (Cursor cursor = context.getContentResolver().query(
                MediaStore.Files.getContentUri("external"),
                projection,
                selection,
                selectionArgs,
                null)) {

            if (cursor != null && cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                long id = cursor.getLong(idIndex);
                return ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
            }
        }

        return null; // Файл не найден
    }

    /**
     * Returns true only when both storage permissions are already granted. Otherwise it starts the
     * system request for both and returns false at once. The request is asynchronous, so the
     * current save is skipped. The cast requires context to be an Activity, or it throws
     * ClassCastException.
     */
    private static boolean checkAndRequestPermissions(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, PERMISSION_REQUEST_CODE);
            return false;
        }
        return true;
    }

    /**
     * Produces the same line layout as saveUsingMediaStore, with the same list-size requirements.
     * The path is fixed to data.csv in the public Documents directory, and a missing directory
     * makes FileWriter throw an IOException that is only logged.
     */
    private static void saveToFileSystem(Context context, String headers1, String headers2, String[] data, ArrayList<String> dateStartRecord, ArrayList<String> reflectionsVoltage4_20mA, ArrayList<String> coefficientsDataLogger) {
        File csvFile = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "data.csv"
        );
        FileWriter fileWriter = null;

        try {
            fileWriter = new FileWriter(csvFile, false); // Если false, то перезаписываем файл

            fileWriter.append(headers1).append("\n"); // Записываем название колонок
            fileWriter.append(headers2).append("\n"); // Записываем название колонок

            // Добавляем данные из массива
            for (int i = 0; i < data.length; i++) {
                // Проверяем условия и добавляем соответствующие строки
                if (i == 0) {
                    // Добавляем dateStartRecord[0] перед первым значением
                    fileWriter.append(dateStartRecord.get(0)).append("\n");
                    // Добавляем coefficientsDataLogger[0] перед первым значением
                    fileWriter.append(coefficientsDataLogger.get(0)).append("\n");
                }
                else if (i == 1024) {
                    if (data.length <= 2048) {
                        // Если длина массива меньше 2048, добавляем reflectionsVoltage4_20mA[1] вместо dateStartRecord[1]

                        fileWriter.append(reflectionsVoltage4_20mA.get(1)).append("\n");
                    } else {
                        // Иначе добавляем dateStartRecord[1]
                        fileWriter.append(dateStartRecord.get(1)).append("\n");

                    }
                    fileWriter.append(coefficientsDataLogger.get(1)).append("\n");
                }
                else if (i == 2048) {
                    // Добавляем reflectionsVoltage4_20mA[2] и coefficientsDataLogger[2] перед третьим значением
                    fileWriter.append(reflectionsVoltage4_20mA.get(2)).append("\n");
                    fileWriter.append(coefficientsDataLogger.get(2)).append("\n");
                }

                // Добавляем текущее значение из массива data
                fileWriter.append(String.valueOf(data[i])).append("\n");
            }

            fileWriter.flush(); // Сбрасываем буфер
            Log.d("My", "CSV файл успешно обновлен: " + csvFile.getAbsolutePath());

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Закрываем FileWriter в любом случае
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
