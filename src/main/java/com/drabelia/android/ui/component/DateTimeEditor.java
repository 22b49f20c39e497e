/*
 * Edits one optional date-time held in theDate, shown as a date button, a time button and a clear
 * button laid out horizontally in that order. The date and time buttons open picker dialogs seeded
 * from theDate or the current time; confirming writes into theDate, notifies the
 * OnDateChangedListener and relabels the buttons through updateButtons. setDate and setText
 * replace the value without notifying anyone, and getText returns it serialised. The clear button
 * empties the value, relabels after a short delay and calls only the clear listener.
 */
package com.drabelia.android.ui.component;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;

import com.drabelia.android.App;
import com.drabelia.android.ISO8601Serializer;
import com.drabelia.android.R;
import com.drabelia.android.ui.ViewUtil;
import com.drabelia.android.util.TimeFunctions;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class DateTimeEditor extends LinearLayout {

    /**
     * Null means no value; the pickers and updateButtons treat null as unset and show placeholder
     * labels.
     */
    private Calendar theDate;
    private OnDateChangedListener listener;
    private Button dateButton;
    private Button timeButton;
    private ImageButton clearButton;
    /**
     * Off by default, so the clear button stays hidden until setShowClearButton(true) is called
     * and a date is set.
     */
    private boolean showClearButton = false;
    private OnClearButtonClickedListener clearClickedListener;

    public OnClearButtonClickedListener getClearClickedListener() {
        return clearClickedListener;
    }

    public void setClearClickedListener(
            OnClearButtonClickedListener clearClickedListener) {
        this.clearClickedListener = clearClickedListener;
    }

    public DateTimeEditor(Context context) {
        super(context);
        // Adding the buttons in this order fixes their left-to-right order; updateButtons runs
        // last so the labels show the initial unset value.
        initDateButton(context);
        initTimeButton(context);
        initClearButton(context);
        setOrientation(LinearLayout.HORIZONTAL);
        updateButtons();
    }

    private void initClearButton(Context context){
        clearButton = new AppCompatImageButton(context);
        clearButton.setImageResource(R.drawable.ic_clear_black_24dp);
        ViewUtil.setBackgroundAttr(clearButton, context,
                R.attr.selectableItemBackgroundBorderless);
        clearButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Clearing does not call the OnDateChangedListener; callers learn of it only
                // through the clear listener, which runs after theDate is already null.
                setDateWithUiDelay(null);
                if (clearClickedListener != null) clearClickedListener.onClearClicked(DateTimeEditor.this);
            }
        });
        addView(clearButton);
        setClearButtonVisibility();
    }

    /**
     * theDate changes at once but the labels are refreshed 250 ms later on a Handler bound to the
     * calling thread's looper, so getText in between already sees the new value.
     */
    private void setDateWithUiDelay(Date newDate) {
        if (newDate == null) {
            theDate = null;
        } else {
            theDate = Calendar.getInstance();
            theDate.setTimeInMillis(newDate.getTime());
        }
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                updateButtons();
            }
        }, 250);

    }

    /**
     * The clear button is shown only when showClearButton is true and a date is set; before
     * initClearButton has run it is null and this returns early.
     */
    private void setClearButtonVisibility(){
        if (clearButton == null){
            return;
        }
        if (showClearButton == true){
            if (theDate == null){
                // not set - hide the clear button
                clearButton.setVisibility(View.GONE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
            }
        } else {
            clearButton.setVisibility(View.GONE);
        }
    }

    public boolean isShowClearButton() {
        return showClearButton;
    }

    public void setShowClearButton(boolean showClearButton) {
        this.showClearButton = showClearButton;
        setClearButtonVisibility();
    }

    public DateTimeEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDateButton(context);
        initTimeButton(context);
        initClearButton(context);
        setOrientation(LinearLayout.HORIZONTAL);
        updateButtons();
    }

    public void setOnDateChangedListener(OnDateChangedListener l) {
        listener = l;
    }

    private void initTimeButton(Context context) {
        timeButton = new AppCompatButton(context);
        timeButton.setCompoundDrawablesWithIntrinsicBounds(
                getResources().getDrawable(R.drawable.ic_access_time_black_24dp), null, null, null);
        timeButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                timeButtonClicked();
            }
        });
        timeButton.setTextColor(getResources().getColor(R.color.black));
        addView(timeButton);
    }

    private void initDateButton(Context context) {
        dateButton = new AppCompatButton(context);
        dateButton.setCompoundDrawablesWithIntrinsicBounds(
                getResources().getDrawable(R.drawable.ic_event_black_24dp), null, null, null);
        dateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dateButtonClicked();
            }
        });
        dateButton.setTextColor(getResources().getColor(R.color.black));

        addView(dateButton);
    }

    /**
     * Uses the device's medium date format and its time format, which follows the 12 or 24 hour
     * setting, then refreshes clear button visibility since that depends on theDate.
     */
    private void updateButtons() {
        if (theDate == null) {
            if (dateButton != null) {
                dateButton.setText("--/--/--");
            }
            if (timeButton != null) {
                timeButton.setText("--:--");
            }
        } else {
            if (dateButton != null) {
                String dateString = DateFormat.getMediumDateFormat(getContext()).format(theDate.getTime());
                dateButton.setText(dateString);
            }
            if (timeButton != null) {
                String timeString = DateFormat.getTimeFormat(getContext()).format(theDate.getTime());
                timeButton.setText(timeString);
            }
        }
        setClearButtonVisibility();
    }

    private void dateButtonClicked() {
        // The context must be an Activity or this cast throws when the button is clicked.
        Activity act = (Activity) getContext();
        App.hideSoftKeyboard(act, act.getCurrentFocus());
        Calendar c = null;
        if (theDate == null) {
            c = Calendar.getInstance();
        } else {
            // A clone seeds the dialog, so reading its fields cannot touch theDate; if the dialog
            // is cancelled theDate stays as it was.
            c = (Calendar) theDate.clone();
        }
        DatePickerDialog dlg = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // Picking a date on an unset editor starts from now, so the time of day is the
                // current time until the time picker is used.
                if (theDate == null) {
                    theDate = Calendar.getInstance();
                }
                theDate.set(Calendar.YEAR, year);
                // monthOfYear is zero based like Calendar.MONTH, so it is stored without
                // adjustment.
                theDate.set(Calendar.MONTH, monthOfYear);
                theDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                if (listener != null) {
                    listener.onDateChanged(theDate.getTime());
                }
                updateButtons();
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        dlg.show();
    }

    private void timeButtonClicked() {
        Activity act = (Activity) getContext();
        App.hideSoftKeyboard(act, act.getCurrentFocus());
        Calendar c = null;
        if (theDate == null) {
            c = Calendar.getInstance();
        } else {
            c = (Calendar) theDate.clone();
        }
        TimePickerDialog dlg = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                // Likewise, picking a time on an unset editor keeps today's date.
                if (theDate == null) {
                    theDate = Calendar.getInstance();
                }
                theDate.set(Calendar.HOUR_OF_DAY, hour);
                theDate.set(Calendar.MINUTE, minute);
                if (listener != null) {
                    listener.onDateChanged(theDate.getTime());
                }
                updateButtons();
            }
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false);
        dlg.show();
    }

    public interface OnDateChangedListener {
        void onDateChanged(Date newDate);
    }

    public interface OnClearButtonClickedListener {
        void onClearClicked(DateTimeEditor source);
    }

    /**
     * Copies the instant into a fresh Calendar, so later changes to newDate do not affect the
     * editor; no listener is notified.
     */
    public void setDate(Date newDate) {
        if (newDate == null) {
            theDate = null;
        } else {
            theDate = Calendar.getInstance();
            theDate.setTimeInMillis(newDate.getTime());
        }
        updateButtons();
    }

    /**
     * Null, or text that TimeFunctions.parseDate rejects, clears the value instead of throwing.
     */
    public void setText(CharSequence text) {
        if (text == null) {
            setDate(null);
        } else {
            setDate(decodeString(text.toString()));
        }
    }

    /**
     * Returns an empty string when unset, otherwise the string from ISO8601Serializer.iso8601Date.
     */
    public String getText() {
        if (theDate == null) {
            return "";
        }
        return ISO8601Serializer.iso8601Date(theDate.getTime());
    }

    private Date decodeString(String str) {
        try {
            return TimeFunctions.parseDate(str);
        } catch (ParseException ex) {
            return null;
        }
    }

    /**
     * Only the date and time buttons follow the enabled state; the clear button keeps its own.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (timeButton != null) {
            timeButton.setEnabled(enabled);
        }
        if (dateButton != null) {
            dateButton.setEnabled(enabled);
        }
    }
}
