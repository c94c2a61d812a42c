// Replacement for ActiveAndroid (no registry serves it): opens the app's SQLite database and
// creates the tables of the models that the manifest's <meta-data android:name="AA_MODELS"> lists
// (comma-separated class names).
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class ActiveAndroid {

    private static SQLiteDatabase database;

    public static synchronized void initialize(Context context) {
        if (database != null) {
            database.close();
        }
        Bundle meta;
        try {
            meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        String name = meta == null ? null : meta.getString("AA_DB_NAME");
        database = context.openOrCreateDatabase(name == null ? "Application.db" : name, Context.MODE_PRIVATE, null);
        String models = meta == null ? null : meta.getString("AA_MODELS");
        if (models == null) {
            return;
        }
        for (String className : models.split(",")) {
            try {
                createTable(Class.forName(className.trim()));
            } catch (ClassNotFoundException e) {
                // A listed model that is not in this build keeps no table.
                Log.w("ActiveAndroid", "model not found: " + className.trim());
            }
        }
    }

    /** For the query classes: the database that initialize opened. */
    public static synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            throw new IllegalStateException("ActiveAndroid.initialize has not run");
        }
        return database;
    }

    public static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    static List<Field> columns(Class<?> type) {
        List<Field> list = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class)) {
                field.setAccessible(true);
                list.add(field);
            }
        }
        return list;
    }

    private static void createTable(Class<?> type) {
        String table = tableName(type);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(type)) {
            sql.append(", ").append(field.getAnnotation(Column.class).name()).append(' ').append(sqlType(field.getType()));
        }
        database.execSQL(sql.append(')').toString());
        for (Field field : columns(type)) {
            Column column = field.getAnnotation(Column.class);
            if (column.index()) {
                database.execSQL("CREATE INDEX IF NOT EXISTS index_" + table + "_" + column.name()
                        + " ON " + table + " (" + column.name() + ")");
            }
        }
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        return "INTEGER";
    }
}
