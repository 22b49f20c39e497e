/*
 * Lets the user edit a date and time of day, and optionally a duration in seconds, from a
 * three-row list. The selection lives in the date Calendar and the duration field, taken from
 * saved state or the arguments in onCreateView. Tapping row 0, 1 or 2 opens a date, time or
 * 24-hour duration picker. Each picker writes back into that state, refreshes the adapter and
 * calls validate(), which disables Done and shows an error while the date is before minTime. Done
 * passes the values to the listener and dismisses. minTime and the listener are not saved in
 * instance state, so after the fragment is recreated they are null unless set again.
 */
package com.drabelia.android.ui.dialog;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.drabelia.android.R;
import com.drabelia.android.ui.adapter.DateTimeListAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Dialog to capture a user selected start time and duration
 */
public class DateTimeDurationEditorDialogFragment extends VworkDialogFragment {

  /**
   * Public keys, shared by the arguments bundle, the saved state and the result extras.
   */
  public static final String ARG_DATE = "arg_date";
  public static final String ARG_DURATION = "arg_duration";
  public static final String ARG_TITLE = "arg_title";

  /**
   * Private, so only getInstance can set it; a fragment created any other way shows the duration
   * row by default.
   */
  private static final String ARG_SHOW_DURATION = "arg_show_duration";

  @BindView(R.id.dtp_list)
  ListView list;

  @BindView(R.id.dtp_button_done)
  Button doneButton;

  @BindView(R.id.dtp_status)
  TextView status;

  DateTimeListAdapter mListAdapter;
  Calendar date;
  /**
   * Duration in whole seconds, as the picker arithmetic in handleTap divides by 3600 and 60.
   */
  long duration;
  private Date minTime;

  /**
   * Null means Done only dismisses. The field is public and can also be set with setListener.
   */
  public DateTimeDurationSelectedListener listener = null;

  /**
   * Set any minimum time restrictions for the datetime selected
   */
  public void setMinTime(Date minTime) {
    this.minTime = minTime;
  }

  /**
   * A null date becomes the current time. For example, getInstance(null, 3600, true, "Start")
   * opens at now with a duration of one hour.
   */
  public static DateTimeDurationEditorDialogFragment getInstance(Date date, long duration, boolean showDuration, String title) {
    if (date == null) {
      date = new Date();
    }
    Bundle arguments = new Bundle();
    arguments.putLong(ARG_DATE, date.getTime());
    arguments.putLong(ARG_DURATION, duration);
    arguments.putString(ARG_TITLE, title);
    arguments.putBoolean(ARG_SHOW_DURATION, showDuration);
    DateTimeDurationEditorDialogFragment fragment = new DateTimeDurationEditorDialogFragment();
    fragment.setArguments(arguments);
    return fragment;
  }

  public interface DateTimeDurationSelectedListener {
    void onDateTimeDurationSelected(Date date, long duration);
  }


  public void setListener(DateTimeDurationSelectedListener listener) {
    this.listener = listener;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The keys are the same strings as ARG_DATE and ARG_DURATION, so onCreateView restores from
    // either source with the same reads.
    outState.putLong("arg_date", date.getTimeInMillis());
    outState.putLong("arg_duration", duration);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    date = Calendar.getInstance();
    //Keep date and duration in state
    if (savedInstanceState != null) {
      Date d = new Date(savedInstanceState.getLong(ARG_DATE, 0));
      date.setTime(d);
      duration = savedInstanceState.getLong(ARG_DURATION, 0);
    } else if (getArguments() != null) {
      Date d = new Date(getArguments().getLong(ARG_DATE, 0));
      date.setTime(d);
      duration = getArguments().getLong(ARG_DURATION, 0);
    } else {
      date = Calendar.getInstance();
      duration = 0;
    }
    //Show / hide stuff according to whether we're doing duration
    boolean showDuration = getArguments().getBoolean(ARG_SHOW_DURATION, true);

    if (getArguments() != null && getArguments().getString(ARG_TITLE) != null) {
      // The title is applied only when one was supplied.
      getDialog().setTitle(getArguments().getString(ARG_TITLE));
    }

    // The adapter gets a Date snapshot, so every later change must be pushed through setDate or
    // setDuration and notifyDataSetChanged.
    mListAdapter = new DateTimeListAdapter(getActivity(), date.getTime(), duration, showDuration);
    View view = inflater.inflate(R.layout.activity_date_time_duration_editor, container);
    ButterKnife.bind(this, view);
    list.setAdapter(mListAdapter);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        handleTap(position);
      }
    });

    doneButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {

        Intent result = new Intent();
        result.putExtra(ARG_DATE, date.getTime().getTime());
        result.putExtra(ARG_DURATION, duration);
        if (listener != null) {
          // The listener receives the selected instant and the duration in seconds.
          listener.onDateTimeDurationSelected(date.getTime(), duration);
        }
        dismiss();
      }
    });

    return view;

  }

  /**
   * Positions follow the adapter rows: 0 is the date, 1 the time of day and 2 the duration. Any
   * other position does nothing.
   */
  private void handleTap(int position) {
    switch (position) {
      case 0:
        DatePickerDialog datePickerListDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
          @Override
          public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            date.set(Calendar.YEAR, year);
            // DatePicker months are zero-based like Calendar.MONTH, so the value passes through
            // unchanged.
            date.set(Calendar.MONTH, month);
            date.set(Calendar.DAY_OF_MONTH, day);
            mListAdapter.setDate(date.getTime());
            mListAdapter.notifyDataSetChanged();
            validate();
          }
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        if (minTime != null) {
          // Only the date picker is limited by minTime. An earlier time on the minimum day is
          // caught by validate() instead.
          datePickerListDialog.getDatePicker().setMinDate(minTime.getTime());
        }
        datePickerListDialog.setTitle(R.string.dte_set_date_picker_title);
        datePickerListDialog.show();
        break;
      case 1:
        TimePickerDialog timeListPickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
          @Override
          public void onTimeSet(TimePicker timePicker, int selHour, int selMin) {
            date.set(Calendar.HOUR_OF_DAY, selHour);
            date.set(Calendar.MINUTE, selMin);
            mListAdapter.setDate(date.getTime());
            mListAdapter.notifyDataSetChanged();
            validate();
          }
        }, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), false);
        timeListPickerDialog.setTitle(R.string.dte_set_time_picker_title);
        timeListPickerDialog.show();
        break;
      case 2:
        // Seconds are split into hours and minutes, dropping leftover seconds. For example, 5430
        // gives 1 h 30 min, and confirming the picker saves 5400.
        long hour = duration / 3600;
        long min = (duration % 3600) / 60;
        TimePickerDialog durationPickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
          @Override
          public void onTimeSet(TimePicker timePicker, int selHour, int selMin) {
            // The largest value is 23*3600 + 59*60 = 86340 seconds, because the duration picker
            // cannot express a full day.
            duration = (selHour * 60 * 60) + (selMin * 60);
            mListAdapter.setDuration(duration);
            mListAdapter.notifyDataSetChanged();
            validate();
          }
        }, (int) hour, (int) min, true);
        durationPickerDialog.setTitle(R.string.dte_set_duration_picker_title);
        durationPickerDialog.show();
        break;
    }
  }

  /**
   * The only rule is that the date must not be before minTime. It runs only after a picker change,
   * so Done starts enabled even when the first date is too early. The errors list is created only
   * on failure, and it is joined only on that path.
   */
  private void validate() {
    List<String> errors = null;
    boolean enableButton = true;
    if (minTime != null) {
      if (date.getTimeInMillis() < minTime.getTime()) {
        enableButton = false;
        errors = new ArrayList<>();
        errors.add(getResources().getString(R.string.dte_error_too_early));
      }
    }
    doneButton.setEnabled(enableButton);
    if (!enableButton) {
      status.setText(TextUtils.join("\n", errors));
      status.setVisibility(View.VISIBLE);
    } else {
      status.setVisibility(View.GONE);
    }
  }

}
