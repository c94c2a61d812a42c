/*
 * Backs JListView: it inflates each row from its item's layout and binds the item's JSON to every
 * ConfigurableView in the row. It wires click and long-click handlers on the parts that ask for
 * them, then reports each render and part click to the owning list's listeners. View types and the
 * type count come from JListView, so both classes must agree on them.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import binding.BaseListAdapter;
import binding.ConfigurableView;
import binding.ViewBinder;
import binding.ViewCollector;

public class JListAdapter extends BaseListAdapter<JListView.ListItem> implements View.OnClickListener, View.OnLongClickListener {

    private JListView listView;

    public JListAdapter(Context context, JListView listView) {
        super(context);
        this.listView = listView;
    }

    @Override
    public int getItemViewType(int position) {
        // With one type, every row reports 0. Otherwise the row uses the type JListView assigned
        // from its layout id, which getItemType keeps below viewTypeCount.
        return getViewTypeCount() == 1 ? 0 : getItem(position).viewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JListView.ListItem listItem = getItem(position);
        View view = null;
        List<ConfigurableView> configViews = null;
        boolean isFirstRender = false;
        if (convertView == null) {
            configViews = new ArrayList<>();
            view = inflater.inflate(listItem.layoutId, null);
            // The config views are collected once, when the row is inflated. Only parts flagged
            // listPartClick or listPartLongClick get this adapter as their listener.
            configViews.addAll(ViewCollector.collectConfigViews(view));
            for (ConfigurableView configView : configViews) {
                if (configView.getConfig().listPartClick) {
                    ((View) configView).setOnClickListener(this);
                }
                if (configView.getConfig().listPartLongClick) {
                    ((View) configView).setOnLongClickListener(this);
                }
            }
            // The collected list is stored on the row, so a recycled row skips collecting and
            // wiring again.
            view.setTag(configViews);
            isFirstRender = true;
        } else {
            view = convertView;
            // A recycled row carries the list stored when it was first inflated.
            configViews = (List<ConfigurableView>) view.getTag();
        }
        // Every render rebinds all parts with this item's data and re-stamps clickable parts with
        // the current position, because a recycled row may now stand for a different item.
        for (ConfigurableView configView : configViews) {
            ViewBinder.bind(configView, listItem.data);
            if (configView.getConfig().listPartClick) {
                ((View) configView).setTag(position);
            }
            if (configView.getConfig().listPartLongClick) {
                ((View) configView).setTag(position);
            }
        }

        // 通知渲染监听
        if (listView.renderListener != null) {
            // isFirstRender is true only when the row was just inflated, not when a recycled row
            // is rebound.
            listView.renderListener.onRender(view, position, isFirstRender);
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return listView.viewTypeCount;
    }

    @Override
    public void onClick(View v) {
        // The position is the one stamped in getView, so it names the item the row currently
        // shows.
        int position = (int) v.getTag();
        if (listView.listClickListener != null) {
            JListView.ListItem listItem = getItem(position);
            if (listItem != null) {
                listView.listClickListener.onViewClick(v, listItem.data, position);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int position = (int) v.getTag();
        if (listView.listClickListener != null) {
            JListView.ListItem listItem = getItem(position);
            if (listItem != null) {
                listView.listClickListener.onViewLongClick(v, listItem.data, position);
            }
        }
        // Returning false leaves the long press unconsumed.
        return false;
    }
}
