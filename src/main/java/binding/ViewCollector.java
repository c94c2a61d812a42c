/*
 * Flattens a view tree into a list of its configurable views in depth-first order, each parent
 * before its children. Plain view groups are always descended into, but a configurable group is
 * entered only when its own config allows it, which keeps that group's subtree out of binding.
 */
package binding;

import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.List;

public final class ViewCollector {

    public static List<ConfigurableView> collectConfigViews(View viewTree) {
        List<ConfigurableView> views = new LinkedList<>();
        collectInto(viewTree, views);
        return views;
    }

    private static void collectInto(View view, List<ConfigurableView> result) {
        boolean isConfigurable = view instanceof ConfigurableView;
        if (isConfigurable) {
            result.add((ConfigurableView) view);
        }
        boolean traverseChildren;
        if (view instanceof ViewGroup) {
            traverseChildren = true;
            if (isConfigurable) {
                // traverseChildren defaults to false in ViewConfig, so a configurable container
                // hides its children unless that flag is set.
                traverseChildren = ((ConfigurableView) view).getConfig().traverseChildren;
            }
            if (traverseChildren) {
                ViewGroup parent = (ViewGroup) view;
                int childCount = parent.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = parent.getChildAt(i);
                    collectInto(child, result);
                }
            }
        }
    }
}
