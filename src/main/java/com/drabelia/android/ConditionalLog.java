/*
 * Wraps android.util.Log so every message first goes through sanitize, which trims it and masks
 * credential values. Build flags decide whether a message reaches logcat: v without a throwable
 * always logs, e and i log in debug or crash-logging builds, and w, the v overload with a
 * throwable and the formatting d log only in debug builds. Except for the d overloads, each method
 * also forwards the sanitized message, never the throwable, to VWLog.logToCrashlytics regardless
 * of those flags.
 */
package com.drabelia.android;

import android.util.Log;

import com.drabelia.android.util.VWLog;

import java.util.Locale;

public class ConditionalLog {
    /**
     * Null becomes "". With sanitizing on, the message is cut to 4096 characters, and each masked
     * field keeps 5 value characters and drops the next 15:
     * "user_credentials=abcdefghijklmnopqrstuv" becomes "user_credentials=abcde[REMOVED]uv". The
     * two quoted-JSON patterns need the closing quote right after those 20 characters.
     */
    public static String sanitize(String message) {
        if (message == null) {
            return "";
        }

        if (AppConfig.SANITIZE_LOGS) {
            // Max man log line is > 4k, but the limit varies between devices
            return message.substring(0, Math.min(4096, message.length()))
                    .replaceAll("user_credentials=(.{5}).{15}", "user_credentials=$1[REMOVED]")
                    .replaceAll("\"single_access_token\":\"(.{5}).{15}\"", "\"single_access_token\":\"$1[REMOVED]\"")
                    .replaceAll("\"api_key\":\"(.{5}).{15}\"", "\"api_key\":\"$1[REMOVED]\"");
        } else {
            return message;
        }
    }

    public static void v(String tag, String message) {
        message = sanitize(message);

        Log.v(tag, message);

        VWLog.logToCrashlytics(tag, message);
    }

    public static void v(String tag, String message, Throwable t) {
        message = sanitize(message);

        if (BuildConfig.IS_DEBUG) {
            Log.v(tag, message, t);
        }

        VWLog.logToCrashlytics(tag, message);
    }

    /**
     * The message is a String.format pattern using Locale.US, so a literal % must be written as
     * %%; the result is never sent to VWLog.
     */
    public static void d(String tag, String message, Object... args) {
        message = sanitize(String.format(Locale.US, message, args));

        if (BuildConfig.IS_DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void e(String tag, String message) {
        message = sanitize(message);

        if (BuildConfig.IS_DEBUG || BuildConfig.IS_CRASH_LOGGING) {
            Log.e(tag, message);
        }

        VWLog.logToCrashlytics(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        message = sanitize(message);

        if (BuildConfig.IS_DEBUG || BuildConfig.IS_CRASH_LOGGING) {
            Log.e(tag, message, throwable);
        }

        VWLog.logToCrashlytics(tag, message);
    }

    public static void w(String tag, String message) {
        message = sanitize(message);

        if (BuildConfig.IS_DEBUG) {
            Log.w(tag, message);
        }

        VWLog.logToCrashlytics(tag, message);
    }

    public static void w(String tag, String message, Throwable t) {
        message = sanitize(message);

        if (BuildConfig.IS_DEBUG) {
            Log.w(tag, message, t);
        }

        VWLog.logToCrashlytics(tag, message);
    }

    public static void i(String tag, String message) {
        message = sanitize(message);

        if (BuildConfig.IS_DEBUG || BuildConfig.IS_CRASH_LOGGING) {
            Log.i(tag, message);
        }

        VWLog.logToCrashlytics(tag, message);
    }

    public static void i(String tag, String message, Object... args) {
        message = sanitize(String.format(Locale.US, message, args));

        if (BuildConfig.IS_DEBUG || BuildConfig.IS_CRASH_LOGGING) {
            Log.i(tag, message);
        }

        VWLog.logToCrashlytics(tag, message);
    }

    /**
     * For App this gives "vwork_App"; the two-argument form uses the full class name, giving
     * "vwork_com.drabelia.android.App_x" when s is "x".
     */
    public static String getTag(Class c) {
        return "vwork_" + c.getSimpleName();
    }

    public static String getTag(Class c, String s) {
        return "vwork_" + c.getName() + "_" + s;
    }

    public static void d(String tag, String message) {
    }
}
