/*
 * Checked exception for exhausted retries, optionally wrapping the cause.
 */
package com.valretro.thindownload;

public class RetryError extends Exception {

    public RetryError() {
        super("Maximum retry exceeded");
    }

    public RetryError(Throwable e) {
        super(e);
    }

}
