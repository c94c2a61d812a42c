/*
 * Sends text to a remote client. The input is prefilled from the "content" extra. When the user
 * picks a client in the DeviceListView, sendRemote reads the input, stops with a toast if it is
 * empty, and posts the clientId and text through a signed-in request. A toast confirms success.
 */
package app.ui2;

import app.net.callback.ResponseCallback;
import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.signin.ProxyActivity;
import app.signin.SignInHelper;
import app.util.StringUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.proxy.ActivityProxy;
import com.ralrelor.component.DeviceListView;

public final class SendTextActivity extends ProxyActivity {
  // 设备列表
  private DeviceListView sendView;
  // 要发送的文本内容
  private EditText contentInput;

  private void sendRemote(String clientId) {

    // The text is read at send time, so edits made after the prefill are what gets sent.
    String content = contentInput.getText().toString();
    // Empty input never reaches the server; the user sees a toast instead.
    if (StringUtils.isEmpty(content)) {
      Toast.makeText(getContext(), "content is empty", Toast.LENGTH_SHORT).show();
      return;
    }

    JSONObject rawData = new JSONObject();
    rawData.put("clientId", clientId);
    rawData.put("content", content);

    SignInHelper.signInWithLoading(getActivity(), "https://api.vendor.example/ralrelor/core/sendContent/v1", rawData, new ResponseCallback() {
      @Override public void onSuccess(JSONObject data, int respCode) {
        Toast.makeText(SendTextActivity.this.getActivity(), "send sucess", Toast.LENGTH_SHORT).show();
      }
    });
  }

  public static void launch(Context context, String content) {
    Intent intent = ActivityProxy.createIntent(context, SendTextActivity.class);
    intent.putExtra("content", content);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activitySendText);

    contentInput = getView(ViewIds.contentEdit, EditText.class);
    sendView = getView(ViewIds.deviceListView, DeviceListView.class);

    // The DeviceListView supplies the selected client's id.
    sendView.setOnSendListener((clientId) -> sendRemote(clientId));

    // Only a non-empty extra overwrites the field; a missing extra leaves it blank.
    String text = getIntent().getStringExtra("content");
    if (!StringUtils.isEmpty(text)) {
      contentInput.setText(text);
    }
  }
}
