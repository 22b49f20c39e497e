/*
 * Wraps a Retrofit error in a checked exception whose message and string form both join the
 * request URL, the error message and the response body.
 */
package com.drabelia.android.exception;

import retrofit.RetrofitError;

public class CrashlyticsNetworkException extends Exception
{

    private final RetrofitError error;

    public CrashlyticsNetworkException(RetrofitError error)
    {
        this.error = error;
    }

    @Override
    public String getMessage()
    {
        // Each part sits on its own line, so a report shows URL, message and body separately; any
        // missing part prints as null.
        return String.format("%s\n %s\n %s", error.getUrl(), error.getMessage(), error.getBody());

    }

    @Override
    public String toString()
    {
        return String.format("%s\n %s\n %s", error.getUrl(), error.getMessage(), error.getBody());
    }
}
