/*
 * Keeps string values under keys in one database table, with boolean and long helpers that convert
 * to and from text. A read fetches the single row for the key. A write deletes every row for the
 * key and then inserts a fresh one.
 */
package com.valretro.common.util;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import app.util.LockedDatabase;

/**
 * Small key-value store kept in the app's database, so it needs no Context: it is ready once
 * BaseApplication has initialised LockedDatabase. Values are stored as text.
 */
public final class KeyValueUtil {

    @Table(name = "t_key_value")
    public static final class Item extends Model {
        @Column(name = "name", index = true)
        public String name;
        @Column(name = "value")
        public String value;
    }

    public static String getString(String key, String defaultValue) {
        Item item = LockedDatabase.selectSingle(new Select().from(Item.class).where("name=?", key));
        // A stored null value is returned as null, not as the default.
        return item == null ? defaultValue : item.value;
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key, null);
        // Any stored text other than "true", ignoring case, reads as false.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public static long getLong(String key, long defaultValue) {
        String value = getString(key, null);
        // Stored text that isn't a whole number makes this throw NumberFormatException.
        return value == null ? defaultValue : Long.parseLong(value);
    }

    /**
     * Synchronized so two puts through this class can't interleave their delete and insert and
     * leave two rows for one key.
     */
    public static synchronized void put(String key, String value) {
        LockedDatabase.delete(new Delete().from(Item.class).where("name=?", key));
        Item item = new Item();
        item.name = key;
        item.value = value;
        LockedDatabase.insert(item);
    }

    public static void put(String key, boolean value) {
        put(key, String.valueOf(value));
    }

    public static void put(String key, long value) {
        put(key, String.valueOf(value));
    }
}
