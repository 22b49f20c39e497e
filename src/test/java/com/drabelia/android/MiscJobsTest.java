/*
 * Exercises the app's secondary features end to end under Robolectric. Each test builds real
 * activities or services from intents, clicks views or menu items, drains the main looper with
 * idle(), and then checks the resulting intents, dialogs, notifications, files, log lines or
 * server records. Every test starts from the signed-in state that the @Before method sets up
 * through Fixtures, so all tests share its stored jobs, preferences and fixture server.
 * Robolectric records started activities and services instead of launching them, so several tests
 * chain screens by hand: an intent taken from getNextStartedActivity becomes the input to the next
 * buildActivity. The private helpers at the end find views by their text, search the captured log,
 * and read files that the app shares through its FileProvider.
 */
package com.drabelia.android;

import static com.drabelia.android.Fixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.drabelia.android.db.Daos;
import com.drabelia.android.db.JobWriter;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.LocationAttributes;
import com.drabelia.android.model.NewJob;
import com.drabelia.android.service.NotificationState;
import com.drabelia.android.service.TemplateDownloadService;
import com.drabelia.android.service.VworkFirebaseMessagingService;
import com.drabelia.android.ui.LoadTemplateActivity;
import com.drabelia.android.ui.MainActivity;
import com.drabelia.android.ui.PrintPreviewActivity;
import com.drabelia.android.ui.SelectLocationActivity;
import com.drabelia.android.ui.jobcreator.CreateJobActivity;
import com.drabelia.android.ui.jobdetail.JobDetailsActivity;
import com.drabelia.android.util.PrefsHelper;
import com.drabelia.android.util.SyncLogger;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mikepenz.aboutlibraries.ui.LibsActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The jobs around the job list: keeping the screen awake, the about screen and its support email, the privacy notice,
 * printing, print templates, notifications, crash and usage reporting, reporting an incident, creating a job, searching an
 * address and the barcode search.
 */
@RunWith(RobolectricTestRunner.class)
public class MiscJobsTest {

    /** Alice signed in, as after a login: her jobs stored, the server's user session fetched. */
    @Before
    public void signIn() throws Exception {
        Fixtures.signIn();
        // The support mail test later expects this same email address inside the diagnostics body.
        App.prefs().setLastLoginEmail(Fixtures.EMAIL);
    }

    @Test
    public void keepScreenAwakeFollowsThePreventSleepSetting() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Toolbar toolbar = controller.get().findViewById(R.id.job_list_toolbar);
        // The assertion expects the screen to be kept on before the preference has been written at
        // all.
        assertTrue(toolbar.getKeepScreenOn());

        // The preference changes between pause and resume. This checks that the flag is read again
        // on resume, not only once at creation.
        controller.pause();
        // apply() updates the in-memory preferences at once, even though the disk write is
        // asynchronous, so the resume that follows already reads false.
        prefs().edit().putBoolean(PrefsHelper.PREVENT_SLEEP, false).apply();
        controller.resume();
        assertFalse(toolbar.getKeepScreenOn());
    }

    @Test
    public void aboutScreenOpensThePrivacyPolicyAndTheStoreForUpdates() {
        LibsActivity about = openAbout();
        clickText(about, app().getString(R.string.about_special_privacy_policy));
        // getNextStartedActivity removes and returns the oldest recorded intent. Each click's
        // intent is therefore read exactly once and in click order.
        Intent privacy = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(app().getString(R.string.privacy_policy_url), privacy.getDataString());

        clickText(about, app().getString(R.string.about_special_updates));
        Intent updates = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, updates.getAction());
        // The updates entry opens the store page for the app's own package through the market
        // scheme.
        assertEquals("market://details?id=com.drabelia.nestegg.android", updates.getDataString());
    }

    @Test
    public void contactSupportMailsTheDiagnosticsWithTheSyncLogAttached() throws Exception {
        // Sync logging is switched on before the entry is logged, so the line can reach the log
        // file that the mail attaches.
        App.prefs().setSyncLoggingEnabled(true);
        SyncLogger.log(true, "Fetched 3 jobs", null);
        // A fake mail composer with a SENDTO/mailto filter is registered, so an email intent
        // resolves to exactly this component. The next test leaves it out and covers the case with
        // no mail app.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(mail, mailto);

        LibsActivity about = openAbout();
        clickText(about, app().getString(R.string.about_special_contact_support));
        AlertDialog reason = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = reason.findViewById(R.id.contact_support_reason);
        // A four-character reason leaves the send button disabled. The longer text set next is
        // accepted and sent.
        input.setText("Sync");
        assertFalse(reason.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        input.setText("Jobs do not sync since this morning");
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The email intent arrives wrapped in a chooser and is taken back out of the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The email intent names the resolved composer component explicitly.
        assertEquals(mail, email.getComponent());
        assertEquals("support@service.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        // The typed reason starts the body, and the diagnostics follow it.
        assertTrue(body.startsWith("Jobs do not sync since this morning"));
        assertTrue(body.contains(Fixtures.EMAIL));
        assertTrue(body.contains("1105280937")); // the build version: the app finds itself under its application id
        // EXTRA_STREAM carries content URIs. read() checks that the first URI belongs to the given
        // provider authority and maps it back to its file.
        ArrayList<Uri> attached = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(read(attached.get(0), "com.drabelia.nestegg.android.provider").contains("Fetched 3 jobs"));
    }

    @Test
    public void contactSupportWithoutAnEmailAppLeavesTheAboutScreenOpen() {
        LibsActivity about = openAbout();
        clickText(about, app().getString(R.string.about_special_contact_support));
        AlertDialog reason = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) reason.findViewById(R.id.contact_support_reason)).setText("Jobs do not sync since this morning");
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // With nothing registered for mailto, no chooser is started and the about screen stays
        // open.
        assertNull(shadowOf(about).getNextStartedActivity());
        assertFalse(about.isFinishing());
    }

    @Test
    public void privacyNoticeIsShownUntilItIsAcknowledged() {
        // MainActivity shows it itself only below API 23; on newer systems this public entry is what remains
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showPrivacyNotification();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertTrue(Fixtures.shownTexts(notice.getWindow().getDecorView()).contains("Your privacy"));
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Clicking OK stores the acknowledged notice version in the preferences. The test expects
        // the value 3.
        assertEquals(3, App.prefs().dismissedPrivacyNotificationVersion());

        // After acknowledgement a second call opens no new dialog: the latest dialog is still the
        // first notice.
        activity.showPrivacyNotification();
        assertEquals(notice, ShadowDialog.getLatestDialog());
    }

    @Test
    public void printSendsTheReceiptToPrinterShareOrOffersToInstallIt() throws Exception {
        // Fixtures.open shows the details screen for the stored job with id 1001.
        JobDetailsActivity details = Fixtures.open(1001L);
        Fixtures.reportsMenu(details, R.id.menu_reports_status_print);
        Intent printIntent = shadowOf(details).getNextStartedActivity();
        assertEquals(PrintPreviewActivity.class.getName(), printIntent.getComponent().getClassName());
        PrintPreviewActivity preview = Robolectric.buildActivity(PrintPreviewActivity.class, printIntent).setup().get();
        // The preview renders into a WebView asynchronously, so printing is only tried after a URL
        // has loaded.
        Fixtures.await("rendered", () -> shadowOf((android.webkit.WebView) preview.findViewById(R.id.print_preview))
                .getLastLoadedUrl() != null);

        // The printing app is not installed yet, so Print opens a dialog offering to install it.
        // Its positive button opens that app's store page.
        assertTrue(shadowOf(preview).clickMenuItem(R.id.print));
        AlertDialog install = (AlertDialog) ShadowDialog.getLatestDialog();
        install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.dynamixsoftware.printershare",
                shadowOf(preview).getNextStartedActivity().getDataString());

        // Once the package is installed, Print sends the rendered HTML straight to it instead of
        // asking.
        shadowOf(app().getPackageManager()).installPackage(packageInfo("com.dynamixsoftware.printershare"));
        assertTrue(shadowOf(preview).clickMenuItem(R.id.print));
        Intent print = shadowOf(preview).getNextStartedActivity();
        assertEquals("com.dynamixsoftware.printershare", print.getPackage());
        assertEquals("text/html", print.getType());
        // The receipt is shared under a different authority from the sync log, and both URIs
        // resolve under files-path "internal".
        assertTrue(read(print.getData(), "com.drabelia.nestegg.android.files").contains("<td>J-1001</td>"));
    }

    @Test
    public void aTemplateLinkDownloadsAndInstallsTheTemplate() throws Exception {
        // the link's host is the user's: served here by a local web server
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The archive holds one entry under custom/. The test later expects that entry unpacked
        // into the template directory with the same relative path.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("custom/receipt.html"));
            out.write("<html><body>{{display_id}}</body></html>".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        // Port 0 lets the system choose a free port, and a backlog of 0 selects the system
        // default.
        HttpServer web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        web.createContext("/templates/custom.zip", exchange -> {
            // The declared length is the exact archive size, so the body is sent with a fixed
            // length.
            exchange.sendResponseHeaders(200, zip.size());
            exchange.getResponseBody().write(zip.toByteArray());
            exchange.close();
        });
        web.start();
        try {
            String url = "http://localhost:" + web.getAddress().getPort() + "/templates/custom.zip";
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
            // The link must resolve to LoadTemplateActivity, which confirms that the manifest
            // accepts browsable http links of this shape.
            assertEquals(LoadTemplateActivity.class.getName(),
                    app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
            LoadTemplateActivity ask = Robolectric.buildActivity(LoadTemplateActivity.class, link).setup().get();
            // Confirming starts the download service. Robolectric only records that service
            // intent, so the test builds and runs the service itself.
            ask.okButtonPressed(null);
            Intent download = shadowOf(ask).getNextStartedService();
            // Flags 0 and start id 1, as for the first start of the service.
            Robolectric.buildService(TemplateDownloadService.class, download).create().startCommand(0, 1);
            // The await polls until the first notification shows the success text, which signals
            // that the download and unpacking have finished.
            Fixtures.await("template installed", () -> !shadowOf(notifications()).getAllNotifications().isEmpty()
                    && "Template installed.".equals(String.valueOf(
                    shadowOf(shadowOf(notifications()).getAllNotifications().get(0)).getContentText())));
        } finally {
            // Stopped in finally so that the port is released even when the await fails.
            web.stop(0);
        }
        File installed = new File(App.getTemplateDirectory(), "custom/receipt.html");
        assertEquals("<html><body>{{display_id}}</body></html>", FileUtils.readFileToString(installed, StandardCharsets.UTF_8));
        // Only the unpacked file remains. The downloaded archive is not left in the template
        // directory.
        assertFalse(new File(App.getTemplateDirectory(), "custom.zip").exists());
    }

    @Test
    public void jobChangeNotificationIsShownAndItsDismissalClearsTheChanges() throws Exception {
        prefs().edit().putBoolean(PrefsHelper.JOB_NOTIFICATIONS_EXTENDED, true).apply();
        // RemoteMessage wraps a plain Bundle of data fields, so onMessageReceived can be called
        // directly without the messaging backend.
        Bundle message = new Bundle();
        message.putString("from", "dispatch");
        message.putString("type", "job_update");
        message.putString("job_id", "1001");
        message.putString("display_id", "J-1001");
        message.putString("user_id", "1");
        VworkFirebaseMessagingService service = Robolectric.buildService(VworkFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(message));
        idle();

        // The notification is looked up by its id 300 and must be posted on the "Jobs updated"
        // channel.
        Notification changed = shadowOf(notifications()).getNotification(300);
        assertNotNull(changed);
        assertEquals("Jobs updated", changed.getChannelId());
        // The stored change lines mention the job by its display id.
        assertTrue(NotificationState.getChangeLines(app()).get(0).contains("J-1001"));
        // getSavedIntent returns the intent behind the PendingIntent, so a tap on the notification
        // opens MainActivity.
        Intent open = shadowOf(changed.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // Sending the delete intent, as the system does when the notification is dismissed, clears
        // the stored changes.
        changed.deleteIntent.send();
        idle();
        assertFalse(NotificationState.hasChanges());
    }

    @Test
    public void usageEventsAndTheShownScreenReachTheReportingServicesUnlessOptedOut() {
        // ShadowLog keeps log lines across the whole test. Clearing it first means logged() only
        // sees lines written from here on.
        ShadowLog.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_sync_activity, 0);
        idle();
        assertTrue(logged("FirebaseAnalytics", "Event: Sync Activity Clicked"));

        // The crash reporter received the screen name as a custom key while MainActivity was being
        // created.
        assertTrue(logged("FirebaseCrashlytics", "Custom key activity_onCreate = MainActivity"));

        // Opted out on the Privacy screen, the events stay off Firebase Analytics.
        Fixtures.tapPreference(Fixtures.settings("Privacy"), "analytics_optout");
        // The log is cleared again so the earlier event line cannot satisfy the negative check
        // below.
        ShadowLog.clear();
        nav.getMenu().performIdentifierAction(R.id.nav_sync_activity, 0);
        idle();
        assertFalse(logged("FirebaseAnalytics", "Event: Sync Activity Clicked"));
    }

    @Test
    public void reportingAnIncidentPostsAJobFromAnIncidentTemplate() throws Exception {
        // The first stored template is marked as an incident and saved back. The drawer's Report
        // incident entry depends on such a template.
        Job incident = Fixtures.storeTemplates().get(0);
        incident.is_incident = true;
        JobWriter.updateOrSaveJob(incident, App.get());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The entry becomes visible asynchronously, so the test waits for it before tapping.
        Fixtures.await("incident entry", () -> nav.getMenu().findItem(R.id.nav_report_incident).isVisible());

        nav.getMenu().performIdentifierAction(R.id.nav_report_incident, 0);
        idle();
        // The template picker is a dialog fragment found by its tag. The same tag is used in the
        // next test.
        DialogFragment pick = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("tag_select_template");
        ListView templates = pick.getDialog().findViewById(R.id.select_template_list);
        shadowOf(templates).performItemClick(0);
        idle();
        Intent create = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateJobActivity.class.getName(), create.getComponent().getClassName());

        CreateJobActivity editor = Robolectric.buildActivity(CreateJobActivity.class, create).setup().get();
        idle();
        // Done saves the new job locally and finishes the editor.
        shadowOf(editor).clickMenuItem(R.id.menu_job_editor_done);
        idle();
        assertTrue(editor.isFinishing());
        // A send-only sync uploads the pending NewJob rows, and the local table is empty
        // afterwards.
        Fixtures.runSync("SEND_ONLY_SYNC_REQUEST");
        assertTrue(Daos.get(NewJob.class).queryForAll().isEmpty());
        boolean posted = false;
        // The server's job list is scanned. posted becomes true once any job carries the incident
        // flag together with the template's name.
        for (JsonElement job : Fixtures.serverGet("/mobile/v4/jobs.json?user_credentials=alice-token").getAsJsonArray()) {
            JsonObject created = job.getAsJsonObject();
            posted |= created.get("is_incident").getAsBoolean() && incident.template_name.equals(created.get("template_name").getAsString());
        }
        assertTrue(posted);
    }

    @Test
    public void aJobCreatedFromTheListIsListedAfterTheNextSync() throws Exception {
        // A full sync runs first, so the list and the drawer start from the server's current
        // state.
        Fixtures.runSync("USER_SYNC_REQUEST");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        Fixtures.await("new job entry", () -> nav.getMenu().findItem(R.id.nav_new_job).isVisible());
        nav.getMenu().performIdentifierAction(R.id.nav_new_job, 0);
        idle();
        // the sheet of job and quote templates, then a job template
        AbsListView types = Fixtures.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AbsListView.class).get(0);
        types.performItemClick(types.getChildAt(0), 0, types.getAdapter().getItemId(0));
        idle();
        DialogFragment pick = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("tag_select_template");
        shadowOf((ListView) pick.getDialog().findViewById(R.id.select_template_list)).performItemClick(0);
        idle();
        CreateJobActivity editor = Robolectric.buildActivity(CreateJobActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        shadowOf(editor).clickMenuItem(R.id.menu_job_editor_done);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Fixtures.runSync("SEND_ONLY_SYNC_REQUEST");
        JsonArray onServer = Fixtures.serverGet("/mobile/v4/jobs.json?user_credentials=alice-token").getAsJsonArray();
        // The last job in the server's list is taken as the created one, and its display id is
        // what the list is searched for.
        String created = onServer.get(onServer.size() - 1).getAsJsonObject().get("display_id").getAsString();

        Fixtures.runSync("USER_SYNC_REQUEST");
        MainActivity list = Robolectric.buildActivity(MainActivity.class).setup().get();
        // List row text starts with the display id followed by a space. Matching on that prefix
        // keeps a longer id that begins with the same characters from counting.
        Fixtures.await("created job listed", () -> Fixtures.shownTexts(list.findViewById(R.id.job_list_recyclerview))
                .stream().anyMatch(text -> text.startsWith(created + " ")));
    }

    @Test
    public void anAddressSearchedOnTheMapIsPinnedWithItsAddress() throws Exception {
        // The geocoder base URL points at the fixture server, so the search is answered from
        // there.
        App.prefs().setGeocoderUrl("http://" + Fixtures.server() + "/nominatim/");
        SelectLocationActivity select = Robolectric.buildActivity(SelectLocationActivity.class,
                new Intent(app(), SelectLocationActivity.class)).setup().get();
        idle();
        // A MenuBuilder is filled through onCreateOptionsMenu, so the search view and the done
        // item can be driven directly.
        MenuBuilder menu = new MenuBuilder(select);
        select.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery("quay street", true);
        TextView address = select.findViewById(R.id.select_location_geocoded_address);
        Fixtures.await("address", () -> address.getText().length() > 0);
        // The shown address is built from the geocoder's reply and must appear exactly as it will
        // be returned.
        assertEquals("12, Quay Street, 1010, Auckland", address.getText().toString());

        // Done returns the chosen point and its address as a LocationAttributes extra in the
        // result intent.
        select.onOptionsItemSelected(menu.findItem(R.id.menu_select_location_done));
        LocationAttributes chosen = shadowOf(select).getResultIntent().getParcelableExtra("location");
        assertEquals(new LatLng(-36.8436, 174.7665), chosen.getLocation());
        assertEquals("12, Quay Street, 1010, Auckland", chosen.formatted_address);
    }

    @Test
    public void barcodeItemAppearsWithTheSearchAndAScannedCodeFindsTheJob() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Menu menu = activity.<Toolbar>findViewById(R.id.job_list_toolbar).getMenu();
        MenuItem barcode = menu.findItem(R.id.menu_job_list_search_barcode);
        // The barcode item stays hidden until the search action view is expanded.
        assertFalse(barcode.isVisible());
        menu.findItem(R.id.menu_job_list_search).expandActionView();
        assertTrue(barcode.isVisible());

        shadowOf(activity).clickMenuItem(R.id.menu_job_list_search_barcode);
        Intent scan = shadowOf(activity).getNextStartedActivity();
        // The scan result is delivered between pause and resume, as when returning from the
        // scanner activity.
        controller.pause();
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("SCAN_RESULT", new ArrayList<>(Arrays.asList("J-1002"))));
        controller.resume();
        idle();

        SearchView searchView = (SearchView) menu.findItem(R.id.menu_job_list_search).getActionView();
        // The scanned code reopens the search with the code as its query.
        assertTrue(menu.findItem(R.id.menu_job_list_search).isActionViewExpanded());
        assertEquals("J-1002", searchView.getQuery().toString());

        // the search the system builds from the submitted query (Robolectric's SearchManager has no searchable info)
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, searchView.getQuery().toString()));
        Fixtures.await("results", () -> activity.getSupportFragmentManager().findFragmentByTag("fragment_search_results") != null);
        DialogFragment results = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_search_results");
        ListView list = results.getDialog().findViewById(R.id.job_search_result_list);
        // Exactly one job matches the scanned code.
        assertEquals(1, list.getCount());
    }

    // helpers

    private static App app() {
        return App.get();
    }

    private static android.content.SharedPreferences prefs() {
        // These are the default SharedPreferences, the same store whose keys PrefsHelper names.
        return android.preference.PreferenceManager.getDefaultSharedPreferences(app());
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * installPackage is given a PackageInfo whose applicationInfo also carries the package name,
     * not only the outer packageName.
     */
    private static android.content.pm.PackageInfo packageInfo(String name) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = name;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = name;
        return info;
    }

    /** The about screen as the drawer's About item opens it. */
    private static LibsActivity openAbout() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_about, 0);
        idle();
        Intent about = shadowOf(main).getNextStartedActivity();
        // visible() attaches the activity's window, which lets isShown() in find() return true for
        // its views.
        LibsActivity activity = Robolectric.buildActivity(LibsActivity.class, about).setup().visible().get();
        idle();
        return activity;
    }

    private static void clickText(Activity activity, String text) {
        // The text may appear only after the screen has filled its list, so the method waits for
        // it before clicking once.
        Fixtures.await(text, () -> find(activity.getWindow().getDecorView(), text) != null);
        find(activity.getWindow().getDecorView(), text).performClick();
        idle();
    }

    private static View find(View view, String text) {
        // A view matches when its whole text equals the target, ignoring case, and it is shown.
        // The search is depth-first, so the first match in child order wins, and null means no
        // match.
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // A line matches when its message contains the text as a substring. Only lines logged
            // under exactly this tag are checked.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The text of a file the app shares through its FileProvider (files-path "internal"). */
    private static String read(Uri uri, String authority) throws java.io.IOException {
        // The authority and the first path segment are checked first. Then the "/internal/" prefix
        // is dropped: for example, path /internal/a/b.txt is read from filesDir/a/b.txt.
        assertEquals(authority, uri.getAuthority());
        assertEquals("internal", uri.getPathSegments().get(0));
        return FileUtils.readFileToString(new File(app().getFilesDir(), uri.getPath().substring("/internal/".length())),
                StandardCharsets.UTF_8);
    }
}
