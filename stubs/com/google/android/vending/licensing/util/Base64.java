// Replacement for the Play licensing library (com.google.android.vending.licensing, not served):
// decodes standard Base64 (RFC 4648), skipping white space, as keys and signatures are written.
package com.google.android.vending.licensing.util;

public class Base64 {
    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            return java.util.Base64.getDecoder().decode(s.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
