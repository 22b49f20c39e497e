package com.drabelia.android;

import retrofit.RestAdapter;

/*
 * Used to control build specific parameters.
 */
public class AppConfig {
	/*
	 * Root URL of sync server
	 */
	public static final String DEFAULT_URL = "aa.dispatch.example";

	/*
	 * Log level for Retrofit, LogLevel.FULL to capture everything,
	 * LogLevel.NONE to log nothing
	 */
	public static final RestAdapter.LogLevel RETROFIT_LOG_LEVEL = RestAdapter.LogLevel.NONE;


    /*
     * Increment this after schema change to force database upgrade
     */
    public static final int DATABASE_VERSION = 368;

    /*
     * If true, user credentials, authorization tokens, and API keys will be redacted from log.
     */
    public static final boolean SANITIZE_LOGS = true;

    /*
     * Minimum version of privacy policy that we accept.
     */
    public static final int PRIVACY_VERSION = 3;
}
