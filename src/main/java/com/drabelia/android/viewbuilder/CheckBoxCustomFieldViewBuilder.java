/*
 * Builds a checkbox for a custom field, wraps it in a LinearLayout and reports each user toggle to
 * the host by the field's UUID. The box is checked only when the stored value is exactly the
 * string "1". The checkbox carries the UUID as its tag, so callers can find it again.
 */
package com.drabelia.android.viewbuilder;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.drabelia.android.model.CustomFieldBase;
import com.drabelia.android.ui.CustomFieldHost;

public class CheckBoxCustomFieldViewBuilder {
    public static View build(CustomFieldBase cf, Context ctx, CustomFieldHost host, boolean readOnly) {
        LinearLayout frame = new LinearLayout(ctx);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        CheckBox checkBox = new AppCompatCheckBox(ctx);

        checkBox.setTag(cf.getUuid());
        checkBox.setLayoutParams(lp);

        // A null value and any value other than "1" (for example "true" or "0") leave the box
        // unchecked.
        if (cf.getValue() != null) {
            checkBox.setChecked("1".equals(cf.getValue()));
        } else {
            checkBox.setChecked(false);
        }

        // The listener is attached after the initial setChecked call, so setting the starting
        // state does not reach the host as an edit.
        checkBox.setOnCheckedChangeListener(new CheckboxChangeListener(cf, ctx, host));

        // A disabled box cannot be toggled by touch, so in read-only mode the listener receives no
        // user edits.
        if (readOnly) {
            checkBox.setEnabled(false);
        }

        frame.addView(checkBox);

        return frame;
    }

    private static class CheckboxChangeListener implements CompoundButton.OnCheckedChangeListener {

        private final CustomFieldBase cf;
        private final Context ctx;
        private final CustomFieldHost host;

        public CheckboxChangeListener(CustomFieldBase cf, Context ctx, CustomFieldHost host) {
            super();
            this.cf = cf;
            this.ctx = ctx;
            this.host = host;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // With a null host, toggles only change the widget, and no one is told of the new
            // state.
            if (host != null) {
                host.onCheckboxFieldEdited(this.cf.getUuid(), isChecked);
            }
        }
    }
}
