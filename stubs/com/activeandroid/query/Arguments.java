// Part of the ActiveAndroid replacement (no registry serves ActiveAndroid): the values a query
// binds to its "?" marks, booleans as 1 and 0.
package com.activeandroid.query;

import java.util.ArrayList;
import java.util.List;

final class Arguments {

    private final List<Object> values = new ArrayList<>();

    void add(Object... args) {
        for (Object arg : args) {
            values.add(arg instanceof Boolean ? ((Boolean) arg ? 1 : 0) : arg);
        }
    }

    Object[] toArray() {
        return values.toArray();
    }

    String[] toStrings() {
        String[] strings = new String[values.size()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = values.get(i) == null ? null : values.get(i).toString();
        }
        return strings;
    }
}
