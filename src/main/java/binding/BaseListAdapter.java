/*
 * Base for list adapters whose rows live in a list owned by the adapter, with subclasses building
 * row views through the inflater taken from the context. add and clear change that list and
 * refresh the attached list view only when autonotify is true, so several changes can be batched
 * before a single notifyDataSetChanged call.
 */
package binding;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.LinkedList;
import java.util.List;

public abstract class BaseListAdapter<E> extends BaseAdapter{

    protected Context context;
    protected LayoutInflater inflater;
    protected List<E> items;

    public BaseListAdapter(Context context) {
        this.context = context;
        this.items = new LinkedList<E>();
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void add(E item,boolean autonotify){
        this.items.add(item);
        if(autonotify){
            notifyDataSetChanged();
        }
    }

    public void clear(boolean autonotify){
        this.items.clear();
        if(autonotify){
            notifyDataSetChanged();
        }
    }

    public List<E> getItems(){
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public E getItem(int position) {
        if(items.size() > position){
            return items.get(position);
        }else{
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id follows a row's place in the list rather than the row
        // itself.
        return position;
    }
}
