/*
 * Applies a whole data object to one configurable view, handling each config attribute that is
 * set: content, visibility, enabled state, background, height and width. Everything runs in one
 * try block, so an exception such as a failed View cast or missing layout params is printed and
 * skips the remaining attributes for that view only.
 */
package binding;

import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;

public class ViewBinder {

    public static void bind(ConfigurableView view, JSONObject data) {
        try{
            if(view.getConfig().bindPath != null){
                view.applyData(data);
            }
            if(view.getConfig().visiblePath != null){
                View el = (View) view;
                String path = view.getConfig().visiblePath;
                boolean not = path.charAt(0)=='!';
                if(not){
                    // The leading '!' is stripped to get the real path; "!empty" with empty=false
                    // gives VISIBLE, and a missing value also gives VISIBLE.
                    path = path.substring(1);
                    el.setVisibility(!JsonPathUtils.getBoolean(data,path,false) ? View.VISIBLE : View.GONE);
                }else{
                    el.setVisibility(JsonPathUtils.getBoolean(data,path,false) ? View.VISIBLE : View.GONE);
                }
            }
            if(view.getConfig().enablePath != null){
                View el = (View) view;
                String path = view.getConfig().enablePath;
                boolean not = path.charAt(0)=='!';
                if(not){
                    path = path.substring(1);
                    el.setEnabled(!JsonPathUtils.getBoolean(data,path,false));
                }else{
                    el.setEnabled(JsonPathUtils.getBoolean(data,path,false));
                }
            }
            if(view.getConfig().backgroundRes != null){
                View el = (View) view;
                // backgroundRes, heightPath and widthPath are read as top-level keys, not dot
                // paths; getIntValue gives 0 for a missing key, which clears the background.
                int res = data.getIntValue(view.getConfig().backgroundRes);
                if(res > 0){
                    el.setBackground(el.getContext().getDrawable(res));
                }else{
                    el.setBackground(null);
                }
            }
            if(view.getConfig().heightPath != null){
                View el = (View) view;
                ViewGroup.LayoutParams params = el.getLayoutParams();
                int height = data.getIntValue(view.getConfig().heightPath);
                // The number is used as a raw layout value: pixels, or -1 and -2 for MATCH_PARENT
                // and WRAP_CONTENT.
                params.height = height;
                el.setLayoutParams(params);
            }
            if(view.getConfig().widthPath != null){
                View el = (View) view;
                ViewGroup.LayoutParams params = el.getLayoutParams();
                int width = data.getIntValue(view.getConfig().widthPath);
                params.width = width;
                el.setLayoutParams(params);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
