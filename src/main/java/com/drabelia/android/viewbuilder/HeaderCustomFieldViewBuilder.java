/*
 * Inflates a section header layout, using the create-job variant when createJob is true, and sets
 * its title to the field label.
 */
package com.drabelia.android.viewbuilder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.drabelia.android.R;
import com.drabelia.android.model.CustomFieldBase;

public class HeaderCustomFieldViewBuilder {
    public static View build(CustomFieldBase cf, Context context, boolean createJob) {
        int layoutId = R.layout.custom_field_type_header;
        if (createJob) {
            layoutId = R.layout.custom_field_type_header_create_job;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with a null parent means the layout_ attributes on the XML root are not
        // applied until the view is added to a parent.
        View v = inflater.inflate(layoutId, null);
        TextView titleView = (TextView)v.findViewById(R.id.custom_field_section_header_text);
        // Both layouts must contain this text view id; if they did not, findViewById would return
        // null and setText would throw.
        titleView.setText(cf.getLabel());
        return v;
    }
}
