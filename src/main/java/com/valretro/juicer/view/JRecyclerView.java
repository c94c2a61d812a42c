/*
 * A RecyclerView set up from XML attributes: linear or grid layout, orientation, span count, an
 * optional divider, and whether items can be dragged. Items are JSON objects tagged with a view
 * type from their layout id. The type map is shared with the RecyclerAdapter built here. When
 * dragging is on, DragCallback reorders the adapter's own item list on long-press drags, and a
 * DragListener can replace the default highlight. getViewData reads back items in their current
 * order.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.res.ContentIds;
import app.res.StyleableIds;

import app.ui.DividerDecoration;

public class JRecyclerView extends RecyclerView {

    /**
     * 1 selects a linear layout; any other value selects a grid.
     */
    private int layoutType = 1;
    /**
     * 1 means vertical and any other value horizontal; it is read only for the linear layout.
     */
    private int orientation = 1;
    /**
     * Used only by the grid layout.
     */
    private int spanCount = 1;
    private RecyclerAdapter adapter;
    private Map<Integer, Integer> itemTypes = new HashMap<>();

    private String dividerColor; // 分隔线颜色
    private int dividerHeight; // 分隔线高度
    private boolean draggable = false; // 条目是否可拖动

    private DragCallback dragCallback;

    public JRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.RECYCLER_VIEW_ATTRS);

            int count = typedArray.getIndexCount();
            int index;
            for (int i = 0; i < count; i++) {
                index = typedArray.getIndex(i);
                if (index == StyleableIds.RECYCLER_VIEW_DIVIDER_COLOR) {
                    dividerColor = typedArray.getString(index);
                } else if (index == StyleableIds.RECYCLER_VIEW_DIVIDER_HEIGHT) {
                    dividerHeight = typedArray.getDimensionPixelSize(index, 0);
                } else if (index == StyleableIds.RECYCLER_VIEW_DRAGGABLE) {
                    draggable = typedArray.getBoolean(index, false);
                } else if (index == StyleableIds.RECYCLER_VIEW_LAYOUT_TYPE) {
                    layoutType = typedArray.getInt(index, 1);
                } else if (index == StyleableIds.RECYCLER_VIEW_SPAN_COUNT) {
                    spanCount = typedArray.getInt(index, 1);
                } else if (index == StyleableIds.RECYCLER_VIEW_ORIENTATION) {
                    orientation = typedArray.getInt(index, 1);
                }
            }
            typedArray.recycle();

            // The adapter gets the same map that getItemType fills, so types added later are
            // visible to it.
            adapter = new RecyclerAdapter(itemTypes);
            setAdapter(adapter);

            // The orientation is also stored on the adapter, which getMovementFlags reads to pick
            // the drag directions.
            if (layoutType == 1) {
                if (orientation == 1) {
                    setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
                    adapter.setLayoutMode(RecyclerView.VERTICAL);
                } else {
                    setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
                    adapter.setLayoutMode(RecyclerView.HORIZONTAL);
                }
            } else {
                // A grid ignores orientation, and the adapter's layout mode is not set for it.
                setLayoutManager(new GridLayoutManager(context, this.spanCount));
            }

            // A divider is added only for a positive height. It is always drawn vertically, with
            // its color string parsed by Color.parseColor.
            if (this.dividerHeight > 0) {
                addItemDecoration(new DividerDecoration(getContext(), RecyclerView.VERTICAL, this.dividerHeight, Color.parseColor(dividerColor)));
            }

            // Nested scrolling is turned off.
            setNestedScrollingEnabled(false);
            setItemAnimator(new DefaultItemAnimator());

            // Without the draggable attribute, no callback or ItemTouchHelper exists, so drag
            // listeners and setLastDraggable have nothing to act on.
            if (draggable) {
                dragCallback = new DragCallback(getContext(), adapter);
                ItemTouchHelper itemTouchHelper = new ItemTouchHelper(dragCallback);
                itemTouchHelper.attachToRecyclerView(this);
            }
        }
    }

    /**
     * Types are given in order of first use: the first layout gets 0 and the next new one gets 1.
     * Unlike JListView, there is no upper limit and no synchronization.
     */
    private int getItemType(int layoutId) {
        Integer itemType = itemTypes.get(layoutId);
        if (itemType == null) {
            itemType = itemTypes.size();
            itemTypes.put(layoutId, itemType);
        }
        return itemType;
    }

    public void addItem(JSONObject item, int layoutId, boolean notify) {
        getAdapter().addItem(createItem(item, layoutId), notify);
    }

    /**
     * Adds without notifying, then refreshes once at the end when notify is true.
     */
    public void addItems(JSONArray items, int layoutId, boolean notify) {
        for (int i = 0; i < items.size(); i++) {
            addItem(items.getJSONObject(i), layoutId, false);
        }
        if (notify) {
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Only the type is stored on the item; the layout id remains only as the key in itemTypes.
     */
    protected RecyclerItem createItem(JSONObject item, int layoutId) {
        RecyclerItem listItem = new RecyclerItem();
        listItem.viewType = getItemType(layoutId);
        listItem.data = item;
        return listItem;
    }

    @Override
    public RecyclerAdapter getAdapter() {
        return adapter;
    }

    /**
     * @return 实际显示的列表数据集
     */
    public JSONArray getViewData() {
        // The item count is used only as the starting capacity. Items are copied in adapter order,
        // so drag reordering shows up here.
        int size = adapter.getItemCount();
        JSONArray viewdata = new JSONArray(size);
        for (RecyclerItem item : adapter.getItems()) {
            viewdata.add(item.data);
        }
        return viewdata;
    }

    public void setDragListener(DragListener dragListener) {
        if (dragCallback != null) {
            dragCallback.setDragListener(dragListener);
        }
    }

    /**
     * Valid only on lists built with the draggable attribute, since dragCallback is created only
     * then.
     */
    public void setLastDraggable(boolean draggable) {
        dragCallback.setDraggable(draggable);
    }

    public void setOnListClickListener(ItemClickListener itemClickListener) {
        this.adapter.itemListener = itemClickListener;
    }

    public static abstract class ItemClickListener {

        public abstract void onPartClick(View realView, JSONObject item, int position);

        public void onPartLongClick(View realView, JSONObject item, int position) {
        }

        public abstract void onItemClick(View view, JSONObject item, int position);

        public void onItemLongClick(View view, JSONObject item, int position) {}
    }

    public static class RecyclerItem {
        public int viewType; // 当前模型的 Item 类型
        public JSONObject data;
    }

    public interface DragListener {
        void clearView(View realView); // 关闭拖拽
        void onDragStart(View realView); // 启动拖拽
    }

    /**
     * Connects ItemTouchHelper to the adapter. It allows drag directions from the layout, moves
     * entries in the adapter's list, and handles highlight and reset at the start and end of a
     * drag.
     */
    public static class DragCallback extends ItemTouchHelper.Callback {

        private Context context;
        private RecyclerAdapter adapter;
        private DragListener dragListener;
        /**
         * When false, the last item is pinned: it cannot be picked up, and other items are not
         * moved onto its position.
         */
        private boolean draggable = true;

        public DragCallback(Context context, RecyclerAdapter adapter) {
            this.context = context;
            this.adapter = adapter;
        }

        public void setDragListener(DragListener dragListener) {
            this.dragListener = dragListener;
        }

        public void setDraggable(boolean draggable) {
            this.draggable = draggable;
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // After a drag or release, the listener restores the row, or the background is cleared
            // to transparent. A full refresh then rebinds every row for its new position.
            super.clearView(recyclerView, viewHolder);
            if (dragListener != null) {
                dragListener.clearView(viewHolder.itemView);
            } else {
                viewHolder.itemView.setBackgroundColor(0);
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Returning 0 gives the pinned last item no movement at all.
            if (!draggable && viewHolder.getAdapterPosition() == adapter.getItemCount() - 1) {
                return 0;
            }

            int dragFlags = 0;
            // A grid allows dragging in all four directions; a linear list allows only the two
            // along its layout mode.
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            } else {
                if (adapter.getLayoutMode() == RecyclerView.VERTICAL) {
                    dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                } else {
                    dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                }
            }

            // Swipe directions are reported for linear lists, but isItemViewSwipeEnabled returns
            // false, so a swipe never starts and onSwiped stays empty.
            int swipeFlags = recyclerView.getLayoutManager() instanceof GridLayoutManager
                    ? 0 : ItemTouchHelper.START | ItemTouchHelper.END;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // A drag starts on long press, without any handle view.
            return true;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();

            // Returning true without moving tells the helper the move succeeded while the last
            // item stays in place.
            if (!draggable && toPosition == adapter.getItemCount() - 1) {
                return true;
            }

            // Moves the item one step at a time by adjacent swaps. From 1 to 4, the swaps are
            // (1,2), (2,3), (3,4): the item ends at 4 and the items formerly at 2 through 4 shift
            // back by one.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(adapter.getItems(), i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(adapter.getItems(), i, i - 1);
                }
            }
            // One move notification animates the single item moving rather than every swap.
            adapter.notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // Any non-idle state marks a drag start, since swipes are disabled.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                if (dragListener != null) {
                    dragListener.onDragStart(viewHolder.itemView);
                } else {
                    // 设置拖拽时的背景色
                    viewHolder.itemView.setBackgroundColor(context.getResources().getColor(ContentIds.DRAG_HIGHLIGHT_COLOR));
                }
            }
            // The highlight is applied before the helper's own selection handling.
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
        }
    }
}
