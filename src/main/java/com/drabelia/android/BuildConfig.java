package com.drabelia.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.drabelia.nestegg.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "nestegg";
  public static final int VERSION_CODE = 1105280937;
  public static final String VERSION_NAME = "10.11.5";
  // Field from the product flavor: nestegg
  public static final boolean IS_CRASH_LOGGING = true;
  // Field from build type: release
  public static final boolean IS_DEBUG = false;
  // Field from default config.
  public static final String BUILD_TIME = "2021-05-27T21:37Z";
  // Field from default config.
  public static final long BUILD_TIMESTAMP = 1622151422819L;
  // Field from default config.
  public static final String GIT_SHA = "7f6b5459";
}
