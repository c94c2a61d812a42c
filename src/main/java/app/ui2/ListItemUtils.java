package app.ui2;

import com.valretro.juicer.view.JListView;

import java.util.LinkedList;
import java.util.List;

/**
 * Helpers for JListView rows.
 */
final class ListItemUtils {
    static List<JListView.ListItem> toList(JListView.ListItem item) {
        List<JListView.ListItem> items = new LinkedList<>();
        items.add(item);
        return items;
    }
}
