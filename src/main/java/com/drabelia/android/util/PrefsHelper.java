/*
 * Wraps the app's Android SharedPreferences in typed getters and setters for login, server,
 * location-tracking, notification, shift and UI state. It uses two stores: the default preferences
 * hold almost every key, and a private file named "secure" holds the password and the FCM
 * registration id. The private set*Pref helpers share one rule: null removes the key, so later
 * reads fall back to each getter's default, and anything else is written with a synchronous
 * commit. The permission-set methods instead write with apply. A few getters also convert stored
 * data as they read it: the password is moved into the secure store, and user and account ids
 * stored as ints are rewritten as longs. getSupportData turns the default store into a sorted text
 * dump with the password removed and the token and FCM id shortened.
 */
package com.drabelia.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.otaliastudios.cameraview.controls.Flash;
import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.GsonInstance;
import com.drabelia.android.ISO8601Serializer;
import com.drabelia.android.R;
import com.drabelia.android.model.AppInstallHistory;
import com.drabelia.android.model.AppUpgradeInfo;
import com.drabelia.android.util.geocode.GeocoderNominatim;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Every instance opens the same two preference files, so a value committed through one instance is
 * seen by any other.
 */
public class PrefsHelper {
    /**
     * These strings are the names actually stored on the device; renaming a string leaves data
     * saved under the old name unreadable, while the Java constant names can change freely.
     */
    public static final String SESSION_ID = "session_id";
    public static final String USER_CREDENTIALS = "user_credentials";
    public static final String SERVER_URL = "server_url";
    public static final String GEOCODER_URL = "geocoder_url";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String MESSAGE_WARN_FLAG = "message_warn_flag";
    public static final String DEVICE_REGISTERED = "device_registered";
    public static final String LAST_WORKER_NAME = "last_worker_name";
    public static final String LAST_VERSION = "last_version";
    public static final String LAST_LOGIN_NAME = "last_login_name";
    public static final String LAST_SYNC_TIME = "last_sync_time";
    private static final String LAST_SYNC_VERSION = "last_sync_version";

    public static final String PREVENT_SLEEP = "prevent_sleep";
    public static final String POSITION_TRACKING = "position_tracking";
    public static final String USE_SSL = "use_ssl";
    public static final String ACCOUNT_IS_ACTIVE = "is_account_active";
    private static final String UPGRADE_MOBILE_VERSION = "upgrade_mobile_version";
    private static final String UPGRADE_OS_VERSION = "upgrade_os_version";
    private static final String UPGRADE_URL = "upgrade_url";

    /**
     * The same PASSWORD key name is used in both stores; see setPassword and getPassword for how a
     * value moves between them.
     */
    public static final String PASSWORD = "password";
    public static final String POLL_EVERY = "poll_every";
    public static final String POLL_EVERY_TIME = "poll_every_time";
    public static final String JOB_NOTIFICATIONS_ENABLED = "job_notifications_enabled";
    public static final String JOB_NOTIFICATIONS_VIBRATE = "job_notifications_vibrate";
    public static final String JOB_NOTIFICATIONS_SOUND = "job_notifications_sound";
    public static final String JOB_NOTIFICATIONS_INSISTENT = "job_notifications_insistent";
    private static final String ANALYTICS_OPTOUT = "analytics_optout";
    public static final String DO_SYNC_LOGGING = "do_sync_logging";
    public static final String JOB_NOTIFICATIONS_EXTENDED = "job_notifications_extended";
    public static final String ACCURACY = "accuracy";
    public static final String ACCOUNT_ID = "account_id";
    public static final String ACCOUNT_NAME = "account_name";
    public static final String ACCOUNT_STATE = "account_state";
    /**
     * Values under this key live in the secure store, not the default one.
     */
    public static final String GCM_REGISTRATION_ID = "gcm_registration_id";
    public static final String USER_ID = "user_id";
    public static final String LAST_LOCATION_UPDATE_TIME = "last_location_update_time";
    public static final String MAP_SATELLITE_VIEW = "map_satellite_view";
    public static final String MAP_TRAFFIC_VIEW = "map_traffic_view";
    private static final String SHIFT_STATE = "shift_state";
    private static final String LAST_SELECTED_JOB_VIEW = "last_selected_job_view";
    /**
     * The stored name says attachments while the constant says images; the string must stay as is
     * to keep reading values already saved under it.
     */
    public static final String COPY_IMAGES_TO_GALLERY_ENABLED = "copy_attachments_to_gallery_enabled";
    private static final String SHIFT_MODIFICATION_TIME = "shift_modification_time";
    private static final String SHIFT_AUTO_ON_TIME = "shift_auto_on";
    public static final String SCAN_AVAILABLE = "scan_available";
    private static final String LOCATION_RESOLUTION_DECLINED = "location_resolution_declined";
    private static final String LOCATION_RESOLUTION_UNAVAILABLE = "location_resolution_unavailable";

    public static final String CREATE_JOB_SYNC_DISABLED = "create_job_sync_disabled";
    /**
     * Coordinates are stored as ints scaled by one million; see getLastKnownLocation and
     * setLastKnownLocation.
     */
    public static final String LAST_KNOWN_LAT = "last_known_lat";
    public static final String LAST_KNOWN_LONG = "last_known_long";

    /**
     * resetLocationStats clears these keys together, except LOCATION_STATS_LAST_SPEED, which it
     * leaves in place.
     */
    public static final String LOCATION_STATS_TOTAL_SENT = "location_stats_total_sent";
    public static final String LOCATION_STATS_TOTAL_REJECTED = "location_stats_total_rejected";
    public static final String LOCATION_STATS_LAST_RECORDED_TIME = "location_stats_last_recorded_time";
    public static final String LOCATION_STATS_LAST_TIME = "location_stats_last_sent_time";
    public static final String LOCATION_STATS_LAST_ACCURACY = "location_stats_last_accuracy";
    public static final String LOCATION_STATS_LAST_SPEED = "location_stats_last_speed";

    /**
     * These seven day keys and the two time keys, plus POSITION_TRACKING, are exactly what
     * isPositionTrackingServicePreference matches; OP_ALL_DAY is not among them.
     */
    public static final String OP_START_TIME = "op_start_time";
    public static final String OP_END_TIME = "op_end_time";
    public static final String OP_MONDAY = "op_monday";
    public static final String OP_TUESDAY = "op_tuesday";
    public static final String OP_WEDNESDAY = "op_wednesday";
    public static final String OP_THURSDAY = "op_thursday";
    public static final String OP_FRIDAY = "op_friday";
    public static final String OP_SATURDAY = "op_saturday";
    public static final String OP_SUNDAY = "op_sunday";
    public static final String OP_ALL_DAY = "all_day";

    public static final String BACKGROUND_SYNC = "background_sync";
    public static final String SYNCHRONIZE_EVERY = "synchronize_every";
    /**
     * The stored name carries the location_stats_ prefix, so in getSupportData's alphabetical dump
     * it sorts among the location stats.
     */
    public static final String ACTIVE_LOCATION_PROVIDER = "location_stats_active_provider";
    private static final String REQUESTED_PERMISSIONS = "requested_permissions";
    private static final String GRANTED_PERMISSIONS = "granted_permissions";
    private static final String DENIED_PERMISSIONS = "denied_permissions";

    /**
     * Values written under BACKGROUND_SYNC; getBackgroundDataPolicy returns BACKGROUND_SYNC_ALWAYS
     * when nothing is stored.
     */
    public static final String BACKGROUND_SYNC_ALWAYS = "always";
    public static final String BACKGROUND_SYNC_OP = "operating_hours";
    public static final String BACKGROUND_SYNC_NEVER = "never";

    @Deprecated
    public static final String BACKGROUND_SYNC_SYSTEM = "system_setting";
    public static final String USER_PERMISSIONS = "user_permissions";
    public static final String MOBILE_LIMIT_DURATION = "mobile_limit_duration";
    public static final String TIME_FILTER = "time_filter";
    public static final String START_ON_BOOT = "start_on_boot";
    public static final String CAMERA_FLASH_MODE = "camera_flash_mode";
    private static final String VERSION_CODE = "version_code";
    public static final String AUTO_HIDE_SECTIONS = "auto_hide_sections";
    public static final String RETURN_TO_JOBS = "return_to_jobs";
    public static final String TIMESTAMP_IMAGES = "timestamp_images";
    public static final String USER_NAME = "user_name";
    public static final String FCM_STATUS_UPDATE_TAG = "fcm_status_update_tag";
    public static final String SYNC_VERSION_2 = "syncversion2";
    public static final String CURRENCY_SYMBOL = "currency_symbol";
    public static final String DEFAULT_TAX_RATE = "default_tax_rate";
    public static final String HAZARD_DECLARATION = "hazard_declaration";
    private static final String HAS_DISMISSED_PRIVACY_NOTIFICATION_VERSION = "has_dismissed_privacy_notification_version";
    private static final String SERIALIZED_INSTALL_HISTORY = "install_history";
    private static final String SERVER_TIME_OFFSET = "server_time_offset";
    private static final String KEY_CALENDAR_DAYS = "calendar_days";
    private static final String CALENDAR_HINT_SHOWN_COUNT = "calendar_hint_shown_count";

    /**
     * 15 * 60 * 1000 = 900000 ms, i.e. fifteen minutes, returned as is by getSynchronizePeriod.
     */
    private static final int DEFAULT_SYNC_PERIOD = 15 * 60 * 1000;
    private Context context;
    /**
     * The default app preferences, which hold nearly every key in this class.
     */
    private SharedPreferences prefs;
    /**
     * Private file named "secure"; only the password and the FCM registration id are read from or
     * written to it.
     */
    private SharedPreferences securePrefs;
    private Long lastServerTimeOffset;

    /**
     * Both stores are opened from the application object returned by App.get().
     */
    public PrefsHelper(Context context) {
        this.context = App.get();
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        securePrefs = this.context.getSharedPreferences("secure", Context.MODE_PRIVATE);
    }

    /**
     * Produces one "key: value" line per entry of the default store, in alphabetical key order
     * because of the TreeMap, e.g. "use_ssl: false". Apart from the shortened FCM id, nothing from
     * the secure store is included.
     */
    public String getSupportData() {
        TreeMap<String, Object> ordered = new TreeMap<>(prefs.getAll());
        // A password can still sit in the default store until getPassword or setPassword moves it
        // out, so it is dropped here before anything is printed.
        ordered.remove(PASSWORD);
        String accessToken = ((String) ordered.get(ACCESS_TOKEN));
        if (accessToken != null) {
            // Only the first five characters of the token are kept, followed by "...".
            ordered.put(ACCESS_TOKEN, accessToken.substring(0, 5) + "...");
        }
        String gcmRegistrationId = this.getFCMRegistrationId();
        // getFCMRegistrationId returns "" when unset, so the "gcm_token" line is always present:
        // ten characters and "..." when an id exists, empty otherwise.
        if (!StringUtils.isEmpty(gcmRegistrationId)) {
            ordered.put("gcm_token", gcmRegistrationId.substring(0, 10) + "...");
        } else {
            ordered.put("gcm_token", "");
        }
        // The three timestamps are stored as epoch-millisecond longs through setLongPref, which
        // makes the Long casts hold; each is replaced by ISO 8601 text so the dump is readable.
        Long time = ((Long) ordered.get(LAST_SYNC_TIME));
        if (time != null) {
            ordered.put(LAST_SYNC_TIME, ISO8601Serializer.iso8601Date(new Date(time)));
        }
        time = ((Long) ordered.get(LOCATION_STATS_LAST_RECORDED_TIME));
        if (time != null) {
            ordered.put(LOCATION_STATS_LAST_RECORDED_TIME,
                    ISO8601Serializer.iso8601Date(new Date(time)));
        }
        time = ((Long) ordered.get(LOCATION_STATS_LAST_TIME));
        if (time != null) {
            ordered.put(LOCATION_STATS_LAST_TIME, ISO8601Serializer.iso8601Date(new Date(time)));
        }
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Object> entry : ordered.entrySet()) {
            builder.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
        }
        return builder.toString();
    }

    /**
     * Null removes the key instead of storing an empty set; commit() writes before returning, so a
     * read right after sees the value.
     */
    private void setStringSetPref(String key, Set<String> value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putStringSet(key, value);
        }
        editor.commit();
    }

    private void setStringPref(String key, String value) {
        setStringPref(key, value, prefs);
    }

    /**
     * Overload taking the target store, used to write into the secure file; a null value removes
     * the key from that store only.
     */
    private void setStringPref(String key, String value, SharedPreferences sharedPrefs) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }

    private void setLongPref(String key, Long value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putLong(key, value);
        }
        editor.commit();
    }

    private void setIntPref(String key, Integer value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putInt(key, value);
        }
        editor.commit();
    }

    private void setFloatPref(String key, Float value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putFloat(key, value);
        }
        editor.commit();
    }

    private void setBooleanPref(String key, Boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putBoolean(key, value);
        }
        editor.commit();
    }

    /**
     * True only for POSITION_TRACKING, OP_START_TIME, OP_END_TIME and the seven OP_ day keys;
     * every other key, including OP_ALL_DAY, ACCURACY and null, gives false.
     */
    public static boolean isPositionTrackingServicePreference(String key) {
        return POSITION_TRACKING.equals(key)
                || OP_START_TIME.equals(key) || OP_END_TIME.equals(key)
                || OP_MONDAY.equals(key) || OP_TUESDAY.equals(key)
                || OP_WEDNESDAY.equals(key) || OP_THURSDAY.equals(key)
                || OP_FRIDAY.equals(key) || OP_SATURDAY.equals(key)
                || OP_SUNDAY.equals(key);
    }

    public String getSessionId() {
        return prefs.getString(SESSION_ID, null);
    }

    public void setSessionId(String id) {
        setStringPref(SESSION_ID, id);
    }

    public String getUserCredentialCookie() {
        return prefs.getString(USER_CREDENTIALS, null);
    }

    public void setUserCredentialCookie(String cookie) {
        setStringPref(USER_CREDENTIALS, cookie);
    }

    /**
     * A missing key and a stored empty string both give the built-in default, so clearing the
     * saved URL restores it.
     */
    public String getServerUrl() {
        String defaultUrl = "aa.service.example";
        String url = prefs.getString(SERVER_URL, null);
        if (url == null || url.equalsIgnoreCase("")) {
            return defaultUrl;
        }
        return url;
    }

    public void setServerUrl(String url) {
        setStringPref(SERVER_URL, url);
    }

    /**
     * The address search's geocoder (Nominatim), ending in "/"; the public server unless set.
     */
    public String getGeocoderUrl() {
        // Unlike getServerUrl, a stored empty string is returned as is; only a missing key yields
        // the default.
        return prefs.getString(GEOCODER_URL, GeocoderNominatim.NOMINATIM_SERVICE_URL);
    }

    public void setGeocoderUrl(String url) {
        setStringPref(GEOCODER_URL, url);
    }

    public String getAccessToken() {
        return prefs.getString(ACCESS_TOKEN, null);
    }

    public void setAccessToken(String token) {
        setStringPref(ACCESS_TOKEN, token);
    }

    public boolean getMessageWarnFlag() {
        // False when never set.
        return prefs.getBoolean(MESSAGE_WARN_FLAG, false);
    }

    public void setMessageWarnFlag(Boolean warn) {
        setBooleanPref(MESSAGE_WARN_FLAG, warn);
    }

    // Background Preferences

    public boolean getPreventSleepEnabled() {
        // Defaults to true when the key has never been written.
        return prefs.getBoolean(PREVENT_SLEEP, true);
    }

    public boolean getPositionTrackingEnabled() {
        return prefs.getBoolean(POSITION_TRACKING, true);
    }

    public int getPollEveryDistance() {
        // Stored as text (the setter writes Integer.toString) and parsed on each read; there is no
        // default, so the key must already hold a decimal integer string.
        return Integer.parseInt(prefs.getString(POLL_EVERY, null));
    }

    public void setPollEveryDistance(Integer dist) {
        if (dist == null) {
            setStringPref(POLL_EVERY, null);
        } else {
            setStringPref(POLL_EVERY, Integer.toString(dist));
        }
    }

    public int getSynchronizePeriod() {
        // Always 900000 ms; no stored key is consulted.
        return DEFAULT_SYNC_PERIOD;
    }

    public String getAccuracy() {
        return prefs.getString(ACCURACY, null);
    }

    public int getOperatingStartHour() {
        // OP_START_TIME holds "hour:minute" text; for "08:30" index 0 gives 8 and
        // getOperatingStartMinute's index 1 gives 30.
        return Integer.parseInt(prefs.getString(OP_START_TIME, null).split(":")[0]);
    }

    public int getOperatingStartMinute() {
        return Integer.parseInt(prefs.getString(OP_START_TIME, null).split(":")[1]);
    }

    public int getOperatingEndHour() {
        // Same "hour:minute" parsing as the start time, applied to OP_END_TIME; "17:45" gives 17
        // here and 45 from getOperatingEndMinute.
        return Integer.parseInt(prefs.getString(OP_END_TIME, null).split(":")[0]);
    }

    public int getOperatingEndMinute() {
        return Integer.parseInt(prefs.getString(OP_END_TIME, null).split(":")[1]);
    }

    /**
     * Index 0 is Monday through index 6 Sunday, matching setOperatingDays' argument order; any day
     * key never written reads as false.
     */
    public boolean[] getOperatingDays() {
        boolean[] days = new boolean[7];
        days[0] = prefs.getBoolean(OP_MONDAY, false);
        days[1] = prefs.getBoolean(OP_TUESDAY, false);
        days[2] = prefs.getBoolean(OP_WEDNESDAY, false);
        days[3] = prefs.getBoolean(OP_THURSDAY, false);
        days[4] = prefs.getBoolean(OP_FRIDAY, false);
        days[5] = prefs.getBoolean(OP_SATURDAY, false);
        days[6] = prefs.getBoolean(OP_SUNDAY, false);
        return days;
    }

    /**
     * Each day is committed separately, so this performs seven synchronous writes.
     */
    public void setOperatingDays(boolean monday, boolean tuesday, boolean wednesday, boolean thursday, boolean friday, boolean saturday, boolean sunday) {
        setBooleanPref(OP_MONDAY, monday);
        setBooleanPref(OP_TUESDAY, tuesday);
        setBooleanPref(OP_WEDNESDAY, wednesday);
        setBooleanPref(OP_THURSDAY, thursday);
        setBooleanPref(OP_FRIDAY, friday);
        setBooleanPref(OP_SATURDAY, saturday);
        setBooleanPref(OP_SUNDAY, sunday);
    }

    // End Background Preferences

    public void unsetAccessToken() {
        // Same effect as setAccessToken(null): the key is removed and getAccessToken returns null.
        setStringPref(ACCESS_TOKEN, null);
    }

    public boolean getOperatingAllDay() {
        return prefs.getBoolean(OP_ALL_DAY, false);
    }

    public String getLastLoginEmail() {
        return prefs.getString(LAST_LOGIN_NAME, null);
    }

    public String getAccountState() {
        return prefs.getString(ACCOUNT_STATE, null);
    }

    public void setAccountState(String message) {
        setStringPref(ACCOUNT_STATE, message);
    }

    public void setLastLoginEmail(String email) {
        setStringPref(LAST_LOGIN_NAME, email);
    }

    public long getLastLocationUpdateTime() {
        // -1 means no update time has been recorded or it was cleared with null.
        return prefs.getLong(LAST_LOCATION_UPDATE_TIME, -1);
    }

    public void setLastLocationUpdateTime(Long time) {
        setLongPref(LAST_LOCATION_UPDATE_TIME, time);
    }

    public long getLastSyncTime() {
        // -1 when no sync time is stored; getSupportData only converts this value when the key
        // exists.
        return prefs.getLong(LAST_SYNC_TIME, -1);
    }

    public void setLastSyncTime(Long time) {
        setLongPref(LAST_SYNC_TIME, time);
    }

    public String getBackgroundDataPolicy() {
        return prefs.getString(BACKGROUND_SYNC, PrefsHelper.BACKGROUND_SYNC_ALWAYS);
    }

    public void setBackgroundDataPolicy(String policy) {
        setStringPref(BACKGROUND_SYNC, policy);
    }

    public boolean isAnalyticsOptOut() {
        return prefs.getBoolean(ANALYTICS_OPTOUT, false);
    }

    public void setAnalyticsOptOut(Boolean optOut) {
        setBooleanPref(ANALYTICS_OPTOUT, optOut);
    }

    public LatLng getLastKnownLocation() {
        // -999999999 marks a missing coordinate; if either one is missing the method returns null
        // rather than a half-filled position.
        int lat = prefs.getInt(LAST_KNOWN_LAT, -999999999);
        int lng = prefs.getInt(LAST_KNOWN_LONG, -999999999);
        if (lat == -999999999 || lng == -999999999) {
            return null;
        }
        // The division is done in double, so a stored -36848461 comes back with the full six
        // decimals as -36.848461.
        return new LatLng(lat / 1e6, lng / 1e6);
    }

    public void setLastKnownLocation(LatLng location) {
        // Scaling by 1e6 and casting truncates toward zero after six decimals: -36.8484619 becomes
        // -36848461. location must not be null, since its fields are read directly.
        setIntPref(LAST_KNOWN_LAT, (int) (location.latitude * 1e6));
        setIntPref(LAST_KNOWN_LONG, (int) (location.longitude * 1e6));
    }

    public void setAccountName(String name) {
        setStringPref(ACCOUNT_NAME, name);
    }

    public String getAccountName() {
        return prefs.getString(ACCOUNT_NAME, null);
    }

    public void setIsAccountActive(Boolean active) {
        setBooleanPref(ACCOUNT_IS_ACTIVE, active);
    }

    public Boolean getIsAccountActive() {
        // Boxed result, but never null: an unset key reads as true.
        return prefs.getBoolean(ACCOUNT_IS_ACTIVE, true);
    }

    public Long getUserId() {
        // An absent key gives -1. If the stored value is an int, getLong throws
        // ClassCastException; the catch rewrites it as a long of the same number and reads again,
        // so later calls succeed on the first try.
        Long userId = -1L;
        try {
            userId = prefs.getLong(USER_ID, -1L);
        } catch (ClassCastException e) {
            ConditionalLog.i("PrefsHelper", "Migrated USER_ID from int to long");
            setLongPref(USER_ID, (long) prefs.getInt(USER_ID, -1));
            userId = prefs.getLong(USER_ID, -1);
        }
        return userId;
    }

    public void setUserId(Long userId) {
        setLongPref(USER_ID, userId);
    }

    public Long getAccountId() {
        // Same int-to-long rewrite as getUserId, without the log line; an absent key gives -1.
        Long accountId = -1L;
        try {
            accountId = prefs.getLong(ACCOUNT_ID, -1L);
        } catch (ClassCastException e) {
            setLongPref(ACCOUNT_ID, (long) prefs.getInt(ACCOUNT_ID, -1));
            accountId = prefs.getLong(ACCOUNT_ID, -1L);
        }
        return accountId;
    }

    public void setAccountId(Long accountId) {
        setLongPref(ACCOUNT_ID, accountId);
    }

    public int getMobileLimitDuration() {
        // 0 when never set; the same applies to getTimeFilter.
        return prefs.getInt(MOBILE_LIMIT_DURATION, 0);
    }

    public void setMobileLimitDuration(int duration) {
        setIntPref(MOBILE_LIMIT_DURATION, duration);
    }

    public int getTimeFilter() {
        return prefs.getInt(TIME_FILTER, 0);
    }

    public void setTimeFilter(int duration) {
        setIntPref(TIME_FILTER, duration);
    }

    public boolean getUseSSL() {
        return prefs.getBoolean(USE_SSL, false);
    }

    public void setUseSSL(Boolean val) {
        setBooleanPref(USE_SSL, val);
    }

    public void setPassword(String password) {
        // Writes the secure copy first and then removes any copy from the default store; passing
        // null clears both.
        setStringPref(PASSWORD, password, securePrefs);
        setStringPref(PASSWORD, null);
    }

    public String getPassword() {
        // Reads the secure store first. If it has nothing, a value found in the default store is
        // moved across, e.g. default "x" and secure empty returns "x" and leaves secure holding
        // "x" and the default store without the key.
        String password = securePrefs.getString(PASSWORD, null);
        if (password == null) {
            password = prefs.getString(PASSWORD, null);

            if (password != null) {
                setStringPref(PASSWORD, password, securePrefs);
                setStringPref(PASSWORD, null);
            }
        }
        return password;
    }

    public long getPollEveryTime() {
        // Stored as text like the poll distance; an absent key reads as "0" and parses to 0.
        return Long.parseLong(prefs.getString(POLL_EVERY_TIME, "0"));
    }

    public void setPollEveryTime(Long time) {
        if (time == null) {
            setStringPref(POLL_EVERY_TIME, null);
        } else {
            setStringPref(POLL_EVERY_TIME, Long.toString(time));
        }
    }

    public Long getLastLocationSentTime() {
        // -1 when no send time is recorded; resetLocationStats brings it back to -1 by removing
        // the key.
        return prefs.getLong(LOCATION_STATS_LAST_TIME, -1L);
    }

    public void setLastLocationSentTime(Long value) {
        setLongPref(LOCATION_STATS_LAST_TIME, value);
    }

    public Long getLastLocationRecordedTime() {
        return prefs.getLong(LOCATION_STATS_LAST_RECORDED_TIME, -1L);
    }

    public void setLastLocationRecordedTime(Long value) {
        setLongPref(LOCATION_STATS_LAST_RECORDED_TIME, value);
    }

    public String getLastLocationAccuracy() {
        // "(none)" is returned when no accuracy has been recorded.
        return prefs.getString(LOCATION_STATS_LAST_ACCURACY, "(none)");
    }

    public void setLastLocationAccuracy(String value) {
        setStringPref(LOCATION_STATS_LAST_ACCURACY, value);
    }

    public Long getLocationsRejected() {
        return prefs.getLong(LOCATION_STATS_TOTAL_REJECTED, 0);
    }

    public void setLocationsRejected(Long value) {
        setLongPref(LOCATION_STATS_TOTAL_REJECTED, value);
    }

    public Long getLocationsSent() {
        return prefs.getLong(LOCATION_STATS_TOTAL_SENT, 0);
    }

    public void setLocationsSent(Long value) {
        setLongPref(LOCATION_STATS_TOTAL_SENT, value);
    }

    /**
     * Removing the keys makes the getters return their defaults: counts 0, times -1 and accuracy
     * "(none)".
     */
    public void resetLocationStats() {
        setLocationsSent(null);
        setLocationsRejected(null);
        setLastLocationAccuracy(null);
        setLastLocationRecordedTime(null);
        setLastLocationSentTime(null);
    }

    public void setLastLocationSpeed(Float mps) {
        setFloatPref(LOCATION_STATS_LAST_SPEED, mps);
    }

    /**
     * 1 m/s is 3.6 km/h; a stored 10.0 gives 36.0, which rounds to 36. An absent speed reads as 0.
     */
    public int getLastLocationSpeedKPH() {
        // meters/second to kph
        return Math.round(prefs.getFloat(LOCATION_STATS_LAST_SPEED, 0) * 3.6f);
    }

    /**
     * A stored 10.0 m/s gives 22.369363, which rounds to 22.
     */
    public int getLastLocationSpeedMPH() {
        // meters/second to mph
        return Math.round(prefs.getFloat(LOCATION_STATS_LAST_SPEED, 0) * 2.2369363f);
    }

    public Flash getCameraFlashMode() {
        // The stored int is passed through VWFlash in both directions, so the numbers saved are
        // whatever VWFlash assigns; 2 is used when nothing is stored.
        int value = prefs.getInt(CAMERA_FLASH_MODE, 2);
        return VWFlash.fromValue(value).toFlash();
    }

    public void setCameraFlashMode(Flash mode) {
        setIntPref(CAMERA_FLASH_MODE, VWFlash.fromFlash(mode).value());
    }

    public boolean autoHideSections() {
        // True when never set; the other display toggles below default as written in each getter.
        return prefs.getBoolean(AUTO_HIDE_SECTIONS, true);
    }

    public void setAutoHideSections(Boolean val) {
        setBooleanPref(AUTO_HIDE_SECTIONS, val);
    }

    public boolean returnToJobs() {
        return prefs.getBoolean(RETURN_TO_JOBS, false);
    }

    public void setReturnToJobs(Boolean val) {
        setBooleanPref(RETURN_TO_JOBS, val);
    }

    public boolean timestampImages() {
        return prefs.getBoolean(TIMESTAMP_IMAGES, false);
    }

    public void setTimestampImages(Boolean val) {
        setBooleanPref(TIMESTAMP_IMAGES, val);
    }

    public boolean isCopyImagesToGalleryEnabled() {
        // Enabled by default until explicitly turned off.
        return prefs.getBoolean(COPY_IMAGES_TO_GALLERY_ENABLED, true);
    }

    public void setCopyImagesToGalleryEnabled(Boolean val) {
        setBooleanPref(COPY_IMAGES_TO_GALLERY_ENABLED, val);
    }

    public boolean isJobNotificationsEnabled() {
        // Job notifications, vibration and sound default to enabled, while insistent and extended
        // notifications default to disabled.
        return prefs.getBoolean(JOB_NOTIFICATIONS_ENABLED, true);
    }

    public void setJobNotificationsEnabled(Boolean val) {
        setBooleanPref(JOB_NOTIFICATIONS_ENABLED, val);
    }

    public boolean isJobNotificationsVibrateEnabled() {
        return prefs.getBoolean(JOB_NOTIFICATIONS_VIBRATE, true);
    }

    public void setJobNotificationsVibrate(Boolean val) {
        setBooleanPref(JOB_NOTIFICATIONS_VIBRATE, val);
    }

    public boolean isJobNotificationsSoundEnabled() {
        return prefs.getBoolean(JOB_NOTIFICATIONS_SOUND, true);
    }

    public void setJobNotificationsSound(Boolean val) {
        setBooleanPref(JOB_NOTIFICATIONS_SOUND, val);
    }

    public boolean isJobNotificationsInsistentEnabled() {
        return prefs.getBoolean(JOB_NOTIFICATIONS_INSISTENT, false);
    }

    public void setJobNotificationsInsistent(Boolean val) {
        setBooleanPref(JOB_NOTIFICATIONS_INSISTENT, val);
    }

    public void setActiveLocationProvider(String provider) {
        setStringPref(ACTIVE_LOCATION_PROVIDER, provider);
    }

    public String getActiveLocationProvider() {
        return prefs.getString(ACTIVE_LOCATION_PROVIDER, "(none)");
    }

    /**
     * Stored as one string joined with a space separator, and getUserPermissions splits on single
     * spaces to rebuild the set. Null removes the key.
     */
    public void setUserPermissions(List<String> permissions) {
        if (permissions == null) {
            setStringPref(USER_PERMISSIONS, null);
        } else {
            setStringPref(USER_PERMISSIONS, Util.joinStringList(permissions, " "));
        }
    }

    public HashSet<String> getUserPermissions() {
        // The HashSet drops duplicate names. A missing key splits "" into one empty element, so
        // the set then holds a single empty string rather than being empty.
        String[] perms = prefs.getString(USER_PERMISSIONS, "").split(" ");
        HashSet<String> permsSet = new HashSet<>();
        permsSet.addAll(Arrays.asList(perms));
        return permsSet;
    }

    public void setMapSatelliteView(Boolean value) {
        setBooleanPref(MAP_SATELLITE_VIEW, value);
    }

    public boolean isSatelliteView() {
        return prefs.getBoolean(MAP_SATELLITE_VIEW, false);
    }

    public void setMapTrafficView(Boolean value) {
        setBooleanPref(MAP_TRAFFIC_VIEW, value);
    }

    public boolean isTrafficView() {
        return prefs.getBoolean(MAP_TRAFFIC_VIEW, false);
    }

    public void setFCMSendSuccess(boolean success) {
        setBooleanPref(FCM_STATUS_UPDATE_TAG, success);
    }

    public boolean getFCMSendSuccess() {
        return prefs.getBoolean(FCM_STATUS_UPDATE_TAG, false);
    }

    public void setUserFullName(String name) {
        setStringPref(USER_NAME, name);
    }

    public String getUserFullName() {
        return prefs.getString(USER_NAME, null);
    }

    public boolean isExtendedNotifications() {
        return prefs.getBoolean(JOB_NOTIFICATIONS_EXTENDED, false);
    }

    public void setCreateJobSyncDisabled(boolean disabled) {
        setBooleanPref(CREATE_JOB_SYNC_DISABLED, disabled);
    }

    public boolean isCreateJobSyncDisabled() {
        return prefs.getBoolean(CREATE_JOB_SYNC_DISABLED, false);
    }

    public boolean isSyncVersion2() {
        return prefs.getBoolean(SYNC_VERSION_2, false);
    }

    public void setSyncLoggingEnabled(boolean enabled) {
        setBooleanPref(DO_SYNC_LOGGING, enabled);
    }

    public boolean isSyncLoggingEnabled() {
        return prefs.getBoolean(DO_SYNC_LOGGING, false);
    }

    public void setCurrencySymbol(String sym) {
        setStringPref(CURRENCY_SYMBOL, sym);
    }

    public String getCurrencySymbol() {
        // "$" is returned when no symbol is stored.
        return prefs.getString(CURRENCY_SYMBOL, "$");
    }

    public void setDefaultTaxRate(Double val) {
        // Stored as a float, so precision narrows: 0.1 comes back from getDefaultTaxRate as
        // 0.10000000149011612.
        if (val == null) {
            setFloatPref(DEFAULT_TAX_RATE, null);
        } else {
            setFloatPref(DEFAULT_TAX_RATE, val.floatValue());
        }
    }

    public Double getDefaultTaxRate() {
        // 0.0 when nothing is stored.
        return (double)prefs.getFloat(DEFAULT_TAX_RATE, 0);
    }

    public void setDefaultHazardDeclaration(String val) {
        setStringPref(HAZARD_DECLARATION, val);
    }

    public String getDefaultHazardDeclaration() {
        // The built-in text is returned when no declaration is stored.
        return prefs.getString(HAZARD_DECLARATION,
                "Please review all hazards.");
    }

    public void setFCMRegistrationId(String registrationId) {
        // The FCM id is kept only in the secure store; the getter's default of "" is what
        // getSupportData checks for.
        setStringPref(GCM_REGISTRATION_ID, registrationId, securePrefs);
    }

    public String getFCMRegistrationId() {
        return securePrefs.getString(GCM_REGISTRATION_ID, "");
    }

    public void setUpgradeVersionInfo(AppUpgradeInfo info) {
        // Null clears all three upgrade keys; otherwise each field of info is stored under its own
        // key.
        if (info == null) {
            setUpgradeMobileVersion(null);
            setUpgradeOsVersion(null);
            setUpgradeUrl(null);
        } else {
            setUpgradeMobileVersion(info.app_version);
            setUpgradeOsVersion(info.os_version);
            setUpgradeUrl(info.upgrade_url);
        }
    }

    public AppUpgradeInfo getUpgradeVersionInfo() {
        // Returns null unless all three keys are present; -1 marks a missing version, so a partly
        // stored record, e.g. a URL with no OS version, also gives null.
        AppUpgradeInfo info = new AppUpgradeInfo();
        info.app_version = prefs.getInt(UPGRADE_MOBILE_VERSION, -1);
        info.os_version = prefs.getInt(UPGRADE_OS_VERSION, -1);
        info.upgrade_url = prefs.getString(UPGRADE_URL, null);
        if (info.app_version == -1 || info.os_version == -1 || info.upgrade_url == null) {
            return null;
        } else {
            return info;
        }
    }

    private void setUpgradeMobileVersion(Integer val) {
        setIntPref(UPGRADE_MOBILE_VERSION, val);
    }

    private void setUpgradeOsVersion(Integer val) {
        setIntPref(UPGRADE_OS_VERSION, val);
    }

    private void setUpgradeUrl(String val) {
        setStringPref(UPGRADE_URL, val);
    }

    public void setLastSyncVersion(int version) {
        setIntPref(LAST_SYNC_VERSION, version);
    }

    public int getLastSyncVersion() {
        // -1 when no sync version has been stored.
        return prefs.getInt(LAST_SYNC_VERSION, -1);
    }

    public int dismissedPrivacyNotificationVersion() {
        // 0 when no notification version has been dismissed.
        return prefs.getInt(HAS_DISMISSED_PRIVACY_NOTIFICATION_VERSION, 0);
    }

    public void setDismissedPrivacyNotificationVersion(Integer value) {
        setIntPref(HAS_DISMISSED_PRIVACY_NOTIFICATION_VERSION, value);
    }

    public List<AppInstallHistory> getInstallHistory() {
        // The list is stored as JSON through the shared Gson instance; a missing key parses "[]"
        // into an empty list.
        String serialized = prefs.getString(SERIALIZED_INSTALL_HISTORY, "[]");
        return GsonInstance.getInstance().fromJson(serialized, AppInstallHistory.appInstallList);
    }

    public void setInstallHistory(List<AppInstallHistory> history) {
        setStringPref(SERIALIZED_INSTALL_HISTORY, GsonInstance.getInstance().toJson(history));
    }

    public boolean isStartOnBootEnabled() {
        return prefs.getBoolean(START_ON_BOOT, true);
    }

    public int getLastVersionCode() {
        // 0 when no version code has been stored.
        return prefs.getInt(VERSION_CODE, 0);
    }

    public void setLastVersionCode(Integer newVal) {
        setIntPref(VERSION_CODE, newVal);
    }

    public void setLocationResolutionDeclinedTime(Date time) {
        // Null removes the key; getLocationResolutionDeclinedTime then reads -1 and returns null.
        setLongPref(LOCATION_RESOLUTION_DECLINED, time == null ? null : time.getTime());
    }

    public Date getLocationResolutionDeclinedTime() {
        Long declinedTimestamp = prefs.getLong(LOCATION_RESOLUTION_DECLINED, -1);
        // Only a stored value of exactly -1 is treated as absent.
        return (declinedTimestamp == -1) ? null : new Date(declinedTimestamp);
    }

    public void setLocationImprovementUnavailable(Boolean unavailable) {
        setBooleanPref(LOCATION_RESOLUTION_UNAVAILABLE, unavailable);
    }

    public boolean getLocationResolutionUnavailable() {
        return prefs.getBoolean(LOCATION_RESOLUTION_UNAVAILABLE, false);
    }

    public void setLastServerTimeOffset(Long newValue) {
        setLongPref(SERVER_TIME_OFFSET, newValue);
    }

    public long getLastServerTimeOffset() {
        // 0 when no offset has been stored, which deviceTimeIsWrong treats as correct.
        return prefs.getLong(SERVER_TIME_OFFSET, 0L);
    }

    public boolean deviceTimeIsWrong() {
        // The sign is ignored and the limit is 10 * 60 * 1000 = 600000 ms: an offset of 600000
        // passes, while 600001 or -600001 counts as wrong.
        return Math.abs(getLastServerTimeOffset()) > 10 * 60 * 1000;
    }

    public void addRequestedPermissions(@NonNull String... perms) {
        // Adds to a copy of the stored set and writes the whole set back with apply(), which
        // updates memory at once and writes to disk later; names already present are kept once.
        // The same pattern is used for granted and denied permissions.
        Set<String> existing = getRequestedPermissions();
        for (String perm : perms) {
            existing.add(perm);
        }
        prefs.edit().putStringSet(REQUESTED_PERMISSIONS, existing).apply();
    }

    public void addGrantedPermissions(@NonNull String... perms) {
        Set<String> existing = getGrantedPermissions();
        for (String perm : perms) {
            existing.add(perm);
        }
        prefs.edit().putStringSet(GRANTED_PERMISSIONS, existing).apply();
    }

    public void addDeniedPermissions(@NonNull String... perms) {
        Set<String> existing = getDeniedPermissions();
        for (String perm : perms) {
            existing.add(perm);
        }
        prefs.edit().putStringSet(DENIED_PERMISSIONS, existing).apply();
    }

    public Set<String> getRequestedPermissions() {
        // Copies into a new HashSet because a set returned by getStringSet must not be modified;
        // the add*Permissions methods depend on this copy.
        Set<String> requested = prefs.getStringSet(REQUESTED_PERMISSIONS, new HashSet<String>());
        return new HashSet<>(requested);
    }

    public Set<String> getGrantedPermissions() {
        Set<String> granted = prefs.getStringSet(GRANTED_PERMISSIONS, new HashSet<String>());
        return new HashSet<>(granted);
    }

    public Set<String> getDeniedPermissions() {
        Set<String> denied = prefs.getStringSet(DENIED_PERMISSIONS, new HashSet<String>());
        return new HashSet<>(denied);
    }

    public boolean isOnShift() {
        // Defaults to on shift when never set; isOnShiftWithDefault lets the caller choose that
        // default.
        return prefs.getBoolean(SHIFT_STATE, true);
    }

    public boolean isOnShiftWithDefault(boolean defaultState) {
        return prefs.getBoolean(SHIFT_STATE, defaultState);
    }

    public void setOnShift(Boolean onShift) {
        setBooleanPref(SHIFT_STATE, onShift);
    }

    public void setShiftModificationTime(Date shiftModificationTime) {
        setLongPref(SHIFT_MODIFICATION_TIME,
                shiftModificationTime == null ? null : shiftModificationTime.getTime());
    }

    public Date getShiftModificationTime() {
        // Any negative stored value, not only -1, yields null.
        long time = prefs.getLong(SHIFT_MODIFICATION_TIME, -1);
        return (time < 0) ? null : new Date(time);
    }

    public void setAutoShiftOnTime(Date time) {
        // Unlike the other Date setters, null here stores -1 instead of removing the key; the
        // getter treats both the same way.
        if (time == null) {
            setLongPref(SHIFT_AUTO_ON_TIME, -1L);
        } else {
            setLongPref(SHIFT_AUTO_ON_TIME, time.getTime());
        }
    }

    public Date getAutoShiftOnTime() {
        // Only exactly -1 yields null; it is both the default for a missing key and the value the
        // setter stores for null.
        long value = prefs.getLong(SHIFT_AUTO_ON_TIME, -1L);
        return (value == -1) ? null : new Date(value);
    }

    public int getCalendarVisibleDays() {
        // The default comes from the calendar_default_columns integer resource and is read again
        // on each call.
        return prefs.getInt(KEY_CALENDAR_DAYS, App.get().getResources().getInteger(R.integer.calendar_default_columns));
    }

    public void setCalendarVisibleDays(Integer val) {
        setIntPref(KEY_CALENDAR_DAYS, val);
    }

    public int getLastSelectedJobView() {
        // 0 when no job view has been stored.
        return prefs.getInt(LAST_SELECTED_JOB_VIEW, 0);
    }

    public void setLastSelectedJobView(Integer val) {
        setIntPref(LAST_SELECTED_JOB_VIEW, val);
    }

    public int getCalendarMenuHintShownCount() {
        return prefs.getInt(CALENDAR_HINT_SHOWN_COUNT, 0);
    }

    public void setCalendarHintShownCount(Integer val) {
        setIntPref(CALENDAR_HINT_SHOWN_COUNT, val);
    }

    public void incrementCalendarHintShownCount() {
        // Reads the current count (0 when absent) and stores one more, so the first call leaves 1.
        setIntPref(CALENDAR_HINT_SHOWN_COUNT, getCalendarMenuHintShownCount() + 1);
    }
}
