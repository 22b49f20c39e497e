/*
 * Robolectric tests that drive login, session refresh, push handling, automatic syncs, push-token
 * registration, position tracking, operating hours and location stamping, then check what they
 * leave behind. setUp points the shared PrefsHelper at the fixture server without SSL before each
 * test, and tests write further state straight into prefs and the DAOs. Helpers seed a logged-in
 * user, switch tracking on for every hour and day, run a JobIntentService's work on the test
 * thread, inject GPS fixes and wait for AsyncTask work. Assertions read prefs, DAO tables, pending
 * JobScheduler jobs, alarms, notifications and the activities each screen starts.
 */
package com.drabelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.core.app.JobIntentService;
import androidx.fragment.app.DialogFragment;

import com.drabelia.android.db.Daos;
import com.drabelia.android.model.AppUpgradeInfo;
import com.drabelia.android.model.Beacon;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.JobEvent;
import com.drabelia.android.model.JobNoteUpdate;
import com.drabelia.android.model.MessagingMessage;
import com.drabelia.android.model.SyncActivityEntry;
import com.drabelia.android.service.FcmRegistrationService;
import com.drabelia.android.service.GeolocateUpdatesService;
import com.drabelia.android.service.OperatingHoursService;
import com.drabelia.android.service.PositionTrackerService;
import com.drabelia.android.service.SyncService;
import com.drabelia.android.service.UploadDataService;
import com.drabelia.android.service.VworkFirebaseMessagingService;
import com.drabelia.android.ui.LoginActivity;
import com.drabelia.android.ui.MainActivity;
import com.drabelia.android.ui.PermissionsActivity;
import com.drabelia.android.ui.SyncActivityFragment;
import com.drabelia.android.ui.events.SyncFinishedEvent;
import com.drabelia.android.util.PrefsHelper;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.ReflectionHelpers;

/** The session jobs (QR, link, sign-up, refresh), push, automatic syncs, device registration, tracking and operating hours. */
@RunWith(RobolectricTestRunner.class)
public class SessionAndSyncTest {

    /**
     * The Robolectric application, fetched again in each setUp so system services and shadows come
     * from the current test's environment.
     */
    private Application app;
    /**
     * The app-wide PrefsHelper from App.prefs(); tests write to it directly to set up the state
     * that the code under test then reads.
     */
    private PrefsHelper prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = App.prefs();
        // Server and SSL are set before every test so requests go to the fixture server over plain
        // HTTP; a test that needs another host or SSL overrides them after this runs.
        prefs.setServerUrl(Fixtures.server());
        prefs.setUseSSL(false);
    }

    /** Alice logged in as the login stores her: token, id, name, permissions, her jobs. */
    private List<Job> logInAsAlice() {
        // The returned jobs are what later tests delete, push about or attach events to, so each
        // test takes them from here rather than from the fixture data.
        List<Job> jobs = Fixtures.storeJobs();
        // The first entry of the fixture's users array supplies id, name and permissions, so prefs
        // match that record exactly.
        JsonObject alice = Fixtures.data().getAsJsonArray("users").get(0).getAsJsonObject();
        List<String> permissions = new ArrayList<>();
        // Each permission is copied out as a plain string because setUserPermissions takes a
        // List<String>, not the JSON array.
        for (JsonElement permission : alice.getAsJsonArray("permissions")) {
            permissions.add(permission.getAsString());
        }
        prefs.setUserId(alice.get("id").getAsLong());
        prefs.setUserFullName(alice.get("name").getAsString());
        prefs.setUserPermissions(permissions);
        return jobs;
    }

    /** Tracking on, operating all day every day, location permitted. */
    private void trackAllDay() {
        // Written under the PrefsHelper keys with commit(), which writes synchronously, so
        // services created right after this already see tracking and all-day operation switched
        // on.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(PrefsHelper.POSITION_TRACKING, true).putBoolean(PrefsHelper.OP_ALL_DAY, true).commit();
        // Seven arguments, one per weekday, all true, so every day of the week counts as an
        // operating day.
        prefs.setOperatingDays(true, true, true, true, true, true, true);
        // Both location permissions are granted on the shadow application so location requests
        // made by the services are not refused.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Runs a JobIntentService's work for intent, as JobScheduler hands it the queued work. */
    private static void runWork(Class<? extends JobIntentService> service, Intent intent) {
        // create() runs onCreate; onHandleWork is protected, so it is called by reflection with
        // its Intent parameter type. onDestroy follows, then the main looper is idled so anything
        // the work posted to it also runs before the test asserts.
        JobIntentService instance = Robolectric.buildService(service).create().get();
        ReflectionHelpers.callInstanceMethod(instance, "onHandleWork", ClassParameter.from(Intent.class, intent));
        instance.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getPendingJob returns null when no job with that id is scheduled, so this is true only while
     * the job is queued and not cancelled; tests call cancelAll first when they need to see a job
     * scheduled again.
     */
    private static boolean pending(int jobId) {
        return ((JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getPendingJob(jobId) != null;
    }

    /**
     * Builds a GPS-provider fix stamped with the current clock and hands it to the shadow
     * LocationManager, which passes it on to listeners registered with it.
     */
    private static void simulateFix(double lat, double lng, float accuracy) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
    }

    /** Waits until the work AsyncTask.execute queued before now has run. */
    private static void drainAsyncTasks() throws InterruptedException {
        // SERIAL_EXECUTOR runs its tasks one at a time in submission order, so once this countdown
        // runs every task queued before it has finished. The await fails the test after 20 seconds
        // rather than hanging.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    // ---- login by QR code, by link, sign-up ----

    @Test
    public void scannedQrCodeLogsIn() throws Exception {
        prefs.setUseSSL(true); // last on a server over SSL: the code's ssl false must apply
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, Fixtures.launcherIntent()).setup().get();
        // The first tap only requests the camera permission; the scanner starts after it is
        // granted.
        activity.findViewById(R.id.login_scan_button).performClick();
        // the first tap asks for the camera; granted, the scanner opens
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(asked));
        Fixtures.grantRequested(activity);

        // Pops the activity started for result; resolving it through the package manager proves
        // the manifest routes the scan intent to the app's own scanner activity.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("QR_CODE_MODE", scan.getStringExtra("SCAN_MODE"));
        assertEquals("com.drabelia.android.scanner.BarcodeScanner",
                app.getPackageManager().resolveActivity(scan, 0).activityInfo.name);

        // The JSON object is the text a scanned code would carry: server, email, password and an
        // ssl flag.
        JsonObject code = new JsonObject();
        code.addProperty("server", Fixtures.server());
        code.addProperty("email", Fixtures.EMAIL);
        code.addProperty("password", Fixtures.PASSWORD);
        code.addProperty("ssl", false);
        // SCAN_RESULT is added as a one-element string list holding the JSON text, on a copy of
        // the scan intent.
        Intent result = new Intent(scan).putStringArrayListExtra("SCAN_RESULT", new ArrayList<>(Arrays.asList(code.toString())));
        // receiveResult delivers RESULT_OK to onActivityResult matched against the intent that was
        // started for result.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, result);

        // Login finishes asynchronously, so the test polls until the activity is finishing before
        // reading what it stored; getUseSSL false here proves the code's ssl value replaced the
        // true set above.
        Fixtures.await("login", activity::isFinishing);
        assertNotNull(prefs.getAccessToken());
        assertEquals("Alice Worker", prefs.getUserFullName());
        assertFalse(prefs.getUseSSL());
    }

    @Test
    public void linkWithCredentialsLogsInOnItsHost() throws Exception {
        // A different host is stored first so the later server URL check proves the link's host
        // parameter replaced it.
        prefs.setServerUrl("old.example.com");
        // The link carries the token in user_credentials and the server in host.
        Uri link = Uri.parse("https://app.example.com/user?user_credentials=alice-token&host=" + Fixtures.server());
        Intent view = new Intent(Intent.ACTION_VIEW, link);
        // Checks that the manifest's intent filter sends this VIEW link to LoginActivity, not just
        // that LoginActivity can handle it once started.
        assertEquals(LoginActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, view).setup().get();
        Fixtures.await("login", activity::isFinishing);
        assertEquals(Fixtures.server(), prefs.getServerUrl());
        assertEquals("alice-token", prefs.getAccessToken());
        // After a link login the next screen started is PermissionsActivity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signUpTextOpensTheSignUpPage() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, Fixtures.launcherIntent()).setup().get();
        activity.findViewById(R.id.login_signup_instructions).performClick();
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(activity.getString(R.string.signup_url), browse.getDataString());
    }

    // ---- session refresh ----

    @Test
    public void fullSyncRefreshesTheSessionFromTheServer() {
        // A token with a stale name and no permissions, so the name and the messaging permission
        // checked afterwards can only have come from the sync.
        prefs.setAccessToken("alice-token");
        prefs.setUserFullName("Stale Name");
        prefs.setUserPermissions(new ArrayList<String>());

        Fixtures.runSync("USER_SYNC_REQUEST");

        assertEquals("Alice Worker", prefs.getUserFullName());
        assertTrue(prefs.getUserPermissions().contains("messaging"));
    }

    // ---- push ----

    private static void push(String... keyValues) {
        // The from key is set first; the rest come as key, value pairs, so an odd number of
        // arguments throws on keyValues[i + 1].
        Bundle bundle = new Bundle();
        bundle.putString("from", "fcm-sender");
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        VworkFirebaseMessagingService service = Robolectric.buildService(VworkFirebaseMessagingService.class).create().get();
        // onMessageReceived is called directly on a created service, then the main looper is idled
        // so work it posts there runs before the assertions.
        service.onMessageReceived(new RemoteMessage(bundle));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushedChatMessageIsStoredAndNotified() throws Exception {
        logInAsAlice();
        // The message references the first fixture thread so it attaches to an existing
        // conversation; the whole payload travels as one JSON string under model_data because push
        // data values are strings.
        JsonObject data = new JsonObject();
        data.addProperty("id", "msg-push-1");
        data.addProperty("thread_id", Fixtures.data().getAsJsonArray("threads").get(0).getAsJsonObject().get("id").getAsString());
        data.addProperty("from_user_id", 99);
        data.addProperty("from_user_name", "Dispatcher Dan");
        data.addProperty("body", "Please call the office");
        JsonObject readBy = new JsonObject();
        readBy.addProperty("99", "Dispatcher Dan");
        data.add("read_by_users", readBy);
        push("type", "mx", "model", "Messaging::Message", "action", "create", "model_data", data.toString());

        assertNotNull(Daos.getStringId(MessagingMessage.class).queryForId("msg-push-1"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Passes when at least one notification was posted, not only one for this message.
        assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void pushedJobUpdateFetchesThatJobFromTheServer() throws Exception {
        List<Job> jobs = logInAsAlice();
        Job job = jobs.get(0);
        // Deleting the job locally means only a fetch from the server can make it exist again.
        Daos.get(Job.class).deleteById(job.getId());

        // The push only schedules SyncService; runWork then performs the single-job update with
        // the job id extra as the scheduler would.
        push("type", "job_update", "job_id", String.valueOf(job.getId()), "user_id", String.valueOf(prefs.getUserId()));
        assertTrue(pending(SyncService.JOB_ID));
        runWork(SyncService.class, new Intent(app, SyncService.class).setAction(SyncService.SINGLE_JOB_UPDATE)
                .putExtra(SyncService.EXTRA_JOB_ID, job.getId()));

        assertNotNull(Daos.get(Job.class).queryForId(job.getId()));
    }

    @Test
    public void pushForAnotherUserIsIgnored() {
        List<Job> jobs = logInAsAlice();
        // The user_id does not match the logged-in user, so nothing must be scheduled.
        push("type", "job_update", "job_id", String.valueOf(jobs.get(0).getId()), "user_id", "424242");
        assertFalse(pending(SyncService.JOB_ID));
    }

    @Test
    public void missedPushesAndAStaleMainScreenRunAFullSync() throws Exception {
        List<Job> jobs = logInAsAlice();
        Daos.get(Job.class).deleteById(jobs.get(0).getId());
        // onDeletedMessages is the callback for pushes that were dropped; it must schedule a sync,
        // and the full sync then restores the deleted job.
        Robolectric.buildService(VworkFirebaseMessagingService.class).create().get().onDeletedMessages();
        assertTrue(pending(SyncService.JOB_ID));
        Fixtures.runSync("GCM_SYNC_REQUEST");
        assertNotNull(Daos.get(Job.class).queryForId(jobs.get(0).getId()));

        ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancelAll();
        prefs.setLastSyncTime(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(pending(SyncService.JOB_ID));
    }

    // ---- after a sync ----

    @Test
    public void syncedAnnouncementIsShownOnTheMainScreen() {
        logInAsAlice();
        Fixtures.runSync("USER_SYNC_REQUEST");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The sync stored the fixture messages; showUnopenedMessages then opens them in the dialog
        // tagged fragment_messages.
        activity.showUnopenedMessages();
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_messages");
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
        String body = Fixtures.data().getAsJsonArray("messages").get(0).getAsJsonObject().get("body").getAsString();
        // The message HTML goes into a WebView inside the dialog, so the test finds it in the view
        // tree and checks the body text was in the data last loaded.
        WebView web = findWebView(dialog.getDialog().getWindow().getDecorView());
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(body));
    }

    /**
     * Depth-first search of the view tree that returns the first WebView in child order, or null
     * when none is found.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void syncActivityLogListsTheSync() throws Exception {
        logInAsAlice();
        Fixtures.runSync("USER_SYNC_REQUEST");
        // The sync must have written at least one activity log entry before the log screen is
        // opened.
        assertTrue(Daos.get(SyncActivityEntry.class).countOf() > 0);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Opening the sync activity item through the navigation menu shows SyncActivityFragment as
        // a dialog tagged sync_activity.
        nav.getMenu().performIdentifierAction(R.id.nav_sync_activity, 0);
        shadowOf(Looper.getMainLooper()).idle();
        SyncActivityFragment log = (SyncActivityFragment) activity.getSupportFragmentManager().findFragmentByTag("sync_activity");
        ListView rows = log.getDialog().findViewById(R.id.sync_activity_list);
        long entries = Daos.get(SyncActivityEntry.class).countOf();
        // The list may fill after the dialog appears, so the test polls until data rows (count
        // minus header views) equal the stored entries; the first data row sits at index
        // getHeaderViewsCount().
        Fixtures.await("log rows", () -> rows.getCount() - rows.getHeaderViewsCount() == entries);
        SyncActivityEntry first = (SyncActivityEntry) rows.getItemAtPosition(rows.getHeaderViewsCount());
        assertTrue(Daos.get(SyncActivityEntry.class).queryForAll().stream().anyMatch(e -> e._id == first._id));
    }

    @Test
    public void emailingQueuedUpdatesWithoutAMailAppDoesNotCrash() throws Exception {
        logInAsAlice();
        // One queued note update gives the email button something to send.
        JobNoteUpdate noteUpdate = new JobNoteUpdate();
        noteUpdate.body = "Gate code 4321";
        noteUpdate.jobId = 1001L;
        Daos.get(JobNoteUpdate.class).create(noteUpdate);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_sync_activity, 0);
        shadowOf(Looper.getMainLooper()).idle();
        SyncActivityFragment log = (SyncActivityFragment) activity.getSupportFragmentManager().findFragmentByTag("sync_activity");
        log.getDialog().findViewById(R.id.sync_activity_email_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // With no mail app to handle the intent, no activity is started and the queued update
        // stays in the table.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(1, Daos.get(JobNoteUpdate.class).countOf());
    }

    @Test
    public void upgradeBannerOpensTheUpgradePage() {
        logInAsAlice();
        // an older version than the one running is no upgrade
        prefs.setUpgradeVersionInfo(new AppUpgradeInfo(BuildConfig.VERSION_CODE - 1, 1, "https://example.com/upgrade"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Posting SyncFinishedEvent makes the main screen re-read the upgrade info; with
        // VERSION_CODE 50, say, info for 49 leaves the banner hidden and info for 51 shows it.
        App.bus().post(new SyncFinishedEvent());
        shadowOf(Looper.getMainLooper()).idle();
        View banner = activity.findViewById(R.id.job_list_upgrade_required);
        assertFalse(banner.isShown());

        prefs.setUpgradeVersionInfo(new AppUpgradeInfo(BuildConfig.VERSION_CODE + 1, 1, "https://example.com/upgrade"));
        App.bus().post(new SyncFinishedEvent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(banner.isShown());
        // Tapping the banner opens the upgrade URL stored in the upgrade info.
        banner.performClick();
        assertEquals("https://example.com/upgrade", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    // ---- push registration ----

    @Test
    public void fcmRegistrationPutsTheTokenToTheServer() throws Exception {
        logInAsAlice();
        // startCommand(0, 1) delivers the intent with no flags and start id 1.
        Robolectric.buildService(FcmRegistrationService.class, new Intent(app, FcmRegistrationService.class)).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // The token is read from FirebaseInstanceId in the same way; the test waits until prefs
        // hold it, then drains AsyncTask work so the send to the server has finished before its
        // success flag is checked.
        Fixtures.await("token stored", () -> token.equals(prefs.getFCMRegistrationId()));
        drainAsyncTasks();
        assertTrue(prefs.getFCMSendSuccess());
    }

    // ---- tracking ----

    @Test
    public void trackedFixIsUploadedAsTelemetry() throws Exception {
        logInAsAlice();
        trackAllDay();
        PositionTrackerService tracker = Robolectric.buildService(PositionTrackerService.class).create().get();
        // Idling after create lets location setup posted to the main looper run before the fix
        // arrives.
        shadowOf(Looper.getMainLooper()).idle();
        simulateFix(-36.85, 174.76, 8f);
        // countOf throws the checked SQLException, which the lambda cannot throw, so it is
        // wrapped.
        Fixtures.await("beacon", () -> {
            try {
                return Daos.get(Beacon.class).countOf() > 0;
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        });
        // The stored fix must also have scheduled job 2000.
        assertTrue(pending(2000));

        // Runs the upload directly; every stored beacon must carry the simulated latitude and a
        // sent value, and the wait above guarantees there is at least one.
        runWork(UploadDataService.class, new Intent(app, UploadDataService.class));
        for (Beacon beacon : Daos.get(Beacon.class).queryForAll()) {
            assertEquals(-36.85, beacon.lat, 1e-6);
            assertNotNull(beacon.sent);
        }
        // Destroying the tracker ends the service created for this test.
        tracker.onDestroy();
    }

    @Test
    public void bootStartsTrackingOnlyWhenAskedAndLoggedIn() {
        logInAsAlice();
        // START_ON_BOOT is set, so a boot broadcast while logged in must schedule job 3000.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(PrefsHelper.START_ON_BOOT, true).commit();
        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(pending(3000));

        ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancelAll();
        // Clearing the token logs the user out; the same broadcast must then schedule nothing.
        prefs.setAccessToken(null);
        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(pending(3000));
    }

    @Test
    public void operatingHoursServiceStartsTrackingOnShiftAndRearms() {
        logInAsAlice();
        trackAllDay();
        // all day, every day but tomorrow: tracking runs now and the next event is the end at midnight
        Calendar midnight = Calendar.getInstance();
        // Midnight is tomorrow at 00:00:00.000 local time, the moment today's operating day ends.
        midnight.add(Calendar.DATE, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // Indexed by Calendar.DAY_OF_WEEK values, SUNDAY=1 to SATURDAY=7, so index 0 is unused and
        // the array holds 8. If tomorrow is Wednesday, index 4 becomes false and all other days
        // stay on.
        boolean[] days = new boolean[8];
        Arrays.fill(days, true);
        days[midnight.get(Calendar.DAY_OF_WEEK)] = false;
        prefs.setOperatingDays(days[Calendar.MONDAY], days[Calendar.TUESDAY], days[Calendar.WEDNESDAY],
                days[Calendar.THURSDAY], days[Calendar.FRIDAY], days[Calendar.SATURDAY], days[Calendar.SUNDAY]);
        prefs.setOnShift(true);

        // Creating the service must start tracking at once, since today is an operating day and
        // the user is on shift, and arm an RTC_WAKEUP alarm for the shift's end at midnight.
        Robolectric.buildService(OperatingHoursService.class).create();
        Fixtures.await("tracking started", () -> pending(3000));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Fixtures.await("wake-up armed", () -> alarms.peekNextScheduledAlarm() != null);
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm().type);
        assertEquals(midnight.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    // ---- location stamp ----

    @Test
    public void pendingUpdatesGetTheFixThenAreSent() throws Exception {
        List<Job> jobs = logInAsAlice();
        trackAllDay();
        // A JobEvent stored without a position, waiting for a fix.
        JobEvent pause = new JobEvent(true, jobs.get(0));
        Daos.get(JobEvent.class).create(pause);

        Robolectric.buildService(GeolocateUpdatesService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        // The fix is delivered after the service has registered; idling afterwards lets the
        // stamping run.
        simulateFix(-36.85, 174.76, 5f);
        shadowOf(Looper.getMainLooper()).idle();

        // The stored event now carries the fix's latitude, a sync is scheduled to send it, and the
        // service stopped itself.
        JobEvent stamped = Daos.get(JobEvent.class).queryForAll().get(0);
        assertEquals(-36.85, stamped.mobile_lat, 1e-6);
        assertTrue(pending(SyncService.JOB_ID));
        assertEquals(GeolocateUpdatesService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    // ---- location settings ----

    @Test
    public void mainScreenChecksLocationSettingsUnlessDeclinedToday() {
        logInAsAlice();
        trackAllDay();
        // The dismissed privacy version and the unavailable flag are set before the first launch.
        prefs.setDismissedPrivacyNotificationVersion(3);
        prefs.setLocationImprovementUnavailable(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Without a recent decline the main screen checks location settings again, and the flag
        // reads false.
        assertFalse(prefs.getLocationResolutionUnavailable());

        prefs.setLocationImprovementUnavailable(true);
        // A decline recorded with the current time must stop the second launch from checking, so
        // the flag stays set.
        prefs.setLocationResolutionDeclinedTime(new Date());
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getLocationResolutionUnavailable());
    }
}
