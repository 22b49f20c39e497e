/*
 * Drives LoginActivity under Robolectric through five cases: a bare launch shows the form with its
 * button disabled, a correct login passes the permissions screen and a sync before MainActivity
 * lists the jobs, a wrong password leaves an error dialog and no token, a server extra on launch
 * drops a stored session, and a stored token with answered permissions goes straight to
 * MainActivity. The two tests that submit the form share logIn, which launches with the server and
 * ssl extras, fills both fields and clicks. Session state lives in App.prefs(). Tests seed it
 * before building an activity and read it after the activity has acted.
 */
package com.drabelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.drabelia.android.db.Daos;
import com.drabelia.android.model.Job;
import com.drabelia.android.service.SyncService;
import com.drabelia.android.ui.LoginActivity;
import com.drabelia.android.ui.MainActivity;
import com.drabelia.android.ui.PermissionsActivity;
import com.drabelia.android.util.PermissionsChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The launcher, LoginActivity: its form, a login against the stub server, the permissions screen and the sync, a failed
 * login, a resumed session.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** LoginActivity launched with the stub server, the user typed in and the login button clicked. */
    private static LoginActivity logIn(String password) throws Exception {
        // The server and ssl extras tell the activity which host to log in to and whether to use
        // SSL. The same pair given with a stored session is what signs that session out in
        // aServerGivenToTheLauncherSignsTheStoredSessionOutFirst.
        Intent intent = Fixtures.launcherIntent().putExtra("server", Fixtures.server()).putExtra("ssl", false);
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are filled.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((TextView) activity.findViewById(R.id.login_email)).setText(Fixtures.EMAIL);
        ((TextView) activity.findViewById(R.id.login_password)).setText(password);
        // The button starts disabled on an empty form, so this checks that filling both fields
        // enabled it.
        assertTrue(activity.findViewById(R.id.login_button).isEnabled());
        activity.findViewById(R.id.login_button).performClick();
        // Returns right after the click, so callers wait with Fixtures.await for the outcome
        // rather than asserting at once.
        return activity;
    }

    @Test
    public void launcherIsLoginActivityShowingTheLoginForm() {
        Intent intent = Fixtures.launcherIntent();
        // Checks that the launcher entry resolves to LoginActivity before the activity is built
        // from that same intent.
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // With no stored token the activity stays open and shows the form instead of forwarding.
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.login_email).isShown());
        assertTrue(activity.findViewById(R.id.login_password).isShown());
        assertTrue(activity.findViewById(R.id.login_button).isShown());
        assertFalse(activity.findViewById(R.id.login_button).isEnabled());
    }

    @Test
    public void loginStoresTokenSyncsJobsAndAfterThePermissionsScreenMainActivityListsThem() throws Exception {
        LoginActivity activity = logIn(Fixtures.PASSWORD);
        // LoginActivity finishing is the sign of a completed login, so the stored values are read
        // only after that.
        Fixtures.await("login", activity::isFinishing);

        assertNotNull(App.prefs().getAccessToken());
        assertEquals("Alice Worker", App.prefs().getUserFullName());
        // the permissions missing and unanswered: the permissions screen; its Next granted as the system dialog would
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), asked.getComponent().getClassName());
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, asked).setup().get();
        permissions.findViewById(R.id.permissions_next_button).performClick();
        // Comes after the Next click because the grant answers the request Next made. Only then is
        // MainActivity started.
        Fixtures.grantRequested(permissions);
        Intent next = shadowOf(permissions).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // the login sync: queued to SyncService, then run as JobScheduler runs it
        JobScheduler scheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // If the login queued nothing, queued is null and the next line fails with a
        // NullPointerException rather than an assertion message.
        JobInfo queued = scheduler.getPendingJob(SyncService.JOB_ID);
        assertEquals(SyncService.class.getName(), queued.getService().getClassName());
        Fixtures.runSync("USER_SYNC_REQUEST");
        // Each job in the fixture data must be in the local database after the sync, looked up by
        // its id.
        for (Job job : Fixtures.jobs()) {
            assertNotNull("job " + job.getId() + " synced", Daos.get(Job.class).queryForId(job.getId()));
        }

        // Built from the intent PermissionsActivity started, so MainActivity gets whatever that
        // intent carries.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        String label = Fixtures.jobs().get(0).label_1;
        // The list fills after setup, so the test waits until the first fixture job's label is
        // among the RecyclerView's shown texts.
        Fixtures.await("job list", () -> Fixtures.shownTexts(main.findViewById(R.id.job_list_recyclerview)).contains(label));
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndStoresNoToken() throws Exception {
        // Any non-empty wrong password works, because logIn only needs the button enabled.
        LoginActivity activity = logIn("not-the-password");
        // Checks both the type and isShowing, because the latest dialog could be of another kind
        // or already dismissed.
        Fixtures.await("error dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(activity.getString(R.string.dlg_error_title), title.getText().toString());
        // The message text comes from the server. It is trimmed so surrounding whitespace does not
        // fail the comparison.
        assertEquals("Invalid email or password", message.getText().toString().trim());
        assertNull(App.prefs().getAccessToken());
        assertFalse(activity.isFinishing());
        // No activity is started, so a failed login leaves the user on the form.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aServerGivenToTheLauncherSignsTheStoredSessionOutFirst() throws Exception {
        App.prefs().setAccessToken("alice-token");
        App.prefs().setFCMRegistrationId("alice-device");
        // The version code is set to the current build, so the stored session looks like one from
        // this version.
        App.prefs().setLastVersionCode(BuildConfig.VERSION_CODE);
        Intent intent = Fixtures.launcherIntent().putExtra("server", Fixtures.server()).putExtra("ssl", false);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();

        // the device is unregistered with the session's token, which is then gone
        assertEquals("", App.prefs().getFCMRegistrationId());
        assertNull(App.prefs().getAccessToken());
        // The form shows again, ready for a login to the server given in the intent.
        assertTrue(activity.findViewById(R.id.login_email).isShown());
    }

    @Test
    public void storedTokenOpensMainActivityAtOnceWhenThePermissionsWereAnswered() {
        App.prefs().setAccessToken("alice-token");
        // Every permission is recorded as denied. That counts as answered, so the permissions
        // screen is skipped even though nothing was granted.
        App.prefs().addDeniedPermissions(PermissionsChecker.allPermissions);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, Fixtures.launcherIntent()).setup().get();

        // The activity finishes during setup, and the only activity it starts is MainActivity.
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
