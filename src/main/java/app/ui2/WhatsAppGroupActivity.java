/*
 * Shows a group invite link and its QR code image, both read from the "whatsAppGroup" JSON config
 * through ScriptManager, and opens the link when the user taps join.
 */
package app.ui2;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.valretro.common.proxy.ActivityProxy;

import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.signin.ProxyActivity;
import app.signin.ScriptManager;
import app.util.AndroidUtils;

public final class WhatsAppGroupActivity extends ProxyActivity {

    private TextView groupLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_whats_app_group);
        ImageView qrcodeView = getView(ViewIds.qrcodeView, ImageView.class);
        groupLink = getView(ViewIds.groupLink, TextView.class);
        // getJsonObject must return a non-null object here; its url and qrcode keys supply the
        // text and the image.
        JSONObject data = ScriptManager.getJsonObject(getContext(), "whatsAppGroup");
        groupLink.setText(data.getString("url"));
        // Loads with the application context, so the request is not tied to this activity's
        // lifecycle.
        Glide.with(getContext().getApplicationContext()).load(data.getString("qrcode")).transition(DrawableTransitionOptions.withCrossFade(200)).into(qrcodeView);
    }

    public void join(View view) {
        // Opens whatever text the link view shows, which is the configured url.
        AndroidUtils.openUrl(getContext(), groupLink.getText().toString());
    }

    public static void launch(Context context) {
        context.startActivity(ActivityProxy.createIntent(context, WhatsAppGroupActivity.class));
    }
}
