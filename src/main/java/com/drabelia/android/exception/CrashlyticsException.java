package com.drabelia.android.exception;

/**
 * A non-fatal report built from a source (a URL or a log tag) and a message, for when there is no
 * underlying exception to record.
 */
public class CrashlyticsException extends Exception
{

    public CrashlyticsException(String source, String message)
    {
        super(String.format("%s: %s", source, message));
    }
}
