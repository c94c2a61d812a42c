package app.signin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.activity.BaseApplication;

import java.util.function.BooleanSupplier;

import app.net.callback.RequestOptions;
import app.net.callback.ResponseCallback;

/** The program's BaseApplication with its launch already done, and the waits the network tests share. */
public class AccountTestApp extends BaseApplication {
    @Override
    public Class<? extends Activity> getLaunchActivity() {
        // No launch activity: the tests build the activities they need themselves.
        return null;
    }

    /** Runs the main looper until the condition holds: answers arrive from the network threads. */
    public static void await(BooleanSupplier done) {
        // At most 2000 rounds of 10 ms, about 20 seconds, before the assertion fails.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The sleep gives the network threads time to post their answers to the main
                // looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("no answer in time", done.getAsBoolean());
    }

    public static RequestOptions quiet() {
        RequestOptions options = new RequestOptions();
        options.showDialog = false;
        return options;
    }

    /** A quiet SignInHelper.signIn, waited for; null when the error handler took the answer. */
    public static JSONObject post(Activity activity, String url, JSONObject params, boolean cached) {
        RequestOptions options = quiet();
        options.cacheEnabled = cached;
        // An array so the callback can hand the answer out.
        JSONObject[] result = new JSONObject[1];
        SignInHelper.signIn(activity, url, params, options, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data, int code) {
                // Null data becomes an empty object, so the wait can still tell that an answer
                // arrived.
                result[0] = data == null ? new JSONObject() : data;
            }
        });
        await(() -> result[0] != null);
        return result[0];
    }
}
