/*
 * Hosts the app's settings screens as a header-based preference activity whose fragments each load
 * an XML preference set, show current values as summaries and react to changes. onCreate seeds
 * defaults from the five XML sets, onBuildHeaders loads the header list, and isValidFragment
 * limits which fragment classes those headers may open. The shared base fragment listens for
 * changes only while it is resumed. On each change it refreshes every summary through the
 * recursive setSummary, deletes the sync log when logging is switched off, rebuilds the service
 * endpoint when the server settings change and records some values as custom log keys. The general
 * screen keeps its server settings disabled until the version entry is tapped four times, and the
 * operating-hours screen disables the box of the last day left on.
 */
package com.drabelia.android.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import com.drabelia.android.App;
import com.drabelia.android.BuildConfig;
import com.drabelia.android.R;
import com.drabelia.android.network.HttpUtil;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.util.PrefsHelper;
import com.drabelia.android.util.SyncLogger;
import com.drabelia.android.util.VWLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PreferencesActivity extends AppCompatPreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Passing false for readAgain means these XML defaults never overwrite values the user has
        // already stored.
        PreferenceManager.setDefaultValues(this, R.xml.interface_preferences, false);
        PreferenceManager.setDefaultValues(this, R.xml.operating_hours_preference, false);
        PreferenceManager.setDefaultValues(this, R.xml.position_tracking_preferences, false);
        PreferenceManager.setDefaultValues(this, R.xml.general_preferences, false);
        PreferenceManager.setDefaultValues(this, R.xml.privacy_preferences, false);
    }

    /**
     * A fragment named in the headers is only instantiated if its class name matches one of these
     * checks, so a new settings fragment must be added here or the activity rejects it.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only the preference fragments declared here may be shown.
        if (ListeningPrefsFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (InterfacePreferenceFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (OperatingHoursPreferenceFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (PositionTrackingPreferenceFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (GeneralPreferenceFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (PrivacyPreferenceFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up closes this activity rather than navigating to a parent screen.
        if (id == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Walks a preference tree depth-first. Groups recurse into each child, list preferences show
     * the label of their selected entry, and text preferences show their current text, so one call
     * on a screen refreshes every summary in it.
     */
    private static void setSummary(Preference pref) {
        if (pref instanceof PreferenceGroup) {
            PreferenceGroup pg = (PreferenceGroup) pref;
            for (int i = 0; i < pg.getPreferenceCount(); ++i) {
                PreferencesActivity.setSummary(pg.getPreference(i));
            }
        }

        if (pref instanceof ListPreference) {
            pref.setSummary(((ListPreference) pref).getEntry());
        }

        if (pref instanceof EditTextPreference) {
            EditTextPreference etPref = (EditTextPreference)pref;
            // For server_url, an empty value or the built-in default host shows the localized
            // default label in parentheses; any other value is shown as typed.
            if ("server_url".equals(pref.getKey())) {
                // The default server or an empty value is shown as the default label
                if ("api.dispatch.example".equals(etPref.getText()) || "".equals(etPref.getText())) {
                    pref.setSummary("(" + App.get().getResources().getString(R.string.pref_default) + ")");
                }
                else {
                    pref.setSummary(etPref.getText());
                }
            }
            else {
                pref.setSummary(etPref.getText());
            }
        }
    }

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.preference_headers, target);
    }

    public static class GeneralPreferenceFragment extends ListeningPrefsFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The screen is created in code so the version entry can be added first;
            // addPreferencesFromResource then merges the XML preferences into that same screen.
            setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));
            Preference versionPref = new Preference(getActivity());
            versionPref.setTitle(getResources().getString(R.string.pref_version_title,
                    getResources().getString(R.string.app_name)));
            versionPref.setSummary(BuildConfig.VERSION_NAME);
            // Order 0 puts the version entry ahead of the XML entries.
            versionPref.setOrder(0);
            getPreferenceScreen().addPreference(versionPref);

            addPreferencesFromResource(R.xml.general_preferences);
            PreferencesActivity.setSummary(getPreferenceScreen());

            // Disable the extra settings by default, and then reveal them upon
            // 4 taps on the version entry.
            findPreference("server_url").setEnabled(false);
            // Both server settings start disabled each time this fragment is created, so enabling
            // them lasts only for this fragment instance.
            findPreference("use_ssl").setEnabled(false);

            // Count taps on the version entry
            versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                // Counts taps for this fragment instance and is never reset. Only the fourth tap
                // enables the fields; later taps change nothing.
                private int menuPressCount;

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    menuPressCount++;
                    if (menuPressCount == 4) {
                        findPreference("server_url").setEnabled(true);
                        findPreference("use_ssl").setEnabled(true);
                    }
                    return true;
                }

            });
        }

    }

    public static class PrivacyPreferenceFragment extends ListeningPrefsFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.privacy_preferences);
            // Tapping the notices entry launches NoticesActivity through the intent attached here.
            findPreference("notices").setIntent(new Intent(getActivity(), NoticesActivity.class));
            PreferencesActivity.setSummary(getPreferenceScreen());
        }
    }

    public static class PositionTrackingPreferenceFragment extends ListeningPrefsFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.position_tracking_preferences);
            PreferencesActivity.setSummary(getPreferenceScreen());
        }
    }

    public static class OperatingHoursPreferenceFragment extends ListeningPrefsFragment {
        /**
         * Keys of the seven day checkboxes; a change to any of them re-evaluates which boxes may
         * be toggled.
         */
        private static final String[] operatingDays = new String[]{
                "op_monday", "op_tuesday", "op_wednesday", "op_thursday",
                "op_friday", "op_saturday", "op_sunday"
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.operating_hours_preference);
            PreferencesActivity.setSummary(getPreferenceScreen());
            // Runs once on creation with justDeselected false, so the screen opens with the right
            // boxes enabled and no toast.
            setOperatingDaysState(App.prefs(), false, getPreferenceScreen(), null);
        }

        /**
         * Converts the stored boolean array into the keys of the days currently on, in
         * Monday-to-Sunday order, and needs at least seven entries. Example: flags set only for
         * Monday and Friday give [op_monday, op_friday].
         */
        private List<String> getOperatingDays(PrefsHelper prefs) {
            boolean[] rawOperatingDays = prefs.getOperatingDays();
            List<String> alreadyOperatingDayKeys = new ArrayList<>();

            // Assumes index 0 is Monday.
            if (rawOperatingDays[0]) {
                alreadyOperatingDayKeys.add("op_monday");
            }

            if (rawOperatingDays[1]) {
                alreadyOperatingDayKeys.add("op_tuesday");
            }

            if (rawOperatingDays[2]) {
                alreadyOperatingDayKeys.add("op_wednesday");
            }

            if (rawOperatingDays[3]) {
                alreadyOperatingDayKeys.add("op_thursday");
            }

            if (rawOperatingDays[4]) {
                alreadyOperatingDayKeys.add("op_friday");
            }

            if (rawOperatingDays[5]) {
                alreadyOperatingDayKeys.add("op_saturday");
            }

            if (rawOperatingDays[6]) {
                alreadyOperatingDayKeys.add("op_sunday");
            }

            return alreadyOperatingDayKeys;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            super.onSharedPreferenceChanged(sharedPreferences, key);
            if (Arrays.asList(operatingDays).contains(key)) {
                // justDeselected is true when the changed day is now off. The base class has
                // already refreshed the summaries by this point.
                setOperatingDaysState(App.prefs(), !sharedPreferences.getBoolean(key, false), getPreferenceScreen(), null);
            }
        }

        /**
         * Works in two phases. The first call passes null, computes the keys of the days that are
         * on, may show a toast, then recurses with that list to walk the preference tree. With
         * exactly one day on, that day's checkbox is disabled and other checkboxes keep their
         * state; otherwise every CheckBoxPreference in the tree is enabled. Example: Monday and
         * Tuesday are on and the user clears Tuesday, so the list is [op_monday], the toast
         * appears and the Monday box is disabled.
         */
        private void setOperatingDaysState(PrefsHelper prefs, boolean justDeselected, Preference currentItem,
                                           List<String> uncheckedOperatingDayKeys) {
            if (uncheckedOperatingDayKeys == null) {
                List<String> alreadyOperatingDayKeys = getOperatingDays(prefs);
                if (justDeselected && alreadyOperatingDayKeys.size() == 1) {
                    Toast.makeText(getActivity(), getString(R.string.prefs_must_have_at_least_one_op_day), Toast.LENGTH_LONG)
                            .show();
                }

                setOperatingDaysState(prefs, false, currentItem, alreadyOperatingDayKeys);
                return;
            }

            if (currentItem instanceof PreferenceGroup) {
                PreferenceGroup group = (PreferenceGroup) currentItem;
                for (int i = 0; i < group.getPreferenceCount(); ++i) {
                    setOperatingDaysState(prefs,
                            false,
                            group.getPreference(i),
                            uncheckedOperatingDayKeys);
                }
            }

            boolean mustDisable = uncheckedOperatingDayKeys.size() == 1;

            if (currentItem instanceof CheckBoxPreference) {
                if (mustDisable) {
                    if (uncheckedOperatingDayKeys.contains(currentItem.getKey())) {
                        // The last remaining day can't be unchecked
                        currentItem.setEnabled(false);
                    }
                } else {
                    currentItem.setEnabled(true);
                }
            }
        }
    }

    public static class InterfacePreferenceFragment extends ListeningPrefsFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.interface_preferences);
            PreferencesActivity.setSummary(getPreferenceScreen());
        }
    }

    /**
     * Base class for every settings fragment here. It registers itself as a change listener in
     * onResume and removes itself in onPause, so changes are handled only while the fragment is
     * visible.
     */
    public static abstract class ListeningPrefsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Every change refreshes all summaries on this screen, not only the one that changed.
            PreferencesActivity.setSummary(getPreferenceScreen());
            Preference curPref = getPreferenceManager().findPreference(key);

            // curPref is cast to a checkbox here, so this key is expected to be a
            // CheckBoxPreference on the current screen.
            if ("do_sync_logging".equals(key)) {
                // Purge the logfile now if the user has disabled logging.
                if (!((CheckBoxPreference) curPref).isChecked()) {
                    SyncLogger.deleteLogFile();
                }
            } else if ("use_ssl".equals(key) || "server_url".equals(key)) {
                // A change to either server setting rebuilds the service endpoint from freshly
                // read preferences, so later requests use the new values.
                VworkServiceInstance.setEndpoint(HttpUtil.buildEndpoint(new PrefsHelper(App.get().getApplicationContext())));
            }

            // Record selected settings as custom log keys
            switch (key) {
                // Defaults differ per key: start_on_boot is logged as true when unset, the other
                // booleans as false, and background_sync as an empty string.
                case "do_sync_logging":
                case "syncversion2":
                    VWLog.setCustomKey(key, sharedPreferences.getBoolean(key, false));
                    break;
                case "background_sync":
                    VWLog.setCustomKey(key, sharedPreferences.getString(key, ""));
                    break;
                case "start_on_boot":
                    VWLog.setCustomKey(key, sharedPreferences.getBoolean(key, true));
                    break;
            }
        }
    }
}
