package com.drabelia.android.ui.adapter;

import android.content.Context;

/**
 * Display text for a job's labels (label_1 to label_3), which the server composes from the job's
 * fields as the account has configured them.
 */
public class JobLabelFormatter {

    /**
     * The label as the server sent it, without surrounding whitespace. A missing label gives "",
     * so callers can hide an empty line and never show "null".
     */
    public static String format(String label, Context context) {
        if (label == null) {
            return "";
        }
        return label.trim();
    }
}
