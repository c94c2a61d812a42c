/*
 * Signs the user in with a Google account and registers that account with the backend. signin
 * starts Google's sign-in screen through a result contract: createIntent builds the request,
 * parseResult turns the returned intent into an account or null, and onActivityResult posts the
 * account fields to the backend. On success the returned sid is added to the user, the user is
 * saved through AdBlockSettings, the screen closes and bookmarks are synced.
 */
package app.ui2;

import app.activity.result.ActivityResultContract2;
import app.net.callback.ResponseCallback;
import app.res2.LayoutIds;
import app.signin.AdBlockSettings;
import app.signin.ProxyActivity;
import app.signin.SignInHelper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.valretro.common.proxy.ActivityProxy;
import com.ralrelor.core.UserInfo;
import com.ralrelor.entity.Bookmark;

public final class SignInActivity extends ProxyActivity {
    public static void launch(Context context) {
        Intent intent = ActivityProxy.createIntent(context, SignInActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.signInLayout);
    }

    public void signin(View view) {
        getActivity().startForResult(new ActivityResultContract2<GoogleSignInAccount>() {
            @Override
            public void onActivityResult(boolean resultOk, GoogleSignInAccount account) {
                if (resultOk && account != null) {
                    JSONObject user = new JSONObject();
                    user.put("systemUserId", account.getId());
                    user.put("account", account.getEmail());
                    user.put("name", account.getDisplayName());
                    // photoUrl is optional; it is left out of the request when the account has no
                    // photo.
                    if (account.getPhotoUrl() != null) {
                        user.put("photoUrl", account.getPhotoUrl().toString());
                    }
                    user.put("app", "ralrelor");
                    SignInHelper.signInWithLoading(getActivity(), "https://api.backend.example/user/account/signinGoogle/v1", user, new ResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject result, int statusCode) {
                            // The sid from the response completes the user object before it is
                            // saved.
                            user.put("sid", result.getString("sid"));
                            // Round-trips through a JSON string so the same fields are mapped onto
                            // a UserInfo object.
                            AdBlockSettings.saveUser(JSON.parseObject(user.toJSONString(), UserInfo.class));
                            Toast.makeText(getContext(), "signin success", Toast.LENGTH_SHORT).show();
                            // finish is called before the sync; it uses the activity, not this
                            // screen's views.
                            finish();
                            Bookmark.sync(getActivity());
                        }
                    });
                } else {
                    Toast.makeText(getContext(), "signin failed", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public GoogleSignInAccount parseResult(int resultCode, Intent data) {
                try {
                    // getResult rethrows the task's failure as an ApiException, which is caught
                    // below so the contract returns null instead.
                    return GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                } catch (ApiException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public Intent createIntent(@NonNull Context context) {
                // requestEmail is needed for getEmail to return the address that is sent as
                // "account" above.
                GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build();
                return GoogleSignIn.getClient(getActivity(), options).getSignInIntent();
            }
        });
    }
}
