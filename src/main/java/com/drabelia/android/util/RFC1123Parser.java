/*
 * Parses RFC 1123 date strings into Dates and returns null for null or unparseable input.
 */
package com.drabelia.android.util;

import com.drabelia.android.ConditionalLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RFC1123Parser {

    private static SimpleDateFormat rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

    /**
     * Synchronized because one SimpleDateFormat, which holds mutable state, is shared by all
     * callers.
     */
    public static synchronized Date parse(String date) {
        if (date == null) {
            return null;
        }
        try {
            return rfc1123.parse(date);
        } catch (ParseException e) {
            ConditionalLog.i("RFC1123Parser", "Error parsing: %s", e.toString());
            e.printStackTrace();
            return null;
        }
    }
}
