package com.drabelia.android.util;

/**
 * A class to hold references to the key names that we'll use when
 * setting fire base crashlytics keys for crash values
 */
public class CrashlyticsKeys
{
  /**
   * Renaming a value starts a separate key in crash reports.
   */
  public static final String ACTIVE_JOB_ID = "active_job";
  public static final String IS_LOGGED_IN = "is_logged_in";
}
