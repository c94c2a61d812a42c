// Stand-in for the Play licensing library (com.google.android.vending.licensing, not served): the
// obfuscator keyed to the salt, the package and the device. The stand-in policy keeps nothing, so it
// hides nothing.
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
