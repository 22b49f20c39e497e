/*
 * Runs the main screen: the user's jobs shown as a list, map or calendar, with a navigation
 * drawer, search, shift controls and message and sync badges. A JobListLoader produces a JobLists
 * snapshot. onLoadFinished stores it, passes it to the list and calendar fragments and rebuilds
 * the drawer menu from its template counts and the user's permission strings. Event-bus
 * subscriptions are registered in onResume and removed in onPause, so sync, message, shift and
 * clock events reach the activity only while it is in the foreground. Accept, decline and unpause
 * actions from the job fragments come back through callback interfaces, and each one ends by
 * telling loader 5 to reload.
 */
package com.drabelia.android.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cocosw.bottomsheet.BottomSheet;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.j256.ormlite.stmt.QueryBuilder;
import com.squareup.otto.Subscribe;
import com.drabelia.android.App;
import com.drabelia.android.AppConfig;
import com.drabelia.android.BuildConfig;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.DB;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.AppUpgradeInfo;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.JobEvent;
import com.drabelia.android.model.Message;
import com.drabelia.android.model.NewJob;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.service.GeolocateUpdatesService;
import com.drabelia.android.service.NotificationState;
import com.drabelia.android.service.PositionTrackerService;
import com.drabelia.android.service.ServiceManager;
import com.drabelia.android.service.SyncService;
import com.drabelia.android.service.SyncService2;
import com.drabelia.android.sync.SyncEvents;
import com.drabelia.android.sync.SyncState;
import com.drabelia.android.ui.dialog.MessagesDialogFragment;
import com.drabelia.android.ui.dialog.SearchResultsDialogFragment;
import com.drabelia.android.ui.events.AutoShiftChangedEvent;
import com.drabelia.android.ui.events.DeviceClockEvent;
import com.drabelia.android.ui.events.JobsCreatedEvent;
import com.drabelia.android.ui.events.ShiftChangeNotification;
import com.drabelia.android.ui.events.SyncFinishedEvent;
import com.drabelia.android.ui.events.SyncProgressEvent;
import com.drabelia.android.ui.jobcreator.CreateJobActivity;
import com.drabelia.android.ui.jobcreator.JobTemplateType;
import com.drabelia.android.ui.jobcreator.OfflineJobActivity;
import com.drabelia.android.ui.jobcreator.SelectTemplateDialogFragment;
import com.drabelia.android.ui.jobdetail.JobDetailsActivity;
import com.drabelia.android.ui.jobdetail.ReasonForDeclineTaskFragment;
import com.drabelia.android.ui.jobdetail.SelectReasonFragment;
import com.drabelia.android.ui.loader.JobListLoader;
import com.drabelia.android.ui.loader.JobLists;
import com.drabelia.android.ui.messaging.MessagingPresenterImpl;
import com.drabelia.android.ui.messaging.event.MessageCountsUpdatedEvent;
import com.drabelia.android.util.ApiAdapterFactory;
import com.drabelia.android.util.Arguments;
import com.drabelia.android.util.LogoutManager;
import com.drabelia.android.util.Notifier;
import com.drabelia.android.util.OperatingHoursHelper;
import com.drabelia.android.util.PermissionsChecker;
import com.drabelia.android.util.PrefsHelper;
import com.drabelia.android.util.StartupChecks;
import com.drabelia.android.util.VWCustomEvent;
import com.drabelia.android.util.VWLog;
import com.drabelia.android.util.Wakelocks;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * The runtime-permission annotations on this class pair with the location methods further down:
 * startPositionTracking runs only once the coarse and fine location permissions are granted, and
 * the other three handle the rationale, a denial and a permanent denial.
 */
@RuntimePermissions
public class MainActivity extends TrackedActionBarActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        AcceptDeclineTaskFragment.Callbacks, ReasonForDeclineTaskFragment.Callbacks,
        SelectReasonFragment.ReasonSelectedListener, NavigationView.OnNavigationItemSelectedListener, BaseJobFragment.JobListParent, LoaderManager.LoaderCallbacks<JobLists>, ShiftContainer,
        SelectTemplateDialogFragment.TemplateSelectionListener {

    public static final String TAG = "vwork.MainActivity";

    /**
     * Request code used for the barcode scanner started from onOptionsItemSelected;
     * onActivityResult matches it to read the scan result.
     */
    private static final int REQUEST_BARCODE_SEARCH = 95;
    /**
     * Request code passed to the location-settings resolution dialog; onActivityResult matches it
     * to record whether the user accepted or declined.
     */
    private static final int REQUEST_CHECK_SETTINGS = 986;

    /**
     * Bundle key for the header spinner position; onCreate reads it in preference to the stored
     * preference when the activity is recreated.
     */
    private static final String KEY_SELECTED_SPINNER_VIEW = "SelectedSpinnerItem";
    /**
     * Bundle key that carries an unapplied barcode query across recreation, so a scan that returns
     * before the search view exists is not lost.
     */
    private static final String KEY_PENDING_BARCODE_SEARCH = "pendingBarcodeSearch";

    /**
     * Fragment tags. onCreate and the result callbacks look fragments up by these exact strings,
     * so a tag must be identical where a fragment is added and where it is found.
     */
    private static final String TAG_REASON_FOR_DECLINE_FRAGMENT = "reason_for_decline_fragment";
    private static final String TAG_ACCEPT_DECLINE_TASK = "AcceptDeclineTask";
    private static final String TAG_JOB_MAP = "JobMap";
    private static final String TAG_JOB_LIST_2 = "JobList2";

    private static final String TAG_JOB_CALENDAR = "JobCalendar";

    @BindView(R.id.drawer_layout) DrawerLayout drawerLayout;

    private MenuItem searchItem;
    private SearchView searchView;
    /**
     * Query from the last barcode scan that has not yet been typed into the search view;
     * launchSearchIfNeeded consumes it and sets it back to null.
     */
    private String pendingBarcodeSearch = null;
    /**
     * Latest loader result. It stays null until the first onLoadFinished, which is why
     * setupDispatcherMenu checks it and getJobs creates an empty one on demand.
     */
    private JobLists jobLists;

    @BindView(R.id.nav_view)
    NavigationView nav;

    @BindView(R.id.job_list_fab)
    FloatingActionButton createFab;

    @BindView(R.id.tab_layout)
    TabLayout tabLayout;

    @BindView(R.id.job_list_toolbar)
    Toolbar toolbar;

    @BindView(R.id.pane_left) ViewGroup listContainer;
    @BindView(R.id.job_list_title_spinner) Spinner headerSpinner;

    @BindView(R.id.job_list_upgrade_required)
    ViewGroup upgradeRequiredView;

    /**
     * Set in onCreateOptionsMenu. updateMessageBadges checks it for null because message counts
     * can arrive before the options menu has been built.
     */
    private MenuItem toolbarMessagingMenuItem;

    private PrefsHelper prefs;
    /**
     * Permission strings read once in onCreate; declineClicked uses this copy, while
     * setupDispatcherMenu reads a fresh set from prefs on every call.
     */
    private Set<String> permissions;

    /**
     * Kept so onResume can dismiss the dialog from an earlier resume before showing a new one,
     * which stops the dialogs from stacking up.
     */
    private AlertDialog errorResolutionDialog;
    /**
     * Single snackbar for the wrong-device-clock warning. Null means none has been created since
     * the last correct-clock event.
     */
    private Snackbar deviceTimeSnackbar;

    /**
     * These fragment references survive replace transactions, so switching views in the spinner
     * reuses the same instance instead of building a new one.
     */
    private JobMapFragment mapFragment;
    private JobListFragment2 listFragment2;

    /**
     * Owns the shift on/off controls and their state; the activity forwards lifecycle calls and
     * button clicks to it.
     */
    private ShiftDelegate shiftDelegate;

    @Override
    public void onCreate(Bundle savedInstanceState) {


        // The theme has to be set before super.onCreate so that views inflated afterwards pick up
        // the no-action-bar style that the Toolbar replaces.
        setTheme(R.style.Theme_vWork_NoActionBar);
        super.onCreate(savedInstanceState);

        prefs = App.prefs();
        permissions = prefs.getUserPermissions();

        setContentView(R.layout.activity_job_list);
        ButterKnife.bind(this);

        // Try to find the fragment
        mapFragment = (JobMapFragment) getSupportFragmentManager().findFragmentByTag(TAG_JOB_MAP);

        // After a configuration change the fragment manager restores fragments by tag, so this
        // finds them again rather than creating duplicates in the pane.
        calendarFragment = (CalendarViewFragment) getSupportFragmentManager().findFragmentByTag(TAG_JOB_CALENDAR);

        listFragment2 = (JobListFragment2) getSupportFragmentManager().findFragmentByTag(TAG_JOB_LIST_2);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        setTitle(R.string.title_activity_job_list);
        // The title text is hidden because the header spinner in the toolbar acts as the title.
        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.show();

        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // The toggle links the toolbar's home button to the drawer; syncState makes the icon match
        // whether the drawer is open or closed at creation.
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();
        nav.setNavigationItemSelectedListener(this);

        this.setupDispatcherMenu();

        // Runs before the first load has finished, so at this point setupDispatcherMenu sees a
        // null jobLists and only adjusts the items that do not depend on it.
        updateSyncStatus();

        // A scan that finished just before recreation is restored here and applied once the search
        // view exists.
        if (savedInstanceState != null) {
            pendingBarcodeSearch = savedInstanceState.getString(KEY_PENDING_BARCODE_SEARCH);
        }

        // Called on every creation, but it only asks for a sync when the age and version checks in
        // startSyncIfNeeded require one.
        startSyncIfNeeded(savedInstanceState);

        NotificationState.clearJobNotificationState(null);
        Notifier.createChannels(this);
        Notifier.cancelNotification(this, Notifier.JOBS_CHANGED_NOTIFICATION_ID);
        Notifier.cancelNotification(this, Notifier.UNSEEN_JOBS_NOTIFICATION_ID);

        // From API 23 onward this notice is not shown at creation; below that it appears here
        // whenever the stored dismissed version is older than the current one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            showPrivacyNotification();
        }

        int selectedSpinnerIndex = prefs.getLastSelectedJobView();

        ConditionalLog.i(TAG, "Initial selectedSpinnerIndex: %d", selectedSpinnerIndex);

        // A position saved in the instance state wins over the stored preference. For example, a
        // stored value of 0 but a saved value of 2 restores the calendar.
        if (savedInstanceState != null) {
            selectedSpinnerIndex = savedInstanceState.getInt(KEY_SELECTED_SPINNER_VIEW);
            ConditionalLog.i(TAG, "selectedSpinnerIndex from savedInstanceState: %d", selectedSpinnerIndex);
        }

        // The order of these titles defines the positions 0, 1 and 2 that selectSpinnerView stores
        // with setLastSelectedJobView, so reordering them changes which view a stored index
        // restores.
        String items[] = {getString(R.string.title_activity_job_list), getString(R.string.title_activity_job_map), getString(R.string.title_job_calendar)};

        ToolbarNavigationSpinnerAdapter adapter = new ToolbarNavigationSpinnerAdapter(this, items);


        headerSpinner.setAdapter(adapter);
        // The first view is applied directly from the selected item, before the item-selected
        // listener is attached.
        headerSpinner.setSelection(selectedSpinnerIndex, true);
        selectSpinnerView((String) headerSpinner.getSelectedItem());

        // Later user choices go through the same selectSpinnerView, which matches the selected
        // title text rather than the position.
        headerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                selectSpinnerView((String)headerSpinner.getSelectedItem());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The delegate is created only after ButterKnife has bound the views, because it is given
        // the shift container view found here.
        shiftDelegate = new ShiftDelegate(this, this, findViewById(R.id.job_list_shift_container));

        shiftDelegate.onRestoreInstanceState(savedInstanceState);

        // The stored filter index is used directly as a tab position. The tab is selected before
        // the listener below is added, so restoring it neither writes the preference nor restarts
        // a loader.
        int timeFilter = new PrefsHelper(App.get().getApplicationContext()).getTimeFilter();
        tabLayout.getTabAt(timeFilter).select();


        // On each tab change, the new position is saved as the time filter and loader id 0 is
        // restarted with this activity as its callbacks, so onCreateLoader builds a new
        // JobListLoader.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                final int timeFilter = tab.getPosition();
                new PrefsHelper(App.get().getApplicationContext()).setTimeFilter(timeFilter);
                Bundle b = new Bundle();
                LoaderManager.getInstance(MainActivity.this).restartLoader(0, b, MainActivity.this);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });




    }



    /**
     * Incidents go straight to template selection for the INCIDENT type, dated now.
     */
    private void startIncidentFlow() {
        final SelectTemplateDialogFragment selectTemplateDialog =
                SelectTemplateDialogFragment.getInstance(JobTemplateType.INCIDENT, new Date());
        selectTemplateDialog.show(getSupportFragmentManager(), "tag_select_template");
    }

    /**
     * Builds the list of creatable types from the template counts in the current jobLists. With
     * exactly one type it opens template selection directly; otherwise the user picks a type from
     * a bottom sheet first.
     */
    private void startCreateFlow() {

        List<Integer> types = new ArrayList<>(2);
        if (jobLists.jobTemplateCount > 0) {
            types.add(JobTemplateType.JOB);
        }
        if (jobLists.quoteTemplateCount > 0) {
            types.add(JobTemplateType.QUOTE);
        }

        // For example, a jobTemplateCount of 3 and a quoteTemplateCount of 0 give types = [JOB],
        // so the template dialog opens with JOB and no bottom sheet is shown.
        if (types.size() == 1) {
            final SelectTemplateDialogFragment selectTemplateDialog =
                    SelectTemplateDialogFragment.getInstance(types.get(0), types.get(0) == JobTemplateType.INCIDENT ? new Date() : null);
            selectTemplateDialog.show(getSupportFragmentManager(), "tag_select_template");
        } else {
            BottomSheet.Builder builder = new BottomSheet.Builder(this);
            if (jobLists.jobTemplateCount > 0) {
                builder.sheet(R.id.job_list_template_type_job, R.string.create_job_type_job);
            }
            if (jobLists.quoteTemplateCount > 0) {
                builder.sheet(R.id.job_list_template_type_quote, R.string.create_job_type_quote);
            }
            builder.listener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The sheet item ids map back to template types: the quote id selects
                            // QUOTE, and any other id falls back to JOB.
                            int type = JobTemplateType.JOB;
                            if (which == R.id.job_list_template_type_quote) {
                                type = JobTemplateType.QUOTE;
                            }

                            final SelectTemplateDialogFragment selectTemplateDialog =
                                    SelectTemplateDialogFragment.getInstance(type, type == JobTemplateType.INCIDENT ? new Date() : null);
                            selectTemplateDialog.show(getSupportFragmentManager(), "tag_select_template");
                        }
                    });
            builder.show();
        }
    }




    /**
     * Bus events may arrive off the main thread, so the view update is posted to the UI thread.
     */
    @Subscribe
    public void onShiftStateChanged(final ShiftChangeNotification event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shiftDelegate.showShiftState();
            }
        });
    }

    /**
     * Clicks bound by ButterKnife are handed to the shift delegate, which owns the shift logic.
     */
    @OnClick(R.id.shift_off_btn)
    public void onShiftOffButtonClicked(View v) {
        shiftDelegate.onShiftOffButtonClicked(v);
    }

    @OnClick(R.id.shift_on_btn)
    public void onShiftOnButtonClicked(View v) {
        shiftDelegate.onShiftOnButtonClicked(v);
    }

    /**
     * Matches the item title, ignoring case, against the three localized titles. It swaps the
     * matching fragment into the left pane, stores its index 0, 1 or 2, and shows the time-filter
     * tabs only for the list view. A title that matches none of them does nothing.
     */
    public void selectSpinnerView(String item) {
        if (item.equalsIgnoreCase(getString(R.string.title_activity_job_list))) {
            if (listFragment2 == null) {
                listFragment2 = JobListFragment2.newInstance();
            }
            // commitAllowingStateLoss lets this run even after the state has been saved, for
            // example when triggered by a spinner callback; the cost is that the transaction can
            // be lost if the activity is then destroyed.
            getSupportFragmentManager().beginTransaction().replace(R.id.pane_left, listFragment2, TAG_JOB_LIST_2).commitAllowingStateLoss();
            prefs.setLastSelectedJobView(0);
            tabLayout.setVisibility(View.VISIBLE);
        } else if (item.equalsIgnoreCase(getString(R.string.title_activity_job_map))) {
            if (mapFragment == null) {
                mapFragment = JobMapFragment.newInstance();
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.pane_left, mapFragment, TAG_JOB_MAP).commitAllowingStateLoss();
            prefs.setLastSelectedJobView(1);
            tabLayout.setVisibility(View.GONE);
        } else if (item.equalsIgnoreCase(getString(R.string.title_job_calendar))) {
            if (calendarFragment == null) {
                calendarFragment = CalendarViewFragment.newInstance();
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.pane_left, calendarFragment, TAG_JOB_CALENDAR).commitAllowingStateLoss();
            prefs.setLastSelectedJobView(2);
            tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same role as mapFragment and listFragment2. onLoadFinished also pushes new job data to this
     * fragment when it is not null.
     */
    private CalendarViewFragment calendarFragment;

    /**
     * Opens the calendar options entry of the toolbar menu as if it had been tapped, without the
     * user touching the overflow button.
     */
    public void openToolbarOverflowMenu() {
        toolbar.getMenu().performIdentifierAction(R.id.menu_calendar_options_item, 0);
    }

    /**
     * A sync is needed if there has never been one (stored time -1), if the last one is older than
     * 900000 ms (15 minutes), or if it ran under a different app version code. No request is made
     * while a sync is already running.
     */
    public void startSyncIfNeeded(Bundle savedInstanceState) {
        long lastSyncDate = prefs.getLastSyncTime();
        boolean lastSyncDateExpired = lastSyncDate == -1;
        // Example: a last sync 20 minutes ago gives an age of 1,200,000 ms, which is more than
        // 900,000, so needsSync is true.
        boolean needsSync = lastSyncDateExpired || (System.currentTimeMillis() - lastSyncDate) > 900000L;
        // A version code that differs from the stored one forces a sync even when the last one was
        // recent.
        boolean isValidSyncVersion = prefs.getLastSyncVersion() == BuildConfig.VERSION_CODE;

        if (!SyncState.isSyncRunning() && (needsSync || !isValidSyncVersion)) {
            SyncService.requestGCMSync(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Only runs after both location permissions are granted; it then starts the position tracking
     * service.
     */
    @NeedsPermission({Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    public void startPositionTracking() {
        ServiceManager.startPositionTrackingService(this);

    }

    /**
     * Shows the explanation before the system prompt. Allow continues the permission request and
     * Deny cancels it, which leads to the denied handler.
     */
    @OnShowRationale({Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    public void showRationaleForLocationPermissions(final PermissionRequest request) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.permission_location_title)
                .setMessage(getString(R.string.permission_location_rationale, getString(R.string.app_name)))
                .setPositiveButton(R.string.button_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.button_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                })
                .show();
    }

    /**
     * A denial or a permanent denial both show the same long snackbar saying that tracking needs
     * location access.
     */
    @OnPermissionDenied({Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    public void locationPermissionsDenied() {
        Snackbar.make(
                toolbar,
                getString(R.string.permissions_tracking_requires_location,
                        getString(R.string.app_name)),
                Snackbar.LENGTH_LONG
        ).show();
    }

    @OnNeverAskAgain({Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    public void locationNeverAskAgain() {
        Snackbar.make(
                toolbar,
                getString(R.string.permissions_tracking_requires_location,
                        getString(R.string.app_name)),
                Snackbar.LENGTH_LONG
        ).show();
    }



    /**
     * Shows a non-cancelable privacy dialog when the stored dismissed version is lower than
     * AppConfig.PRIVACY_VERSION. Both buttons store the current version, so the dialog does not
     * return until that constant is raised.
     */
    public void showPrivacyNotification() {
        int dismissedVersion = prefs.dismissedPrivacyNotificationVersion();
        if (dismissedVersion < AppConfig.PRIVACY_VERSION) {
            View view = View.inflate(this, R.layout.privacy_notification, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // setCancelable(false) forces the user to press Got it or Settings, and both of those
            // record the dismissal.
            builder
                    .setPositiveButton(R.string.btn_got_it, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.setDismissedPrivacyNotificationVersion(AppConfig.PRIVACY_VERSION);

                        }
                    })
                    .setNeutralButton(R.string.btn_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            prefs.setDismissedPrivacyNotificationVersion(AppConfig.PRIVACY_VERSION);
                            settingsButtonClicked();
                        }
                    })
                    .setTitle(R.string.alert_privacy_title)
                    .setView(view)
                    .setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Checks whether the device location settings meet the needs of position tracking, and offers
     * the system fix if they do not. It returns early when location permission is missing,
     * tracking is disabled, or the current time is outside operating hours.
     */
    public void showTrackingSettingsNotification() {
        if (!PermissionsChecker.hasLocationPermissions(this)) {
            return;
        } else if (!prefs.getPositionTrackingEnabled()) {
            return;
        } else if (!OperatingHoursHelper.isDuringOperatingHours(new GregorianCalendar(), prefs)) {
            return;
        }

        // A decline stored by onActivityResult suppresses the check for 24 hours (24*60*60*1000
        // ms); after that the check runs again.
        Date declinedTime = prefs.getLocationResolutionDeclinedTime();
        if (declinedTime != null && declinedTime.after(new Date(System.currentTimeMillis() - (24 * 60 * 60 * 1000)))) {
            // User declined the prompt within the last 24 hours
            return;
        } else {
            // Also skipped until the current privacy notice has been dismissed, so the two dialogs
            // do not compete on first launch.
            if (prefs.dismissedPrivacyNotificationVersion() != AppConfig.PRIVACY_VERSION) {
                return;
            }
        }

        VWLog.logToCrashlytics("Checking tracking settings...");

        // A short-lived client is built for this single settings query and is disconnected in the
        // result callback.
        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
        // The request list comes from the same helper the tracking service uses, with the stored
        // accuracy, so the check tests the settings that tracking will actually ask for.
        List<LocationRequest> requests = PositionTrackerService.getAllLocationRequestsForSetting(prefs.getAccuracy(), false, true);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addAllLocationRequests(requests);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult settingsResult) {
                Status status = settingsResult.getStatus();
                // The client is disconnected as soon as the result arrives; the status object is
                // still usable afterwards to start a resolution.
                googleApiClient.disconnect();
                switch (status.getStatusCode()) {
                    // SUCCESS and RESOLUTION_REQUIRED clear the unavailable flag; only
                    // SETTINGS_CHANGE_UNAVAILABLE sets it.
                    case LocationSettingsStatusCodes.SUCCESS:
                        // Good
                        prefs.setLocationImprovementUnavailable(false);
                        VWLog.logToAnswers(new VWCustomEvent("Location Settings")
                                .putState("Good"), App.get().getApplicationContext());
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Bad but can resolve
                        prefs.setLocationImprovementUnavailable(false);
                        try {
                            // Opens the system dialog for changing settings; the user's answer
                            // returns to onActivityResult under REQUEST_CHECK_SETTINGS.
                            status.startResolutionForResult(MainActivity.this, REQUEST_CHECK_SETTINGS);
                            VWLog.logToAnswers(new VWCustomEvent("Location Settings")
                                    .putState("Bad, Resolution started"), App.get().getApplicationContext());
                        } catch (IntentSender.SendIntentException e) {
                            // Resolution not possible
                        }
                        break;
                    // The settings cannot be fixed on this device, so the flag is set, but only
                    // when it is not already stored.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Bad and can't resolve
                        boolean alreadySet = prefs.getLocationResolutionUnavailable();
                        if (!alreadySet) {
                            prefs.setLocationImprovementUnavailable(true);
                        }
                        VWLog.logToAnswers(new VWCustomEvent("Location Settings")
                                .putState("Bad, Resolution unavailable"), App.get().getApplicationContext());
                        break;
                }
            }
        });
    }

    /* Messaging */

    public Drawable getMessagingIcon(long count) {
        // The decoded resource is copied into a mutable ARGB_8888 bitmap, because a Canvas can
        // only draw onto a mutable bitmap.
        final Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sms_white_24dp).copy(Bitmap.Config.ARGB_8888, true);
        final Canvas canvas = new Canvas(icon);

        // Badge sizes are given in dp and multiplied by the display density; at density 2 the
        // radius 6 * scale becomes 12 px and the text size becomes 16 px.
        final float scale = getResources().getDisplayMetrics().density;

        final Paint circle = new Paint();
        circle.setStyle(Paint.Style.FILL);
        circle.setAntiAlias(true);
        circle.setColor(ContextCompat.getColor(this, R.color.colorSecondary));

        final Paint stroke = new Paint();
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(2.0f);
        stroke.setAntiAlias(true);
        stroke.setColor(ContextCompat.getColor(this, R.color.white));

        final Paint count_text = new Paint();
        count_text.setColor(Color.WHITE);
        count_text.setAntiAlias(true);
        count_text.setTextSize(8 * scale);
        count_text.setTextAlign(Paint.Align.CENTER);

        final Rect textBounds = new Rect();
        // Only the first character is measured; its height is used to centre single-digit counts
        // vertically.
        count_text.getTextBounds(String.valueOf(count), 0, 1, textBounds);

        final int width = icon.getWidth();
        final int height = icon.getHeight();

        // Draw the circle/counter
        final float cx = width - (6 * scale) - 1;
        // Places the badge near the top-right. For a 48 px icon at density 2: cx = 48 - 12 - 1 =
        // 35 and cy = 24 - 10 - 1 = 13.
        final float cy = (height / 2.0f) - (5 * scale) - 1;
        // Counts from 1 to 9 draw a filled, outlined circle with the digit; larger counts draw the
        // circle with no digit; zero or a negative count leaves the icon unmarked.
        if (count > 0 && count <= 9) {
            canvas.drawCircle(cx, cy, 6 * scale, circle);
            canvas.drawCircle(cx, cy, 6 * scale, stroke);
            canvas.drawText(String.valueOf(count), cx, cy + textBounds.height() / 2, count_text);
        } else if (count > 0) {
            canvas.drawCircle(cx, cy, 6 * scale, circle);
            canvas.drawCircle(cx, cy, 6 * scale, stroke);
        }

        Drawable d = new BitmapDrawable(getResources(), icon);
        return d;
    }

    /**
     * Returns early if the messages dialog is already attached, so repeated sync events do not
     * stack several copies.
     */
    public void showMessages() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag("fragment_messages");
        if (f != null) return;

        DialogFragment dialog = new MessagesDialogFragment();
        dialog.show(fm, "fragment_messages");
    }

    /**
     * Opens the messages dialog when the local database holds at least one message with opened ==
     * false. A query failure is only printed, and no dialog is shown.
     */
    public void showUnopenedMessages() {
        try {
            QueryBuilder<Message, Long> queryBuilder = Daos.get(Message.class).queryBuilder();
            queryBuilder.where().eq("opened", false);
            List<Message> unopenedMsgs = Daos.get(Message.class).query(queryBuilder.prepare());
            if (!unopenedMsgs.isEmpty()) {
                showMessages();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Barcode results are only stored here, because the search view may not exist yet;
     * launchSearchIfNeeded applies them later.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_BARCODE_SEARCH && resultCode == RESULT_OK) {
            List<String> results = intent.getStringArrayListExtra("SCAN_RESULT");
            // The scanner returns a list under SCAN_RESULT, and only its first entry becomes the
            // search query.
            pendingBarcodeSearch = results.get(0);
        } else if (requestCode == MainActivity.REQUEST_CHECK_SETTINGS) {
            // RESULT_OK clears the stored decline time; RESULT_CANCELED stores the current time,
            // which starts the 24-hour pause in showTrackingSettingsNotification.
            if (resultCode == Activity.RESULT_OK) {
                // User agreed
                prefs.setLocationResolutionDeclinedTime(null);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // User declined
                App.prefs().setLocationResolutionDeclinedTime(new Date());
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ConditionalLog.i(TAG, "onDestroy");
    }

    @Override
    public void onResume() {
        super.onResume();
        StartupChecks.StartupError firstError = StartupChecks.getFirstStartupError();
        // NONE means the startup checks passed; any other value replaces the previous error dialog
        // with a new one for the first error found.
        if (firstError != StartupChecks.StartupError.NONE) {
            // Something is wrong, we may need to present an error.
            if (errorResolutionDialog != null && errorResolutionDialog.isShowing()) {
                // Dismissed first so that several resumes in a row never leave more than one
                // resolution dialog on screen.
                errorResolutionDialog.dismiss();
            }
            errorResolutionDialog = StartupChecks.getResolutionDialog(firstError, this);

            // If there is a resolution, while it may not currently be presented, we can communicate
            // that. If there's nothing to do, then don't present the resolution dialog.
            if (errorResolutionDialog != null) {
                errorResolutionDialog.show();
            }
        }

        // Registered on resume and unregistered in onPause, so @Subscribe methods fire only while
        // the activity is in the foreground.
        App.bus().register(this);
        App.messagingBus().register(this);

        PositionTrackerService.setupPositionTrackingService(this);

        Wakelocks.applyOnViewIfNeeded(toolbar);

        // Replays the last sync progress event, because events sent while paused were not
        // delivered; this brings the sync badge up to date.
        final SyncProgressEvent progress = SyncEvents.getLastEvent();
        onSyncProgress(progress);

        // Turns job-creation sync back on each time the list comes to the foreground.
        prefs.setCreateJobSyncDisabled(false);

        // The messaging icon is rebuilt from the current unread count. The toolbar item may still
        // be null at this point; updateMessageBadges allows for that.
        long unopenedCount = MessagingPresenterImpl.get().countUnreadMessages();
        updateMessageBadges(getMessagingIcon(unopenedCount), unopenedCount);

        updateUserDetails();

        showTrackingSettingsNotification();

        launchSearchIfNeeded();

        // initLoader reuses an existing loader with id 5; the onContentChanged call that follows
        // forces it to reload, so every resume shows fresh data.
        getSupportLoaderManager().initLoader(5, null, this);
        getSupportLoaderManager().getLoader(5).onContentChanged();

        shiftDelegate.onResume();
        shiftDelegate.showShiftState();

        // The preference listener is paired with the unregister call in onPause; while it is
        // registered, a change to server_url logs the user out.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Subscribe
    public void onShiftStateChanged(final AutoShiftChangedEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shiftDelegate.showShiftState();
            }
        });
    }

    /**
     * Applies a pending scan only when both the search item and its view exist. It is called from
     * onResume and from onCreateOptionsMenu, and whichever runs once they are ready uses the query
     * and clears it.
     */
    private void launchSearchIfNeeded() {
        if (pendingBarcodeSearch != null) {
            if (searchItem != null && searchView != null) {
                MenuItemCompat.expandActionView(searchItem);
                searchView.setQuery(pendingBarcodeSearch, true);
                pendingBarcodeSearch = null;
            }
        }
    }

    /**
     * Undoes what onResume set up: both bus registrations, the shift delegate's resume work and
     * the preference listener.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Unregistering is wrapped so that a bus error is logged and the pause still completes.
        try {
            App.bus().unregister(this);
            App.messagingBus().unregister(this);
        } catch (Exception e) {
            ConditionalLog.i(TAG, "Unable to unregister from eventbus");
            e.printStackTrace();
        }

        shiftDelegate.onPause();



        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * A null event, such as when no sync has run yet, is ignored.
     */
    @Subscribe
    public void onSyncProgress(final SyncProgressEvent event) {
        if (event == null) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Progress from 0 to 99 shows the spinner on the sync item. Any other value, 100
                // or negative, is treated as finished and refreshes the badges, messages, options
                // menu and upgrade banner.
                if (event.getProgress() < 100 && event.getProgress() >= 0) {
                    updateBadgeForMenuItem(R.id.nav_sync, null, R.drawable.round_rect_badge_red, true);
                } else {
                    updateSyncStatus();
                    showUnopenedMessages();
                    invalidateOptionsMenu();
                    showUpgradeState();
                }
            }
        });
    }



    /**
     * Runs the same refresh as a finished progress event.
     */
    @Subscribe
    public void onSyncFinished(final SyncFinishedEvent event) {
        ConditionalLog.i(TAG, "onSyncFinished SyncType.LAUNCH");
        if (event == null) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateSyncStatus();
                showUnopenedMessages();
                invalidateOptionsMenu();
                showUpgradeState();
            }
        });
    }

    /**
     * Shows the upgrade banner when stored upgrade info exists and its own check says it should be
     * shown. Tapping the banner opens upgrade_url in a viewer; otherwise the banner is hidden.
     */
    private void showUpgradeState() {
        final AppUpgradeInfo upgradeInfo = prefs.getUpgradeVersionInfo();
        if (upgradeInfo != null && upgradeInfo.shouldShowUpgradeMessage(this)) {
            upgradeRequiredView.setVisibility(View.VISIBLE);
            upgradeRequiredView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeInfo.upgrade_url));
                    startActivity(intent);
                }
            });
        } else {
            upgradeRequiredView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a toast for jobs created offline and rebuilds the drawer, so the offline-jobs badge
     * shows the new count from the database.
     */
    @Subscribe
    public void onJobsCreated(final JobsCreatedEvent event) {
        ConditionalLog.i(TAG, "Received an event: %s", String.valueOf(event));

        if (event == null) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, getString(R.string.offline_job_sent), Toast.LENGTH_LONG).show();
                // Update the number of offline jobs in the nav bar:
                setupDispatcherMenu();
            }
        });
    }

    /**
     * The item's action view must contain badge_textview and badge_progress. A null message hides
     * the text, a style of 0 keeps the current background, and a menu id that is not found is
     * ignored.
     */
    public void updateBadgeForMenuItem(int menu_id, String message, int style, boolean showProgress) {
        MenuItem menuItem = nav.getMenu().findItem(menu_id);
        if (menuItem != null) {
            TextView view = (TextView) menuItem.getActionView().findViewById(R.id.badge_textview);
            ProgressBar progress = (ProgressBar) menuItem.getActionView().findViewById(R.id.badge_progress);
            if (message == null) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
                view.setText(message);
                if (style != 0) {
                    view.setBackgroundResource(style);
                }
            }
            progress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns early while a sync is running, so the progress spinner set by onSyncProgress is not
     * replaced with a count.
     */
    public void updateSyncStatus() {
        if (SyncState.isSyncRunning()) {
            return;
        }
        long count = DB.countPendingUpdates(this);
        // Zero pending updates gives null, which hides the badge; for example, 4 pending updates
        // shows "4".
        String msg = count > 0 ? String.valueOf(count) : null;
        updateBadgeForMenuItem(R.id.nav_sync, msg, R.drawable.round_rect_badge_red, false);
        updateUserDetails();
        setupDispatcherMenu();
    }

    /**
     * Returns before touching the header when no full name is stored, leaving the header views
     * unchanged.
     */
    public void updateUserDetails() {
        // Update sidebar
        String email = prefs.getLastLoginEmail();
        String name = prefs.getUserFullName();
        if (name == null) return;
        TextView emailView = (TextView) nav.getHeaderView(0).findViewById(R.id.nav_user_email);
        emailView.setText(email);
        TextView nameView = (TextView) nav.getHeaderView(0).findViewById(R.id.nav_user_name);
        nameView.setText(name);
    }

    /**
     * Inflates the search menu, links the search view to the searchable configuration, and shows
     * the messaging item only when the user has the messaging permission.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchItem = menu.findItem(R.id.menu_job_list_search);
        final MenuItem barcodeSearchMenuItem = menu.findItem(R.id.menu_job_list_search_barcode);
        // The barcode item starts hidden; OnSearchItemExpandListener shows it only while the
        // search view is expanded.
        barcodeSearchMenuItem.setVisible(false);
        MenuItemCompat.setOnActionExpandListener(searchItem, new OnSearchItemExpandListener(barcodeSearchMenuItem));
        searchView = ((SearchView) MenuItemCompat.getActionView(searchItem));
        // When there is no searchable configuration for this activity, the search item is hidden
        // instead of being left without a search setup.
        SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
        if (searchView != null) {
            if (searchableInfo != null) {
                searchView.setSearchableInfo(searchableInfo);
            } else {
                searchItem.setVisible(false);
            }
        }

        toolbarMessagingMenuItem = menu.findItem(R.id.menu_job_list_messaging);
        // This check reads App.permissions(), while setupDispatcherMenu reads the permission set
        // from prefs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 &&
                App.permissions().contains("messaging")) {
            toolbarMessagingMenuItem.setVisible(true);

            long unopenedCount = MessagingPresenterImpl.get().countUnreadMessages();
            updateMessageBadges(getMessagingIcon(unopenedCount), unopenedCount);
        } else {
            toolbarMessagingMenuItem.setVisible(false);
        }

        launchSearchIfNeeded();
        return true;
    }

    /**
     * The icon bitmap is drawn on the posting thread, and only the menu and badge updates are
     * moved to the UI thread.
     */
    @Subscribe
    public void onMessageCountsUpdated(final MessageCountsUpdatedEvent event) {
        final Drawable d = getMessagingIcon(event.count);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateMessageBadges(d, event.count);
            }
        });
    }

    /**
     * The toolbar icon shows a digit up to 9, while the drawer badge shows the count as text: 42
     * gives "42", 150 gives "99+", and 0 hides the badge.
     */
    private void updateMessageBadges(Drawable d, long count) {
        if (toolbarMessagingMenuItem != null) {
            toolbarMessagingMenuItem.setIcon(d);
        }
        updateBadgeForMenuItem(R.id.nav_messaging, count > 0 ? (count < 100 ? String.valueOf(count) : "99+") : null, R.drawable.round_rect_badge_red, false);
    }

    /**
     * Shows the barcode item while the search view is expanded and hides it on collapse. Returning
     * true lets the expand or collapse go ahead.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static class OnSearchItemExpandListener
            implements MenuItemCompat.OnActionExpandListener {
        private final MenuItem barcodeItem;

        public OnSearchItemExpandListener(MenuItem barcodeItem) {
            this.barcodeItem = barcodeItem;
        }

        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            barcodeItem.setVisible(true);
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            barcodeItem.setVisible(false);
            return true;
        }
    }

    /**
     * Handles two kinds of intent delivered to the running activity: VIEW intents whose path
     * contains a "job" segment open that job, and SEARCH intents open the results dialog.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        intent.hasExtra("notification_type");

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            // The last path segment is read as the job id, so a path such as /job/123 opens job
            // 123.
            if (data != null && data.getPathSegments().contains("job")) {
                if (data.getAuthority().contains("search")) {
                    VWLog.logToAnswers(new VWCustomEvent("Search Result Chosen"), this);
                }
                Long jobId = Long.parseLong(data.getLastPathSegment());

                Job job = null;
                try {
                    job = Daos.get(Job.class).queryForId(jobId);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // Jobs marked is_prototype are treated like missing ones, and both show the
                // job-not-found snackbar.
                if (job != null && !job.is_prototype) {
                    Intent launchIntent = new Intent(this, JobDetailsActivity.class);
                    Arguments.putJobIds(launchIntent, job);
                    ApiAdapterFactory.getApiAdapter().startActivityWithAnimations(
                            this, launchIntent, R.anim.slide_in_left, R.anim.slide_out_left);
                } else {
                    Snackbar.make(toolbar, getResources().getString(R.string.job_not_exist, jobId), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        // The query is passed to SearchResultsDialogFragment under the "QUERY" argument key.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // which intent came from a search result click

            String query = intent.getStringExtra(SearchManager.QUERY);

            ConditionalLog.i(TAG, "intent query: " + query);

            FragmentManager fm = getSupportFragmentManager();
            DialogFragment dialog = new SearchResultsDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("QUERY", query);
            dialog.setArguments(bundle);
            dialog.show(fm, "fragment_search_results");
        }
    }

    /**
     * Both handled items still go on to the superclass, and the return value comes from the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_job_list_search_barcode) {
            // ask the scanner app for a barcode

            VWLog.logToAnswers(new VWCustomEvent("Barcode Search Clicked"), this);

            // The search view is collapsed before the scanner starts; launchSearchIfNeeded expands
            // it again with the scanned text.
            MenuItemCompat.collapseActionView(searchItem);

            // The scanner is started through a custom action with single-scan settings; the result
            // comes back with REQUEST_BARCODE_SEARCH.
            Intent barcodeIntent = new Intent("com.drabelia.nestegg.android.scanner.SCAN");
            barcodeIntent.putExtra("allow_duplicates", false);
            barcodeIntent.putExtra("bulk_scan", false);
            barcodeIntent.putExtra("scan_delay", 1000L);
            barcodeIntent.putExtra("barcode_search", true);
            startActivityForResult(barcodeIntent, REQUEST_BARCODE_SEARCH);

        } else if (item.getItemId() == R.id.menu_job_list_messaging) {
            VWLog.logToAnswers(new VWCustomEvent("Messaging Clicked").putSource("Job List"), this);
            startActivity(new Intent(this, MessagingActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches the drawer items. Every item except manual sync closes the drawer afterwards, and
     * true is always returned so the item counts as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        boolean closeDrawer = true;
        int id = item.getItemId();
        if (id == R.id.nav_new_job) {
            VWLog.logToAnswers(new VWCustomEvent("Create Job Clicked").putSource("Navigation Menu"), this);
            startCreateFlow();
        } else if (id == R.id.nav_report_incident) {
            VWLog.logToAnswers(new VWCustomEvent("Create Incident Clicked").putSource("Navigation Menu"), this);
            startIncidentFlow();
        } else if (id == R.id.nav_offline_jobs) {
            VWLog.logToAnswers(new VWCustomEvent("Offline Jobs Clicked").putSource("Navigation Menu"), this);
            Intent i = new Intent(this, OfflineJobActivity.class);
            ApiAdapterFactory.getApiAdapter().startActivityWithAnimations(this, i, R.anim.slide_in_down, R.anim.slide_out_down);
        } else if (id == R.id.nav_job_map_to_deprecate) {
            VWLog.logToAnswers(new VWCustomEvent("Job Map Clicked").putSource("Navigation Menu"), this);
            headerSpinner.setSelection(1, true);
            new MaterialShowcaseView.Builder(this)
                    .setTarget(headerSpinner)
                    .setContentText(R.string.showcase_job_map_moved)
                    .singleUse("job_map_button_moved")
                    .setMaskColour(ContextCompat.getColor(MainActivity.this, R.color.vwork_primary_translucent))
                    .setDismissOnTouch(true)
                    .setDismissText(getResources().getString(R.string.btn_got_it).toUpperCase())
                    .setTargetTouchable(true)
                    .show();
        } else if (id == R.id.nav_messaging) {
            VWLog.logToAnswers(new VWCustomEvent("Messaging Clicked").putSource("Navigation Menu"), this);
            startActivity(new Intent(this, MessagingActivity.class));
        } else if (id == R.id.nav_sync_activity) {
            VWLog.logToAnswers(new VWCustomEvent("Sync Activity Clicked").putSource("Navigation Menu"), this);
            DialogFragment dialog = new SyncActivityFragment();
            dialog.show(getSupportFragmentManager(), "sync_activity");
        } else if (id == R.id.nav_sync) {
            VWLog.logToAnswers(new VWCustomEvent("Manual Sync Clicked").putSource("Navigation Menu"), this);
            try {
                // The cache of the REST service is cleared before a manual sync, so the sync
                // fetches fresh responses; failing to clear it is only printed.
                VworkServiceInstance.getCache().evictAll();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A stored preference chooses between the newer sync service running a FULL sync and a
            // user sync request on the older service.
            if (new PrefsHelper(this).isSyncVersion2()) {
                SyncService2.doSync(SyncService2.SyncType.FULL);
            } else {
                SyncService.requestUserSync(this);
            }
            // Any stored sync error is cleared, so the new sync does not start with the error from
            // a previous run.
            if (App.get().getSyncErrorMessage() != null) {
                App.get().setSyncException(null);
            }
            // The drawer is left open so the user can watch the spinner badge on the sync item.
            closeDrawer = false;

        } else if (id == R.id.nav_settings) {
            VWLog.logToAnswers(new VWCustomEvent("Settings Clicked").putSource("Navigation Menu"), this);
            settingsButtonClicked();
        } else if (id == R.id.nav_about) {
            VWLog.logToAnswers(new VWCustomEvent("About Clicked").putSource("Navigation Menu"), this);
            AboutLauncher.launch(this);
        } else if (id == R.id.nav_logout) {
            confirmLogout();
        }
        if (closeDrawer) {
            ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        }
        return true;
    }

    private void settingsButtonClicked() {
        Intent intent = new Intent(this, PreferencesActivity.class);
        startActivity(intent);
    }

    /**
     * Sets drawer item visibility and the FAB listener. It is rebuilt after each load, sync status
     * update and offline job creation.
     */
    private void setupDispatcherMenu() {
        // Read again on every call, so permission changes stored by a sync take effect without
        // recreating the activity.
        Set<String> permissions = prefs.getUserPermissions();

        boolean hasIncidentTemplates = false;
        boolean hasJobTemplates = false;

        MenuItem newJobMenuItem = nav.getMenu().findItem(R.id.nav_new_job);
        MenuItem messagingMenuItem = nav.getMenu().findItem(R.id.nav_messaging);
        MenuItem offlineJobsMenuItem = nav.getMenu().findItem(R.id.nav_offline_jobs);
        MenuItem fileAccidentReportMenuItem = nav.getMenu().findItem(R.id.nav_report_incident);

        // Before the first load, new-job visibility is left as it was, and the incident item is
        // hidden because hasIncidentTemplates stays false.
        if (this.jobLists != null) {
            if (permissions.contains("mobile_jobs_create")) {
                if (jobLists.jobTemplateCount > 0 || jobLists.quoteTemplateCount > 0) {
                    hasJobTemplates = true;
                    newJobMenuItem.setVisible(true);
                } else {
                    newJobMenuItem.setVisible(false);
                }
            } else {
                newJobMenuItem.setVisible(false);
            }
            if (jobLists.incidentTemplateCount > 0) {
                hasIncidentTemplates = true;
            } else {
                hasIncidentTemplates = false;
            }
        }

        // The listener is set only once and is never removed, so the FAB keeps starting the create
        // flow even if a later load finds no templates.
        if (hasJobTemplates) {
            // capture click events on the createFab and start the create flow
            if (!createFab.hasOnClickListeners()) {
                createFab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        VWLog.logToAnswers(new VWCustomEvent("Create Job Clicked").putSource("MainActivity FAB"), App.get().getApplicationContext());
                        startCreateFlow();
                    }
                });
            }
        }
        // The incident item is shown only when the loaded lists include at least one incident
        // template.
        fileAccidentReportMenuItem.setVisible(hasIncidentTemplates);

        // Offline jobs need either the assign or the health-and-safety permission, and also at
        // least one NewJob row stored locally.
        if (!permissions.contains("mobile_jobs_assign")
                && !permissions.contains("mobile_health_and_safety_enabled")) {
            offlineJobsMenuItem.setVisible(false);
        } else {
            try {
                // The row count is also shown as the item's badge; a query failure leaves the
                // item's visibility unchanged.
                long count = Daos.get(NewJob.class).queryBuilder().countOf();
                if (count > 0) {
                    offlineJobsMenuItem.setVisible(true);
                    updateBadgeForMenuItem(R.id.nav_offline_jobs, String.valueOf(count), R.drawable.round_rect_badge_red, false);
                } else {
                    offlineJobsMenuItem.setVisible(false);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && permissions.contains("messaging")) {
            messagingMenuItem.setVisible(true);
        } else {
            messagingMenuItem.setVisible(false);
        }
    }

    /**
     * One listener handles both buttons; only the positive button acts, so Go back simply closes
     * the dialog.
     */
    private void confirmLogout() {
        final LogoutDialogClickListener dialogClickListener = new LogoutDialogClickListener();
        String message = buildLogoutMessage();
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.btn_logout, dialogClickListener)
                .setNegativeButton(R.string.btn_go_back, dialogClickListener)
                .setTitle(R.string.dlg_logout_title)
                .show();
    }

    /**
     * Empty when there are no pending updates. Otherwise it uses the plural resource with the
     * count; for example, 3 pending updates uses the plural form with 3 filled in.
     */
    private String buildLogoutMessage() {
        DB.get(this);
        int count = (int) DB.countPendingUpdates(this);

        String msg = "";
        if (count > 0) {
            msg = getResources().getQuantityString(R.plurals.dlg_logout_message, count, count);
        }

        return msg;
    }

    /**
     * Static, so the background logout holds only the token and no reference to the activity.
     */
    private static final class LogoutAsyncTask extends AsyncTask<Void, Void, Void> {
        private final String access_token;

        public LogoutAsyncTask(String access_token) {
            this.access_token = access_token;
        }

        @Override
        protected Void doInBackground(Void... params) {
            LogoutManager.doLogout(App.get(), access_token);
            return null;
        }
    }

    private final class LogoutDialogClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The token is read before it is cleared, so the background logout still gets
                    // the old token while the UI goes straight to the login screen.
                    String access_token = prefs.getAccessToken();
                    (new LogoutAsyncTask(access_token)).execute();
                    prefs.setAccessToken(null);
                    LogoutManager.bounceToLoginScreen(MainActivity.this);
                    break;
            }
        }
    }

    /**
     * Removes the headless task fragment and reloads the jobs. On a successful accept it opens the
     * job's details; otherwise it shows a snackbar for the outcome.
     */
    @Override
    public void onAcceptDeclineResult(boolean accepted, Exception ex, Long jobId) {
        AcceptDeclineTaskFragment fragment = (AcceptDeclineTaskFragment) getSupportFragmentManager()
                .findFragmentByTag(TAG_ACCEPT_DECLINE_TASK);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }

        // The reload is asynchronous, so the lookup below still uses the jobLists already in
        // memory.
        getSupportLoaderManager().getLoader(5).onContentChanged();

        if (ex == null) {
            if (accepted) {
                // Success upon accepting, which means we should launch right away, because the job is now ready to begin.
                Job job = getJobs().jobById(jobId);
                // If the accepted job is not in the current lists, nothing is opened.
                if (job != null) {
                    startActivity(JobDetailsActivity.newIntent(this, jobId, job.is_quote));
                }
            } else {
                // Success upon declining
                Snackbar.make(listContainer, R.string.job_declined, Snackbar.LENGTH_LONG).show();
            }
        } else {
            // general exception
            if (accepted) {
                Snackbar.make(listContainer, R.string.job_accept_failed, Snackbar.LENGTH_LONG).show();
            } else {
                Snackbar.make(listContainer, R.string.job_decline_failed, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Counterpart of onReasonSelected: it removes the task fragment added under the same tag,
     * reloads the jobs and reports the result.
     */
    @Override
    public void onDeclineFinished(Exception ex) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_REASON_FOR_DECLINE_FRAGMENT);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }

        getSupportLoaderManager().getLoader(5).onContentChanged();

        if (ex == null) {
            Snackbar.make(listContainer, R.string.job_declined, Snackbar.LENGTH_LONG).show();
        } else {
            Snackbar.make(listContainer, R.string.job_decline_failed, Snackbar.LENGTH_LONG).show();
        }
    }

    // implements JobListParent
    @Override
    public JobLists getJobs() {
        // Lazily creates an empty JobLists, so fragments that call this before the first load get
        // an empty list instead of null.
        if (jobLists == null) {
            jobLists = new JobLists();
        }
        return jobLists;
    }

    @Override
    public FragmentManager getContainerFragmentManager() {
        return getSupportFragmentManager();
    }

    /**
     * Accepting runs in a headless AcceptDeclineTaskFragment, which reports back through
     * onAcceptDeclineResult.
     */
    @Override
    public void acceptClicked(final Long id) {
        VWLog.logToAnswers(new VWCustomEvent("Job Accepted").putSource("Job List"), this);
        AcceptDeclineTaskFragment dialogFragment = AcceptDeclineTaskFragment.newInstance(id, true);
        this.getSupportFragmentManager().beginTransaction().add(dialogFragment, TAG_ACCEPT_DECLINE_TASK).commit();
    }

    /**
     * With the reasons_for_decline permission the user must pick a reason first; without it a
     * yes/no confirmation leads to the same task fragment with accepted = false.
     */
    @Override
    public void declineClicked(final Long id) {
        if (permissions.contains("reasons_for_decline")) {
            presentReasonsForDecline(id);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.job_decline_confirmation))
                    .setPositiveButton(getResources().getString(R.string.btn_decline_yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    AcceptDeclineTaskFragment dialogFragment = AcceptDeclineTaskFragment.newInstance(id, false);
                                    MainActivity.this.getSupportFragmentManager().beginTransaction().add(dialogFragment, TAG_ACCEPT_DECLINE_TASK)
                                            .commit();
                                    VWLog.logToAnswers(new VWCustomEvent("Job Declined").putSource("Job List"), App.get().getApplicationContext());
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.btn_decline_no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
            builder.show();
        }
    }

    /**
     * The picker calls onReasonSelected on this activity with the chosen reason and this job id.
     */
    private void presentReasonsForDecline(final Long id) {
        final SelectReasonFragment dialogFragment = SelectReasonFragment.getInstance();
        dialogFragment.setListener(this);
        dialogFragment.setJobId(id);
        dialogFragment.show(getSupportFragmentManager(), TAG_REASON_FOR_DECLINE_FRAGMENT);
    }

    /**
     * The task fragment is added under the decline tag so that onDeclineFinished can find it and
     * remove it.
     */
    @Override
    public void onReasonSelected(final long reasonId, final long jobId) {
        Fragment dialogFragment = ReasonForDeclineTaskFragment.newInstance(jobId, reasonId, this);
        this.getSupportFragmentManager().beginTransaction().add(dialogFragment, TAG_REASON_FOR_DECLINE_FRAGMENT).commit();
    }

    /**
     * Reloads the job from the database, records a JobEvent built from the job, clears its pause
     * fields, saves it and starts a location update. The snackbar and reload run even if a
     * database step fails.
     */
    @Override
    public void unPauseClicked(final Job job) {
        VWLog.logToAnswers(new VWCustomEvent("Job Unpaused").putSource("Job List"), this);

        try {
            // The job is reloaded before it is changed, so fields changed in the database since
            // the list was loaded are not overwritten.
            Daos.get(Job.class).refresh(job);
            if (job != null) {
                JobEvent jobEvent = new JobEvent(false, job);
                Daos.get(JobEvent.class).create(jobEvent);

                job.is_paused = false;
                job.paused_at = null;
                Daos.get(Job.class).update(job);

                GeolocateUpdatesService.startGeolocationAndSend(this);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        Snackbar.make(listContainer, R.string.job_unpaused, Snackbar.LENGTH_LONG).show();
        getSupportLoaderManager().getLoader(5).onContentChanged();
    }

    /**
     * A correct clock dismisses the warning if it is showing. An incorrect clock creates the
     * indefinite warning snackbar once and shows it again if it is not already visible.
     */
    @Subscribe
    public void onDeviceTimeEventReceived(final DeviceClockEvent event) {
        if (event.isCorrect()) {
            // Dismiss snackbar if it's showing
            if ((deviceTimeSnackbar != null) && deviceTimeSnackbar.isShownOrQueued()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deviceTimeSnackbar.dismiss();
                        deviceTimeSnackbar = null;
                    }
                });
            }
        } else {
            // Show snackbar if it isn't already
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (deviceTimeSnackbar == null) {
                        deviceTimeSnackbar = Snackbar.make(listContainer,
                                R.string.job_list_time_incorrect_message, Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.job_list_time_incorrect_button, new View.OnClickListener() {
                                    // The empty action listener is what makes the action button
                                    // appear; pressing it dismisses the snackbar, and the callback
                                    // below handles that dismissal.
                                    @Override
                                    public void onClick(View v) {
                                        // Do nothing, we have a dismiss callback
                                    }
                                })
                                .setCallback(new Snackbar.Callback() {
                                    @Override
                                    public void onDismissed(Snackbar snackbar, int event) {
                                        super.onDismissed(snackbar, event);
                                        // An action press or a swipe opens the system date
                                        // settings. A consecutive dismissal, caused by another
                                        // snackbar replacing this one, shows the warning again.
                                        switch (event) {
                                            case DISMISS_EVENT_ACTION:
                                            case DISMISS_EVENT_SWIPE:
                                                startActivity(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS));
                                                break;
                                            case DISMISS_EVENT_CONSECUTIVE:
                                                deviceTimeSnackbar.show();
                                                break;
                                        }
                                    }

                                    @Override
                                    public void onShown(Snackbar snackbar) {
                                        super.onShown(snackbar);
                                    }
                                });
                    }
                    // Reusing the same instance avoids queueing duplicate warnings when several
                    // wrong-clock events arrive.
                    if (!deviceTimeSnackbar.isShownOrQueued()) {
                        deviceTimeSnackbar.show();
                    }
                }
            });
        }
    }

    /*******************Job List Loader ****************************************/

    @Override
    public Loader<JobLists> onCreateLoader(int id, Bundle bundle) {
        // Every loader id gets the same JobListLoader, both id 5 from onResume and id 0 from the
        // tab listener.
        return new JobListLoader(this);
    }

    /**
     * Stores the result and passes it to the calendar and list fragments when they exist. The map
     * fragment does not get the result here. The drawer is then rebuilt from the new template
     * counts.
     */
    @Override
    public void onLoadFinished(Loader<JobLists> loader, JobLists jobLists) {
        ConditionalLog.i(TAG, "onLoadFinished - Loaded %d jobs", jobLists.jobs.size());
        this.jobLists = jobLists;
        ConditionalLog.i(TAG, "getJobs(): Loaded %d jobs", getJobs().jobs.size());
        if (calendarFragment != null) {
            calendarFragment.onJobsLoaded(jobLists, false);
        }
        if (listFragment2 != null) {
            listFragment2.onJobsLoaded(jobLists, false);
        }
        setupDispatcherMenu();
    }

    /**
     * Nothing is released here, so the activity keeps its last jobLists after a reset.
     */
    @Override
    public void onLoaderReset(Loader<JobLists> loader) {

    }

    /**
     * Saves the pending scan and the spinner position read back by onCreate, then lets the shift
     * delegate save its own state in the same bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_PENDING_BARCODE_SEARCH, pendingBarcodeSearch);
        outState.putInt(KEY_SELECTED_SPINNER_VIEW, headerSpinner.getSelectedItemPosition());

        shiftDelegate.onSaveInstanceState(outState);

    }

    /**
     * A change to the server_url preference logs the user out with the current access token.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        if ("server_url".equals(key)) {
            LogoutManager.doLogout(this, prefs.getAccessToken());
        }
    }

    /**
     * Called when a template is chosen; the template id, task type and date, which is set only for
     * incidents, are passed on to the job creation screen.
     */
    @Override
    public void onTemplateSelected(final long templateId, final int taskType, final Date date) {
        startActivity(CreateJobActivity.getLaunchIntent(MainActivity.this, taskType, templateId, date));
    }

}
