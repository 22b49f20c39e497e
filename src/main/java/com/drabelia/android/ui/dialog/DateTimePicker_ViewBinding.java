/*
 * Fills the picker's two spinner fields and its Done button field from the inflated layout, and
 * clears them again on unbind. Each lookup is by id with a type check, and Butter Knife throws if
 * a view is missing or of the wrong type. A second call to unbind throws because the target has
 * already been cleared.
 */
package com.drabelia.android.ui.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class DateTimePicker_ViewBinding implements Unbinder {
    private DateTimePicker target;

    @UiThread
    public DateTimePicker_ViewBinding(DateTimePicker target, View source) {
        this.target = target;

        target.dateSpinner = Utils.findRequiredViewAsType(source, R.id.date_time_picker_spinner_date, "field 'dateSpinner'", Spinner.class);
        target.timeSpinner = Utils.findRequiredViewAsType(source, R.id.date_time_picker_spinner_time, "field 'timeSpinner'", Spinner.class);
        target.doneButton = Utils.findRequiredViewAsType(source, R.id.date_time_picker_done_button, "field 'doneButton'", Button.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        DateTimePicker target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is dropped before the fields are nulled, so any later unbind fails fast.
        this.target = null;

        target.dateSpinner = null;
        target.timeSpinner = null;
        target.doneButton = null;
    }
}
