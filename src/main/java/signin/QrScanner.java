/*
 * Starts the camera QR scanner through the activity's result contract and routes what it read. An
 * http address goes straight into the browser; any other text opens the address box prefilled,
 * where it can be edited or searched. The contract builds the scan intent, turns the returned
 * intent into the scanned text, then acts on that text.
 */
package signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;
import com.ralrelor.browser.Browser;
import com.valretro.common.activity.BaseActivity;

import app.activity.result.ActivityResultContract2;
import app.util.StringUtils;
import ui.UrlInputDialog;

/**
 * Scans a QR code with the camera and loads what it read: an address in the browser, other text
 * in the address box, where it can be searched.
 */
public final class QrScanner {

    public static void open(Activity activity, Browser browser) {
        // The cast throws ClassCastException when the activity is not a BaseActivity;
        // startForResult and the address box both need one.
        BaseActivity baseActivity = (BaseActivity) activity;
        baseActivity.startForResult(new ActivityResultContract2<String>() {
            @Override
            public Intent createIntent(Context context) {
                return new ScanOptions()
                        .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                        .setPrompt("Scan QRCode")
                        .setBeepEnabled(false)
                        .createScanIntent(context);
            }

            @Override
            public String parseResult(int resultCode, Intent intent) {
                return ScanIntentResult.parseActivityResult(resultCode, intent).getContents();
            }

            @Override
            public void onActivityResult(boolean handled, String result) {
                // Nothing is loaded when the contract reports the result unhandled or the scan
                // gave no text, as after a cancelled scan.
                if (!handled || StringUtils.isEmpty(result)) return;
                if (StringUtils.isHttpUrl(result)) {
                    browser.loadUrl(result);
                } else {
                    // Plain text such as a search word lands in the address box, whose confirm
                    // hands the resulting address or search URL to loadUrl.
                    UrlInputDialog.show(baseActivity, result, false, browser::loadUrl);
                }
            }
        });
    }
}
