/*
 * Builds a tappable TextView that shows a pick-list custom field's value, or a placeholder string
 * when the value is null or empty, and tags it with the field's UUID. Tapping it hides the soft
 * keyboard and, unless the host reports the job as completed, opens a PickListDialogFragment wired
 * to the host under a per-field fragment tag. updateView later finds the view by that UUID tag and
 * refreshes its text, so build must have placed the view in the searched hierarchy first.
 */
package com.drabelia.android.viewbuilder;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabelia.android.App;
import com.drabelia.android.R;
import com.drabelia.android.model.CustomField;
import com.drabelia.android.model.CustomFieldBase;
import com.drabelia.android.model.NewCustomField;
import com.drabelia.android.ui.CustomFieldHost;
import com.drabelia.android.ui.PickListDialogFragment;

public class PickListCustomField {
    public static View build(CustomFieldBase cf, Context ctx, CustomFieldHost host) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView textView = new TextView(ctx);

        textView.setLayoutParams(layoutParams);
        // The UUID tag is the key updateView searches for, so it must stay equal to the field's
        // UUID.
        textView.setTag(cf.getUuid());
        textView.setMinimumWidth(ctx.getResources().getDimensionPixelSize(R.dimen.pick_list_min_width));
        textView.setOnClickListener(new PickListChangeListener(cf, ctx, host));

        // A null value and an empty string both show the placeholder, and updateView applies the
        // same rule.
        if (cf.getValue() == null || cf.getValue().equals("")) {
            textView.setText(R.string.picklist_field_no_value);
        } else {
            textView.setText(cf.getValue());
        }
        return textView;
    }

    /**
     * One fragment tag per field UUID, prefixed so that pick-list dialogs for different fields
     * never share a tag.
     */
    private static String tagForField(CustomFieldBase cf) {
        return "PICK_LIST_EDITOR_FIELD_" + cf.getUuid();
    }

    public static class PickListChangeListener implements View.OnClickListener {
        private final CustomFieldBase cf;
        private final Context ctx;
        private final CustomFieldHost host;

        public PickListChangeListener(CustomFieldBase cf, Context ctx, CustomFieldHost host) {
            this.cf = cf;
            this.ctx = ctx;
            this.host = host;
        }

        @Override
        public void onClick(View v) {
            /* Hide keyboard before showing dialog. */
            Activity activity = (Activity) v.getContext();
            // The view's context is cast to Activity to reach the currently focused view, whose
            // keyboard is then hidden.
            App.hideSoftKeyboard(activity, activity.getCurrentFocus());

            // Once the host reports the job completed, taps only hide the keyboard and no dialog
            // opens, so the field can no longer be changed.
            if (!host.isJobCompleted()) {
                PickListDialogFragment dialog = PickListDialogFragment.newInstance(cf);
                dialog.setCustomFieldHost(host);
                dialog.show(host.getCustomFieldFragmentManager(), tagForField(cf));
            }
        }
    }

    public static void updateView(View editorView, CustomFieldBase field) {
        TextView textView = null;

        // findViewWithTag also matches editorView itself, so the editor view itself can be the
        // match.
        View view = editorView.findViewWithTag(field.getUuid());

        if (view instanceof TextView) {
            textView = (TextView) view;
        } else if (view instanceof LinearLayout) {
            // When the tagged view is a LinearLayout, the TextView is searched again under the
            // layout's first child.
            textView = (TextView) ((LinearLayout) view).getChildAt(0).findViewWithTag(field.getUuid());
        }

        CustomFieldBase cf;

        if (field instanceof CustomField) {
            cf = (CustomField) field;
        } else {
            cf = (NewCustomField) field;
        }

        // If no matching TextView was found, the call changes nothing.
        if (textView != null) {
            if (cf.getValue() == null || cf.getValue().equals("")) {
                textView.setText(R.string.picklist_field_no_value);
            } else {
                textView.setText(cf.getValue());
            }
        }
    }
}
