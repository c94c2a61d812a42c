/*
 * Row holder for a RecyclerView that collects the configurable child views of its item view once,
 * at construction, so binding code can reuse the list on each bind instead of walking the view
 * tree again.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import binding.ConfigurableView;
import binding.ViewCollector;

public class ListItemHolder extends RecyclerView.ViewHolder {
    private View view;
    private List<ConfigurableView> items;

    public ListItemHolder(View itemView) {
        super(itemView);
        this.view = itemView;
        this.items = ViewCollector.collectConfigViews(itemView);
    }

    public View getView() {
        return view;
    }

    public List<ConfigurableView> getItems() {
        return items;
    }

}
