/*
 * Shows a card listing the user's devices and reports which one the user picks for sending. The
 * constructor inflates the layout, wires the refresh and manual-device buttons, and at once loads
 * the list without a progress dialog, while the refresh button reloads it with one. Each load
 * replaces the list contents, adds an icon for each device type and hides the card when the list
 * is empty. Tapping a row's Send part hands that device's id to the listener given to
 * setOnSendListener.
 */
package com.ralrelor.component;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;

import app.net.callback.RequestOptions;
import app.net.callback.ResponseCallback;
import app.res2.IconRes;
import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.signin.ScriptManager;
import app.signin.SignInHelper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.view.JRecyclerView;

import java.util.function.Consumer;

public class DeviceListView extends FrameLayout {
    private JRecyclerView deviceList;
    private CardView cardView;

    public DeviceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor preview nothing is inflated and no request is made.
        if (isInEditMode()) {
            return;
        }

        View deviceListView = LayoutInflater.from(context).inflate(LayoutIds.deviceListView, null);
        addView(deviceListView);
        cardView = deviceListView.findViewById(ViewIds.deviceCard);
        deviceList = deviceListView.findViewById(ViewIds.deviceList);

        deviceListView.findViewById(ViewIds.refreshDevices).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                refresh(DeviceListView.this, true);
            }
        });
        deviceListView.findViewById(ViewIds.manualDevice).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The context is cast to Activity, so this view must live inside an Activity for
                // the manual-device button to work.
                Activity activity = (Activity) getContext();
                MainActivity.redirectAndFinish(activity, ScriptManager.getManualDevice(getContext()));
            }
        });

        deviceList.setOnListClickListener(new JRecyclerView.ItemClickListener() {
            // Plain row taps do nothing; only the Send part acts.
            @Override
            public void onItemClick(View view, JSONObject jsonObj, int position) {
            }

            // Called when a row's Send button (a part click) is tapped: sendListener receives that
            // device's id. It must be set before the button is tapped, or a NullPointerException
            // follows.
            @Override
            public void onPartClick(View view, JSONObject jsonObj, int position) {
                sendListener.accept(jsonObj.getString("id"));
            }
        });

        loadDevices(false);
    }

    static void refresh(DeviceListView deviceListView, boolean visibleDialog) {
        deviceListView.loadDevices(visibleDialog);
    }

    private void loadDevices(boolean visibleDialog) {
        RequestOptions options = new RequestOptions();
        // The initial load passes false, so no progress dialog appears; the refresh button passes
        // true.
        options.showDialog = visibleDialog;

        SignInHelper.signIn((Activity) getContext(), "https://api.vendor.example/push/action/clientList/v1", null,
                options, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject ret, int code) {
                // Old rows are cleared first, so each refresh replaces the list instead of
                // appending duplicates.
                deviceList.getAdapter().clearItems(false);

                JSONArray clientArray = ret.getJSONArray("clientArray");
                for (int i = 0; i < clientArray.size(); i++) {
                    JSONObject dataItem = clientArray.getJSONObject(i);
                    String systemType = dataItem.getString("systemType");
                    // Only these four systemType values get an icon; any other value leaves the
                    // item without an icon field.
                    switch (systemType) {
                        case "android":
                            dataItem.put("icon", IconRes.deviceAndroid);
                            break;
                        case "ios":
                            dataItem.put("icon", IconRes.deviceIos);
                            break;
                        case "tv":
                            dataItem.put("icon", IconRes.deviceTv);
                            break;
                        case "web":
                            dataItem.put("icon", IconRes.deviceWeb);
                            break;
                    }
                }
                deviceList.addItems(clientArray, LayoutIds.deviceListItem, true);
                // A response with an empty clientArray hides the whole card.
                cardView.setVisibility(clientArray.isEmpty() ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Null until setOnSendListener is called.
     */
    private Consumer<String> sendListener;

    public void setOnSendListener(Consumer<String> listener) {
        sendListener = listener;
    }
}
