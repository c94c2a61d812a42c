/*
 * A ListView that owns a JListAdapter and fills it with JSON items, each paired with the layout
 * resource used to render it. createItem turns each distinct layout id into a view type, in order
 * of first use, and refuses more types than the viewTypeCount attribute allows. Row clicks and
 * long clicks, and clicks on flagged parts inside rows, all go to one ListClickListener. The
 * adapter reads renderListener, listClickListener and viewTypeCount straight from this class.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.res.StyleableIds;

public class JListView extends ListView {

    protected OnRenderListener renderListener;
    protected ListClickListener listClickListener;
    /**
     * The default of 1 means every item is type 0; a layout with several item layouts must raise
     * it in XML.
     */
    protected int viewTypeCount = 1;
    private JListAdapter adapter;
    /**
     * Maps a layout id to its view type; entries are added only by getItemType.
     */
    private Map<Integer, Integer> itemTypes = new ConcurrentHashMap<>();

    public JListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.LIST_VIEW_ATTRS);
            int count = typedArray.getIndexCount();
            int index;
            for (int i = 0; i < count; i++) {
                index = typedArray.getIndex(i);
                if (index == StyleableIds.LIST_VIEW_VIEW_TYPE_COUNT) {
                    // Read before the adapter is created, because the adapter reports this count
                    // to the ListView.
                    viewTypeCount = typedArray.getInt(index, 1);
                }
            }
            typedArray.recycle();

            adapter = new JListAdapter(context, this);
            setAdapter(adapter);
            setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (listClickListener != null) {
                        // The raw position counts header views, so they are subtracted to index
                        // the adapter. The listener still gets the raw position.
                        JListView.ListItem listItem = adapter.getItem(position - getHeaderViewsCount());
                        listClickListener.onItemClick(view, listItem.data, position);
                    }
                }
            });
            setOnItemLongClickListener(new OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Returning true consumes the long press.
                    performLongClick();
                    if (listClickListener != null) {
                        JListView.ListItem listItem = adapter.getItem(position - getHeaderViewsCount());
                        listClickListener.onItemLongClick(view, listItem.data, position);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Types are handed out in order of first use. For example, the first layout gets 0 and the
     * second gets 1. With viewTypeCount 2, a third distinct layout gets 2 and throws. Its entry is
     * stored before the check, so that layout keeps throwing on later calls.
     */
    private synchronized int getItemType(int layoutId) {
        Integer itemType = itemTypes.get(layoutId);
        if (itemType == null) {
            itemType = itemTypes.size();
            itemTypes.put(layoutId, itemType);
        }
        if (itemType >= viewTypeCount) {
            throw new RuntimeException("JListView itemType类型超过" + viewTypeCount);
        }
        return itemType;
    }

    public void addItem(JSONObject item, int layoutId, boolean notify) {
        getAdapter().add(createItem(item, layoutId), notify);
    }

    /**
     * Each item is added without notifying, so with notify true the adapter refreshes once after
     * the whole array.
     */
    public void addItems(JSONArray items, int layoutId, boolean notify) {
        for (int i = 0; i < items.size(); i++) {
            addItem(items.getJSONObject(i), layoutId, false);
        }
        if (notify) {
            getAdapter().notifyDataSetChanged();
        }
    }

    protected ListItem createItem(JSONObject item, int layoutId) {
        ListItem listItem = new ListItem();
        listItem.layoutId = layoutId;
        listItem.viewType = getItemType(layoutId);
        listItem.data = item;
        return listItem;
    }

    @Override
    public JListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Estimates the scroll offset as the pixels of the first visible child hidden above the top,
     * plus the rows above it times that child's height. For example, first visible 3, top -20 and
     * height 100 give 20 + 300 = 320. The result is exact only when rows share one height, and an
     * empty list gives 0.
     */
    public int getScrollHeight() {
        View c = getChildAt(0);
        if (c == null) {
            return 0;
        }
        int firstVisiblePosition = getFirstVisiblePosition();
        int top = -c.getTop();
        return top + firstVisiblePosition * c.getHeight();
    }

    public void setOnListClickListener(ListClickListener listClickListener) {
        this.listClickListener = listClickListener;
    }

    public void setOnRenderListener(OnRenderListener renderListener) {
        this.renderListener = renderListener;
    }

    public static abstract class ListClickListener {

        /**
         * 点击 ListView 的子项的回调
         */
        public abstract void onItemClick(View view, JSONObject item, int position);

        /**
         * 长按 ListView 的子项的回调
         */
        public void onItemLongClick(View view, JSONObject item, int position) {
        }

        /**
         * 点击 ListView 的子项中配置了点击监听的 View 的回调
         */
        public void onViewClick(View view, JSONObject item, int position) {
        }

        /**
         * 长按 ListView 的子项中配置了长按监听的 View 的回调
         */
        public void onViewLongClick(View view, JSONObject item, int position) {
        }
    }

    /**
     * 列表项的 View 数据初始化时的回调
     */
    public interface OnRenderListener {
        void onRender(View view, int position, boolean isFirstRender);
    }

    /**
     * layoutId chooses the layout inflated for a new row, viewType chooses the recycling pool, and
     * data is what gets bound.
     */
    public static class ListItem {
        public int viewType;
        public int layoutId;
        public JSONObject data;
    }
}
