package com.drabelia.android.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Parsing of the server's ISO 8601 date strings and the date, time and duration texts the app
 * shows. Times follow the device's time zone and locale; where a Context is passed, its 12/24-hour
 * setting too. Durations are in seconds.
 */
public class TimeFunctions {

    /**
     * Tried in this order; the offset must be in the +hhmm form (see parseDate).
     */
    private static final String[] ISO8601_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ"
    };

    /**
     * Parses an ISO 8601 date-time with or without milliseconds and with a "Z", "+hh:mm" or
     * "+hhmm" offset, e.g. "2019-03-05T10:00:00.000Z" or "2019-03-05T10:00:00+13:00".
     */
    public static Date parseDate(String value) throws ParseException {
        if (value == null) {
            throw new ParseException("No date", 0);
        }
        String input = value.trim()
                .replaceFirst("Z$", "+0000")
                .replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2");

        ParseException failure = null;
        for (String pattern : ISO8601_PATTERNS) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(input);
            } catch (ParseException e) {
                failure = e;
            }
        }
        throw failure;
    }

    /**
     * The clock time without the AM/PM marker: "14:05" in 24-hour mode, "2:05" otherwise (see
     * friendlyTimeAmPm).
     */
    public static String friendlyTime(Date date, boolean want24Hour) {
        return new SimpleDateFormat(want24Hour ? "HH:mm" : "h:mm", Locale.getDefault()).format(date);
    }

    /**
     * The lower-case AM/PM marker that follows friendlyTime in 12-hour mode, e.g. "pm"; "" in
     * 24-hour mode.
     */
    public static String friendlyTimeAmPm(Date date, boolean want24Hour) {
        if (want24Hour) {
            return "";
        }
        return new SimpleDateFormat("a", Locale.getDefault()).format(date).toLowerCase(Locale.getDefault());
    }

    /**
     * The device's medium date, e.g. "Mar 5, 2019".
     */
    public static String formatDate(Context context, Date date) {
        return DateFormat.getMediumDateFormat(context).format(date);
    }

    /**
     * "Today", "Tomorrow" or "Yesterday" when the date is one of those days; otherwise the short
     * weekday and date, with the year only outside the current year, e.g. "Tue, Mar 5".
     */
    public static String formatDateWithDayIfNeeded(Context context, Date date) {
        String relativeDay = relativeDayName(date);
        if (relativeDay != null) {
            return relativeDay;
        }
        return weekdayAndDate(context, date);
    }

    /**
     * The time alone for today, e.g. "2:05 PM"; on other days the formatDateWithDayIfNeeded text
     * and the time, e.g. "Tomorrow, 9:00 AM" or "Tue, Mar 5, 9:00 AM".
     */
    public static String formatDateTimeWithDayIfNeeded(Context context, Date date) {
        String time = DateFormat.getTimeFormat(context).format(date);
        if (isToday(date)) {
            return time;
        }
        return formatDateWithDayIfNeeded(context, date) + ", " + time;
    }

    /**
     * The time alone when the moment is today, otherwise the medium date and the time.
     */
    public static String formatSameDayDate(Context context, long millis) {
        Date date = new Date(millis);
        String time = DateFormat.getTimeFormat(context).format(date);
        if (isToday(date)) {
            return time;
        }
        return DateFormat.getMediumDateFormat(context).format(date) + ", " + time;
    }

    /**
     * Date and time for proof-of-delivery and printed receipts, e.g. "Mar 5, 2019 2:05 PM". No
     * date gives "".
     */
    public static String formatPODDateTime(Date date) {
        if (date == null) {
            return "";
        }
        return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT).format(date);
    }

    /**
     * The number part of a duration: whole minutes under an hour ("45"), hours and minutes from
     * an hour on ("1:30").
     */
    public static String formatDuration(long seconds) {
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        if (hours == 0) {
            return String.valueOf(minutes);
        }
        return String.format(Locale.getDefault(), "%d:%02d", hours, minutes);
    }

    /**
     * The unit that goes with formatDuration: "min"/"mins" under an hour, "hr" for exactly one
     * hour ("1:00 hr"), "hrs" otherwise.
     */
    public static String formatDurationUnit(long seconds) {
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        if (hours == 0) {
            return minutes == 1 ? "min" : "mins";
        }
        return hours == 1 && minutes == 0 ? "hr" : "hrs";
    }

    /**
     * formatDuration and formatDurationUnit, e.g. "45 mins" or "1:30 hrs".
     */
    public static String formatDurationWithUnit(long seconds) {
        return formatDuration(seconds) + " " + formatDurationUnit(seconds);
    }

    /**
     * As formatDurationWithUnit(long); a missing duration gives "".
     */
    public static String formatDurationWithUnit(Integer seconds) {
        if (seconds == null) {
            return "";
        }
        return formatDurationWithUnit(seconds.longValue());
    }

    /**
     * "Today", "Tomorrow" or "Yesterday" for a job list section, or null for any other day.
     */
    public static String formatJobListRelativeDay(Date date) {
        return relativeDayName(date);
    }

    /**
     * The full date of a job list section, weekday included, e.g. "Tuesday, March 5, 2019".
     */
    public static String formatJobListDate(Date date) {
        return java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL).format(date);
    }

    /**
     * A day header: the weekday and date, led by "Today", "Tomorrow" or "Yesterday" when it is one
     * of those, e.g. "Today, Tue, Mar 5". No date gives "".
     */
    public static String relativeDate(Date date, Context context) {
        if (date == null) {
            return "";
        }
        String relativeDay = relativeDayName(date);
        String weekdayAndDate = weekdayAndDate(context, date);
        return relativeDay == null ? weekdayAndDate : relativeDay + ", " + weekdayAndDate;
    }

    /**
     * Midnight at the start of the date's day, in the device's time zone. No date gives null.
     */
    public static Date startOfDay(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static boolean isToday(Date date) {
        return startOfDay(date).equals(startOfDay(new Date()));
    }

    public static boolean isInPast(Date date) {
        return date.getTime() < System.currentTimeMillis();
    }

    public static boolean isThisYear(Date date) {
        Calendar c = Calendar.getInstance();
        int thisYear = c.get(Calendar.YEAR);
        c.setTime(date);
        return c.get(Calendar.YEAR) == thisYear;
    }

    /**
     * The platform's localised "Today", "Tomorrow" or "Yesterday", or null for any other day.
     */
    private static String relativeDayName(Date date) {
        long day = startOfDay(date).getTime();
        long today = startOfDay(new Date()).getTime();
        // Rounded, so a day made 23 or 25 hours long by a daylight-saving change still counts as
        // one day.
        long days = Math.round((day - today) / (double) DateUtils.DAY_IN_MILLIS);
        if (days < -1 || days > 1) {
            return null;
        }
        return DateUtils.getRelativeTimeSpanString(day, today, DateUtils.DAY_IN_MILLIS).toString();
    }

    private static String weekdayAndDate(Context context, Date date) {
        int flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
        flags |= isThisYear(date) ? DateUtils.FORMAT_NO_YEAR : DateUtils.FORMAT_SHOW_YEAR;
        return DateUtils.formatDateTime(context, date.getTime(), flags);
    }
}
