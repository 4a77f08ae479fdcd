/*
 * Static helpers for date formatting with an optional shared time zone, and for null-or-empty
 * checks on URIs, strings, collections and arrays.
 */
package com.zenlabex.neoface.watch.util;

import android.net.Uri;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.TimeZone;

public class ValueUtils {

    private ValueUtils() {
    }

    public static final String dateTimePattern = "yyyy-MM-dd HH:mm:ss";

    /**
     * While this is null, zoned formats log an error and keep the device's default zone.
     */
    public static TimeZone TIME_ZONE = null;


    /**
     * A new SimpleDateFormat is built on each call, so callers never share one across threads;
     * with withTimezone false the default zone is used.
     */
    public static DateFormat getDateFormat(boolean withTimezone) {
        DateFormat dateFormat = new SimpleDateFormat(dateTimePattern);
        if (withTimezone) {
            if (TIME_ZONE == null) {
                Log.e("TIMEZONE", "TIME ZONE is not set");
            } else {
                dateFormat.setTimeZone(TIME_ZONE);
            }
        }
        return dateFormat;
    }

    // URI
    public static boolean isBlank(final Uri obj) {
        // Only null counts as blank for a Uri; an empty Uri is not checked.
        return obj == null;
    }
    public static boolean isBlank(final String obj) {
        // Whitespace-only text is blank too, so "  " returns true.
        return obj == null || obj.trim().length() == 0;
    }

    // Collections
    public static boolean isBlank(final Collection obj) {
        return obj == null || obj.isEmpty();
    }

    public static boolean isNotBlank(final String obj) {
        return !ValueUtils.isBlank(obj);
    }

    // Array
    public static boolean isBlank(final Object[] objects) {
        return objects == null || objects.length == 0;
    }
}
