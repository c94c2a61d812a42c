/*
 * Contract for views that expose binding settings and render data from a JSON object.
 */
package binding;

import com.alibaba.fastjson.JSONObject;

public interface ConfigurableView {

    ViewConfig getConfig();

    void applyData(JSONObject data);
}
