/*
 * Sends text GET requests and JSON requests through one lazily created Volley queue and hands
 * results to an HttpCallback as strings. Both request methods clear the queue's cache before
 * adding their request, so no stored response is reused. Volley delivers the listener calls, and
 * so the callback, on the main thread.
 */
package app.util;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class VolleyRequests {
    /**
     * Created once by getQueue from the first context passed in, then shared by all requests.
     */
    private static RequestQueue requestQueue;

    public static void getString(final Context context, String url, HttpCallback callback) {
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callback.onSuccess(response);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        };

        StringRequest request = new StringRequest(Request.Method.GET, url, responseListener,
                errorListener) {
            // The body is decoded as UTF-8 whatever charset the response headers name.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String data = new String(response.data, "utf-8");
                    return Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                }
            }
        };

        getQueue(context).getCache().clear();

        getQueue(context).add(request);
    }

    /**
     * Synchronized so concurrent first calls create only one queue.
     */
    private synchronized static RequestQueue getQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    public static void postJson(final Context context, String url, JSONObject param,
            HttpCallback callback) {
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The parsed JSON reply is passed on re-serialized as a string.
                callback.onSuccess(response.toString());
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        };

        // With a non-null param this constructor sends a POST with the object as JSON body; a null
        // param makes it a GET.
        JsonObjectRequest request = new JsonObjectRequest(url, param, responseListener,
                errorListener);

        getQueue(context).getCache().clear();
        getQueue(context).add(request);
    }

    /**
     * onSuccess must be implemented; onError is optional and ignores errors by default.
     */
    public static abstract class HttpCallback {
        public abstract void onSuccess(String res);

        public void onError(VolleyError error) {
        }
    }
}
