/*
 * Builds a date-time editor for a field, stretched to full width inside a RelativeLayout. The
 * editor is tagged with the field's UUID, shows a clear button and is prefilled from the stored
 * value.
 */
package com.drabelia.android.viewbuilder;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.drabelia.android.model.CustomFieldBase;
import com.drabelia.android.ui.component.DateTimeEditor;

public class DateCustomFieldViewBuilder {
    public static View build(CustomFieldBase cf, Context ctx) {
        RelativeLayout frame = new RelativeLayout(ctx);
        LinearLayout.LayoutParams frameLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        frame.setLayoutParams(frameLp);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Aligning to both the left and right parent edges stretches the editor across the whole
        // frame.
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        DateTimeEditor dateText = new DateTimeEditor(ctx);
        dateText.setTag(cf.getUuid());
        dateText.setLayoutParams(lp);
        dateText.setShowClearButton(true);

        // A missing value is passed on to the editor as null rather than as an empty string.
        if (cf.getValue() != null) {
            dateText.setText(cf.getValue());
        } else {
            dateText.setText(null);
        }

        frame.addView(dateText);

        return frame;
    }
}
