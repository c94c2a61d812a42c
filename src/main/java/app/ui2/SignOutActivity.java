/*
 * Signs the user out after a confirmation dialog. The sign-out request carries no body. Only on
 * success does it clear the stored user info, show a toast and close the screen.
 */
package app.ui2;

import app.net.callback.ResponseCallback;
import app.res2.LayoutIds;
import app.signin.AdBlockSettings;
import app.signin.ProxyActivity;
import app.signin.SignInHelper;
import app.util.DialogHelper;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.proxy.ActivityProxy;

public final class SignOutActivity extends ProxyActivity {
    /**
     * Expects a non-null Boolean; a declined dialog sends nothing.
     */
    private void confirmSignout(Boolean confirmed) {
        if (confirmed.booleanValue()) {
            SignInHelper.signInWithLoading(getActivity(), "https://api.vendor.example/user/account/signout/v1", null, new ResponseCallback() {
                public void onSuccess(JSONObject result, int statusCode) {
                    // Local user info is cleared only after the server accepts, so a failed
                    // request leaves the local sign-in in place.
                    AdBlockSettings.setUserInfo(null);
                    Toast.makeText(SignOutActivity.this.getContext(), "signout success", Toast.LENGTH_SHORT).show();
                    SignOutActivity.this.finish();
                }
            });
        }
    }

    public static void launch(Context context) {
        context.startActivity(ActivityProxy.createIntent(context, SignOutActivity.class));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LayoutIds.activitySignOut);
    }

    public void signout(View view) {
        DialogHelper.showConfirm(getActivity(), "Sure to sign out?", confirmed -> confirmSignout(confirmed));
    }
}
