/*
 * Keeps a view tree and a fastjson JSONObject in step. Construction walks the tree once, stores
 * this binder in each configurable view's config, and indexes views by the path they display, the
 * path controlling their visibility and the path controlling their enabled state. setData rebinds
 * every configurable view from a whole object, while setValue writes one path and refreshes only
 * views indexed under it. Clicks are routed by reflection to the host object, so they do nothing
 * until setHost gets a non-null host.
 */
package binding;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataBinder implements View.OnClickListener{

    private View rootView;
    private JSONObject data;
    private Object host;

    //bindPath为key建立视图索引
    private Map<String,List<ConfigurableView>> bindIndex = new HashMap<>();
    /**
     * Keyed like bindIndex but by visibility path with '!' removed, so views using "a" and "!a"
     * share one list.
     */
    private Map<String,List<ConfigurableView>> visibleIndex = new HashMap<>();
    private Map<String,List<ConfigurableView>> enableIndex = new HashMap<>();

    public DataBinder(Activity activity){
        this(activity.getWindow().getDecorView());
    }

    public DataBinder(Context context,int layoutId){
        this(LayoutInflater.from(context).inflate(layoutId,null));
    }

    public DataBinder(Context context,int layoutId,JSONObject data) {
        this(LayoutInflater.from(context).inflate(layoutId,null));
        setData(data);
    }

    /**
     * Every constructor ends here; indexViews resets data to an empty object, which is why the
     * data-taking constructor calls setData only afterwards.
     */
    public DataBinder(View rootView) {
        indexViews(rootView);
    }

    private void indexViews(View rootView) {
        this.rootView = rootView;
        this.data = new JSONObject();
        List<ConfigurableView> views = ViewCollector.collectConfigViews(rootView);
        for(ConfigurableView view:views){
            ViewConfig config = view.getConfig();
            config.binder = this;
            if(config.bindPath != null){
                List<ConfigurableView> dataViews = this.bindIndex.get(config.bindPath);
                if(dataViews == null){
                    dataViews = new ArrayList<>();
                    this.bindIndex.put(config.bindPath,dataViews);
                }
                dataViews.add(view);
            }
            if(config.visiblePath != null){
                //去掉取反符号后作为索引key
                String key = config.visiblePath.replace("!","");
                List<ConfigurableView> dataViews = this.visibleIndex.get(key);
                if(dataViews == null){
                    dataViews = new ArrayList<>();
                    this.visibleIndex.put(key,dataViews);
                }
                dataViews.add(view);
            }
            if(config.enablePath != null){
                //去掉取反符号后作为索引key
                String key = config.enablePath.replace("!","");
                List<ConfigurableView> dataViews = this.enableIndex.get(key);
                if(dataViews == null){
                    dataViews = new ArrayList<>();
                    this.enableIndex.put(key,dataViews);
                }
                dataViews.add(view);
            }
            // One listener, this binder, serves all click views, so onClick must read the method
            // name from the clicked view's config.
            if(config.clickMethod != null){
                //只支持click事件
                ((View)view).setOnClickListener(this);
            }
        }
    }

    /**
     * Lookup is by exact path string: a view bound to "user" is not refreshed when "user.name"
     * changes. eventView, the view that wrote the value, is skipped for content but still gets
     * visibility and enabled updates.
     */
    private void updateViews(ConfigurableView eventView,String path) {
        List<ConfigurableView> dataViews = this.bindIndex.get(path);
        if(dataViews != null){
            for(ConfigurableView view:dataViews){
                if(view != eventView){
                    view.applyData(data);
                }
            }
        }
        List<ConfigurableView> visibleViews = this.visibleIndex.get(path);
        if(visibleViews != null){
            for(ConfigurableView view:visibleViews){
                View el = (View) view;
                // A missing value reads as false; a non-Boolean value makes getBoolean throw
                // ClassCastException.
                boolean visible = JsonPathUtils.getBoolean(data,path,false);
                // The index key lost its '!', so negation is re-read from the config: for "!busy"
                // with busy=true the view becomes GONE.
                boolean not = view.getConfig().visiblePath.charAt(0)=='!';
                if(not){
                    el.setVisibility(!visible ? View.VISIBLE : View.GONE);
                }else{
                    el.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
        }
        List<ConfigurableView> enableViews = this.enableIndex.get(path);
        if(enableViews != null){
            for(ConfigurableView view:enableViews){
                View el = (View) view;
                boolean enable = JsonPathUtils.getBoolean(data,path,false);
                boolean not = view.getConfig().enablePath.charAt(0)=='!';
                if(not){
                    el.setEnabled(!enable);
                }else{
                    el.setEnabled(enable);
                }
            }
        }
    }

    private void notifyChanged(ConfigurableView view,String path) {
        // Views are touched only on the main thread; from any other thread the update is posted to
        // rootView and happens after setValue returns.
        if(Looper.myLooper() == Looper.getMainLooper()){
            updateViews(view,path);
        }else{
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    updateViews(view,path);
                }
            });
        }
    }

    public View getRootView(){
        return this.rootView;
    }

    public View findView(int resId){
        return rootView.findViewById(resId);
    }

    public <E> E findViewTyped(int resId,Class<E> clazz){
        return (E) rootView.findViewById(resId);
    }

    public void setData(JSONObject data) {
        // The caller's object is kept by reference, so later setValue calls write into it. The
        // tree is collected again here, which reaches views added after construction, though those
        // are not in the path indexes. The posted variant reads data when it runs, so the latest
        // setData wins.
        this.data = data;
        if(Looper.myLooper() == Looper.getMainLooper()){
            List<ConfigurableView> views = ViewCollector.collectConfigViews(rootView);
            for(ConfigurableView view:views){
                ViewBinder.bind(view,DataBinder.this.data);
            }
        }else{
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    List<ConfigurableView> views = ViewCollector.collectConfigViews(rootView);
                    for(ConfigurableView view:views){
                        ViewBinder.bind(view,DataBinder.this.data);
                    }
                }
            });
        }
    }

    public void setHost(Object host) {
        this.host = host;
    }

    public void setValue(ConfigurableView view,String path,Object value) {
        // Missing intermediate objects on the path are created before views are refreshed.
        JsonPathUtils.setValue(this.data,path,value);
        notifyChanged(view,path);
    }

    @Override
    public void onClick(View v) {
        if(host != null){
            try{
                ConfigurableView view = (ConfigurableView) v;
                // Needs a method declared on the host's own class with one View parameter, e.g.
                // onSave(View) for jclick "onSave"; inherited methods are not found, and any
                // failure is only printed.
                Method method = this.host.getClass().getDeclaredMethod(view.getConfig().clickMethod,View.class);
                method.setAccessible(true);
                method.invoke(this.host,v);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }
}
