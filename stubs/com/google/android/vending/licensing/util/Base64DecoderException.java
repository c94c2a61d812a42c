// Replacement for the Play licensing library (com.google.android.vending.licensing, not served): text that is not Base64.
package com.google.android.vending.licensing.util;

public class Base64DecoderException extends Exception {
    public Base64DecoderException(String message) {
        super(message);
    }
}
