/*
 * Shows the user's server jobs and unsynced offline jobs on a WeekView calendar, and lets the user
 * tap an empty slot to start creating a job there. WeekView asks for events one month at a time
 * through the month change listener, and getEvents turns the current job lists into events for
 * that month. Every change to jobs, permissions or the placeholder calls notifyDatasetChanged,
 * which makes WeekView ask for its months again. Event ids encode the source: 0 is the creation
 * placeholder, a positive id is a server job id and a negative id is a negated offline job id. The
 * click handler relies on this scheme to choose what to open.
 */
package com.drabelia.android.ui;

import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alamkanak.weekview.MonthLoader;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.NewJob;
import com.drabelia.android.ui.adapter.JobLabelFormatter;
import com.drabelia.android.ui.jobcreator.CreateJobActivity;
import com.drabelia.android.ui.jobcreator.JobTemplateType;
import com.drabelia.android.ui.jobcreator.OfflineJobActivity;
import com.drabelia.android.ui.jobcreator.SelectTemplateDialogFragment;
import com.drabelia.android.ui.jobdetail.JobDetailsActivity;
import com.drabelia.android.ui.loader.JobLists;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public class CalendarViewFragment extends BaseJobFragment implements SelectTemplateDialogFragment
	.TemplateSelectionListener
{

	private static final String		TAG					= "CalendarViewFragment";
	/**
	 * Bundle key for the first visible day in epoch millis, saved as -1 when WeekView has no first
	 * visible day yet.
	 */
	private static final	String	KEY_FIRST_VISIBLE_DATE ="FirstVisibleDate";
	private Menu					menu;
	@BindView(R.id.weekView) WeekView
									weekView;
	/**
	 * Placeholder event with id 0, or null when none is shown. The empty-slot listener toggles it,
	 * getEvents appends it for its month, and any event tap or loss of create permission clears
	 * it.
	 */
	private WeekViewEvent	        dummyEvent;

	public static CalendarViewFragment newInstance() {
		final Bundle				args					= new Bundle();

		final CalendarViewFragment	fragment				= new CalendarViewFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();

		// only display hint when WeekView is measured and ready to go
		weekView.post(new Runnable() {
			@Override
			public void run() {
				// The item is looked up in the activity because the menu is inflated in
				// onCreateOptionsMenu; if it is not there yet, no hint is shown.
				final View optionsItem = getActivity().findViewById(R.id.menu_calendar_options_item);
				if (optionsItem != null) {
					// singleUse keys the hint so the library shows it only once for this key.
					new MaterialShowcaseView.Builder(getActivity())
						.setTarget(optionsItem)
						.setMaskColour(
							ContextCompat.getColor(getContext(), R.color.vwork_primary_translucent))
						.setDismissOnTouch(true)
						.setDismissText(getResources().getString(R.string.btn_got_it).toUpperCase())
						.setContentText(R.string.showcase_calendar_options)
						.setTargetTouchable(true)
						.singleUse("job_calendar_view_options")
						.show();
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Each calendar item also sets the hint count preference to 3; the visible-day choices are
		// stored so the next onViewCreated restores them.
		if (item.getItemId() == R.id.menu_calendar_today) {

			App.prefs().setCalendarHintShownCount(3);
			weekView.goToToday();
			return true;
		}
		else if (item.getItemId() == R.id.menu_calendar_one_day) {

			App.prefs().setCalendarHintShownCount(3);
			weekView.setNumberOfVisibleDays(1);
			App.prefs().setCalendarVisibleDays(1);
			return true;
		}
		else if (item.getItemId() == R.id.menu_calendar_three_day) {

			App.prefs().setCalendarHintShownCount(3);
			weekView.setNumberOfVisibleDays(3);
			App.prefs().setCalendarVisibleDays(3);
			return true;
		}
		else if (item.getItemId() == R.id.menu_calendar_week) {

			App.prefs().setCalendarHintShownCount(3);
			weekView.setNumberOfVisibleDays(7);
			App.prefs().setCalendarVisibleDays(7);
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.calendar_view, menu);

		this.menu = menu;
	}

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the calendar menu never appears.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		LayoutInflater layoutInflater = getLayoutInflater(savedInstanceState);
		return layoutInflater.inflate(R.layout.calendar_fragment, container, false);
	}

	/**
	 * Intentionally empty: a filter change does not trigger a reload here.
	 */
	@Override
	public void onFilterChanged() {

	}

	@Override
	public void onJobCreated() {
		// WeekView calls onMonthChange again, so getEvents rebuilds all events from the current
		// job lists.
		weekView.notifyDatasetChanged();
	}

	@Override
	public void onJobDeleted() {
		weekView.notifyDatasetChanged();
	}

	@Override
	public void onJobUpdated() {
		weekView.notifyDatasetChanged();
	}

	@Override
	public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Binding must come before any use of weekView; this assigns the field through the
		// generated binding class.
		ButterKnife.bind(this, view);
		weekView.setNumberOfVisibleDays(App.prefs().getCalendarVisibleDays());

		// add WeekView as month change listener
		weekView.setMonthChangeListener(new MonthLoader.MonthChangeListener() {
			@Override
			public List<? extends WeekViewEvent> onMonthChange(final int year, final int month) {
				// The lists are read on each call, so a refresh picks up jobs loaded since the
				// last one.
				return getEvents(getJobs(), getMyOfflineJobs(), year, month);
			}
		});

		// set WeekView click handler
		weekView.setOnEventClickListener(new WeekView.EventClickListener() {
			@Override
			public void onEventClick(final WeekViewEvent event, final RectF eventRect) {

				// tap on placeholder event
				if (event.getId() == 0) {
					// The placeholder is cleared before acting so it does not stay on the calendar
					// after the tap.
					dummyEvent = null;
					weekView.notifyDatasetChanged();
					// The dialog gets the placeholder's start time and reports the chosen template
					// back through onTemplateSelected.
					SelectTemplateDialogFragment.getInstance(JobTemplateType.JOB, event.getStartTime().getTime())
					                            .show(getChildFragmentManager(),
							                            "tag_select_template_fragment");
				}

				// tap on server job
				else if (event.getId() > 0) {
					dummyEvent = null;
					weekView.notifyDatasetChanged();
					// A positive id is the server job's _id, so getJob finds the job and its
					// is_quote flag.
					startActivity(JobDetailsActivity.newIntent(getContext(),
						event.getId(),
						getJob(event.getId()).is_quote));
				}

				// tap on offline job
				else if (event.getId() < 0) {
					dummyEvent = null;
					weekView.notifyDatasetChanged();
					// Offline events carry the negated NewJob id, so negating it again gives the
					// offline job id.
					OfflineJobActivity.startWithExistingJob(getContext(), -event.getId());
				}
			}
		});

		// add click handler on empty slots to create job in selected slot
		if (hasPermission("mobile_jobs_create"))
		{
			// Users without the create permission get no empty-slot listener; onPermissionsChanged
			// adds or removes it later.
			weekView.setEmptyViewClickListener(new CreateJobEmptyViewClickListener());
		}

		// show weekend days in a distinct color
		weekView.setShowDistinctWeekendColor(true);

		// make sure current time line always show
		weekView.setShowNowLine(true);

		// decide event height based on available screen
		// do it in a delayed handler because weekView is not fully measured yet
		weekView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// must make sure fragment is attached to activity
				if (isAdded()) {
					// The hour height is the larger of 1/25 of the view height and 25dp. For
					// example, 1000px high at density 2 gives max(40, 50) = 50px per hour.
					final float screenDensity = getResources().getDisplayMetrics().density;
					final int weekViewHeight = weekView.getMeasuredHeight();

					// at least 25dp per hour
					weekView.setHourHeight(Math.max(weekViewHeight / 25,
						(int)(screenDensity * 25.0f)));
				}
			}
		}, 50);

		// go to current date
		if (savedInstanceState == null) {
			weekView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isAdded()) {
						// A fresh start (no saved state) scrolls to today; the 50ms delay gives
						// WeekView time to measure before scrolling.
						weekView.goToDate(Calendar.getInstance());
					}
				}
			}, 50);
		} else {
			// The default of -1 matches the value saved when there was no first visible day, so
			// nothing is restored in that case.
			final long loadedFirstVisibleDate = savedInstanceState.getLong(KEY_FIRST_VISIBLE_DATE, -1);
			if (loadedFirstVisibleDate != -1) {
				weekView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isAdded()) {
							Calendar calendar = Calendar.getInstance();
							calendar.setTimeInMillis(loadedFirstVisibleDate);
							weekView.goToDate(calendar);
						}
					}
				}, 50);
			}
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the first visible day so onViewCreated can scroll back to it after recreation.
		outState.putLong(KEY_FIRST_VISIBLE_DATE,
			(weekView.getFirstVisibleDay() == null ? -1 : weekView.getFirstVisibleDay()
			                                                      .getTimeInMillis()));
	}

	/**
	 * Populate WeekViewEvents converted from Jobs and NewJobs based on given year and month
	 * requested by MonthChangeListener.
	 *
	 * @see WeekView#setMonthChangeListener(MonthLoader.MonthChangeListener)
	 *
	 *
	 * @param jobs Server jobs for event population
	 * @param offlineJobs Offline jobs for event population (so user can reschedule unsynced jobs)
	 * @param newYear Requested year to populate events
	 * @param newMonth Requested month to populate events
	 *
	 * @return List of WeekViewEvents for the time span specified in newYear and newMonth.
	 *
	 */
	List<WeekViewEvent> getEvents(final List<Job> jobs,
		final List<NewJob> offlineJobs,
		final int newYear,
		final int newMonth) {

		ConditionalLog.i(TAG, "--- Loading %d jobs for year %d, month %d",
			jobs.size(),
			newYear,
			newMonth);

		// Each call builds a new list; events whose start falls outside the requested month are
		// left out here and are returned when that month is requested.
		final List<WeekViewEvent> events = new ArrayList<>();

		// populate each job to WeekView
		for (final Job job : jobs) {
			// Jobs with no cell_point_date and prototype jobs are never plotted; the actual start,
			// when present, takes precedence over cell_point_date.
			if (job.cell_point_date != null && !job.is_prototype) {

				// find start time
				final Calendar startTime = Calendar.getInstance();

				// server job
				if (job.getActualStartAt() != null) {
					ConditionalLog.i(TAG, "Using job.getActualStartAt() = %s", job.getActualStartAt());
					startTime.setTime(job.getActualStartAt());
				}
				else {
					ConditionalLog.i(TAG, "Using job.cell_point_date = %s", job.cell_point_date);
					startTime.setTime(job.cell_point_date);
				}

				// find end time
				final Calendar endTime = Calendar.getInstance();
				endTime.setTime(startTime.getTime());
				if (job.actual_duration != null) {
					// Durations are in seconds with a floor of 600, so a 300s job still spans 10
					// minutes. The actual duration wins over the planned one when it is set.
					endTime.add(Calendar.SECOND, Math.max(job.actual_duration, 600));
				}
				else {
					endTime.add(Calendar.SECOND, Math.max(job.planned_duration, 600));
				}

				// plot job on current month
				if (startTime.get(Calendar.MONTH) + 1 == newMonth &&
					startTime.get(Calendar.YEAR) == newYear) {

					// Calendar.MONTH is zero-based, so a March start gives 2 + 1 = 3, which
					// matches a newMonth of 3.
					ConditionalLog.i(TAG,
						"Matched. startTime month +1: %d == newMonth %d AND startTime year %d == newYear %d",
						startTime.get(Calendar.MONTH) + 1,
						newMonth,
						startTime.get(Calendar.YEAR),
						newYear);

					// The id is the positive server id that onEventClick routes to
					// JobDetailsActivity. The location text is a newline followed by label_2 and
					// label_3 joined by a newline.
					final WeekViewEvent event = new WeekViewEvent(job._id,
						JobLabelFormatter.format(job.label_1, App.get()),
						"\n" + StringUtils.join(new String[] {
							JobLabelFormatter.format(job.label_2, App.get()),
							JobLabelFormatter.format(job.label_3, App.get())
						}, "\n"),
						startTime,
						endTime);

					// pending jobs
					if (App.prefs().getUserPermissions().contains("confirm_job")
						&& (job.auto_decline_period != null || "pending".equals(job.confirmation))) {
						// Colour precedence is pending, then completed, then started, then new.
						// Pending applies only when the user holds confirm_job and the job has an
						// auto_decline_period or a confirmation of "pending".
						event.setColor(ContextCompat.getColor(getContext(), R.color.job_pending));
					}

					// completed jobs
					else if (job.isCompleted()) {
						event.setColor(ContextCompat.getColor(getContext(), R.color.job_completed));
					}

					// started/idle jobs
					else if (job.isStarted()) {
						event.setColor(ContextCompat.getColor(getContext(), R.color.job_in_progress));
					}

					// new jobs
					else {
						event.setColor(ContextCompat.getColor(getContext(), R.color.job_new));
					}

					events.add(event);
					ConditionalLog.i(TAG,
						"+++ Creating event for job %d: [start:%s, end:%s, duration:%s]",
						job._id,
						DateFormat.getDateTimeInstance().format(event.getStartTime().getTime()),
						DateFormat.getDateTimeInstance().format(event.getEndTime().getTime()),
						job.actual_duration == null ? job.planned_duration : job.actual_duration);
				}
				else {
					ConditionalLog.i(TAG,
						"Not matched. startTime month +1: %d != newMonth %d OR startTime year %d != newYear %d",
						startTime.get(Calendar.MONTH) + 1,
						newMonth,
						startTime.get(Calendar.YEAR),
						newYear);
				}

			}
		}

		// create offline jobs
		for (final NewJob newJob : offlineJobs) {

			// ignore if no start date is specified
			if (newJob.planned_start_at == null) {
				// An offline job is skipped without a planned start even if it has an actual
				// start.
				continue;
			}

			// find start time
			final Calendar startTime = Calendar.getInstance();

			if (newJob.actual_start_at != null) {
				ConditionalLog.i(TAG, "Using newjob.actual_start_at = %s", newJob.actual_start_at);
				startTime.setTime(newJob.actual_start_at);
			}
			else {
				ConditionalLog.i(TAG, "Using job.planned_start_at = %s", newJob.planned_start_at);
				startTime.setTime(newJob.planned_start_at);
			}

			// find end time
			final Calendar endTime = Calendar.getInstance();
			endTime.setTime(startTime.getTime());
			if (newJob.actual_end_at != null) {
				// The actual end is turned into seconds after the chosen start, with the 600s
				// floor. For example, 10:00 to 10:30 gives 1800s, and an end before the start
				// gives 600.
				endTime.add(Calendar.SECOND, Math.max((int)((newJob.actual_end_at.getTime() - startTime.getTimeInMillis())
					/ 1000), 600));
			}
			else {
				endTime.add(Calendar.SECOND, Math.max(newJob.planned_duration, 600));
			}

			if (startTime.get(Calendar.MONTH) + 1 == newMonth &&
				startTime.get(Calendar.YEAR) == newYear) {

				ConditionalLog.i(TAG,
					"Matched. startTime month +1: %d == newMonth %d AND startTime year %d == newYear %d",
					startTime.get(Calendar.MONTH) + 1,
					newMonth,
					startTime.get(Calendar.YEAR),
					newYear);

				// Offline job title is "New Job"
				final WeekViewEvent event = new WeekViewEvent(-newJob.id,
					"New Job",
					startTime,
					endTime);
				// Offline events use a fixed title and colour, and a negative id so that taps open
				// OfflineJobActivity.
				event.setColor(ContextCompat.getColor(getContext(), R.color.brown_700));
				events.add(event);
			}
			else {
				ConditionalLog.i(TAG,
					"Not matched. startTime month +1: %d != newMonth %d OR startTime year %d != newYear %d",
					startTime.get(Calendar.MONTH) + 1,
					newMonth,
					startTime.get(Calendar.YEAR),
					newYear);
			}
		}

		// placeholder event for creating a job
		if (dummyEvent != null) {
			// The placeholder is added only to the month that contains its start.
			if (dummyEvent.getStartTime().get(Calendar.YEAR) == newYear &&
				dummyEvent.getStartTime().get(Calendar.MONTH) + 1 == newMonth) {
				events.add(dummyEvent);
			}
		}
		return events;
	}

	@Override
	public void onJobsLoaded(final JobLists jobLists,final boolean isCached) {
		super.onJobsLoaded(jobLists, isCached);
		// Redraws so the freshly loaded jobs reach WeekView through getEvents.
		weekView.notifyDatasetChanged();
	}

	@Override
	protected void onPermissionsChanged() {
		if (hasPermission("mobile_jobs_create"))
		{
			// The check keeps an existing listener rather than replacing it.
			if (weekView.getEmptyViewClickListener() == null)
			{
				weekView.setEmptyViewClickListener(new CreateJobEmptyViewClickListener());
			}
		}
		else
		{
			// Losing the permission also removes any placeholder already shown.
			weekView.setEmptyViewClickListener(null);
			dummyEvent = null;
			weekView.notifyDatasetChanged();
		}
	}

	@Override
	public void onTemplateSelected(long templateId, int jobCreateType, Date startDateTime)
	{
		startActivity(CreateJobActivity.getLaunchIntent(getContext(), jobCreateType, templateId, startDateTime));
	}

	/**
	 * Tapping an empty slot shows a one-hour placeholder there; tapping an empty slot again while
	 * one exists removes it instead of moving it.
	 */
	private class CreateJobEmptyViewClickListener implements WeekView.EmptyViewClickListener
	{
		@Override
		public void onEmptyViewClicked(final Calendar time)
		{
			if (dummyEvent == null)
			{
				final Calendar endDate = Calendar.getInstance();
				endDate.setTime(time.getTime());
				endDate.add(Calendar.HOUR_OF_DAY, 1);
				dummyEvent = new WeekViewEvent(0, getResources().getString(R.string.calendar_view_create_job), time, endDate);
				// Grey distinguishes the placeholder from the job colours used in getEvents.
				dummyEvent.setColor(getResources().getColor(R.color.grey_400));
			}
			else
			{
				dummyEvent = null;
			}
			weekView.notifyDatasetChanged();
		}
	}
}
