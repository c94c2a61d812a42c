// Replacement for the Play licensing library (com.google.android.vending.licensing, not served): the
// signed licence answer "responseCode|nonce|packageName|versionCode|userId|timestamp[:extra]", where
// extra is a URL query of further values.
package com.google.android.vending.licensing;

public class ResponseData {
    public int responseCode;
    public String extra;

    public static ResponseData parse(String responseData) {
        if (responseData == null) {
            throw new IllegalArgumentException("no response data");
        }
        int colon = responseData.indexOf(':');
        String main = colon < 0 ? responseData : responseData.substring(0, colon);
        String[] fields = main.split("\\|", -1);
        if (fields.length < 6) {
            throw new IllegalArgumentException("wrong number of fields: " + fields.length);
        }
        ResponseData data = new ResponseData();
        // The library also keeps nonce, package, version, user and timestamp; these are dropped
        // here.
        data.responseCode = Integer.parseInt(fields[0]);
        data.extra = colon < 0 ? "" : responseData.substring(colon + 1);
        return data;
    }
}
