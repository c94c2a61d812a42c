// Replacement for ActiveAndroid's Set (no registry serves ActiveAndroid): the SET and WHERE parts
// of an UPDATE; values are bound to "?" marks.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

public final class Set {

    private final Class<? extends Model> table;
    private final String set;
    private final Arguments arguments = new Arguments();
    private String where;

    Set(Class<? extends Model> table, String set, Object... args) {
        this.table = table;
        this.set = set;
        arguments.add(args);
    }

    public Set where(String where, Object... args) {
        this.where = this.where == null ? where : "(" + this.where + ") AND (" + where + ")";
        arguments.add(args);
        return this;
    }

    public String toSql() {
        return "UPDATE " + ActiveAndroid.tableName(table) + " SET " + set + (where == null ? "" : " WHERE " + where);
    }

    public String[] getArguments() {
        return arguments.toStrings();
    }

    public void execute() {
        // ActiveAndroid itself passes these values as strings.
        ActiveAndroid.getDatabase().execSQL(toSql(), arguments.toArray());
    }
}
