package app.ui2;

import java.util.List;

public final class SingleItemLists {
    /**
     * Returns an unmodifiable one-element list. A null obj throws NullPointerException.
     */
    public static List singletonList(Object obj) {
        return ImmutableLists.unmodifiableList(new Object[]{obj});
    }
}
