/*
 * Gates app startup on a Google Play license check and verifies a cached signed license response
 * offline. checkLicense either runs the caller's work at once when a signature and signed data are
 * stored, or defers it until checkAccess gets an allow callback. A denial or error during a
 * blocking check leads, through enforceLicense and promptForLicense, to a dialog that opens the
 * store URL or exits the process. verifyLicenseResponse checks the stored response's RSA
 * signature, its response code and the age of its VT timestamp, and throws on any failure.
 */
package app.license;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ResponseData;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.google.android.vending.licensing.util.Base64;
import com.google.android.vending.licensing.util.Base64DecoderException;
import com.google.android.vending.licensing.util.URIQueryDecoder;
import com.valretro.common.util.KeyValueUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import app.util.DialogHelper;
import app.util.StringUtils;
import app.util.UiUtils;

@SuppressLint("HardwareIds")
public final class LicenseManager {

    // Generate your own 20 random bytes, and put them here.
    private static final byte[] salt = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Only entry point to the store prompt; checkAccess reaches it only when a blocking check is
     * denied or errors.
     */
    static void enforceLicense(Activity activity, String url) {
        promptForLicense(activity, url);
    }

    /**
     * 查询是否授权
     *
     * @param activity
     * @param publicKey
     * @param storeUrl
     * @param onAllowed 授权后的处理
     */
    private static void checkAccess(Activity activity, String publicKey, String storeUrl, Runnable onAllowed) {
        // Together with the salt and package name, this device ID keys the policy's
        // stored-response cipher, so cached policy data only decodes on the same device and
        // package.
        String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        ServerManagedPolicy rule = new ServerManagedPolicy(activity,
                new AESObfuscator(salt, activity.getPackageName(), deviceId));

        LicenseChecker checker = new LicenseChecker(activity, rule, publicKey);
        // Each of the three callbacks ends the checker before acting, so a checker serves exactly
        // one result.
        checker.checkAccess(new LicenseCheckerCallback() {

            @Override
            public void allow(int policyReason) {
                Log.d("a", "许可allow:" + policyReason);
                checker.onDestroy();
                if (onAllowed != null) {
                    onAllowed.run();
                }
            }

            @Override
            public void dontAllow(int reason) {
                Log.d("a", "许可dontAllow:" + reason);
                checker.onDestroy();
                // onAllowed is null here only when checkLicense already ran the work from a stored
                // license, so a background denial is logged without prompting.
                if (onAllowed != null) {
                    enforceLicense(activity, storeUrl);
                }
            }

            @Override
            public void applicationError(int errorCode) {
                Log.d("a", "许可applicationError:" + errorCode);
                checker.onDestroy();
                // Errors are treated like a denial: a blocking check prompts, a background check
                // is only logged.
                if (onAllowed != null) {
                    enforceLicense(activity, storeUrl);
                }
            }
        });
    }

    /**
     * Reads the stored signed data and signature, then applies three checks in order: signature,
     * response code, then VT age; the first to fail throws and the later ones are skipped.
     */
    public static void verifyLicenseResponse(String publicKey) throws Base64DecoderException, URISyntaxException,
            InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        String signedData = LicenseManager.getSignedData();
        String signature = LicenseManager.getSignature();

        // 准备数据
        ResponseData responseData = ResponseData.parse(signedData);
        byte[] signBytes = Base64.decode(publicKey);
        // publicKey must be a Base64 X.509 SubjectPublicKeyInfo RSA key, otherwise decoding or key
        // generation throws a checked exception to the caller.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(signBytes));
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(key);
        // Bytes use the platform default charset, so they must match the bytes the signature was
        // computed over.
        sig.update(signedData.getBytes());
        boolean verified = sig.verify(Base64.decode(signature));
        if (!verified) {
            throw new RuntimeException("Signature verification failed.");
        }
        // Checked only after the signature passes; any nonzero code is rejected.
        if (responseData.responseCode != 0) {
            throw new RuntimeException("not license.");
        }
        // 检查过期时间
        Map<String, String> extras = parseExtras(responseData);
        String vtValue = extras.get("VT");
        // A missing or empty VT extra counts as expired; a non-numeric VT makes parseLong throw
        // NumberFormatException.
        if (StringUtils.isEmpty(vtValue)) {
            throw new RuntimeException("license expired for vt is null");
        }
        long validTime = Long.parseLong(vtValue);
        long current = System.currentTimeMillis();
        // Window is 86400 * 30 * 1000 = 2,592,000,000 ms; a VT of 1,000,000,000,000 fails once the
        // clock passes 1,002,592,000,000.
        if (current - validTime > 86400 * 30 * 1000L) {
            throw new RuntimeException("license expired.");
        }
    }

    // Parse the response extras into a map
    private static Map<String, String> parseExtras(ResponseData responseData) throws URISyntaxException {
        Map<String, String> results = new HashMap<>();
        // A null response yields an empty map, so the VT lookup in verifyLicenseResponse finds
        // nothing.
        if (responseData == null) {
            return results;
        }
        String rawExtras = responseData.extra;
        // Prefixing "?" makes the raw extras string a URI query so the query decoder can split it
        // into key/value pairs.
        URI rawExtraUri = new URI("?" + rawExtras);
        URIQueryDecoder.DecodeQuery(rawExtraUri, results);
        return results;
    }

    public static String getSignature() {
        return KeyValueUtil.getString("License_Signature", null);
    }

    public static String getSignedData() {
        return KeyValueUtil.getString("License_SignedData", null);
    }

    /**
     * Both values must be non-empty; either one missing makes checkLicense run a blocking check.
     */
    public static boolean hasStoredLicense() {
        return !StringUtils.isEmpty(getSignature()) && !StringUtils.isEmpty(getSignedData());
    }

    private static void openUrlOrExit(String storeUrl, Activity activity, Boolean open) {
        // true opens the store URL in a new task; false ends the whole process.
        if (open) {
            try {
                Uri uri = Uri.parse(storeUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (Exception e) {
                // A bad or unhandled URL shows a toast, and the app keeps running unlicensed.
                e.printStackTrace();
                Toast.makeText(activity, "can't open this url", Toast.LENGTH_SHORT).show();
            }
        } else {
            //退出应用程序
            System.exit(0);
        }
    }

    private static void showPlayStorePrompt(Activity activity, String url) {
        DialogHelper.showConfirm(activity, "App license verification failed. " + "Please get app from Google Play Store and make sure the network is normal for license verification. Go to Play Store now?",
                open -> openUrlOrExit(url, activity, open));
    }

    /**
     * Runs the work before the check when a license is cached; otherwise the work runs only from
     * an allow callback.
     */
    public static void checkLicense(Activity activity, String publicKey, String storeUrl, Runnable run) {
        //如果本地已经保存了许可
        if (hasStoredLicense()) {
            //直接执行后续操作，许可在后台更新
            run.run();
            Log.d("dd","本地已经有许可，进入后台更新许可");
            // Clearing run after it has executed keeps the background check from running it twice
            // and marks the check as non-blocking for the callbacks.
            run = null;
        } else {
            Log.d("dd","本地没有许可，强制读取");
        }
        checkAccess(activity, publicKey, storeUrl, run);
    }

    private static void promptForLicense(Activity activity, String url) {
        // Posts the dialog so it is shown on the UI thread whichever thread the license callback
        // arrives on.
        UiUtils.runOnUiThread(activity, () -> showPlayStorePrompt(activity, url));
    }
}
