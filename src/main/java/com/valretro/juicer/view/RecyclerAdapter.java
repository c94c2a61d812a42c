/*
 * Feeds a RecyclerView from a list of RecyclerItem entries, each carrying a view type and the data
 * bound into its row. onCreateViewHolder finds the layout resource mapped to the requested view
 * type, inflates it and registers this adapter as click and long-click listener. It does so on the
 * row and on child views configured for part clicks. onBindViewHolder binds item data into each
 * ConfigurableView and stores the row's position as its tag, and part-clickable children get the
 * row view as their tag. The click handlers read these tags back to find the item and report it to
 * itemListener.
 */
package com.valretro.juicer.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.ListItemHolder;
import binding.ConfigurableView;
import binding.ViewBinder;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 列表适配器
 */
public class RecyclerAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {
    /**
     * LinkedList, so each get(position) during binding walks the list. Its order must match the
     * adapter positions RecyclerView uses.
     */
    private List<JRecyclerView.RecyclerItem> items;  // 当前项列表
    /**
     * Keys are layout resource ids and values are view types; onCreateViewHolder searches it by
     * value.
     */
    private Map<Integer, Integer> viewTypes;  // 布局资源和viewType的映射表
    protected JRecyclerView.ItemClickListener itemListener;  // 条目监听器
    private int layoutMode = LinearLayout.VERTICAL;  // 列表布局方向

    public RecyclerAdapter(Map<Integer, Integer> viewTypes) {
        this.items = new LinkedList<>();
        this.viewTypes = viewTypes;
    }

    /**
     * With append false nothing is notified, so the caller must notify after changing the list,
     * for example with notifyDataSetChanged. With append true only the new last item is reported:
     * adding to 3 items gives notifyItemInserted(3) and notifyItemRangeChanged(3, 1).
     */
    public void addItem(JRecyclerView.RecyclerItem item, boolean append) {
        items.add(item);
        if (append) {
            int pos = items.size() - 1;
            notifyItemInserted(pos);
            notifyItemRangeChanged(pos, items.size() - pos);
        }
    }

    public void clearItems(boolean notify) {
        items.clear();
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public List<JRecyclerView.RecyclerItem> getItems() {
        return items;
    }

    public int getLayoutMode() {
        return layoutMode;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void removeItem(int pos, boolean notify) {
        items.remove(pos);
        if (notify) {
            notifyItemRemoved(pos);
            // Later rows are rebound so their position tags shift down. Removing pos 1 of 5 leaves
            // 4 items and rebinds positions 1 to 3; removing the last item skips this step.
            if (pos != items.size()) {
                notifyItemRangeChanged(pos, items.size() - pos);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    public void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // 绑定数据
        ListItemHolder itemHolder = (ListItemHolder) holder;
        // The position tag set on the row below is how the click handlers find the item, so it
        // goes stale if items move without a rebind.
        JRecyclerView.RecyclerItem item = items.get(position);

        // 设置条目位置作为tag
        itemHolder.getView().setTag(position);

        // 更新子视图内容
        for (ConfigurableView cv : itemHolder.getItems()) {
            // Part-clickable children get the row view as their tag, so a click on them can reach
            // the row's position tag.
            ViewBinder.bind(cv, item.data);

            // 可点击或可长按的子视图以条目视图作为tag
            if (cv.getConfig().listPartClick || cv.getConfig().listPartLongClick) {
                ((View) cv).setTag(itemHolder.getView());
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (itemListener != null) {
            Object tag = v.getTag();
            if (tag != null) {
                // An Integer tag means the row itself was clicked. Any other tag is the row view
                // set on a part-clickable child in onBindViewHolder.
                if (tag instanceof Integer) {
                    // 条目点击事件
                    int pos = (int) tag;
                    int size = getItems().size();
                    // Ignores a position tag that is beyond the current list, such as one left
                    // from before items were removed.
                    if (size > pos) {
                        JRecyclerView.RecyclerItem item = getItems().get(pos);
                        itemListener.onItemClick(v, item.data, pos);
                    }
                } else {
                    // 子视图点击事件
                    View view = (View) tag;
                    int pos = (int) view.getTag();
                    int size = getItems().size();
                    if (size > pos) {
                        JRecyclerView.RecyclerItem item = getItems().get(pos);
                        itemListener.onPartClick(v, item.data, pos);
                    }
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        for (int resId : viewTypes.keySet()) {
            if (viewTypes.get(resId) == viewType) {
                // 加载xml布局资源
                LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
                // Inflating without a parent drops the root's XML layout params, so they are set
                // explicitly below.
                View itemView = inflater.inflate(resId, null);

                // 垂直布局时宽度为match_parent
                LinearLayout.LayoutParams lp;
                // Vertical lists stretch rows to full width; every other layout mode wraps both
                // dimensions.
                if (layoutMode == LinearLayout.VERTICAL) {
                    lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                itemView.setLayoutParams(lp);

                // 创建视图容器
                ListItemHolder holder = new ListItemHolder(itemView);

                // 设置事件处理器
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
                for (ConfigurableView cv : holder.getItems()) {
                    if (cv.getConfig().listPartClick) {
                        ((View) cv).setOnClickListener(this);
                    }
                    if (cv.getConfig().listPartLongClick) {
                        ((View) cv).setOnLongClickListener(this);
                    }
                }

                return holder;
            }
        }

        // Reached when viewTypes has no entry whose value is viewType, for example an item with an
        // unregistered view type.
        throw new RuntimeException("viewType=" + viewType + "不存在");
    }
    @Override
    public boolean onLongClick(View v) {
        if (itemListener != null) {
            Object tag = v.getTag();
            if (tag != null) {
                if (tag instanceof Integer) {
                    // 条目长按事件
                    int pos = (int) tag;
                    JRecyclerView.RecyclerItem item = getItems().get(pos);
                    itemListener.onItemLongClick(v, item.data, pos);
                } else {
                    // 子视图长按事件
                    View view = (View) tag;
                    int pos = (int) view.getTag();
                    JRecyclerView.RecyclerItem item = getItems().get(pos);
                    itemListener.onPartLongClick(v, item.data, pos);
                }
            }
        }
        // Returning false leaves the long press unconsumed, so the view's click handling can still
        // run when the touch ends.
        return false;
    }
}
