// Stand-in for the Play licensing library (com.google.android.vending.licensing, not served): the
// policy that follows the licence server's answer; the stand-in server always refuses, so it never allows.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
