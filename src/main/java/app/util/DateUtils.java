/*
 * Turns an epoch-millisecond time into text with a SimpleDateFormat pattern chosen by the caller.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    private static final SimpleDateFormat y_m_d_h_m_sFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat yMdhmsFormat = new SimpleDateFormat(
            "yyyyMMddHHmmss");
    private static final SimpleDateFormat yMdFormat = new SimpleDateFormat(
            "yyyyMMdd");
    private static final SimpleDateFormat hmFormat = new SimpleDateFormat(
            "HH:mm");
    private static final SimpleDateFormat mdFormat = new SimpleDateFormat(
            "MM-dd");

    /**
     * A fresh formatter is built on every call, so callers on different threads share no formatter
     * state; the text uses the device's default time zone and locale.
     */
    public static String formatDate(long time, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        return f.format(new Date(time));
    }
}
