/*
 * A dialog fragment with two spinners: one picks a date from preset day offsets or a custom date,
 * and the other picks an hour from presets or a custom time. Done combines them into one Date and
 * passes it to an OnDatePickedListener. The five selected* fields are the shared state, with -1
 * meaning unset. The spinner listeners, the custom date dialog and the time dialog all write them,
 * and Icepick carries them across recreation. onCreate must build the item lists before
 * onCreateView hands them to the adapters. onResume adjusts the spinners and only then installs
 * their listeners, with shouldExecuteDateClick swallowing the first selection callbacks.
 */
package com.drabelia.android.ui.dialog;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;

import icepick.Icepick;
import icepick.State;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateTimePicker extends VworkDialogFragment {

    /**
     * Fragment-manager tag for the custom date dialog, so that onResume can find an instance that
     * survived recreation.
     */
    public static final String TAG_DATE_PICKER = "tag_date_picker";
    private static final String TAG = "DateTimePicker";
    /**
     * Argument key for the start time in epoch millis, written by getInstance. It seeds the custom
     * date and time pickers when nothing has been chosen.
     */
    private static final String ARG_START_TIME = "start_time";

    /**
     * Counts date-spinner selection callbacks to ignore before a selection is acted on. Each
     * ignored callback decrements it. getInstance sets 1, and onResume otherwise resets it to 2
     * when the view is newly created.
     */
    public int shouldExecuteDateClick = 2;
    /**
     * Only Done uses it, and a null listener makes Done do nothing. It is not saved with the
     * state, so it must be set again after recreation.
     */
    private OnDatePickedListener listener;
    @BindView(R.id.date_time_picker_spinner_date)
    Spinner dateSpinner;
    @BindView(R.id.date_time_picker_spinner_time)
    Spinner timeSpinner;
    @BindView(R.id.date_time_picker_done_button)
    Button doneButton;
    /**
     * Hour of day from 0 to 23, or -1. A preset time sets it to that preset's hour and sets the
     * minute to 0.
     */
    @State
    int selectedHour = -1;
    @State
    int selectedMinute = -1;
    @State
    int selectedDay = -1;
    @State
    int selectedMonth = -1;
    @State
    int selectedYear = -1;
    /**
     * Held while the custom date dialog is shown or found again in onResume. onPause uses it to
     * remove that dialog.
     */
    private VDatePickerDialog datePickerDialog;
    /**
     * Pairs of label and hour, ending with the custom marker. The listeners treat the last
     * position as custom, so that entry must stay last.
     */
    private List<Pair<String, Integer>> timeItems;
    /**
     * Pairs of label and day offset from today, ending with the custom marker, which must stay
     * last.
     */
    private List<Pair<String, Integer>> dateItems;

    /**
     * Builds three or four entries per list, depending on the weekday. It needs resources, so it
     * can only run once the fragment is attached, which onCreate guarantees.
     */
    public void initItems() {
        timeItems = new ArrayList<>(4);
        timeItems.add(new Pair(getResources().getString(R.string.date_time_editor_time_morning), 8)); //08:00
        timeItems.add(new Pair(getResources().getString(R.string.date_time_editor_time_afternoon), 13)); //13:00
        timeItems.add(new Pair(getResources().getString(R.string.date_time_editor_time_evening), 18)); //18:00
        timeItems.add(new Pair(getResources().getString(R.string.date_time_editor_custom), DateTimePickerTimeAdapter.CUSTOM_TIME_ITEM));
        dateItems = new ArrayList<>(4);
        dateItems.add(new Pair(getResources().getString(R.string.date_time_editor_date_today), 0));
        dateItems.add(new Pair(getResources().getString(R.string.date_time_editor_date_tomorrow), 1));

        //If today is not Monday, add Monday
        Calendar nextMonday = Calendar.getInstance();
        // On a Monday the offset below would be 0, which is the same as Today, so the entry is
        // left out.
        if (nextMonday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, with Monday=2. On a Thursday (5) the
            // offset is (2-5+7)%7=4. On a Sunday (1) it is 1, the same offset as Tomorrow.
            int daysUntilNextMonday = (Calendar.MONDAY - nextMonday.get(Calendar.DAY_OF_WEEK) + 7) % 7;

            nextMonday.add(Calendar.DAY_OF_YEAR, daysUntilNextMonday);
            dateItems.add(new Pair(getResources().getString(R.string.date_time_editor_date_monday), daysUntilNextMonday));
        }
        dateItems.add(new Pair(getResources().getString(R.string.date_time_editor_custom), DateTimePickerDateAdapter.CUSTOM_DATE_ITEM));
    }

    /**
     * Factory method used as to create a new instance of {@link DateTimePicker}
     *
     * @return a new instance of {@link DateTimePicker}
     */
    public static DateTimePicker getInstance(Date startTime) {
        DateTimePicker dialog = new DateTimePicker();
        Bundle bundle = new Bundle();
        // A null start time falls back to the current moment.
        bundle.putLong(ARG_START_TIME, startTime != null ? startTime.getTime() : System.currentTimeMillis());
        dialog.shouldExecuteDateClick = 1;
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the 1 set by getInstance. On a newly created view, with no listener attached yet,
        // any other value becomes 2.
        if (shouldExecuteDateClick != 1 && dateSpinner.getOnItemSelectedListener() == null)
            shouldExecuteDateClick = 2;
        // After recreation the dialog can still be registered under its tag, so it gets a new
        // listener that writes into this instance.
        datePickerDialog = (VDatePickerDialog) getFragmentManager().findFragmentByTag(TAG_DATE_PICKER);
        if (datePickerDialog != null) {
            datePickerDialog.setOnDateSetListener(new CustomDatePickedListener());
        }

        // If the custom date entry is selected but no date is stored, the spinner moves back to
        // the first entry so that Done has a preset offset to use.
        if ((selectedDay == -1 || selectedMonth == -1 || selectedYear == -1) && dateSpinner.getSelectedItemPosition() == dateSpinner.getAdapter().getCount() - 1) {
            dateSpinner.setSelection(0, true);
        }

        // The same fallback applies to the time spinner when no custom time is stored.
        if (((selectedMinute == -1 || selectedHour == -1) && timeSpinner.getSelectedItemPosition() == timeSpinner.getAdapter().getCount() - 1)) {
            timeSpinner.setSelection(0, true);
        }
        // Listeners are installed after the adjustments above. A still-null listener marks a
        // freshly created view for the counter reset.
        dateSpinner.setOnItemSelectedListener(new OnDateItemSelectedListener());
        timeSpinner.setOnItemSelectedListener(new OnTimeItemSelectedListener());
    }

    @Override
    public void onPause() {
        super.onPause();
        // The open date dialog is removed and dismissed. Resetting the spinner to the first entry
        // keeps the custom entry from staying selected with no dialog behind it.
        if (datePickerDialog != null) {
            ConditionalLog.i(TAG, "onPause: Removing dialog");
            getFragmentManager().beginTransaction().remove(datePickerDialog).commit();
            datePickerDialog.dismiss();
            dateSpinner.setSelection(0, true);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.date_time_picker, container, false);
        // State is restored here as well as in onCreate, so the fields match the bundle before the
        // views are bound.
        if (savedInstanceState != null) {
            Icepick.restoreInstanceState(DateTimePicker.this, savedInstanceState);
        }
        // Binding must come before the adapter calls, because the view fields are null until then.
        ButterKnife.bind(this, layout);
        //Setup adapters
        timeSpinner.setAdapter(new DateTimePickerTimeAdapter(getActivity(), timeItems));
        // Both adapters receive the lists built by initItems in onCreate.
        dateSpinner.setAdapter(new DateTimePickerDateAdapter(getActivity(), dateItems));

        //Setup button listener
        doneButton.setOnClickListener(new DoneButtonClickListener());
        return layout;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Restores the state before initItems runs, though initItems does not read those fields.
        if (savedState != null) {
            Icepick.restoreInstanceState(DateTimePicker.this, savedState);
        }
        initItems();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the five @State fields are saved.
        Icepick.saveInstanceState(DateTimePicker.this, outState);
    }

    public void setOnDatePickedListener(OnDatePickedListener listener) {
        // The listener is replaced rather than added to, and null clears it.
        this.listener = listener;
    }

    /**
     * Opens the date picker on the stored date, or on the start time's date if any part is unset.
     * Months are zero-based, as in Calendar.
     */
    public void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        // The start time supplies the default date. Clearing the hour and minute below leaves the
        // year, month and day unchanged.
        calendar.setTimeInMillis(getArguments().getLong(ARG_START_TIME));

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);

        int year, month, day;

        // One unset part is enough to fall back to the start date in full, rather than mixing
        // stored and default parts.
        if (selectedYear == -1 || selectedMonth == -1 || selectedDay == -1) {
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            year = selectedYear;
            month = selectedMonth;
            day = selectedDay;
        }

        datePickerDialog = VDatePickerDialog.getInstance(year, month, day);

        datePickerDialog.setOnDateSetListener(new CustomDatePickedListener());
        // The earliest selectable date is the current moment, and the second bound is passed as
        // -1.
        datePickerDialog.setDateRange(System.currentTimeMillis(), -1L);
        // Shown under TAG_DATE_PICKER, which is the tag that onResume and onPause rely on.
        datePickerDialog.show(getFragmentManager(), TAG_DATE_PICKER);
    }

    /**
     * Takes a day offset from today and an hour. It is true when today plus the offset at
     * hour:00:00 is not earlier than now. For example, at 14:30 with day 0, hour 13 gives false
     * and hour 18 gives true.
     */
    public boolean dateIsValid(int day, int hour) {
        if (day == -1 || hour == -1)
            return false;
        // Milliseconds keep the current clock value, since only the hour, minute and second are
        // overwritten.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, day);
        date.set(Calendar.HOUR_OF_DAY, hour);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        return !date.getTime().before(new Date());
    }

    /**
     * Takes an absolute date with a zero-based month. Any -1 part makes it false.
     */
    public boolean dateIsValid(int year, int month, int day, int hour, int minute) {
        if (year == -1 || month == -1 || day == -1 || hour == -1 || minute == -1)
            return false;
        Calendar date = Calendar.getInstance();
        // This set call leaves the seconds and milliseconds at their current values, so a minute
        // equal to now's minute counts as valid.
        date.set(year, month, day, hour, minute);
        return !date.getTime().before(new Date());
    }

    /**
     * Receives the combined date when Done is tapped.
     */
    public interface OnDatePickedListener {
        void onDatePicked(Date date);

        void onDismissed();
    }

    /**
     * The month is zero-based here, since the implementation passes it straight to Calendar.set.
     */
    public interface OnDatePickedFromDialogListener {
        void onDatePicked(int year, int month, int dayOfMonth);

        void onDismissedWithoutSelection();
    }

    public interface OnTimePickedFromDialogListener {
        void onTimePicked(int hourOfDay, int minute);

        void onDismissed();
    }

    /**
     * Bridges the custom date dialog to the fragment's state and to the date spinner's custom
     * entry.
     */
    private class CustomDatePickedListener implements OnDatePickedFromDialogListener {
        @Override
        public void onDatePicked(int year, int month, int dayOfMonth) {
            selectedDay = dayOfMonth;
            selectedMonth = month;
            selectedYear = year;
            final Calendar customDate = Calendar.getInstance();
            // Clearing first zeroes the milliseconds, so the custom date is exactly midnight.
            customDate.clear();
            customDate.set(selectedYear, selectedMonth, selectedDay, 0, 0, 0);
            ((DateTimePickerDateAdapter) dateSpinner.getAdapter()).setCustomDate(customDate.getTime());
        }

        @Override
        public void onDismissedWithoutSelection() {
            // Cancelling the dialog moves the spinner back to the Today entry.
            dateSpinner.setSelection(0, true);
        }
    }


    /**
     * Builds the final Date from the five fields, filling an unset date from the current preset.
     */
    private class DoneButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                final Calendar c = Calendar.getInstance();
                // An unset date falls back to the selected preset entry. Seconds become 0, and
                // milliseconds keep the current clock value.
                final int position = dateSpinner.getSelectedItemPosition();
                // Example: with the date unset, the Tomorrow entry (offset 1) and today on the
                // 31st of January, c moves to the 1st of February. The custom position is excluded
                // because it has no offset.
                if ((selectedYear == -1 || selectedMonth == -1 || selectedDay == -1)
                        && position != dateSpinner.getAdapter().getCount() - 1) {
                    // Calendar.add carries into the month and year. The computed values are also
                    // stored, so they persist.
                    c.add(Calendar.DAY_OF_MONTH, dateItems.get(position).second);
                    selectedDay = c.get(Calendar.DAY_OF_MONTH);
                    selectedMonth = c.get(Calendar.MONTH);
                    selectedYear = c.get(Calendar.YEAR);
                }
                c.set(selectedYear, selectedMonth, selectedDay, selectedHour, selectedMinute, 0);
                Date date = c.getTime();
                listener.onDatePicked(date);
            }
        }
    }

    /**
     * Maps the time spinner position to an hour and minute, or opens the custom time dialog.
     */
    private class OnTimeItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The last entry opens a 24-hour time picker, seeded with the previous custom time or
            // the start time.
            if (position == parent.getAdapter().getCount() - 1) {
                final int hour, minute;
                if (selectedHour == -1 || selectedMinute == -1) {
                    final Calendar currentTime = Calendar.getInstance();
                    currentTime.setTimeInMillis(getArguments().getLong(ARG_START_TIME));
                    hour = currentTime.get(Calendar.HOUR_OF_DAY);
                    minute = currentTime.get(Calendar.MINUTE);
                } else {
                    hour = selectedHour;
                    minute = selectedMinute;
                }
                new TimePickerDialog(getActivity(), new CustomTimePickedListener(), hour, minute, true).show();
            } else {
                // A preset gives whole hours only. For example, the afternoon entry gives 13:00.
                Pair<String, Integer> item = timeItems.get(position);
                selectedHour = item.second;
                selectedMinute = 0;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Cancelling the time dialog leaves the previous values and label unchanged.
     */
    private class CustomTimePickedListener implements TimePickerDialog.OnTimeSetListener {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // These values also feed the custom row's label through setCustomTime below.
            selectedHour = hourOfDay;
            selectedMinute = minute;
            ((DateTimePickerTimeAdapter) timeSpinner.getAdapter()).setCustomTime(selectedHour, selectedMinute);
        }
    }

    /**
     * Maps the date spinner position to a stored year, month and day, or opens the custom date
     * dialog.
     */
    private class OnDateItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            ConditionalLog.i(TAG, String.format("onItemSelected: shouldExecuteDateClick=%d, position=%d", shouldExecuteDateClick, position));
            Thread.dumpStack();
            // While the counter is positive, callbacks are swallowed. Starting at 2, the first two
            // selections are ignored and the third takes effect.
            if (shouldExecuteDateClick > 0) {
                shouldExecuteDateClick--;
                return;
            }
            // The last position is the custom entry, and choosing it shows the calendar dialog
            // instead of computing an offset.
            if (position == parent.getAdapter().getCount() - 1) {
                showDatePicker();
            } else {
                final Pair<String, Integer> item = dateItems.get(position);
                final Calendar c = Calendar.getInstance();
                // Example: on the 31st of December an offset of 1 gives January 1st of the next
                // year. The stored month is zero-based.
                c.add(Calendar.DAY_OF_MONTH, item.second);

                selectedDay = c.get(Calendar.DAY_OF_MONTH);
                selectedMonth = c.get(Calendar.MONTH);
                selectedYear = c.get(Calendar.YEAR);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
