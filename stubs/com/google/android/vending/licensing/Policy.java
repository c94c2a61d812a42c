// Stand-in for the Play licensing library (com.google.android.vending.licensing, not served): what decides on a licence answer.
package com.google.android.vending.licensing;

public interface Policy {
    /** The reason a refusal gives: the server says the app is not licensed. */
    int NOT_LICENSED = 0x0231;
}
