/*
 * Reads and writes values inside nested JSONObjects addressed by dot-separated paths, where every
 * segment except the last names a nested object.
 */
package binding;

import com.alibaba.fastjson.JSONObject;

public class JsonPathUtils {

    public static boolean getBoolean(JSONObject data,String path,boolean defaultVal){
        Object value = getValue(data,path);
        if(value != null){
            return (Boolean)value;
        }else{
            return defaultVal;
        }
    }

    public static Object getValueOr(JSONObject data,String path,Object defaultValue){
        Object value = getValue(data,path);
        if(value != null){
            return value;
        }else{
            return defaultValue;
        }
    }

    /**
     * For "a.b.c" the loop walks data to a to b and then returns b's "c"; if a or b is missing the
     * walk stops at null and null is returned, which callers replace with their default.
     */
    private static Object getValue(JSONObject data,String path){
        String[] segs = path.split("\\.");
        JSONObject target = data;
        for(int i = 0;i < segs.length-1;i ++){
            if(target == null){
                break;
            }
            target = target.getJSONObject(segs[i]);
        }
        if(target != null){
            return target.get(segs[segs.length-1]);
        }else{
            return null;
        }
    }

    public static void setValue(JSONObject targetData, String path, Object value) {
        putNested(targetData,path,value);
    }

    /**
     * Unlike reading, writing builds the path: missing segments get fresh empty objects, so
     * setting "x.y" to 1 on {} yields {"x":{"y":1}}.
     */
    private static void putNested(JSONObject target, String path, Object value) {
        String[] segs = path.split("\\.");
        for(int i = 0;i < segs.length-1;i ++){
            if(target.getJSONObject(segs[i]) == null){
                target.put(segs[i],new JSONObject());
            }
            target = target.getJSONObject(segs[i]);
        }
        target.put(segs[segs.length-1],value);
    }
}
