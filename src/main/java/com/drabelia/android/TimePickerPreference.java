/*
 * A dialog preference that edits a time of day with a TimePicker and stores it as "hour:minute"
 * text. One picker is built in init, handed to each dialog as its view, and read when the dialog
 * closes with a positive result to persist the text and refresh the summary. At startup,
 * onSetInitialValue parses the stored or default text into the picker. When the preference is not
 * persistent, hour and minute are kept across instance-state saves through SavedState.
 */
package com.drabelia.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerPreference extends DialogPreference {
  private TimePicker timePicker;

  public TimePickerPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  public TimePickerPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  private void init(Context context) {
    // The same picker instance is reused for every dialog this preference opens.
    timePicker = new TimePicker(context);
    // Determine if we need 12/24 hour version
    if ("24".equals(Settings.System.getString(context.getContentResolver(),
        Settings.System.TIME_12_24))) {
      timePicker.setIs24HourView(true);
    }
  }

  private String getTimeAsText() {
    // Minutes are not zero-padded, so 9:05 is stored as "9:5"; setTimeFromText still reads it
    // back, since parseInt accepts "5".
    return timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute();
  }

  private void setTimeFromText(String text) {
    // Null text, text without a colon, or non-numeric parts all land in the catch, leaving the
    // picker and summary unchanged.
    try {
      String[] timeParts = text.split(":");
      timePicker.setCurrentHour(Integer.parseInt(timeParts[0]));
      timePicker.setCurrentMinute(Integer.parseInt((timeParts[1])));

      updateSummary();
    }
    catch (Throwable t) {
      ConditionalLog.e(TimePickerPreference.class.getSimpleName(),
          "Unable to parse effective_at text: " + text, t);
    }
  }

  @Override
  protected View onCreateDialogView() {
    // The reused picker may still be attached to an earlier dialog's layout, and a view can have
    // only one parent, so it is detached first.
    ViewParent parent = timePicker.getParent();
    if (parent != null) {
      ((ViewGroup) parent).removeView(timePicker);
    }
    return (timePicker);
  }

  private void updateSummary() {
    // Keeps today's date and sets only hour and minute, so the locale's time format renders it;
    // for example 14:30 becomes "2:30 PM" in a 12-hour format.
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
    calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());

    setSummary(DateFormat.getTimeFormat(getContext()).format(
        calendar.getTime()));
  }

  @Override
  protected void onBindDialogView(View v) {
    super.onBindDialogView(v);
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);

    if (positiveResult) {
      timePicker.clearFocus();

      String newText = getTimeAsText();

      // If the listener rejects the new value, nothing is stored and the summary keeps the old
      // time.
      if (callChangeListener(newText)) {
        persistString(newText);
        updateSummary();
      }
    }
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    return (a.getString(index));
  }

  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    String time = null;

    if (restoreValue) {
      time = getPersistedString(null);
    }
    else {
      time = (String) defaultValue;
    }

    setTimeFromText(time);
    // Writing the value back stores the default, so a later restore finds it.
    persistString(time);
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    final Parcelable superState = super.onSaveInstanceState();
    // A persistent preference gets its time back from storage through onSetInitialValue, so only
    // non-persistent ones save hour and minute here.
    if (isPersistent()) {
      // No need to save instance state since it's persistent
      return superState;
    }

    final SavedState myState = new SavedState(superState);
    myState.hour = timePicker.getCurrentHour();
    myState.minute = timePicker.getCurrentMinute();
    return myState;
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    // The exact class check sends a null state, a subclass or another preference's state straight
    // to the superclass.
    if (state == null || !state.getClass().equals(SavedState.class)) {
      // Didn't save state for us in onSaveInstanceState
      super.onRestoreInstanceState(state);
      return;
    }

    SavedState myState = (SavedState) state;
    super.onRestoreInstanceState(myState.getSuperState());

    timePicker.setCurrentHour(myState.hour);
    timePicker.setCurrentMinute(myState.minute);
  }

  @Override
  public void onDependencyChanged(Preference dependency, boolean disableDependent) {
    super.onDependencyChanged(dependency, disableDependent);

    if (disableDependent) {
      setSummary("n/a");
    }
    else {
      updateSummary();
    }
  }

  private static class SavedState extends BaseSavedState {
    int hour;
    int minute;

    /**
     * Reads must follow the write order in writeToParcel: superclass state, then hour, then
     * minute.
     */
    public SavedState(Parcel in) {
      super(in);
      hour = in.readInt();
      minute = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeInt(hour);
      dest.writeInt(minute);
    }

    public SavedState(Parcelable superState) {
      super(superState);
    }

    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
      @Override
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      @Override
      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };
  }
}
