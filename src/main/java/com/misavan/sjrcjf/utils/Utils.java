/*
 * Small static helpers for time formatting, report notices and the app's label.
 */
package com.misavan.sjrcjf.utils;

import android.content.Context;

import com.misavan.sjrcjf.biz.DataObervable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
    private static Context context;

    public static void setContext(Context context) {
        Utils.context = context;
    }

    /** Formats a time in milliseconds since the epoch in the device's time zone. */
    public static String formatUTC(long millis, String pattern) {
        // Creates a new formatter on each call because SimpleDateFormat is not thread-safe. For
        // example, 0 ms with pattern yyyy-MM-dd HH:mm:ss on a UTC+8 device gives 1970-01-01
        // 08:00:00.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    /** Tells the report observer that patrol points wait in AppConstant.myQueue. */
    public static void sendReportNotice() {
        DataObervable.notice();
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
