/*
 * Uncaught-exception handler that logs the full stack trace and then ends the process.
 */
package com.drabelia.android.util;

import com.drabelia.android.ConditionalLog;

import java.io.PrintWriter;
import java.io.StringWriter;

/*
 * Catch any unhandled exceptions.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    public static final String LOG_TAG = ExceptionHandler.class.getSimpleName();
    private final String LINE_SEPARATOR = "\n";

    public ExceptionHandler() {
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        StringWriter stackTrace = new StringWriter();
        exception.printStackTrace(new PrintWriter(stackTrace));
        ConditionalLog.e(LOG_TAG, "" + stackTrace.toString());

        // The process is killed right after logging instead of passing the exception on to any
        // earlier handler.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }
}
