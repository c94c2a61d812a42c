/*
 * Copies an array into a new ArrayList, throwing NullPointerException on any null element, and
 * returns a read-only view of that copy.
 */
package app.ui2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class ImmutableLists {
    public static List unmodifiableList(Object[] items) {
        ArrayList copy = new ArrayList(items.length);
        for (Object item : items) {
            copy.add(Objects.requireNonNull(item));
        }
        return Collections.unmodifiableList(copy);
    }
}
