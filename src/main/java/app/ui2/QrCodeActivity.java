/*
 * Shows the URL from the "url" extra as a QR code. The code is encoded into a square bitmap sized
 * by a 150-unit value from DisplayUtils.dpToPx. The bitmap is kept in a field so onDestroy can
 * recycle it.
 */
package app.ui2;

import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.signin.ProxyActivity;
import app.util.DisplayUtils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.valretro.common.proxy.ActivityProxy;

import app.qrcode.QrCodeEncoder;

// 显示二维码
public final class QrCodeActivity extends ProxyActivity {

  private ImageView qrImage;

  private Bitmap qrBitmap;

  public static void launch(Context context, String url) {
    Intent intent = ActivityProxy.createIntent(context, QrCodeActivity.class);
    intent.putExtra("url", url);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activityQrCode);
    qrImage = getView(ViewIds.qrImage, ImageView.class);

    String url = getIntent().getStringExtra("url");
    // The same value serves as both width and height, so the image is square.
    int wh = DisplayUtils.dpToPx(getContext(), 150f);
    try {
      // If encoding throws, qrBitmap stays null, the image is left empty and a toast says why.
      qrBitmap = QrCodeEncoder.encodeQrCode(url, wh, wh);
      qrImage.setImageBitmap(qrBitmap);

    } catch (WriterException e) {
      e.printStackTrace();
      Toast.makeText(getContext(), "qr code fail: " + e.getMessage(), Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Null when encoding failed. Setting the field to null after recycle keeps a second call from
    // recycling it again.
    if (qrBitmap != null) {
      qrBitmap.recycle();
      qrBitmap = null;
    }
  }
}
