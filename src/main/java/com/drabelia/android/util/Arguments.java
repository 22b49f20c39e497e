/*
 * Writes job identifiers and a quote flag into Intent extras or Bundles under fixed keys, and
 * reads them back, so sender and receiver agree on names. The id and display id are written
 * together or the id alone, and the readers take a Bundle, with the Intent versions unwrapping
 * getExtras().
 */
package com.drabelia.android.util;

import android.content.Intent;
import android.os.Bundle;

import com.drabelia.android.model.Job;

public class Arguments {

    private static final String ARGUMENT_JOB_ID = "com.drabelia.android.JOB_ID";
    private static final String ARGUMENT_JOB_DISPLAY_ID = "com.drabelia.android.JOB_DISPLAY_ID";
    private static final String ARGUMENT_JOB_IS_QUOTE = "com.drabelia.android.JOB_IS_QUOTE";

    /**
     * job must be non-null; its _id and display_id are both copied.
     */
    public static void putJobIds( Intent intent, Job job ) {
        intent.putExtra(ARGUMENT_JOB_ID, job._id);
        intent.putExtra(ARGUMENT_JOB_DISPLAY_ID, job.display_id);
    }

    public static void putJobIds( Bundle extras, Job job ) {
        extras.putLong(ARGUMENT_JOB_ID, job._id);
        extras.putString(ARGUMENT_JOB_DISPLAY_ID, job.display_id);
    }

    public static void putJobIds( Intent intent, long jobId, String jobDisplayId ) {
        intent.putExtra(ARGUMENT_JOB_ID, jobId);
        intent.putExtra(ARGUMENT_JOB_DISPLAY_ID, jobDisplayId);
    }

    public static void putJobIds( Bundle extras, long jobId, String jobDisplayId ) {
        extras.putLong(ARGUMENT_JOB_ID, jobId);
        extras.putString(ARGUMENT_JOB_DISPLAY_ID, jobDisplayId);
    }

    public static long getJobId( Intent intent ) {

        // An Intent without extras gives a null Bundle, so this throws "Invalid bundle".
        return getJobId(intent.getExtras());
    }

    public static long getJobId( Bundle extras ) {

        if (extras == null)
            throw new IllegalStateException("Invalid bundle");

        // -1 marks a missing id, so an id of -1 stored explicitly is rejected too.
        long jobId = extras.getLong(ARGUMENT_JOB_ID, -1);
        if ( jobId == -1)
            throw new IllegalStateException("Invalid job id");

        return jobId;
    }

    public static String getJobDisplayId( Intent intent ) {

        return getJobDisplayId(intent.getExtras());
    }

    /**
     * Returns "" rather than null when the Bundle or the key is missing.
     */
    public static String getJobDisplayId( Bundle extras ) {

        if (extras == null)
            return "";

        return extras.getString(ARGUMENT_JOB_DISPLAY_ID, "");
    }


    /**
     * Writes only the id, so getJobDisplayId will then return "".
     */
    public static void putJobIds( Bundle extras, long jobId ) {
        extras.putLong(ARGUMENT_JOB_ID, jobId);
    }

    public static void putJobIds( Intent intent, long jobId ) {
        intent.putExtra(ARGUMENT_JOB_ID, jobId);
    }

    public static void putJobIsQuote( Intent intent, boolean jobIsQuote ) {
        intent.putExtra(ARGUMENT_JOB_IS_QUOTE, jobIsQuote);
    }

    public static void putJobIsQuote( Bundle extras, boolean jobIsQuote ) {
        extras.putBoolean(ARGUMENT_JOB_IS_QUOTE, jobIsQuote);
    }

    /**
     * Defaults to false when the key is absent; extras must be non-null.
     */
    public static boolean isJobQuote( Bundle extras ) {
        return extras.getBoolean(ARGUMENT_JOB_IS_QUOTE, false);
    }




}
