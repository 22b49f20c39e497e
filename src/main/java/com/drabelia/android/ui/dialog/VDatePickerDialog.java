/*
 * Wraps the platform date picker dialog in a dialog fragment that starts on a given date or on
 * today, and reports the outcome to one listener. The start date travels in the arguments, so it
 * survives the fragment being recreated. An optional minimum and maximum are applied when the
 * dialog is built. Picking a date calls onDatePicked and closes the dialog, while cancelling calls
 * onDismissedWithoutSelection.
 */
package com.drabelia.android.ui.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class VDatePickerDialog extends VworkDialogFragment {

    private DatePickerDialog datePickerDialog;
    private DateTimePicker.OnDatePickedFromDialogListener listener;
    /**
     * Static, so a range set through one instance also applies to every later instance until
     * setDateRange is called again; -1 means no bound.
     */
    private static long minDate = -1;
    private static long maxDate = -1;

    private static final String KEY_DAY = "day";
    private static final String KEY_MONTH = "month";
    private static final String KEY_YEAR = "year";

    public static VDatePickerDialog getInstance() {
        VDatePickerDialog dialog = new VDatePickerDialog();
        Bundle args = new Bundle();
        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0 for January, the form DatePickerDialog takes, so callers of
        // the other getInstance must pass months the same way.
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);
        args.putInt(KEY_DAY, day);
        args.putInt(KEY_MONTH, month);
        args.putInt(KEY_YEAR, year);
        dialog.setArguments(args);
        return dialog;
    }

    public static VDatePickerDialog getInstance(int day, int month, int year) {
        VDatePickerDialog dialog = new VDatePickerDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_DAY, day);
        args.putInt(KEY_MONTH, month);
        args.putInt(KEY_YEAR, year);
        dialog.setArguments(args);
        return dialog;
    }

    public void setDateRange(long startDate, long endDate) {
        minDate = startDate;
        maxDate = endDate;
    }

    public void setOnDateSetListener(DateTimePicker.OnDatePickedFromDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the date from the arguments as the default date in the picker
        int year = getArguments().getInt(KEY_YEAR);
        int month = getArguments().getInt(KEY_MONTH);
        int day = getArguments().getInt(KEY_DAY);

        // Create a new instance of DatePickerDialog and return it
        datePickerDialog = new DatePickerDialog(getActivity(), new
                OnDateSetListenerDelegate(), year, month, day);

        datePickerDialog.getDatePicker().setCalendarViewShown(false);
        datePickerDialog.getDatePicker().setSpinnersShown(true);

        // Bounds are milliseconds since the epoch, as DatePicker.setMinDate and setMaxDate expect.
        if (minDate != -1) {
            datePickerDialog.getDatePicker().setMinDate(minDate);
        }

        if (maxDate != -1) {
            datePickerDialog.getDatePicker().setMaxDate(maxDate);
        }

        return datePickerDialog;
    }


    /**
     * Months reach the listener zero-based too, so a date picked in March arrives as month 2.
     */
    private class OnDateSetListenerDelegate implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if(listener != null) {
                listener.onDatePicked(year, month, day);
            }

            getDialog().dismiss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if(listener != null) {
            listener.onDismissedWithoutSelection();
        }
    }
}
