// Replacement for ActiveAndroid's From (no registry serves ActiveAndroid): the table part of a
// SELECT or DELETE, with its where clause, order and limit; values are bound to "?" marks.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From {

    private final Class<? extends Model> table;
    private final boolean delete;
    private final Arguments arguments = new Arguments();
    private String where;
    private String orderBy;
    private Integer limit;

    From(Class<? extends Model> table, boolean delete) {
        this.table = table;
        this.delete = delete;
    }

    public From where(String where, Object... args) {
        this.where = this.where == null ? where : "(" + this.where + ") AND (" + where + ")";
        arguments.add(args);
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        this.limit = limit;
        return this;
    }

    public String toSql() {
        StringBuilder sql = new StringBuilder(delete ? "DELETE FROM " : "SELECT * FROM ")
                .append(ActiveAndroid.tableName(table));
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        return sql.toString();
    }

    public String[] getArguments() {
        return arguments.toStrings();
    }

    /** Runs the statement: a SELECT returns its rows, a DELETE returns null. */
    public <T extends Model> List<T> execute() {
        if (delete) {
            ActiveAndroid.getDatabase().execSQL(toSql(), arguments.toArray());
            return null;
        }
        List<T> list = new ArrayList<>();
        // ActiveAndroid itself passes these values to rawQuery as strings, not with their own
        // types.
        Object[] args = arguments.toArray();
        // Each value is bound with its own type (null as NULL), as execSQL binds them.
        try (Cursor cursor = ActiveAndroid.getDatabase().rawQueryWithFactory((db, driver, editTable, query) -> {
            for (int i = 0; i < args.length; i++) {
                DatabaseUtils.bindObjectToProgram(query, i + 1, args[i]);
            }
            return new SQLiteCursor(driver, editTable, query);
        }, toSql(), null, null)) {
            while (cursor.moveToNext()) {
                list.add((T) Model.load(table, cursor));
            }
        }
        return list;
    }

    public <T extends Model> T executeSingle() {
        limit(1);
        List<T> list = execute();
        return list.isEmpty() ? null : list.get(0);
    }
}
