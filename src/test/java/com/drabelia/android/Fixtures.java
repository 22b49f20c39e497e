package com.drabelia.android;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.drabelia.android.db.Daos;
import com.drabelia.android.db.JobWriter;
import com.drabelia.android.model.Job;
import com.drabelia.android.network.HttpUtil;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.service.SingleSendService;
import com.drabelia.android.service.SyncService;
import com.drabelia.android.sync.SyncEvents;
import com.drabelia.android.sync.UserSessionFetcher;
import com.drabelia.android.ui.PreferencesActivity;
import com.drabelia.android.ui.jobdetail.JobDetailsActivity;
import com.drabelia.android.ui.jobdetail.JobDetailsFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test fixtures: the stub server's data file, jobs stored through JobWriter, the stub server itself, and the
 * steps the tests take to drive the app (the main looper, its services, the job screen) and to read what it shows.
 */
public final class Fixtures {
    public static final File DATA = new File("stubs/dispatch-data.json");
    public static final String EMAIL = "alice@example.com";
    public static final String PASSWORD = "alice-pass";

    private static Process server;
    private static int port;

    private Fixtures() {
    }

    // The data file and the stub server

    public static JsonObject data() {
        try (Reader reader = new FileReader(DATA)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The data file's jobs of the first user, parsed with the app's own Gson as a jobs.json reply is. */
    public static List<Job> jobs() {
        List<Job> jobs = new ArrayList<>();
        for (JsonElement job : data().getAsJsonArray("jobs")) {
            JsonElement user = job.getAsJsonObject().get("user_id");
            if (!user.isJsonNull() && user.getAsLong() == 1) {
                jobs.add(GsonInstance.getInstance().fromJson(job, Job.class));
            }
        }
        return jobs;
    }

    /** Stores the first user's jobs as the sync does, and a token, as after a login. */
    public static List<Job> storeJobs() {
        List<Job> jobs = jobs();
        for (Job job : jobs) {
            JobWriter.updateOrSaveJob(job, App.get());
        }
        App.prefs().setAccessToken("alice-token");
        return jobs;
    }

    /** Stores the data file's template (prototype) jobs as the sync does; returns them. */
    public static List<Job> storeTemplates() {
        List<Job> templates = new ArrayList<>();
        for (JsonElement job : data().getAsJsonArray("jobs")) {
            if (job.getAsJsonObject().get("is_prototype").getAsBoolean()) {
                Job template = GsonInstance.getInstance().fromJson(job, Job.class);
                JobWriter.updateOrSaveJob(template, App.get());
                templates.add(template);
            }
        }
        return templates;
    }

    /**
     * Signed in as alice against the stub server, as after a login: the server set, her jobs stored, the server's
     * user session fetched by the sync.
     */
    public static void signIn() throws Exception {
        App.prefs().setServerUrl(server());
        App.prefs().setUseSSL(false);
        VworkServiceInstance.setEndpoint(HttpUtil.buildEndpoint(App.prefs()));
        storeJobs();
        new UserSessionFetcher(App.get(), new SyncEvents()).fetch(0, 100);
    }

    /** Ends the stub server, and waits until it is gone, so that the next test starts one with the data file's state. */
    public static synchronized void stopServer() {
        if (server != null) {
            server.destroy();
            try {
                server.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            server = null;
        }
    }

    /** The stub dispatch server, in its own process on a free loopback port; "localhost:port". */
    public static synchronized String server() throws IOException {
        if (server == null) {
            ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                    "com.drabelia.stubserver.DispatchServer", "0", DATA.getPath());
            builder.redirectErrorStream(true);
            server = builder.start();
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            for (String line = out.readLine(); line != null; line = out.readLine()) {
                if (line.startsWith("listening on ")) {
                    port = Integer.parseInt(line.substring("listening on ".length()).trim());
                    break;
                }
            }
            Thread drain = new Thread(() -> {
                try {
                    while (out.readLine() != null) {
                        // the server's request log
                    }
                } catch (IOException ignored) {
                }
            });
            drain.setDaemon(true);
            drain.start();
            final Process started = server;
            Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        }
        return "localhost:" + port;
    }

    // The main looper and the app's services

    /**
     * Idles the main looper until condition holds, while the app's background threads (AsyncTask, Retrofit's
     * executor, the stub server) do their work; fails after 20 s.
     */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Idles the main looper until the condition holds: AsyncTasks and services work on threads of their own. Between
     * polls the looper's clock moves on too, so that animations end; fails after 15 s.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        idle();
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // the looper's clock moves on too, so that animations end
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs the main looper's due tasks. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the SingleSendService intents the app started, as Android would, until each has stopped itself. */
    public static void runStartedSends() {
        for (Intent intent = shadowOf(App.get()).getNextStartedService(); intent != null;
             intent = shadowOf(App.get()).getNextStartedService()) {
            if (SingleSendService.class.getName().equals(intent.getComponent().getClassName())) {
                ServiceController<SingleSendService> service =
                        Robolectric.buildService(SingleSendService.class, intent).create().startCommand(0, 1);
                await("send", () -> shadowOf(service.get()).isStoppedBySelf());
            }
        }
    }

    /**
     * Runs SyncService's work for the request with this action (the name of its action constant), as JobScheduler
     * would hand it the work its enqueueWork queued: Robolectric's JobScheduler keeps the job, not the work.
     */
    public static void runSync(String actionConstant) {
        String action = ReflectionHelpers.getStaticField(SyncService.class, actionConstant);
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onHandleWork",
                ClassParameter.from(Intent.class, new Intent(App.get(), SyncService.class).setAction(action)));
        service.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Grants the permissions the activity last asked for and hands it the result, as the system dialog does. */
    public static void grantRequested(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    // The job screen

    /** Opens the stored job's JobDetailsActivity as the job list does. */
    public static JobDetailsActivity open(long jobId) throws SQLException {
        Job job = Daos.get(Job.class).queryForId(jobId);
        JobDetailsActivity activity = Robolectric.buildActivity(JobDetailsActivity.class,
                JobDetailsActivity.newIntent(App.get(), job._id, job.is_quote)).setup().get();
        idle();
        return activity;
    }

    /** Selects the job screen's tab with this title and gives its fragment. */
    public static <T extends Fragment> T tab(JobDetailsActivity activity, String title, Class<T> type) {
        TabLayout tabs = activity.findViewById(R.id.job_details_tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.equals(tabs.getTabAt(i).getText().toString())) {
                tabs.getTabAt(i).select();
            }
        }
        idle();
        return fragment(activity, type);
    }

    /** Taps the details tab's Reports button, then the item with this id on the sheet it opens. */
    public static void reportsMenu(JobDetailsActivity activity, int itemId) {
        View details = tab(activity, "Details", JobDetailsFragment.class).getView();
        View reports = details.findViewById(R.id.job_details_more_button);
        assertTrue(reports.isShown());
        reports.performClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        AbsListView list = views(sheet.getWindow().getDecorView(), AbsListView.class).get(0);
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof MenuItem && ((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                list.performItemClick(list.getChildAt(i), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no report item " + itemId);
    }

    /** The activity's first fragment of this type; fails if there is none. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The host fragment's first child dialog of this type; fails if there is none. */
    public static <T extends DialogFragment> T child(Fragment host, Class<T> type) {
        for (Fragment fragment : host.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    // The settings screens

    /** Opens PreferencesActivity's header with this title, as a tap on it does, and gives its screen. */
    public static PreferenceFragment settings(String header) {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        ListView headers = activity.getListView();
        for (int i = 0; i < headers.getCount(); i++) {
            if (header.equals(((PreferenceActivity.Header) headers.getItemAtPosition(i)).getTitle(activity.getResources()))) {
                headers.performItemClick(null, i, headers.getItemIdAtPosition(i));
            }
        }
        activity.getFragmentManager().executePendingTransactions();
        idle();
        List<android.app.Fragment> shown = activity.getFragmentManager().getFragments();
        return (PreferenceFragment) shown.get(shown.size() - 1);
    }

    /** Taps the row of the preference with this key on a settings screen. */
    public static void tapPreference(PreferenceFragment screen, String key) {
        ListView rows = screen.getView().findViewById(android.R.id.list);
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemAtPosition(i) == screen.findPreference(key)) {
                rows.performItemClick(null, i, rows.getItemIdAtPosition(i));
            }
        }
        idle();
    }

    // Views

    /** The texts of the shown TextViews (buttons, fields...) under view, in tree order; empty ones left out. */
    public static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The texts of the visible TextViews under view (of visible parents), in tree order; empty ones kept. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        for (TextView text : views(view, TextView.class)) {
            out.add(text.getText().toString());
        }
        return out;
    }

    /** The visible views of this type under view (of visible parents), in tree order. */
    public static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return out;
    }

    // The stub server's state, read over HTTP

    /** The stub server's JSON answer to a GET of path (with its query), e.g. to see what the app sent it. */
    public static JsonElement serverGet(String path) throws IOException {
        try (Reader reader = new InputStreamReader(new URL("http://" + server() + path).openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    /** The stub server's record of this job, as alice (GET /mobile/v4/jobs/id.json); fails unless answered 200. */
    public static JsonObject serverJob(long id) throws IOException {
        String path = "/mobile/v4/jobs/" + id + ".json";
        HttpURLConnection connection = (HttpURLConnection)
                new URL("http://" + server() + path + "?user_credentials=alice-token").openConnection();
        assertEquals(path, 200, connection.getResponseCode());
        try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** The record with this id among records; fails if there is none. */
    public static JsonObject byId(JsonArray records, long id) {
        for (JsonElement record : records) {
            if (record.getAsJsonObject().get("id").getAsLong() == id) {
                return record.getAsJsonObject();
            }
        }
        throw new AssertionError("no record " + id + " in " + records);
    }

    /** The intent Android starts the app's icon with: the activity of the manifest's MAIN/LAUNCHER filter. */
    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        if (info == null) {
            throw new AssertionError("no launcher activity");
        }
        return main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }
}
