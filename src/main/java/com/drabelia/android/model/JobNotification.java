/*
 * Captures the display fields of a Job so they can be shown as a notification and compared with
 * earlier captures. The constructor copies the id, display id, three labels and update time.
 * toSpannedText runs label1 and label2 through JobLabelFormatter and turns the result into styled
 * text.
 */
package com.drabelia.android.model;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.drabelia.android.ui.adapter.JobLabelFormatter;

import java.util.Date;

public class JobNotification {
    public long id;
    public String display_id;
    public String label1;
    public String label2;
    public String label3;
    public Date updated_at;


    public Spanned toSpannedText(Context context) {
        // Builds HTML such as "<b>A</b> B (D-12)", with label1 in bold and display_id in
        // parentheses; label3 is not shown.
        return Html.fromHtml(String.format("<b>%s</b> %s (%s)", JobLabelFormatter.format(label1,context), JobLabelFormatter.format(label2,context), display_id));
    }


    public JobNotification(Job job) {
        updated_at = job.updated_at;
        id = job._id;
        display_id = job.display_id;
        label1 = job.label_1;
        label2 = job.label_2;
        label3 = job.label_3;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof JobNotification) {
            JobNotification jn = (JobNotification) other;
            // Two captures match when their display ids are equal (TextUtils.equals treats two
            // nulls as equal) and their update times agree to the millisecond, so a newer update
            // of the same job compares as different.
            return TextUtils.equals(display_id, jn.display_id) && updated_at.getTime() == jn.updated_at.getTime();
        }
        return super.equals(other);
    }

    @Override
    public String toString() {
        return String.format("%s - %s (%s) (%s)", label1, label2, display_id, updated_at);
    }



}
