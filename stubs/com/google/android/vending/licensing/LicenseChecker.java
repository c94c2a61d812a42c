// Stand-in for the Play licensing library and the licence server behind it (not served): every
// check is refused. The answer comes on the main thread after checkAccess returns, as the server's would.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.dontAllow(Policy.NOT_LICENSED));
    }

    public void onDestroy() {
    }
}
