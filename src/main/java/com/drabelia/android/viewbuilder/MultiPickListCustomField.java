/*
 * Builds a preview of a multi-select pick-list field's chosen values. When the field is editable,
 * tapping the preview refreshes an existing CustomField from the database and opens a
 * MultiPicklistDialogFragment tagged with the field's UUID. buildView also hands the current host
 * to any dialog already shown under that tag. updateView pushes the field's current values into
 * the preview it finds by UUID tag.
 */
package com.drabelia.android.viewbuilder;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.CustomFieldDao;
import com.drabelia.android.model.CustomField;
import com.drabelia.android.model.CustomFieldBase;
import com.drabelia.android.ui.CustomFieldHost;
import com.drabelia.android.ui.MultiPicklistDialogFragment;
import com.drabelia.android.ui.component.MultiPickListPreview;

import java.sql.SQLException;

public class MultiPickListCustomField {
    private static final String TAG = "MultiPickListCustomField";

    public static View buildView(CustomFieldBase cf, Context context, CustomFieldHost host, boolean readOnly) {
        MultiPickListPreview preview = new MultiPickListPreview(context, cf.getLabel());
        preview.setReadOnly(readOnly);
        preview.setValues(cf.getMultipleValues());

        // Read-only previews get no click listener, so no dialog can be opened from them.
        if (!readOnly) {
            preview.setOnClickListener(new MultiPickListSelectedListener(cf, context, host));
        }

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        preview.setLayoutParams(layoutParams);

        // The pick-list id becomes the view id, so it must be numeric; for example, "12" gives id
        // 12, while a non-numeric id makes parseInt throw NumberFormatException.
        if(cf.getPickListId() != null) {
            preview.setId(Integer.parseInt(cf.getPickListId()));
        }

        preview.setTag(cf.getUuid());

        // if the multipicklist dialog fragment is already attached, re-attach the host to it
        MultiPicklistDialogFragment fragment = (MultiPicklistDialogFragment) host.getCustomFieldFragmentManager().findFragmentByTag(tagForField(cf));

        if (fragment != null) {
            fragment.setCustomFieldHost(host);
        }

        return preview;
    }

    /**
     * One tag per field UUID keeps dialogs for different fields apart in the FragmentManager.
     */
    private static String tagForField(CustomFieldBase cf) {
        return "MULTI_SELECT_EDITOR_FIELD_" + cf.getUuid();
    }

    public static void updateView(View frame, CustomFieldBase cf) {
        // The search goes through the frame by UUID tag; finding nothing does nothing. A match is
        // cast to MultiPickListPreview, so that tag must belong to the preview.
        View view = frame.findViewWithTag(cf.getUuid());

        if (view != null) {
            ConditionalLog.i(TAG, "Setting values as %s", cf.getMultipleValues());
            MultiPickListPreview valuesView = (MultiPickListPreview) view;
            valuesView.setValues(cf.getMultipleValues());
            // forceLayout marks the preview for a new layout pass, so its size can follow the new
            // set of values.
            view.forceLayout();
        }
    }

    private static class MultiPickListSelectedListener implements View.OnClickListener {

        private final CustomFieldBase cf;
        private final Context ctx;
        private final CustomFieldHost host;

        public MultiPickListSelectedListener(CustomFieldBase cf, Context ctx, CustomFieldHost host) {
            super();
            this.cf = cf;
            this.ctx = ctx;
            this.host = host;
        }

        @Override
        public void onClick(View v) {
            // Close the soft keyboard if it is open
            Activity context = (Activity) v.getContext();
            // The view's context is cast to Activity, so the preview has to live directly in an
            // Activity context.
            App.hideSoftKeyboard(context, context.getCurrentFocus());
            

            // Only persisted CustomFields are re-read, so the dialog starts from the stored
            // values. If the read fails it is only logged, and the dialog opens with the in-memory
            // values.
            if (cf instanceof CustomField) {
                try {
                    CustomFieldDao customFieldDao = (CustomFieldDao) Daos.get(CustomField.class);
                    customFieldDao.refresh((CustomField) cf);
                } catch (SQLException e) {
                    ConditionalLog.i(TAG, e.toString());
                }
            }

            MultiPicklistDialogFragment fragment = MultiPicklistDialogFragment.newInstance(cf);
            fragment.setCustomFieldHost(host);
            fragment.show(host.getCustomFieldFragmentManager(), tagForField(cf));
        }
    }
}
