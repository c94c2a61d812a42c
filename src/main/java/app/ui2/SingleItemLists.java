package app.ui2;

import java.util.List;

public final class SingleItemLists {
    /**
     * Returns an unmodifiable one-element list. A null item throws NullPointerException.
     */
    public static List singletonList(Object item) {
        return ImmutableLists.unmodifiableList(new Object[]{item});
    }
}
