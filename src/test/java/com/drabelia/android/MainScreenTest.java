/*
 * Exercises MainActivity and the screens it opens with Alice already signed in: the job list with
 * its map and calendar views, declining a job, the navigation drawer, logout, search, messaging
 * and shift changes. Before each test, logInAsAlice stores the fixture jobs and copies the first
 * fixture user into App.prefs(). Tests then build activities with Robolectric, wait with
 * Fixtures.await for anything loaded after setup, and check results both on screen and on the
 * fixture server through Fixtures.serverGet or serverJob. Checks that depend on a sync run it
 * explicitly with Fixtures.runSync and a request name.
 */
package com.drabelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.MessagingThread;
import com.drabelia.android.service.SyncService;
import com.drabelia.android.sync.CannedResponseFetcher;
import com.drabelia.android.sync.SyncEvents;
import com.drabelia.android.ui.CalendarViewFragment;
import com.drabelia.android.ui.JobMapFragment;
import com.drabelia.android.ui.LoginActivity;
import com.drabelia.android.ui.MainActivity;
import com.drabelia.android.ui.MessagingActivity;
import com.drabelia.android.ui.PreferencesActivity;
import com.drabelia.android.ui.SyncActivityFragment;
import com.drabelia.android.ui.jobdetail.JobDetailsActivity;
import com.drabelia.android.ui.messaging.MessageThreadFragment;
import com.drabelia.android.util.PrefsHelper;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mikepenz.aboutlibraries.ui.LibsActivity;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** MainActivity as a logged-in worker sees it: its views, drawer, search, and the messaging and shift jobs it opens. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The jobs storeJobs wrote. Tests compare what the screen shows against them by label, id and
     * count.
     */
    private List<Job> jobs;

    /** Alice's jobs stored as the sync stores them, and her session as the login stores it, on the stub server. */
    @Before
    public void logInAsAlice() throws Exception {
        // The jobs are stored before any test builds MainActivity, so the activity finds rows to
        // load.
        jobs = Fixtures.storeJobs();
        // Alice is the first user in the fixture data. Her id, name and permission strings fill
        // the prefs below.
        JsonObject alice = Fixtures.data().getAsJsonArray("users").get(0).getAsJsonObject();
        List<String> permissions = new ArrayList<>();
        // Each JSON element is unwrapped to a String, because setUserPermissions takes a list of
        // strings.
        for (JsonElement permission : alice.getAsJsonArray("permissions")) {
            permissions.add(permission.getAsString());
        }
        PrefsHelper prefs = App.prefs();
        // The server URL and SSL flag match those that LoginTest's logIn passes, so requests reach
        // the same fixture server.
        prefs.setServerUrl(Fixtures.server());
        prefs.setUseSSL(false);
        prefs.setUserId(alice.get("id").getAsLong());
        prefs.setUserFullName(alice.get("name").getAsString());
        prefs.setLastLoginEmail(Fixtures.EMAIL);
        prefs.setUserPermissions(permissions);
    }

    /**
     * Linear search by id. It throws AssertionError instead of returning null, so a missing
     * fixture job fails with its id in the message.
     */
    private static Job job(List<Job> jobs, long id) {
        for (Job job : jobs) {
            if (job.getId() == id) {
                return job;
            }
        }
        throw new AssertionError("no job " + id);
    }

    /**
     * pane_left holds whichever of the list, map or calendar fragments the header spinner picked.
     */
    private static Fragment shownFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.pane_left);
    }

    @Test
    public void jobListAndHeaderSpinnerSwitchToTheMapOfTheJobs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fixtures.await("job list", () -> Fixtures.shownTexts(activity.findViewById(R.id.job_list_recyclerview))
                .contains(jobs.get(0).label_1));

        Spinner spinner = activity.findViewById(R.id.job_list_title_spinner);
        // Spinner position 1 is the map. The last assertion checks that this choice was stored in
        // prefs as 1.
        spinner.setSelection(1);
        Fixtures.await("map", () -> shownFragment(activity) instanceof JobMapFragment);
        SupportMapFragment mapView = (SupportMapFragment) shownFragment(activity).getChildFragmentManager()
                .findFragmentById(R.id.job_map);
        List<String> markers = new ArrayList<>();
        // getMapAsync may deliver its map later, so each poll clears and refills the titles. The
        // wait ends only when there is exactly one marker per job.
        Fixtures.await("markers", () -> {
            markers.clear();
            mapView.getMapAsync(map -> {
                for (Marker marker : map.getMarkers()) {
                    markers.add(marker.getTitle());
                }
            });
            return markers.size() == jobs.size();
        });
        for (Job job : jobs) {
            assertTrue(markers.contains(job.label_1));
        }

        assertEquals(1, App.prefs().getLastSelectedJobView());
    }

    @Test
    public void aJobAtMidnightTodayIsListedUnderTheSevenDayFilter() throws Exception {
        // The start of today, at 00:00:00.000, is the boundary case for a filter that covers
        // today. Job 1001 is moved there and saved before MainActivity loads.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        Job job = Daos.get(Job.class).queryForId(1001L);
        job.cell_point_date = midnight.getTime();
        Daos.get(Job.class).update(job);
        // Going by the test name, time filter 3 is the seven-day filter.
        App.prefs().setTimeFilter(3);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The check reads the activity's loaded jobs rather than the screen, so it does not depend
        // on row layout.
        Fixtures.await("job 1001 listed", () -> activity.getJobs().jobs.stream().anyMatch(shown -> shown.getId() == 1001L));
    }

    @Test
    public void headerSpinnerSwitchesToTheCalendarOfTheJobs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // All jobs must be loaded before switching, so the calendar is built from the full set.
        Fixtures.await("jobs loaded", () -> activity.getJobs().jobs.size() == jobs.size());
        Spinner spinner = activity.findViewById(R.id.job_list_title_spinner);
        // Spinner position 2 is the calendar. The final assertion checks that it was stored as 2.
        spinner.setSelection(2);
        Fixtures.await("calendar", () -> shownFragment(activity) instanceof CalendarViewFragment);
        WeekView week = shownFragment(activity).getView().findViewById(R.id.weekView);
        Job first = job(jobs, 1001);
        Calendar start = Calendar.getInstance();
        start.setTime(first.cell_point_date);
        List<String> events = new ArrayList<>();
        Fixtures.await("calendar events", () -> {
            events.clear();
            // The listener is called directly for the month holding job 1001. Calendar.MONTH is
            // 0-based and this call takes a 1-based month, so a job in March has Calendar.MONTH 2
            // and the call gets 3.
            for (WeekViewEvent event : week.getMonthChangeListener().onMonthChange(start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1)) {
                events.add(event.getName());
            }
            return events.contains(first.label_1);
        });
        assertEquals(2, App.prefs().getLastSelectedJobView());
    }

    @Test
    public void decliningWithAReasonFromTheListDropsTheJobAndSaysSo() throws Exception {
        // Canned responses are fetched before MainActivity is built, so the decline flow finds
        // them already stored.
        new CannedResponseFetcher(App.get(), new SyncEvents()).fetch(0, 100);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View list = activity.findViewById(R.id.job_list_recyclerview);
        Fixtures.await("job list", () -> Fixtures.shownTexts(list).contains("J-1001 Service call"));
        // Clicks the first decline button found in the list. The J-1001 row is the one expected to
        // disappear afterwards.
        Fixtures.views(list, Button.class).stream().filter(b -> b.getId() == R.id.job_row_decline_button)
                .findFirst().get().performClick();
        // Lets the main looper run, so the reason dialog fragment is added before it is looked up
        // by its tag.
        Fixtures.idle();
        ListView reasons = ((AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("reason_for_decline_fragment")).getDialog()).getListView();
        // Position 1 is the second reason. The server later records it as "Outside my area".
        reasons.performItemClick(null, 1, 1);

        Fixtures.await("snackbar", () -> Fixtures.shownTexts(activity.getWindow().getDecorView()).contains("Job declined"));
        // The list reloads after the decline, and the declined job's row is no longer shown.
        Fixtures.await("list reloaded", () -> !Fixtures.shownTexts(list).contains("J-1001 Service call"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("reason_for_decline_fragment"));
        // The decline reaches the server together with the chosen reason text.
        assertEquals("Outside my area", Fixtures.serverJob(1001).get("decline_reason").getAsString());
    }

    @Test
    public void drawerItemsOpenMessagingSyncActivitySettingsAndAbout() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fixtures.await("load", () -> activity.getJobs().jobs.size() == jobs.size());
        // Messaging must be visible for Alice's permissions before the test opens it.
        assertTrue(activity.<NavigationView>findViewById(R.id.nav_view).getMenu().findItem(R.id.nav_messaging).isVisible());

        assertEquals(MessagingActivity.class.getName(), openFromDrawer(activity, R.id.nav_messaging).getComponent().getClassName());
        assertEquals(PreferencesActivity.class.getName(), openFromDrawer(activity, R.id.nav_settings).getComponent().getClassName());
        assertEquals(LibsActivity.class.getName(), openFromDrawer(activity, R.id.nav_about).getComponent().getClassName());

        // Sync activity shows a dialog fragment in place, so no activity is started and the helper
        // returns null.
        assertNull(openFromDrawer(activity, R.id.nav_sync_activity));
        Fragment syncActivity = activity.getSupportFragmentManager().findFragmentByTag("sync_activity");
        assertTrue(syncActivity instanceof SyncActivityFragment);
        assertTrue(((DialogFragment) syncActivity).getDialog().isShowing());
    }

    /**
     * Returns the next started intent, or null when the item started none. Idling the main looper
     * first lets handlers the drawer posted run before the intent is read.
     */
    private static Intent openFromDrawer(MainActivity activity, int item) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // performIdentifierAction returns false when nothing handled the item, which fails here.
        assertTrue(nav.getMenu().performIdentifierAction(item, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void logoutFromDrawerClearsTheSessionAndReturnsToLogin() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openFromDrawer(activity, R.id.nav_logout);
        // Logout asks for confirmation first, and the positive button confirms it.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(App.prefs().getAccessToken());
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK clears the task when LoginActivity starts, so MainActivity does
        // not stay beneath it.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Local rows are dropped after the logout returns, so the count is polled. SQLException is
        // wrapped because the condition cannot throw a checked exception.
        Fixtures.await("local data dropped", () -> {
            try {
                return Daos.get(Job.class).countOf() == 0;
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void searchFindsAJobThroughJobSearchProviderAndOpensIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Job pumpRepair = job(jobs, 1002);

        // a search the system delivers to the searchable activity (launchMode singleTop)
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "pump"));
        // Results come asynchronously, in a dialog fragment tagged fragment_search_results.
        Fixtures.await("results", () -> activity.getSupportFragmentManager().findFragmentByTag("fragment_search_results") != null);
        DialogFragment results = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_search_results");
        ListView list = results.getDialog().findViewById(R.id.job_search_result_list);
        // The query "pump" matches only job 1002.
        assertEquals(1, list.getCount());
        assertEquals(pumpRepair.getSearchTitle(), Fixtures.shownTexts(list).get(0));

        // A clicked result starts an intent carrying the job's content URI, not
        // JobDetailsActivity. Delivering that intent back through newIntent is what makes
        // MainActivity open the details.
        shadowOf(list).performItemClick(0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("content://com.drabelia.android.search/job/1002", view.getDataString());
        controller.newIntent(view);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(JobDetailsActivity.class.getName(), details.getComponent().getClassName());
    }

    @Test
    public void messagingShowsSyncedThreadsSendsAReplyAndSaysWhyEarlierMessagesFailed() throws Exception {
        // Threads reach the local database only through the sync, so it runs before
        // MessagingActivity is built.
        Fixtures.runSync("USER_SYNC_REQUEST");
        String threadId = Fixtures.data().getAsJsonArray("threads").get(0).getAsJsonObject().get("id").getAsString();
        // Thread ids are strings, so the DAO comes from getStringId rather than get.
        MessagingThread synced = Daos.getStringId(MessagingThread.class).queryForId(threadId);

        MessagingActivity activity = Robolectric.buildActivity(MessagingActivity.class).setup().get();
        ListView threads = activity.findViewById(android.R.id.list);
        Fixtures.await("threads", () -> Fixtures.shownTexts(threads).contains(synced.subject));
        String other = Fixtures.data().getAsJsonArray("threads").get(1).getAsJsonObject().get("subject").getAsString();
        // The second fixture thread is listed too, not only the one opened below.
        assertTrue(Fixtures.shownTexts(threads).contains(other));

        // The row is located by thread id, so the test does not depend on list order matching
        // fixture order.
        shadowOf(threads).performItemClick(positionOf(threads, threadId));
        Fixtures.await("thread", () -> activity.getSupportFragmentManager().findFragmentById(R.id.messaging_fragment_container)
                instanceof MessageThreadFragment);
        View thread = activity.getSupportFragmentManager().findFragmentById(R.id.messaging_fragment_container).getView();
        // The thread's stored summary must show among the chat content texts once its messages
        // load.
        Fixtures.await("messages", () -> Fixtures.shownTexts(thread.findViewById(R.id.chat_content)).contains(synced.summary));

        ((TextView) thread.findViewById(R.id.chat_input)).setText("On my way, ETA 10 minutes.");
        thread.findViewById(R.id.chat_send).performClick();
        // The reply is verified on the server, by listing the thread's messages with Alice's token
        // until the sent text appears.
        Fixtures.await("reply on the server", () -> {
            try {
                return Fixtures.serverGet("/mobile/v4/threads/" + threadId + "/messages.json?user_credentials=alice-token")
                        .toString().contains("On my way, ETA 10 minutes.");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });

        // Pulled down for earlier messages with the server gone, the pull ends and says why.
        Fixtures.stopServer();
        ((MessageThreadFragment) activity.getSupportFragmentManager().findFragmentById(R.id.messaging_fragment_container)).onRefresh();
        // With the server stopped the refresh fails. The toast must carry the error and the pull
        // indicator must be stopped.
        SwipeRefreshLayout pull = thread.findViewById(R.id.message_thread_swipe_container);
        Fixtures.await("load failed", () -> ShadowToast.getTextOfLatestToast() != null);
        // The toast text starts with the exception's class name.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("retrofit.RetrofitError"));
        assertFalse(pull.isRefreshing());
    }

    /**
     * Compares MessagingThread.id for each adapter item. It throws AssertionError when no row has
     * the id, instead of returning an invalid position.
     */
    private static int positionOf(ListView list, String threadId) {
        for (int i = 0; i < list.getCount(); i++) {
            if (threadId.equals(((MessagingThread) list.getItemAtPosition(i)).id)) {
                return i;
            }
        }
        throw new AssertionError("thread " + threadId + " not listed");
    }

    @Test
    public void shiftOffAndOnArePostedToTheServer() throws Exception {
        // Starting on shift makes the off flow the one offered first.
        App.prefs().setOnShift(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.job_list_shift_container).isShown());

        activity.findViewById(R.id.job_list_shift_status_container).performClick();
        View off = activity.findViewById(R.id.job_list_shift_off_button);
        assertTrue(off.isShown());
        off.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the confirmation's handler run before the shift state is read from prefs.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(App.prefs().isOnShift());
        // Going off shift queues a sync job. Running SEND_ONLY_SYNC_REQUEST then delivers the
        // change to the server.
        assertNotNull(((JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(SyncService.JOB_ID));
        Fixtures.runSync("SEND_ONLY_SYNC_REQUEST");
        assertFalse(shiftOnServer());

        activity.findViewById(R.id.job_list_shift_status_container).performClick();
        View on = activity.findViewById(R.id.job_list_shift_on_button);
        assertTrue(on.isShown());
        // No confirmation is clicked here, and the shift is back on at once.
        on.performClick();
        assertTrue(App.prefs().isOnShift());
        Fixtures.runSync("SEND_ONLY_SYNC_REQUEST");
        assertTrue(shiftOnServer());
    }

    @Test
    public void shiftOffWithTheCustomTimeLeftUnpickedKeepsTheShiftOn() throws Exception {
        App.prefs().setOnShift(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.job_list_shift_status_container).performClick();
        // Spinner position 4 opens the date_time_picker fragment. Dismissing it leaves the custom
        // time unpicked.
        activity.<Spinner>findViewById(R.id.job_list_shift_off_spinner).setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("date_time_picker")).dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.job_list_shift_off_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no time picked, the off request is dropped: the worker stays on shift and no
        // ShiftStateUpdate is stored.
        assertTrue(App.prefs().isOnShift());
        assertEquals(0, Daos.get(com.drabelia.android.model.ShiftStateUpdate.class).countOf());
    }

    /**
     * Reads shift_on from the first shift the server lists for Alice's token.
     */
    private static boolean shiftOnServer() throws Exception {
        return Fixtures.serverGet("/mobile/v4/shifts.json?user_credentials=alice-token").getAsJsonArray().get(0)
                .getAsJsonObject().get("shift_on").getAsBoolean();
    }
}
