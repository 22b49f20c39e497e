/*
 * Turns a message or thread timestamp into short display text relative to a caller-supplied
 * current time in milliseconds. Both methods walk the same ladder on the age in seconds: under a
 * minute reads as now, under an hour as whole minutes, later the same day as the locale's short
 * time, and older dates go through DateUtils with coarser flags once the age passes six days and
 * then 180 days. Message times keep the time of day in the older ranges. Thread times drop it, use
 * a numeric date past 180 days, and read a null date as never.
 */
package com.drabelia.android.ui.messaging;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.drabelia.android.R;

import java.text.DateFormat;
import java.util.Date;

public class MessagingDate {

    public static String formatMessageTime(Context context, Date date, long currentTimeMillis) {
        String displayDate;
        Resources res = context.getResources();
        // Age is in whole seconds, truncated. A future date gives a negative age and so reads as
        // now. For example, a date 125 s old gives 125 / 60 = 2 for the minutes string.
        long timeDifference = (currentTimeMillis - date.getTime()) / 1000;
        if (timeDifference < 60) {
            // less than one minute
            displayDate = res.getString(R.string.time_now);
        } else if (timeDifference < 60 * 60) {
            // less than one hour
            displayDate = res.getString(R.string.time_minutes,  (timeDifference / 60));
        } else if (DateUtils.isToday(date.getTime())) {
            // get time based on locale
            java.text.DateFormat df = DateFormat
                    .getTimeInstance(java.text.DateFormat.SHORT);
            String timeString = df.format(date);
            displayDate = timeString;
        } else {
            int flags;
            // Reached only for dates at least an hour old that are not today. For example, a
            // message sent late yesterday, three hours ago, falls in the six-day range and shows
            // weekday and time. 180 days is 15,552,000 seconds.
            if (timeDifference < (60 * 60 * 24 * 6)) {
                // less than six days
                flags = DateUtils.FORMAT_ABBREV_ALL
                        | DateUtils.FORMAT_SHOW_WEEKDAY
                        | DateUtils.FORMAT_SHOW_TIME;
            } else if (timeDifference < (60 * 60 * 24 * 180)) {
                // less than six months
                flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_TIME;
            } else {
                // more than six months
                flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_SHOW_TIME;
            }

            displayDate = DateUtils.formatDateTime(context, date.getTime(), flags);
        }
        return displayDate;
    }

    public static String formatThreadTime(Context context, Date date, long currentTimeMillis) {
        String displayDate = "";
        Resources res = context.getResources();
        if (date == null) {
            return context.getString(R.string.messaging_date_never);
        }
        // Same age ladder as formatMessageTime, after the null date has already returned the never
        // string.
        long timeDifference = (currentTimeMillis - date.getTime()) / 1000;
        if (timeDifference < 60) {
            // less than one minute
            displayDate = res.getString(R.string.time_now);
        } else if (timeDifference < 60 * 60) {
            // less than one hour
            displayDate = res.getString(R.string.time_minutes,  (timeDifference / 60));
        } else if (DateUtils.isToday(date.getTime())) {
            // get time based on locale
            java.text.DateFormat df = DateFormat
                    .getTimeInstance(java.text.DateFormat.SHORT);
            String timeString = df.format(date);
            displayDate = timeString;
        } else {
            int flags;
            // Thread labels here show only a weekday or a date, never the time of day.
            if (timeDifference < (60 * 60 * 24 * 6)) {
                // less than six days
                flags = DateUtils.FORMAT_ABBREV_ALL
                        | DateUtils.FORMAT_SHOW_WEEKDAY;
            } else if (timeDifference < (60 * 60 * 24 * 180)) {
                // less than six months
                flags = DateUtils.FORMAT_ABBREV_ALL
                        | DateUtils.FORMAT_SHOW_DATE;
            } else {
                // more than six months
                flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NUMERIC_DATE
                        | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
            }

            displayDate = DateUtils.formatDateTime(context, date.getTime(), flags);
        }
        return displayDate;
    }


}
