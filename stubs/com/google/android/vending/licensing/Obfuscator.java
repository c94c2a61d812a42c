// Stand-in for the Play licensing library (com.google.android.vending.licensing, not served): hides the values a policy keeps.
package com.google.android.vending.licensing;

public interface Obfuscator {
}
