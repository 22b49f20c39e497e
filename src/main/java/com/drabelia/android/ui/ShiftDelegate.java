/*
 * Drives a shift on/off panel inside a host view. It shows the current shift state from
 * PrefsHelper and lets the user expand the panel to switch. When going off shift, the user picks
 * an end from a spinner or sets a custom time in a date/time dialog. A switch records a
 * ShiftStateUpdate, stores the new state and any auto shift-on time with an alarm, and starts
 * geolocation sending and position tracking, then redraws. The host constructs it with the view to
 * bind, forwards save/restore, resume and pause, and calls showShiftState to draw.
 */
package com.drabelia.android.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.drabelia.android.App;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.ShiftStateUpdate;
import com.drabelia.android.service.GeolocateUpdatesService;
import com.drabelia.android.service.PositionTrackerService;
import com.drabelia.android.ui.adapter.ShiftTimeAdapter;
import com.drabelia.android.ui.dialog.DateTimeDurationEditorDialogFragment;
import com.drabelia.android.util.AutoShiftOnReceiver;
import com.drabelia.android.util.PrefsHelper;
import com.drabelia.android.util.VWCustomEvent;
import com.drabelia.android.util.VWLog;

import icepick.Icepick;
import icepick.State;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import jonathanfinerty.once.Once;

public class ShiftDelegate {
	public static final String TAG_DATE_TIME_PICKER = "date_time_picker";

	@BindView(R.id.job_list_shift_on_button)
	TextView shiftOnButton;

	@BindView(R.id.job_list_shift_off_button)
	TextView shiftOffButton;

	@BindView(R.id.job_list_shift_status_text)
	TextView shiftStatusText;

	@BindView(R.id.job_list_shift_container)
	View shiftContainer;

	@BindView(R.id.job_list_shift_on_container)
	View shiftOnContainer;

	@BindView(R.id.job_list_shift_off_container)
	View shiftOffContainer;

	@BindView(R.id.job_list_shift_off_spinner)
	Spinner shiftOffSpinner;

	@BindView(R.id.job_list_shift_status_icon)
	ImageView shiftStatusIcon;

	@BindView(R.id.job_list_shift_toggle_button)
	View shiftToggleButton;

	@BindView(R.id.job_list_shift_status_container)
	View shiftStatusContainer;

	/**
	 * Time picked in the dialog for spinner position 4; it stays null until chosen, and
	 * performShiftChange refuses to shift off at position 4 while it is null.
	 */
	@State
	Date shiftOffCustomTime = null;

	/**
	 * Whether the on/off controls are shown; tapping the status row toggles it, and every shift
	 * change resets it to false.
	 */
	@State
	boolean shiftStatusIsExpanded = false;

	private final ShiftContainer owner;
	private final PrefsHelper prefsHelper;
	private final Context context;

	/**
	 * Custom-time dialog, kept so onResume can reattach a listener and onPause can remove it.
	 */
	private DateTimeDurationEditorDialogFragment dte;

	public ShiftDelegate(Context c, ShiftContainer owner, View v) {
		this.owner = owner;
		prefsHelper = App.prefs();
		context = c;
		ButterKnife.bind(this, v);
	}

	public void onSaveInstanceState(Bundle outState) {
		Icepick.saveInstanceState(this, outState);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		Icepick.restoreInstanceState(this, savedInstanceState);
	}

	/**
	 * Looks up a dialog still registered under the tag, for example after recreation, and gives it
	 * a fresh listener so a chosen time still reaches this delegate.
	 */
	public void onResume() {
		dte = (DateTimeDurationEditorDialogFragment) owner.getContainerFragmentManager().findFragmentByTag(TAG_DATE_TIME_PICKER);
		if (dte != null) {
			dte.setListener(new ShiftOffDateTimeDurationSelectedListener());
		}
	}

	/**
	 * Removes and dismisses any custom-time dialog so it does not stay attached while the host is
	 * paused.
	 */
	public void onPause() {
		if (dte != null) {
			owner.getContainerFragmentManager()
					.beginTransaction()
					.remove(dte)
					.commit();
			dte.dismiss();
		}
	}

	/**
	 * Rotates the toggle arrow to 180 degrees when expanded and 360 when collapsed, animating over
	 * 200 ms or jumping straight there. When expanded, only the container for the switch possible
	 * now is shown: shift-off controls while on shift, shift-on controls while off. Collapsed
	 * hides both.
	 */
	public void applyShiftStatus(boolean animate) {
		if (shiftStatusIsExpanded) {
			if (animate) {
				ObjectAnimator animation = ObjectAnimator.ofFloat(shiftToggleButton, "rotation", 0f, 180f);
				animation.setDuration(200);
				animation.setInterpolator(new DecelerateInterpolator());
				animation.start();
			} else {
				shiftToggleButton.setRotation(180f);
			}

			if (prefsHelper.isOnShift()) {
				shiftOnContainer.setVisibility(View.GONE);
				shiftOffContainer.setVisibility(View.VISIBLE);
			} else {
				shiftOnContainer.setVisibility(View.VISIBLE);
				shiftOffContainer.setVisibility(View.GONE);
			}
		} else {
			if (animate) {
				// Turning from 180 to 360 rather than back to 0 keeps the arrow turning in one
				// direction; 360 looks the same as 0.
				ObjectAnimator animation = ObjectAnimator.ofFloat(shiftToggleButton, "rotation", 180f, 360f);
				animation.setDuration(200);
				animation.setInterpolator(new DecelerateInterpolator());
				animation.start();
			} else {
				shiftToggleButton.setRotation(360f);
			}

			shiftOffContainer.setVisibility(View.GONE);
			shiftOnContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Creates the ShiftTimeAdapter on the first call; later calls push the current custom time
	 * into the existing adapter.
	 */
	void refreshShiftOffSpinnerItems() {
		if(shiftOffSpinner.getAdapter() == null) {
			shiftOffSpinner.setAdapter(new ShiftTimeAdapter(context));
		} else {
			((ShiftTimeAdapter)shiftOffSpinner.getAdapter()).setCustomTime(shiftOffCustomTime);
		}

		if(shiftOffSpinner.getOnItemClickListener() == null) {
			shiftOffSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Position 4 is the custom-time entry, the same index performShiftChange
					// checks. Example: opened at 14:00, the dialog is preset to 15:00 and rejects
					// times before 14:00.
					if(position == 4) {
						Calendar opt = Calendar.getInstance();
						opt.add(Calendar.HOUR_OF_DAY, 1);

						dte = DateTimeDurationEditorDialogFragment.getInstance(opt.getTime(), 0L, false, "Select shift on time");
						dte.setMinTime(new Date());
						dte.setListener(new ShiftOffDateTimeDurationSelectedListener());
						dte.show(owner.getContainerFragmentManager(), TAG_DATE_TIME_PICKER);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		}
	}

	/**
	 * Stores the chosen time and refreshes the adapter so the spinner row shows it. It then logs
	 * the seconds from now until that time; a time 90 minutes ahead logs 5400.
	 */
	private class ShiftOffDateTimeDurationSelectedListener implements DateTimeDurationEditorDialogFragment.DateTimeDurationSelectedListener {
		@Override
		public void onDateTimeDurationSelected(Date time, long duration) {
			shiftOffCustomTime = time;
			((ShiftTimeAdapter)shiftOffSpinner.getAdapter()).setCustomTime(shiftOffCustomTime);
			((ShiftTimeAdapter)shiftOffSpinner.getAdapter()).notifyDataSetChanged();

			long byTimeDurationSeconds = (long) ((time.getTime() - System.currentTimeMillis()) / 1000f);
			VWLog.logToAnswers(new VWCustomEvent("Shift Off Custom Time Selected").putAccountId().putLong("Duration", byTimeDurationSeconds), context);
		}
	}

	/**
	 * The whole panel stays hidden unless the user permissions contain "shift_on_off_enabled".
	 * Otherwise only the button for the possible switch is enabled, and the status circle is
	 * tinted by state. When off shift with an auto shift-on time, that time is shown:
	 * formatSameDayTime prints only the time if it falls today, or else the date.
	 */
	public void showShiftState() {
		refreshShiftOffSpinnerItems();

		if(prefsHelper.getUserPermissions().contains("shift_on_off_enabled")) {
			shiftContainer.setVisibility(View.VISIBLE);

			Drawable color = context.getResources().getDrawable(R.drawable.status_circle);

			if (prefsHelper.isOnShift()) {
				shiftOnButton.setEnabled(false);
				shiftOnButton.setText(R.string.shift_on_shift);

				shiftOffButton.setEnabled(true);
				shiftOffButton.setText(R.string.shift_shift_off);

				shiftStatusText.setText(R.string.shift_status_you_are_on_shift);

				color.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.job_in_progress), PorterDuff.Mode.ADD));
				shiftStatusIcon.setImageDrawable(color);

			} else {
				shiftOnButton.setEnabled(true);
				shiftOnButton.setText(R.string.shift_shift_on);

				shiftOffButton.setEnabled(false);
				shiftOffButton.setText(R.string.shift_off_shift);

				color.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.ios_penis_pink), PorterDuff.Mode.ADD));
				shiftStatusIcon.setImageDrawable(color);

				Date shiftOnTime = prefsHelper.getAutoShiftOnTime();
				if(shiftOnTime != null) {
					shiftStatusText.setText(context.getString(R.string.shift_status_you_are_off_shift_until, DateUtils.formatSameDayTime(shiftOnTime.getTime(), System.currentTimeMillis(), DateFormat.MEDIUM, DateFormat.SHORT)));
				} else {
					shiftStatusText.setText(R.string.shift_status_you_are_off_shift);
				}
			}

			// The listener is attached only once, because showShiftState runs again after every
			// shift change.
			if(!shiftStatusContainer.hasOnClickListeners()) {
				shiftStatusContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						shiftStatusIsExpanded = !shiftStatusIsExpanded;
						applyShiftStatus(true);
					}
				});
			}

			// Applies the current expansion without animation, so a redraw or restored state
			// places the arrow and containers directly.
			applyShiftStatus(false);
		} else {
			shiftContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows a confirmation dialog before shifting off. Once "notify_shift_off" is marked done for
	 * this install, it shifts off directly. A call from any view other than the shift-off button
	 * skips the dialog.
	 */
	@OnClick(R.id.job_list_shift_off_button)
	public void onShiftOffButtonClicked(final View view) {
		if (view.getId() != R.id.job_list_shift_off_button || Once.beenDone(Once.THIS_APP_INSTALL, "notify_shift_off")) {
			performShiftChange(view);
		} else {
			View dialogView = View.inflate(context, R.layout.shift_notification, null);
			final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.shift_notification_checkbox);

			new AlertDialog.Builder(context)
					.setTitle("Shift Off")
					.setView(dialogView)
					.setPositiveButton("Shift off", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							VWLog.logToAnswers(new VWCustomEvent("Shift Off Dialog").putResult("OK"), context);

							if (checkBox.isChecked()) {
								// Marks done only when the checkbox is ticked, so without it the
								// dialog appears again next time.
								Once.markDone("notify_shift_off");
							}
							performShiftChange(view);
						}
					})
					.setNegativeButton("Go back", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							VWLog.logToAnswers(new VWCustomEvent("Shift Off Dialog").putResult("Cancelled"), context);

							dialog.dismiss();
						}
					})
					.create()
					.show();
		}
	}

	@OnClick(R.id.job_list_shift_on_button)
	public void onShiftOnButtonClicked(final View view) {
		performShiftChange(view);
	}

	/**
	 * The clicked view's id picks the direction: the shift-on button means on, and any other view
	 * means off.
	 */
	public void performShiftChange(View view) {
		// Shifting off with the custom entry selected but no time chosen does nothing, which keeps
		// c.setTime below from receiving null.
		if(view.getId() != R.id.job_list_shift_on_button && shiftOffSpinner.getSelectedItemPosition() == 4 && shiftOffCustomTime == null) {
			return;
		}
		// Disables the tapped button at once; the later showShiftState call sets both buttons'
		// enabled state again.
		view.setEnabled(false);
		boolean isOn = view.getId() == R.id.job_list_shift_on_button;
		prefsHelper.setOnShift(isOn);
		prefsHelper.setShiftModificationTime(new Date());

		//Create new shift state update...
		ShiftStateUpdate ssu = new ShiftStateUpdate(view.getId() == R.id.job_list_shift_on_button ? "on" : "off");
		// Spinner position 0 means shift off with no end. Positions 1 to 3 add 30 minutes, 1 hour
		// or 2 hours to now, and position 4 uses the custom time. Example: position 2 chosen at
		// 14:10 gives end_at 15:10. That time is stored as the auto shift-on time and passed to
		// AutoShiftOnReceiver.setAlarm.
		if(!isOn && shiftOffSpinner.getSelectedItemPosition() > 0) {
			Calendar c = Calendar.getInstance();

			if(shiftOffSpinner.getSelectedItemPosition() == 1) {
				c.add(Calendar.MINUTE, 30);
			} else if(shiftOffSpinner.getSelectedItemPosition() == 2) {
				c.add(Calendar.HOUR, 1);
			} else if(shiftOffSpinner.getSelectedItemPosition() == 3) {
				c.add(Calendar.HOUR, 2);
			} else if(shiftOffSpinner.getSelectedItemPosition() == 4) {
				c.setTime(shiftOffCustomTime);
			}

			ssu.end_at = c.getTime();

			prefsHelper.setAutoShiftOnTime(c.getTime());
			AutoShiftOnReceiver.setAlarm(context, c);
		} else {
			// Shifting on, or off with no end, clears any earlier auto shift-on time.
			prefsHelper.setAutoShiftOnTime(null);
		}

		// A database failure is printed, and the rest of the change still runs because the prefs
		// are already updated.
		try {
			Daos.get(ShiftStateUpdate.class).create(ssu);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		GeolocateUpdatesService.startGeolocationAndSend(context);

		// Collapses the panel and redraws with the new state before position tracking is set up.
		shiftStatusIsExpanded = false;
		shiftOffContainer.setVisibility(View.GONE);
		shiftOnContainer.setVisibility(View.GONE);
		showShiftState();
		PositionTrackerService.setupPositionTrackingService(context);

		//Reset spinner
		shiftOffSpinner.setSelection(0, true);

		// Only a timed shift-off logs a duration, in seconds from now to end_at.
		if(isOn) {
			VWLog.logToAnswers(new VWCustomEvent("Shift On Clicked").putAccountId(), context);
		} else if(ssu.end_at == null) {
			VWLog.logToAnswers(new VWCustomEvent("Shift Off Clicked").putAccountId(), context);
		} else {
			long byTimeDurationSeconds = (long) ((ssu.end_at.getTime() - System.currentTimeMillis()) / 1000f);

			VWLog.logToAnswers(new VWCustomEvent("Shift Off Clicked")
					.putAccountId()
					.putLong("Duration", byTimeDurationSeconds), context);
		}
	}
}
