/*
 * Builds an About screen on the AboutLibraries activity and, from its contact-support button,
 * emails diagnostic data to support. launch configures the library screen, and its listener sends
 * SPECIAL1 to promptForSupportReason, SPECIAL2 to the privacy policy page and SPECIAL3 to
 * InstallManager. When the support dialog is confirmed, populateData collects AboutBoxItem rows
 * for app, account, network, pending-change and location details. sendDataToSupport then merges
 * those rows with device, tracking and preference text into one message body and offers each app
 * that answers a mailto intent through a chooser. AboutBoxItem.setCurrentHeader is called before
 * each group of rows is added, and the email text prints a header line whenever getHeader changes
 * between rows.
 */
package com.drabelia.android.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;
import com.mikepenz.aboutlibraries.LibsConfiguration;
import com.mikepenz.aboutlibraries.entity.Library;
import com.drabelia.android.App;
import com.drabelia.android.BuildConfig;
import com.drabelia.android.ISO8601Serializer;
import com.drabelia.android.Installation;
import com.drabelia.android.R;
import com.drabelia.android.db.DB;
import com.drabelia.android.db.Daos;
import com.drabelia.android.exception.CrashlyticsException;
import com.drabelia.android.launcher.InstallManager;
import com.drabelia.android.model.AboutBoxItem;
import com.drabelia.android.model.Beacon;
import com.drabelia.android.util.PrefsHelper;
import com.drabelia.android.util.SyncLogger;
import com.drabelia.android.util.TimeFunctions;
import com.drabelia.android.util.Util;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static members and no instance state; every value is read fresh from App.prefs() and
 * system services on each call.
 */
public class AboutLauncher {
	private static final String TAG = "vwork.AboutLauncher";
	/**
	 * Integer action codes passed as the third AboutBoxItem argument for rows that carry an
	 * action, such as the FCM registration row and the locations-sent row.
	 */
	private static final int ACTION_CHECK_UPDATES = 1;
	private static final int ACTION_CONTACT_SUPPORT = 2;
	private static final int ACTION_PRIVACY_POLICY = 3;
	private static final int ACTION_NOTICES = 4;
	private static final int ACTION_REGISTER_GCM = 5;
	private static final int ACTION_FORCE_BEACON = 6;

	/**
	 * Returns the rows in display order: app and account, then network, then pending changes, then
	 * the location group added by populateLocationStats. Each lookup that can fail falls back to a
	 * placeholder instead of aborting the list.
	 */
	private static List<AboutBoxItem> populateData(Context context) {
		List<AboutBoxItem> items = new ArrayList<>();

		PrefsHelper prefs = App.prefs();

		// Both package lookups swallow any exception, so a failed lookup leaves "unknown" here and
		// a build-version row of "0".
		String versionName = "unknown";
		try {
			versionName = context.getPackageManager().getPackageInfo("com.drabelia.nestegg.android", 0).versionName;
		} catch (Exception ex) {
			// nothing for it
		}
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo("com.drabelia.nestegg.android", 0).versionCode;
		} catch (Exception ex) {
			// nothing for it
		}

		// The header must be set before the rows of its group are added; each later
		// setCurrentHeader call starts a new group.
		AboutBoxItem.setCurrentHeader(context.getString(R.string.app_name));
		items.add(new AboutBoxItem(context.getString(R.string.about_header_build_version), String.valueOf(versionCode)));

        // A null access token is treated as logged out, so the account, user and sync rows all
        // show the not-logged-in text.
        if (prefs.getAccessToken() == null) {
            items.add(new AboutBoxItem(context.getString(R.string.about_header_account_type), context.getString(R.string.about_item_not_logged_in)));
            items.add(new AboutBoxItem(context.getString(R.string.about_header_user_name), context.getString(R.string.about_item_not_logged_in)));
            items.add(new AboutBoxItem(context.getString(R.string.about_header_last_sync_time), context.getString(R.string.about_item_not_logged_in)));
        } else {
			// A null account state is shown as the unknown text instead of passing null into the
			// row.
			if(prefs.getAccountState() == null)
				items.add(new AboutBoxItem(context.getString(R.string.about_header_account_type), context.getString(R.string.about_item_unknown)));
			else
				items.add(new AboutBoxItem(context.getString(R.string.about_header_account_type), prefs.getAccountState()));

			items.add(new AboutBoxItem(context.getString(R.string.about_header_user_name), prefs.getLastLoginEmail()));
			// A value of -1 means no sync has happened yet; any other value is shown as a friendly
			// date with an ISO-8601 form of the same instant as a third argument.
			long last_sync = prefs.getLastSyncTime();
			if (last_sync == -1)
				items.add(new AboutBoxItem(context.getString(R.string.about_header_last_sync_time), context.getString(R.string.never_synced)));
			else
				items.add(new AboutBoxItem(context.getString(R.string.about_header_last_sync_time), TimeFunctions.formatSameDayDate(context, last_sync), ISO8601Serializer.iso8601Date(new Date(last_sync))));
		}

        AboutBoxItem.setCurrentHeader(context.getString(R.string.about_header_network));
		items.add(new AboutBoxItem(context.getString(R.string.about_header_server), prefs.getServerUrl()));
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The summary is lowercased for display, so connected WIFI and MOBILE networks become
		// "wifi mobile ".
		String connectionSummary = buildConnectionSummary(cm.getAllNetworkInfo(), context);
		items.add(new AboutBoxItem(context.getString(R.string.about_header_available_connections), connectionSummary.toLowerCase()));

		// StringUtils.isEmpty treats both null and "" as not registered; both branches attach
		// ACTION_REGISTER_GCM to the row.
		String fcmId = prefs.getFCMRegistrationId();
		if(!StringUtils.isEmpty(fcmId))
			items.add(new AboutBoxItem(context.getString(R.string.about_header_gcm), context.getString(R.string.about_item_gcm_registered), ACTION_REGISTER_GCM));
		else
			items.add(new AboutBoxItem(context.getString(R.string.about_header_gcm), context.getString(R.string.about_item_gcm_not_registered), ACTION_REGISTER_GCM));

		AboutBoxItem.setCurrentHeader(context.getString(R.string.about_header_changes_pending));
		// If counting pending updates or beacons throws SQLException, this stays null and the row
		// is still added with a null value.
		String pendingUpdates = null;
		try {
			// Fills the resource format with the pending-update count first and the stored Beacon
			// count second.
			pendingUpdates = String.format(context.getString(R.string.about_item_pending_updates), DB.countPendingUpdates(context), Daos.get(Beacon.class).countOf());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		items.add(new AboutBoxItem(context.getString(R.string.about_header_next_sync), pendingUpdates));

		// The location group is appended last, so its header follows the pending-changes group.
		populateLocationStats(items, context);
		return items;
	}

	/**
	 * Configures and starts the third-party About activity with three special buttons and a short
	 * list of extra libraries to credit. The listener's library callbacks return false, leaving
	 * those events unhandled by this code.
	 */
	public static void launch(final Context ctx) {
		new LibsBuilder()
				.withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
				.withAboutIconShown(true)
				.withAboutDescription(ctx.getString(R.string.about_slogan))
				.withAboutVersionShown(true)
				.withAboutAppName(ctx.getString(R.string.app_name))
				.withAboutSpecial1(ctx.getString(R.string.about_special_contact_support))
				.withAboutSpecial2(ctx.getString(R.string.about_special_privacy_policy))
				.withAboutSpecial3(ctx.getString(R.string.about_special_updates))
				.withListener(new LibsConfiguration.LibsListener() {
					// Tapping the icon deliberately does nothing.
					@Override
					public void onIconClicked(View v) {
					}

					@Override
					public boolean onIconLongClicked(View v) {
						return false;
					}

					@Override
					public boolean onLibraryAuthorClicked(View v, Library library) {
						return false;
					}

					@Override
					public boolean onLibraryAuthorLongClicked(View v, Library library) {
						return false;
					}

					@Override
					public boolean onLibraryContentClicked(View v, Library library) {
						return false;
					}

					@Override
					public boolean onLibraryContentLongClicked(View v, Library library) {
						return false;
					}

					@Override
					public boolean onLibraryBottomClicked(View v, Library library) {
						return false;
					}

					@Override
					public boolean onLibraryBottomLongClicked(View v, Library library) {
						return false;
					}

					@Override
					public boolean onExtraClicked(View view, Libs.SpecialButton specialButton) {
						// ordinals 0, 1 and 2 are SPECIAL1, SPECIAL2 and SPECIAL3
						if (specialButton.ordinal() == 0) {
							// Returning true marks the press as handled after the reason dialog is
							// shown.
							promptForSupportReason(view.getContext());
							return true;
						} else if (specialButton.ordinal() == 1) {
							// The privacy policy address comes from a string resource and opens in
							// whatever activity handles ACTION_VIEW for it.
							Uri uriUrl = Uri.parse(view.getContext().getString(R.string.privacy_policy_url));
							Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
							view.getContext().startActivity(launchBrowser);
							return true;
						} else if (specialButton.ordinal() == 2) {
							// The store link comes from ctx, the context given to launch, while
							// the button's own context starts the install.
							InstallManager.installPackage(view.getContext(), ctx.getString(R.string.google_play_uri));
							return true;
						}

						// Any other button is reported as not handled.
						return false;
					}
				})
				.withLicenseShown(true)
				.withLicenseDialog(true)
				.withActivityTitle(ctx.getString(R.string.about_app, ctx.getString(R.string.app_name)))
				.withExcludedLibraries("Android-Iconics", "FastAdapter")
				.withLibraries("Retrofit", "Google Play Services", "ormlite", "commonsio", "okhttp", "otto",
						"android_week_view", "zxing").start(ctx);

	}

    /**
     * Appends the location group to stats in place. Timestamps of -1 mean the event never
     * happened; they show the "never" text and pass a null ISO string.
     */
    public static void populateLocationStats(List<AboutBoxItem> stats, Context context) {
        LocationManager locMgr = ((LocationManager)context.getSystemService(Context.LOCATION_SERVICE));
        PrefsHelper prefs = App.prefs();

        // Only enabled providers are listed, joined with single spaces, for example "gps network
        // passive".
        String providerList = Util.joinStringList(locMgr.getProviders(true), " ");
        AboutBoxItem.setCurrentHeader(context.getString(R.string.about_header_locations));
        stats.add(new AboutBoxItem(context.getString(R.string.about_header_available_location_providers), providerList));
        // The locations-sent row carries ACTION_FORCE_BEACON; the ignored-count row carries no
        // action.
        stats.add(new AboutBoxItem(context.getString(R.string.about_header_total_locations_sent), String.format("%d", prefs.getLocationsSent()), ACTION_FORCE_BEACON));
        stats.add(new AboutBoxItem(context.getString(R.string.about_header_total_locations_ignored), String.format("%d", prefs.getLocationsRejected())));

        String value = "";
        String iso_str = null;

        if(prefs.getLastLocationSentTime() == -1) {
            value = value + context.getString(R.string.about_item_never);
        } else {
            value = value + TimeFunctions.formatSameDayDate(context, prefs.getLastLocationSentTime());
            iso_str = ISO8601Serializer.iso8601Date(new Date(prefs.getLastLocationSentTime()));
        }
        stats.add(new AboutBoxItem(context.getString(R.string.about_header_last_location_sent_at), value, iso_str));

        // value and iso_str are reset so the sent-time strings cannot leak into the recorded-time
        // row when the recorded time is -1.
        value = "";
        iso_str = null;
        if(prefs.getLastLocationRecordedTime() == -1) {
            value = value + context.getString(R.string.about_item_never);
        } else {
            value = value + TimeFunctions.formatSameDayDate(context, prefs.getLastLocationRecordedTime());
            iso_str = ISO8601Serializer.iso8601Date(new Date(prefs.getLastLocationRecordedTime()));
        }
        stats.add(new AboutBoxItem(context.getString(R.string.about_header_last_location_recorded_at), value, iso_str));

        stats.add(new AboutBoxItem(context.getString(R.string.about_header_last_location_accuracy), prefs.getLastLocationAccuracy()));

        // One resource string is filled with both the km/h and mph speeds.
        stats.add(new AboutBoxItem(context.getString(R.string.about_header_last_location_speed), context.getString(R.string.about_item_location_speeds, prefs.getLastLocationSpeedKPH(), prefs.getLastLocationSpeedMPH())));

    }

	/**
	 * Returns the type names of connected networks, each followed by a space, for example "WIFI
	 * MOBILE ". A null array or no connected entry gives the no-connection text instead of an
	 * empty string.
	 */
	private static String buildConnectionSummary(NetworkInfo[] nis, Context context) {
		if(nis == null)
			return context.getString(R.string.about_item_no_connection);

		String summary = "";

		for(NetworkInfo ni : nis)
			if(ni.isConnected())
				summary += ni.getTypeName() + " ";

		if(summary.equals(""))
			return context.getString(R.string.about_item_no_connection);
		else
			return summary;
	}

    /**
     * Asks the user for a reason before building the support email. OK stays disabled until the
     * reason is longer than five characters, and Cancel just closes the dialog.
     */
    public static void promptForSupportReason(final Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.about_box_contact_support_reason);

        ViewGroup formElementsView = (ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.contact_support_reason, null, false);
        final EditText input = (EditText) formElementsView.findViewById(R.id.contact_support_reason);

        builder.setView(formElementsView);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Rows are gathered at the moment OK is pressed, so the email reflects the state
                // at that moment, not when the dialog opened.
                List<AboutBoxItem> data = AboutLauncher.populateData(ctx);
                sendDataToSupport(input.getText().toString(), data, ctx);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // The OK button can only be fetched from the dialog after show(), which is why it is
        // disabled after d.show() and not on the builder.
        final AlertDialog d = builder.create();
        d.show();

        d.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A length of more than five means at least six characters: "help" keeps OK
                // disabled, "crashes" enables it.
                d.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.length() > 5);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });




    }

	/**
	 * Builds a plain-text body in fixed sections: the explanation, a timestamp, tracking, device,
	 * Play Services and build info, the AboutBoxItem rows, then preference data. It then sends it
	 * through a chooser of email apps, attaching the sync log only when sync logging is enabled.
	 */
	public static void sendDataToSupport(String explanation, List<AboutBoxItem> data, Context context) {
		StringBuilder support_data = new StringBuilder();
		PrefsHelper prefs = App.prefs();

		support_data.append(explanation);
		support_data.append("\n\n\n");
		support_data.append("-------------------------------------------\n");
		support_data.append("Support data:\n");
		support_data.append("Generated at ");
		Date now = new Date();
		support_data.append(ISO8601Serializer.iso8601Date(now));
		// The ISO-8601 timestamp is followed by the same instant in the device's default date-time
		// format.
		support_data.append(String.format(" (local: %s)", DateFormat.getDateTimeInstance().format(now)));
		support_data.append("\n\n");

		support_data.append("Tracking:\n");
		support_data.append("---------\n");
		support_data.append("vWork: tracking ");
		support_data.append(prefs.getPositionTrackingEnabled() ? "on" : "off");
		// Operating hours are appended only when position tracking is on, for example "tracking on
		// (All day, every day)".
		if(prefs.getPositionTrackingEnabled())
			support_data.append(String.format(" (%s)", buildOperatingHoursString()));

		support_data.append("\n");
		support_data.append("System settings: ");
		support_data.append(buildSystemTrackingString(context));
		support_data.append("\n\n");

		support_data.append("Device:\n");
		support_data.append("-------\n");
		String systemName = String.format("%s %s (%s)", Build.MANUFACTURER, Build.MODEL, Build.DEVICE);
		String systemVersion = Integer.toString(Build.VERSION.SDK_INT);

		support_data.append("System name: ").append(systemName).append("\n");
		support_data.append("System version: ").append(systemVersion).append("\n");
		support_data.append("Screen: ");
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// Prints density dpi, scale to two decimals and pixel size, for example "420 (2.63,
		// 1080x2220)".
		support_data.append(String.format("%d (%.2f, %dx%d)", displayMetrics.densityDpi, displayMetrics.density,
				displayMetrics.widthPixels, displayMetrics.heightPixels));
		support_data.append("\n");

		support_data.append("Installation ID: ").append(Installation.id(context)).append("\n\n");

		support_data.append("Google Play Services: ");
		String gpsappversion = "(not found)";
		PackageManager pManager = context.getPackageManager();
		try {
			PackageInfo pInfo;
			// Reads the Play Services version name; if the package is not installed, the text
			// stays "(not found)".
			pInfo = pManager.getPackageInfo("com.google.android.gms", 0);
			gpsappversion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// do nothing
		}
		support_data.append(gpsappversion).append("\n\n");

		support_data.append(String.format("App Version: %s", BuildConfig.VERSION_NAME)).append("\n\n");
		support_data.append(String.format("App Build: %d", BuildConfig.VERSION_CODE)).append("\n\n");
		support_data.append(String.format("Build Flavour: %s", "nestegg")).append("\n\n");
		support_data.append(String.format("Build Type: %s", "release")).append("\n\n");


		support_data.append("Configuration:\n");
		support_data.append("--------------\n");

		// Tracks the header most recently printed so that consecutive rows of one group share a
		// single header line.
		String last_header = null;

		for (AboutBoxItem item : data) {
			// Rows with a null value are skipped before the header check, so a group whose rows
			// are all null prints no header.
			if (item.getValue() == null)
				continue;

			// A header is printed only when it differs from the last one; for example, three rows
			// under the network header print it once, followed by three "title: value" lines.
			if (item.getHeader() != null && !item.getHeader().equals(last_header)) {
				support_data.append("\n");
				support_data.append(item.getHeader());
				support_data.append("\n");
				last_header = item.getHeader();
			}

			support_data.append(item.getTitle()).append(": ").append(item.getSupportValue()).append("\n");
		}

		support_data.append("\n");

		support_data.append("Preferences:\n");
		support_data.append("------------\n");
		support_data.append(prefs.getSupportData());

		Uri sync_log = null;

		// When sync logging is on, sending the log is written to the sync log and also recorded in
		// Crashlytics as a non-fatal exception.
		if(prefs.isSyncLoggingEnabled()) {
			SyncLogger.log(true, "Sending sync log to support", null);
			FirebaseCrashlytics.getInstance().recordException(new CrashlyticsException(TAG, "Sending sync log to support"));
		}

		ArrayList<Uri> uris = new ArrayList<>();

		if(prefs.isSyncLoggingEnabled()) {
			// The authority must match a FileProvider declared with the package name plus
			// ".provider"; the URI is shared with every client intent below.
			sync_log = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", SyncLogger.getLogFile());
			uris.add(sync_log);
		}

		// Send the email
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
		// The bare mailto: data makes queryIntentActivities return only apps that handle email
		// addresses.
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.putExtra(
				android.content.Intent.EXTRA_EMAIL,
				new String[]{context.getString(R.string.support_email_address)});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Android support query (" + prefs.getAccountName() + ")");

		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, support_data.toString());

		Intent IV;

		prefs.getIsAccountActive();

        PackageManager pm = context.getPackageManager();
        // find all the email clients
        List<ResolveInfo> emailclients = pm.queryIntentActivities(emailIntent, 0);

		List<LabeledIntent> extra_labeled_intents = new ArrayList<>();

		// Each email client gets its own SEND_MULTIPLE intent aimed at its component, so the
		// attachment list can be passed in EXTRA_STREAM with the same recipient, subject and body.
		for (ResolveInfo rinfo : emailclients) {
			IV = new Intent("android.intent.action.SEND_MULTIPLE");
			IV.setComponent(new ComponentName(rinfo.activityInfo.packageName,
					rinfo.activityInfo.name));

			IV.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[]{context.getString(R.string.support_email_address)});
			IV.putExtra(android.content.Intent.EXTRA_SUBJECT, "Android support query (" + prefs.getAccountName() + ")");
			IV.putExtra(android.content.Intent.EXTRA_TEXT, support_data.toString());

			if(prefs.isSyncLoggingEnabled()) {
				IV.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

				// Each client package is granted read and write access to the log URI by name.
				context.grantUriPermission(rinfo.activityInfo.packageName, sync_log, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}

			IV.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			// extra intent to have a nice icon and label :)
			extra_labeled_intents.add(new LabeledIntent(IV, rinfo.activityInfo.packageName, rinfo.loadLabel(pm), rinfo.icon));
		}

		// With no email client installed, the method returns without showing anything.
		if (extra_labeled_intents.isEmpty())
			return;

		// the last client becomes the chooser target, the rest are offered as initial intents
		Intent openInChooser = Intent.createChooser(extra_labeled_intents.remove(extra_labeled_intents.size() - 1), "Select your email client");

		if(prefs.isSyncLoggingEnabled()) {
			context.grantUriPermission(context.getPackageName() + ".provider", sync_log, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}

		// convert intentList to array
		LabeledIntent[] extraIntents = extra_labeled_intents.toArray( new LabeledIntent[ extra_labeled_intents.size() ]);

		// The remaining clients show as extra chooser entries; with three clients, the third is
		// the chooser target and the first two are initial intents.
		openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
		context.startActivity(openInChooser);
	}


	/**
	 * Maps a boolean array indexed from Monday (0) to Sunday (6) to a comma list, for example
	 * {true,false,true,false,false,false,false} gives "Mon, Wed". An array shorter than seven
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static String getDays(boolean[] op_days) {
		List<String> opDays = new ArrayList<>();
		if (op_days[0])
			opDays.add("Mon");
		if (op_days[1])
			opDays.add("Tue");
		if (op_days[2])
			opDays.add("Wed");
		if (op_days[3])
			opDays.add("Thu");
		if (op_days[4])
			opDays.add("Fri");
		if (op_days[5])
			opDays.add("Sat");
		if (op_days[6])
			opDays.add("Sun");

		return TextUtils.join(", ", opDays);
	}

	/**
	 * Describes the tracking schedule from preferences: all-day schedules list their days unless
	 * every day is set, and timed schedules show start and end times plus days.
	 */
	private static String buildOperatingHoursString() {
		PrefsHelper prefs = App.prefs();
		if(prefs.getOperatingAllDay()) {
			boolean[] op_days = prefs.getOperatingDays();

			// Starts true and is ANDed with each day, so a single false day clears it; a null
			// array leaves it true and gives "All day, every day".
			boolean every_day = true;
			if (op_days != null)
				for (boolean day : op_days)
					every_day &= day;

			if(!every_day) {
				return "All day " + String.format("(%s)", getDays(op_days));
			}
			return "All day, every day";
		} else {
			// Locale.US keeps the digits ASCII; start 8:00 and end 17:30 on Monday and Tuesday
			// give "8:00 - 17:30 (Mon, Tue)", with a space before the parenthesis.
			return(String.format(Locale.US, "%d:%02d - %d:%02d ",
					prefs.getOperatingStartHour(), prefs.getOperatingStartMinute(),
					prefs.getOperatingEndHour(), prefs.getOperatingEndMinute()) +
					String.format("(%s)", getDays(prefs.getOperatingDays()))
			);
		}
	}

    /**
     * Summarises enabled providers in order of preference: GPS first, then network. Otherwise it
     * lists what is enabled, for example "No location providers available :( ([passive])".
     */
    private static String buildSystemTrackingString(Context context) {
        LocationManager mLocationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);

		if(providers.contains(LocationManager.GPS_PROVIDER))
			return "GPS enabled :)";
		else if(providers.contains(LocationManager.NETWORK_PROVIDER))
			return "Network only :/";
		else
			return String.format("%s (%s)", "No location providers available :(",
					providers.toString());
	}
}
