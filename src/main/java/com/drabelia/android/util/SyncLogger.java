package com.drabelia.android.util;

import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.ISO8601Serializer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * An on-device log of sync problems, kept only while the "do_sync_logging" setting is on. The
 * file lies in the app's shared directory (files/drabeLia), so it can be attached to a support
 * email through the FileProvider.
 */
public class SyncLogger {

    private static final String TAG = "SyncLogger";
    private static final String LOG_FILE_NAME = "sync_log.txt";

    /**
     * Appends one time-stamped (UTC, ISO 8601) line, followed by the stack trace of e when there
     * is one. Does nothing when enabled is false.
     */
    public static synchronized void log(boolean enabled, String message, Throwable e) {
        if (!enabled) {
            return;
        }

        StringBuilder entry = new StringBuilder();
        entry.append(ISO8601Serializer.iso8601Date(new Date())).append(' ').append(message).append('\n');
        if (e != null) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            entry.append(trace.toString());
        }

        try (FileWriter writer = new FileWriter(getLogFile(), true)) {
            writer.write(entry.toString());
        } catch (IOException ex) {
            ConditionalLog.e(TAG, "Unable to write to the sync log", ex);
        }
    }

    public static File getLogFile() {
        return new File(App.getSharedDirectory(), LOG_FILE_NAME);
    }

    public static synchronized void deleteLogFile() {
        File logFile = getLogFile();
        if (logFile.exists() && !logFile.delete()) {
            ConditionalLog.w(TAG, "Unable to delete the sync log");
        }
    }
}
