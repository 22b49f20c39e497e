/*
 * Runs the login screen: it tidies stored preferences on startup, records app upgrades, builds the
 * form, and then either skips straight to the main screen when an access token is already stored
 * or waits for a login. A login can come from the login button, from a launch URI carrying a
 * credentials token, or from a scanned QR code; each path ends in loginUser, which runs LoginTask
 * off the main thread. LoginTask either checks a token against the server or posts the entered
 * email and password, and with sync version 2 it also copies the returned session's messages,
 * workers, groups, partners, contacts and tags into the database. On success it starts a sync and
 * opens the next screen; on failure it shows an error dialog. The shared preferences helper and
 * the progress dialog field are used by both the activity and the task.
 */
package com.drabelia.android.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.drabelia.android.App;
import com.drabelia.android.BuildConfig;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.GsonInstance;
import com.drabelia.android.Installation;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.exception.CrashlyticsNetworkException;
import com.drabelia.android.model.AppInstallHistory;
import com.drabelia.android.model.Group;
import com.drabelia.android.model.Login;
import com.drabelia.android.model.LoginData;
import com.drabelia.android.model.Message;
import com.drabelia.android.model.MessagingContact;
import com.drabelia.android.model.Partner;
import com.drabelia.android.model.Tag;
import com.drabelia.android.model.UserSession;
import com.drabelia.android.model.Worker;
import com.drabelia.android.model.WorkerTagging;
import com.drabelia.android.network.HttpUtil;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.service.SyncService;
import com.drabelia.android.service.SyncService2;
import com.drabelia.android.ui.events.DeviceClockEvent;
import com.drabelia.android.util.LogoutManager;
import com.drabelia.android.util.Notifier;
import com.drabelia.android.util.PermissionsChecker;
import com.drabelia.android.util.PrefsHelper;
import com.drabelia.android.util.RFC1123Parser;
import com.drabelia.android.util.StartupChecks;
import com.drabelia.android.util.UserSessionManager;
import com.drabelia.android.util.Util;
import com.drabelia.android.util.VWLog;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

/**
 * The permissions library builds LoginActivityPermissionsDispatcher from these annotations; the
 * scan button and onRequestPermissionsResult go through it so launchScanner only runs once CAMERA
 * is granted.
 */
@RuntimePermissions
public class LoginActivity extends TrackedActionBarActivity {
	private static final String TAG = "vwork.LoginActivity";
	private static final int REQUEST_PERMISSIONS_FOR_SCANNER = 8989;

	@BindView(R.id.login_toolbar) Toolbar toolbar;
	@BindView(R.id.login_signup_instructions) TextView signupInstructions;
	@BindView(R.id.login_scan_button) View mBtnScan;
	@BindView(R.id.login_button) Button mBtnLogin;

	@BindView(R.id.login_password) EditText mPassword;
	@BindView(R.id.login_email) AutoCompleteTextView mEmail;
	@BindView(R.id.login_checkbox_save_password) CheckBox mCbSavePassword;

	/**
	 * Shown while a LoginTask runs; showWaitDialog replaces any dialog still showing, and
	 * onPostExecute dismisses it and sets the field back to null.
	 */
	private ProgressDialog waitDialog = null;
	private PrefsHelper prefsHelper;
	/**
	 * Kept so onResume can dismiss the previous resolution dialog before building a new one, so
	 * dialogs don't stack up across resumes.
	 */
	private AlertDialog errorResolutionDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate so the window is built with it.
		setTheme(R.style.Theme_vWork_Dark_NoActionBar);
		super.onCreate(savedInstanceState);

		// Grab a copy of the prefs helper
		prefsHelper = App.prefs();

		// These corrections run before anything else reads the server URL or background data
		// policy from preferences.
		correctServerUrl(prefsHelper);

		correctBackgroundDataSetting(prefsHelper);

		deleteLegacyDatabase();

		checkGooglePlayServices();

		// Version code of this build
		if (BuildConfig.VERSION_CODE != prefsHelper.getLastVersionCode()) {
			// Runs once each time the stored version code differs from this build's; storing the
			// new code first means later launches of the same build skip the whole block.
			prefsHelper.setLastVersionCode(BuildConfig.VERSION_CODE);

			// Clear out the registration id for messaging
			prefsHelper.setFCMRegistrationId(null);

			// If cache eviction fails the error is only printed and the upgrade steps still go on.
			try {
				// Evict the cache on app upgrade
				VworkServiceInstance.getCache().evictAll();
			} catch (IOException e) {
				e.printStackTrace();
			}

			List<AppInstallHistory> installHistory = prefsHelper.getInstallHistory();
			installHistory.add(new AppInstallHistory(this));

			// Limit our history to 20 elements
			if (installHistory.size() > 20) {
				// One entry is appended per upgrade, so dropping only the oldest (index 0) keeps
				// the list at 20: 20 stored entries plus the new one makes 21, and removing the
				// first gives 20 again.
				installHistory.remove(0);
			}

			prefsHelper.setInstallHistory(installHistory);
		}

		// The views have to be bound before routing, because applyConfig can start a LoginTask
		// that reads the fields and shows the wait dialog.
		setupLoginScreen(); // Set up the screen even if we end up finishing immediately

		// Find out what caused our Activity to launch
		Intent intent = getIntent();
		Uri data = intent.getData(); // Get data passed with the Intent

		// Runs before the token check, so an intent with a "server" extra clears the token and, if
		// it has no data URI, ends up in the no-token branch instead of launching the main screen.
		applyServerFromIntent(intent);

		// URI config takes priority; otherwise a missing token keeps the user on this screen, and
		// a stored token skips login altogether.
		if (data != null) {
			// Handle config data coming from a URL
			applyConfig(data, prefsHelper);
		} else if (prefsHelper.getAccessToken() == null) { // If we have no access token, prompt the user to log in
			// If we don't have an access token, make sure lastsync is null
			prefsHelper.setLastSyncTime(null);
		} else {
			// We already have an access token and successfully logged in
			// Populate logging context
			FirebaseCrashlytics.getInstance().setUserId(prefsHelper.getLastLoginEmail());
			// These keys label crash reports with the installation id and the user's name for a
			// session that is already logged in.
			VWLog.setCustomKey("userId", Installation.id(this));
			VWLog.setCustomKey("userName", prefsHelper.getUserFullName());
			VWLog.setCustomKey("is_logged_in", true);

			// A stored token is taken as proof of an earlier login, so the session isn't checked
			// with the server again here.
			launchJobListAndFinish();
		}
	}

	/**
	 * Called from both onCreate and onNewIntent; when the "ssl" extra is missing, SSL defaults to
	 * true.
	 */
	public void applyServerFromIntent(Intent intent) {
		if (intent.hasExtra("server")) {
			// If a server is specified via the Intent, then we log out, reset our access token and clear stored credentials
			LogoutManager.doLogout(this, prefsHelper.getAccessToken());
			prefsHelper.setAccessToken(null);
			prefsHelper.setLastLoginEmail(null);
			prefsHelper.setPassword(null);

			ConditionalLog.i(TAG, "Setting server to %s (SSL:%b)", intent.getStringExtra("server"), intent.getBooleanExtra("ssl", true));
			prefsHelper.setServerUrl(intent.getStringExtra("server"));
			prefsHelper.setUseSSL(intent.getBooleanExtra("ssl", true));
		}
	}

	private void checkGooglePlayServices() {
		// Anything other than SUCCESS gets the Play services error dialog, if one exists for that
		// result code.
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (result == ConnectionResult.SUCCESS)
			return;

		// Cancelling the dialog finishes the activity, so the user can't go on without resolving
		// the Play services problem.
		Dialog play = GooglePlayServicesUtil.getErrorDialog(result, this, 0x29b, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				finish();
			}
		});

		// When no dialog is returned for the result code, nothing is shown and startup carries on.
		if (play != null)
			play.show();
	}

	private void setupLoginScreen() {
		setContentView(R.layout.login_layout);
		// Binding has to come after setContentView, because the annotated views are looked up in
		// the inflated layout.
		ButterKnife.bind(this);

		setSupportActionBar(toolbar);
		// getSupportActionBar only returns this toolbar after setSupportActionBar has been called.
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// Stops the keyboard from switching to a full-screen text editor in landscape, so the form
		// stays visible.
		mEmail.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		mPassword.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		signupInstructions.setText(Html.fromHtml(getString(R.string.login_signup_instructions)));
		signupInstructions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the sign-up page in whatever app handles the URL; when no app can, a
				// snackbar is shown instead of crashing.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.signup_url)));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					Snackbar.make(toolbar, R.string.login_unable_to_open_browser, Snackbar.LENGTH_LONG).show();
				}
			}
		});

		// load previously saved login info
		loadPreviousDetails();

		// Sets the first state of the button. loadPreviousDetails only ticks the box when both
		// email and password were saved, and the text watcher takes over from the first edit.
		mBtnLogin.setEnabled(mCbSavePassword.isChecked());// enable only if checkbox is checked

		// setup text watcher for edittext fields to check valid values have been entered
		setUpTextWatcher();

		// use the default font for the password field
		mPassword.setTypeface(Typeface.DEFAULT);

		// stop auto opening keyboard
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The stored token is passed as the credentials. When it is null, LoginTask posts the
		// typed email and password; otherwise it checks the token.
		mBtnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loginUser(prefsHelper.getAccessToken(), "Manual");
			}
		});

		mBtnScan.setOnClickListener(new ScanButtonClickedListener());
	}

	/**
	 * Only URIs whose first path segment is "user" and that carry a user_credentials query value
	 * have any effect. For example, a user path with user_credentials=T and host=H logs out,
	 * clears the stored login, sets the server to H and checks T as a token.
	 */
	public void applyConfig(@NonNull Uri data, @NonNull PrefsHelper prefs) {
		// A URI with no path segments is ignored and nothing is changed.
		if (data.getPathSegments().size() == 0)
			return;

		if ("user".equals(data.getPathSegments().get(0))) {
			// user credentials passed in the URL
			String credentials = data.getQueryParameter("user_credentials");
			String host = data.getQueryParameter("host");

			if (credentials != null) {
				LogoutManager.doLogout(this, prefs.getAccessToken());
				prefs.setAccessToken(null);
				prefs.setLastLoginEmail(null);
				prefs.setPassword(null);

				if (host != null)
					prefs.setServerUrl(host);

				// The credentials value is used as an access token, so LoginTask sends it to
				// checkUserSession.
				loginUser(credentials, "URL");
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		ConditionalLog.i(TAG, "NewIntent: " + intent);

		applyServerFromIntent(intent);

		Uri data = intent.getData();
		if (data != null)
			applyConfig(data, prefsHelper);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request code 0 matches the startActivityForResult call in launchScanner.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			// handle scan result
			String result = intent.getStringArrayListExtra("SCAN_RESULT").get(0);
			try {
				LoginData loginData = GsonInstance.getInstance().fromJson(result, LoginData.class);
				// The barcode always sets the server; SSL only changes when the barcode includes
				// it.
				prefsHelper.setServerUrl(loginData.server);
				if (loginData.ssl != null) {
					prefsHelper.setUseSSL(loginData.ssl);
				}
				
				// A barcode with credentials wipes the stored login; otherwise its email and
				// password fill the form, and missing values clear the fields.
				if (loginData.user_credentials != null) {
					// barcode carries credentials, clear any previous login details
					prefsHelper.setLastLoginEmail(null);
					prefsHelper.setAccessToken(null);
					prefsHelper.setPassword(null);
				} else {
					if (loginData.password != null) {
						mPassword.setText(loginData.password);
					} else {
						mPassword.setText("");
					}
					if (loginData.email != null) {
						mEmail.setText(loginData.email);
					} else {
						mEmail.setText("");
					}

					focusTextField();
				}

				// && binds tighter than ||, so a login starts when both email and password are
				// present or when credentials are present. In the email-and-password case
				// user_credentials is null, so LoginTask logs in with the fields that were just
				// filled.
				if (loginData.email != null && loginData.password != null || loginData.user_credentials != null) {
					loginUser(loginData.user_credentials, "Barcode");
				}
			} catch (Exception exception) {
				// Any failure while parsing or applying the barcode ends up here, including a
				// missing server value.
				Snackbar.make(toolbar, R.string.login_invalid_barcode_toast, Snackbar.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarding the result lets the generated dispatcher call launchScanner or the denial
		// handler.
		LoginActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
		// NONE means no startup problem was found, so no dialog is shown.
		StartupChecks.StartupError startupError = StartupChecks.getFirstStartupError();
		if (startupError != StartupChecks.StartupError.NONE) {
			// Dismiss any resolution dialog that is already showing
			if (errorResolutionDialog != null && errorResolutionDialog.isShowing())
				errorResolutionDialog.dismiss();

			// populate and display dialog.
			errorResolutionDialog = StartupChecks.getResolutionDialog(startupError, this);

			if (errorResolutionDialog != null)
				errorResolutionDialog.show();
		}

		// Runs on every resume so the keyboard comes back after returning to the screen.
		focusTextField();
	}

	/**
	 * After 200 ms it shows the keyboard for whichever field has focus, but only if the email or
	 * the password wasn't saved. With both saved, loadPreviousDetails gives focus to the login
	 * button and no keyboard is needed.
	 */
	public void focusTextField() {
		final LoginActivity thisActivity = this;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				String lastLoginEmail = prefsHelper.getLastLoginEmail();
				String password = prefsHelper.getPassword();
				// delay showing the soft keyboard for the focused field
				if (lastLoginEmail == null || password == null) {
					if (mPassword.hasFocus()) {
						App.showSoftKeyboard(thisActivity, mPassword);
					} else if (mEmail.hasFocus()) {
						App.showSoftKeyboard(thisActivity, mEmail);
					}
				}
			}
		}, 200);
	}

	/**
	 * Moves anyone still on the "system_setting" policy over to "operating_hours"; every other
	 * value is left alone.
	 */
	private void correctBackgroundDataSetting(@NonNull PrefsHelper prefsHelper) {
		// Replace the system_setting policy with operating_hours
		if ("system_setting".equals(prefsHelper.getBackgroundDataPolicy())) {
			ConditionalLog.i(TAG, "Changing default background data policy to operating_hours");
			prefsHelper.setBackgroundDataPolicy("operating_hours");
		}
	}

	/**
	 * Rewrites any of the four listed hosts to a single replacement host. This assumes
	 * getServerUrl never returns null.
	 */
	private void correctServerUrl(@NonNull PrefsHelper prefsHelper) {
		if (prefsHelper.getServerUrl().equals("go.fieldjobs.example")
				|| prefsHelper.getServerUrl().equals("m.fieldjobs.example")
				|| prefsHelper.getServerUrl().equals("mob.fieldjobs.example")
				|| prefsHelper.getServerUrl().equals("a.fieldjobs.example")) {
			prefsHelper.setServerUrl("aa.fieldjobs.example");
		}
	}

	/**
	 * deleteDatabase returns true only when a database file was actually removed, so the second
	 * message appears on every launch after the first.
	 */
	private void deleteLegacyDatabase() {
		// Delete the old database if it still exists
		if (deleteDatabase("vwork_mobile"))
			ConditionalLog.i(TAG, "Successfully deleted old database");
		else
			ConditionalLog.i(TAG, "Old database already deleted.");
	}

	/**
	 * A null or whitespace-only saved email leaves the form empty. A saved password is only filled
	 * in when an email is present.
	 */
	private void loadPreviousDetails() {
		String lastLoginEmail = prefsHelper.getLastLoginEmail();
		boolean hasLoginData = false;

		if (lastLoginEmail != null && !"".equals(lastLoginEmail.trim())) {
			mEmail.setText(lastLoginEmail);
			mEmail.setSelection(lastLoginEmail.length());
			hasLoginData = true;

			// check for whether this user has previously checked "Save password"
			String password = prefsHelper.getPassword();
			if (password != null) {
				mPassword.setText(password);
				mPassword.setSelection(password.length());
				mCbSavePassword.setChecked(true);
			} else {
				mCbSavePassword.setChecked(false);
				hasLoginData = false;
			}

			// Focus goes to the login button when both values were restored, and to the password
			// field when only the email was.
			if (hasLoginData) {
				mBtnLogin.requestFocus();
			} else {
				mPassword.requestFocus();
			}
		}
	}

	/**
	 * One watcher is shared by both fields and enables the button only when both have text, e.g.
	 * email "a" with an empty password leaves it disabled.
	 */
	private void setUpTextWatcher() {
		TextWatcher afterTextChangedListener = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				mBtnLogin.setEnabled(allFieldsHaveText());
			}

			private boolean allFieldsHaveText() {
				return mEmail.getText().length() != 0 && mPassword.getText().length() != 0;
			}
		};

		mEmail.addTextChangedListener(afterTextChangedListener);
		mPassword.addTextChangedListener(afterTextChangedListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_login_setting:
				startActivity(new Intent(this, PreferencesActivity.class));
				return true;
			case R.id.menu_view_web_app_about:
				AboutLauncher.launch(this);
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * PermissionsActivity is only shown when some permission is missing and the user still hasn't
	 * answered every prompt; otherwise the main screen opens. finish takes the login screen off
	 * the back stack.
	 */
	private void launchJobListAndFinish() {
		// start activity and finish this activity.
		if (!PermissionsChecker.hasAllPermissions(this) && !PermissionsChecker.allPermissionsHaveBeenAcceptedOrDenied()) {
			startActivity(new Intent(this, PermissionsActivity.class));
		} else {
			startActivity(new Intent(this, MainActivity.class));
		}

		// With sync version 2, every entry into the main screen also starts a launch sync.
		if (prefsHelper.isSyncVersion2()) {
			SyncService2.doSync(SyncService2.SyncType.LAUNCH);
		}

		finish();
	}

	private void showWaitDialog() {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		// The dialog is indeterminate and has no title.
		waitDialog = ProgressDialog.show(this, null, getText(R.string.dlg_please_wait_message), true);
	}

	/**
	 * userCreds may be null, which sends the task to the email-and-password login; source is
	 * handed to the task as its second parameter.
	 */
	private void loginUser(String userCreds, String source) {
		new LoginTask().execute(userCreds, source);
	}

	/**
	 * Only reached through the dispatcher once CAMERA is granted; request code 0 ties the result
	 * to onActivityResult.
	 */
	@NeedsPermission(Manifest.permission.CAMERA)
	public void launchScanner() {
		Intent intent = new Intent("com.drabelia.nestegg.android.scanner.SCAN");
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		startActivityForResult(intent, 0);
	}

	@OnShowRationale(Manifest.permission.CAMERA)
	void showRationaleForCamera(final PermissionRequest request) {
		Snackbar.make(mBtnScan, R.string.permissions_barcode_scanner_requires_camera, Snackbar.LENGTH_LONG).show();
		request.proceed();
	}

	@OnPermissionDenied(Manifest.permission.CAMERA)
	void showDeniedForCamera() {
		Snackbar snackbar = Snackbar.make(mBtnScan, R.string.permissions_barcode_scanner_requires_camera, Snackbar.LENGTH_LONG);
		if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
			// If the user previously denied the camera permission and selected "Never ask again"
			// prompt them to launch the app settings page to allow it manually.
			snackbar.setAction(R.string.permissions_show_settings, new OnClickListener() {
				@Override
				public void onClick(View view) {
					PermissionsChecker.launchSettingsPage(LoginActivity.this);
				}
			});
		}
		snackbar.show();
	}

	/**
	 * A click listener for scan button in login layout.
	 */
	private class ScanButtonClickedListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			// Goes through the generated dispatcher, which asks for CAMERA if needed before
			// calling launchScanner.
			LoginActivityPermissionsDispatcher.launchScannerWithCheck(LoginActivity.this);
		}
	}

	/**
	 * The result is null on success and the caught exception on failure; onPostExecute decides
	 * what to do based on that.
	 */
	private class LoginTask extends AsyncTask<String, Void, Exception> {
		private String source;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work, so the progress dialog shows up
			// right away.
			showWaitDialog();
		}

		@Override
		protected Exception doInBackground(String... params) {
			// update the service instance with the latest endpoint
			VworkServiceInstance.setEndpoint(HttpUtil.buildEndpoint(prefsHelper));
			source = params[1];
			// A non-null first parameter is a token to check; otherwise the typed email and
			// password are used.
			if (params.length != 0 && params[0] != null) {
				return checkUserSession(params[0]);
			} else {
				return loginWithEnteredDetails();
			}
		}

		private Exception loginWithEnteredDetails() {
			// Sync version 2 uses the raw Response so it can read headers and store the session's
			// records; the older path only saves the session.
			if (prefsHelper.isSyncVersion2()) {
				try {
					try {
						Response response = VworkServiceInstance.get().postUserSession(Login.build(mEmail.getText().toString(), mPassword.getText().toString()));
						UserSession userSession = VworkServiceInstance.getConvertedBody(response, UserSession.class);
						UserSessionManager.saveUserSession(userSession, LoginActivity.this);

						// The password is only kept when the checkbox is ticked; otherwise any
						// stored password is cleared.
						if (mCbSavePassword.isChecked())
							prefsHelper.setPassword(mPassword.getText().toString());
						else
							prefsHelper.setPassword(null);

						Date serverDate = null;
						String headerDate = null;
						// Scans the headers for "Date" ignoring case; if there is more than one,
						// the last one wins.
						for (Header header : response.getHeaders()) {
							if (header.getName().equalsIgnoreCase("Date")) {
								headerDate = header.getValue();
								serverDate = RFC1123Parser.parse(header.getValue());
							}
						}

						if (serverDate != null) {
							// The difference is stored as a magnitude, so its sign is lost. The
							// threshold is 10 × 60 × 1000 = 600000 ms. For example, a device 11
							// minutes ahead gives 660000 ms, which posts DeviceClockEvent(false)
							// and stores 660000.
							long timeDifference = Math.abs(serverDate.getTime() - System.currentTimeMillis());
							ConditionalLog.i(TAG, "Time difference: %dms", timeDifference);

							if (Math.abs(timeDifference) > 10 * 60 * 1000 ) {
								ConditionalLog.i(TAG, "Time offset is too great. Prompting user to correct their clock.");
								App.bus().post(new DeviceClockEvent(false));
								App.prefs().setLastServerTimeOffset(timeDifference);
							} else {
								App.bus().post(new DeviceClockEvent(true));
								App.prefs().setLastServerTimeOffset(null);
							}
						} else {
							// When the header is missing or can't be parsed, no clock event is
							// posted and the stored offset stays as it was.
							ConditionalLog.i(TAG, "Parsed serverDate is null. Raw value: %s", headerDate);
						}

						if (userSession != null) {

							// If the user is not allowed messaging, then cancel the status bar icon for messages
							if (!Arrays.asList(userSession.permissions).contains("messaging")) {
								// Removes the messages notification for users whose permissions
								// don't include "messaging".
								Notifier.cancelMessagingNotification(LoginActivity.this);
							}

							// Store the opened state of all downloaded messages so it can be reapplied after.
							List<Message> existingMessages = Daos.get(Message.class).queryForAll();
							Set<Long> openedMessageIds = new HashSet<>(existingMessages.size());
							for (Message message : existingMessages) {
								if (message.isOpened())
									openedMessageIds.add(message.getRemoteId());
							}

							// Write all downloaded messages to the database and keep track of the ids to delete removed messages
							Set<Long> messageRemoteIds = new HashSet<>();
							if (userSession.messages != null) {
								for (Message message : userSession.messages) {
									messageRemoteIds.add(message.getRemoteId());

									// Preserve the opened state
									if (openedMessageIds.contains(message.getRemoteId()))
										message.setOpened(true);

									Daos.get(Message.class).createOrUpdate(message);
								}
							}

							// Remove any messages from the database that were not in the session.
							DeleteBuilder<Message, Long> deleteBuilder = Daos.get(Message.class).deleteBuilder();
							// Local messages whose remoteId isn't in this session are deleted.
							deleteBuilder.where().notIn("remoteId", messageRemoteIds);
							Daos.get(Message.class).delete(deleteBuilder.prepare());

							// Store all workers and their taggings and keep track of the ids to delete removed ones
							Set<Long> workerIds = new HashSet<>();
							Set<Long> workerTaggingIds = new HashSet<>();
							if (userSession.workers != null) {
								for (Worker worker : userSession.workers) {
									Daos.get(Worker.class).createOrUpdate(worker);

									if (worker.tags != null) {
										for (WorkerTagging workerTagging : worker.tags) {
											// Sets the back-reference so each tagging is stored
											// linked to its worker.
											workerTagging.worker = worker;
											Daos.get(WorkerTagging.class).createOrUpdate(workerTagging);
											workerTaggingIds.add(workerTagging.id);
										}
									}

									workerIds.add(worker.id);
								}

								// Remove workers that no longer exist
								DeleteBuilder<Worker, Long> workersDeleteBuilder = Daos.get(Worker.class).deleteBuilder();
								workersDeleteBuilder.where().notIn("id", workerIds);
								Daos.get(Worker.class).delete(workersDeleteBuilder.prepare());

								// Remove worker taggings that no longer exist
								DeleteBuilder<WorkerTagging, Long> workerTaggingDeleteBuilder = Daos.get(WorkerTagging.class).deleteBuilder();
								workerTaggingDeleteBuilder.where().notIn("id", workerTaggingIds);
								Daos.get(WorkerTagging.class).delete(workerTaggingDeleteBuilder.prepare());
							}

							// Store all groups and keep track of the ids to delete removes ones
							Set<Long> groupIds = new HashSet<>();
							if (userSession.groups != null) {
								for (Group group : userSession.groups) {
									Daos.get(Group.class).createOrUpdate(group);
									groupIds.add(group.id);
								}

								// As with workers, a null groups list leaves local groups
								// untouched.
								DeleteBuilder<Group, Long> groupDeleteBuilder = Daos.get(Group.class).deleteBuilder();
								groupDeleteBuilder.where().notIn("id", groupIds);
								Daos.get(Group.class).delete(groupDeleteBuilder.prepare());
							}

							// Store all partners and keep track of the ids to delete removed ones
							Set<Long> partnerIds = new HashSet<>();
							if (userSession.partners != null) {
								for (Partner partner : userSession.partners) {
									Daos.get(Partner.class).createOrUpdate(partner);
									partnerIds.add(partner.id);
								}

								// Partners are only pruned when the session includes a partners
								// list.
								DeleteBuilder<Partner, Long> partnerDeleteBuilder = Daos.get(Partner.class).deleteBuilder();
								partnerDeleteBuilder.where().notIn("id", partnerIds);
								Daos.get(Partner.class).delete(partnerDeleteBuilder.prepare());
							}

							// Store all individual messaging contacts and keep track of the ids to delete removed ones
							Set<Long> contactIds = new HashSet<>();
							if (userSession.messaging_contacts != null) {
								for (MessagingContact contact : userSession.messaging_contacts) {
									Daos.get(MessagingContact.class).createOrUpdate(contact);
									contactIds.add(contact.id);
								}

								// Messaging contacts are only pruned when the session includes a
								// contacts list.
								DeleteBuilder<MessagingContact, Long> contactsDeleteBuilder = Daos.get(MessagingContact.class).deleteBuilder();
								contactsDeleteBuilder.where().notIn("id", contactIds);
								Daos.get(MessagingContact.class).delete(contactsDeleteBuilder.prepare());
							}

							// Store all tags and keep track of the ids to delete removed ones
							Set<Long> tagIds = new HashSet<>();
							if (userSession.tags != null) {
								for (Tag tag : userSession.tags) {
									Daos.get(Tag.class).createOrUpdate(tag);
									tagIds.add(tag.id);
								}
							}

							// Remove tags that no longer exist
							DeleteBuilder<Tag, Long> tagDeleteBuilder = Daos.get(Tag.class).deleteBuilder();
							// Unlike the other tables, tags are pruned even when the session has
							// none: with an empty id set no where clause is added, so the prepared
							// delete matches every tag row.
							if (!tagIds.isEmpty()) {
								tagDeleteBuilder.where().notIn("id", tagIds);
							}
							Daos.get(Tag.class).delete(tagDeleteBuilder.prepare());
						}
					} catch (RetrofitError ex) {
						// Network and HTTP failures are recorded for crash reporting and returned
						// so onPostExecute shows an error dialog.
						FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(ex));
						return ex;
					}

				} catch (SQLException ex) {
					// A database failure is only printed and the method still returns null, so
					// onPostExecute handles it as a successful login.
					ex.printStackTrace();
				}
			} else {
				try {
					// The older endpoint returns the session directly, with no header clock check
					// and no record storage.
					UserSession userSession = VworkServiceInstance.get().postUserSessionOld(Login.build(mEmail.getText().toString(), mPassword.getText().toString()));
					UserSessionManager.saveUserSession(userSession, LoginActivity.this);

					if (mCbSavePassword.isChecked()) prefsHelper.setPassword(mPassword.getText().toString());
					else prefsHelper.setPassword(null);
				} catch (RetrofitError ex) {
					FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(ex));
					return ex;
				}
			}
			return null; // all good
		}

		private Exception checkUserSession(String accessToken) {
			try {
				// Fetches the session for the token; a non-null body is saved before the token is
				// stored.
				Response response = VworkServiceInstance.get().getUserSession(accessToken);
				UserSession userSession = VworkServiceInstance.getConvertedBody(response, UserSession.class);

				// Save the session returned for this access token
				if (userSession != null)
					UserSessionManager.saveUserSession(userSession, LoginActivity.this);

				// Set the access token after saving the session
				prefsHelper.setAccessToken(accessToken);
			} catch (RetrofitError e) {
				FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(e));
				return e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Exception e) {
			if (waitDialog != null) {
				try {
					waitDialog.dismiss();
					waitDialog = null;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			if (e == null) {
				// Last sync time is cleared before the login sync is requested.
				prefsHelper.setLastSyncTime(null);

				PrefsHelper pref = new PrefsHelper(getApplicationContext());
				ConditionalLog.i(TAG, "SyncType.LAUNCH");
				// The sync version flag decides which sync service gets the login sync request.
				if (pref.isSyncVersion2()) {
					SyncService2.doSync(SyncService2.SyncType.LOGIN);
				} else {
					SyncService.requestUserSync(getApplicationContext());
				}

				launchJobListAndFinish();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);

				if (e instanceof RetrofitError) {
					RetrofitError ex = (RetrofitError) e;
					// Network errors get a fixed message; otherwise the error text parsed from the
					// response is used when there is one, and the exception message when there
					// isn't.
					String message = Util.parseErrorCollection(ex);

					if (ex.isNetworkError()) {
						ConditionalLog.e("vwork.Login", "Network error", e);
						builder.setTitle(R.string.dlg_title_no_ssl)
							.setMessage(R.string.dlg_body_network_error)
							.setPositiveButton(R.string.btn_ok, null);
					} else if (message != null) {
						builder.setTitle(R.string.dlg_error_title)
							.setMessage(message)
							.setPositiveButton(R.string.btn_ok, null);
					} else {
						builder.setTitle(R.string.dlg_title_unknown_error)
							.setMessage(e.getMessage())
							.setPositiveButton(R.string.btn_ok, null);
					}
				} else {
					builder.setTitle(R.string.dlg_title_unknown_error)
						.setMessage(e.getMessage())
						.setPositiveButton(R.string.btn_ok, null);
				}

				// Showing a dialog for a window that is gone throws BadTokenException, which is
				// ignored here.
				try {
					builder.show();
				} catch (WindowManager.BadTokenException ex) {
					// the activity has most likely gone away
				}
			}
		}
	}
}
