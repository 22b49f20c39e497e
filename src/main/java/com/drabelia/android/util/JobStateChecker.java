package com.drabelia.android.util;

import android.content.Context;
import android.content.res.Resources;

import com.drabelia.android.App;
import com.drabelia.android.R;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.Step;

import java.util.ArrayList;
import java.util.Set;

public class JobStateChecker {

    /**
     * Helper method to determine whether the current user is allowed to modify a job at all.
     */
    public static boolean jobIsEditable(Job j, Set<String> perms) {
        if (j == null) {
            return false;
        }
        // first, if confirmations enabled...
        if (perms.contains("confirm_job")) {
            // ...can't be editable if it's pending acceptance or has an auto-decline period
            if (j.auto_decline_period != null || "pending".equals(j.confirmation)) {
                return false;
            }
        }
        // ...can't be editable if it's already canceled.
        if (j.is_canceled) {
            return false;
        }
        if (isCompletedQuote(j)) {
            return false;
        }
        return true;
    }

    /** Helper for determining if a job is a quote that has been completed. */
    public static boolean isCompletedQuote(Job j) {
        return (j.isCompleted() && j.is_quote);
    }

    /**
     * Needs edit_job and an unstarted job, and then either confirmations are off or the job is
     * accepted.
     */
    public static boolean workerCanRescheduleJob(Set<String> perms, Job j) {
        boolean canEdit = perms.contains("edit_job");
        boolean isStarted = j.isStarted();
        boolean job_confirmations_enabled = perms.contains("confirm_job");
        boolean job_confirmation_accepted = "accepted".equals(j.confirmation);

        return canEdit && !isStarted && ((job_confirmations_enabled && job_confirmation_accepted)
                || !job_confirmations_enabled);
    }

    /** Helpers for determining what's allowed to be uncompleted. */
    public static boolean stepCanBeUncompleted(Job j, int indexStartingAtZero) {
        if (isCompletedQuote(j)) {
            return false;
        }
        if (j.is_paused) {
            return false;
        }
        if (!App.prefs().isOnShift()) {
            return false;
        }

        // a step can only be uncompleted if it's the last step or the following step isn't completed.
        ArrayList<Step> steps = new ArrayList<>(j.steps);
        // The index must lie between 0 and size - 1; for any step but the last, the next step is
        // read. The copy keeps the iteration order of j.steps.
        return steps.size() - 1 == indexStartingAtZero || !steps.get(1 + indexStartingAtZero).isCompleted();
    }

    /**
     * Returns null when none of the job-level blockers apply, including when only the step order
     * prevents uncompleting.
     */
    public static String getUncompleteReason(Job j, int indexStartingAtZero, Context context) {
        Resources res = context.getResources();
        if (isCompletedQuote(j)) {
            return res.getString(R.string.uncomplete_reason_quote_already_completed);
        }
        if (j.is_paused) {
            return res.getString(R.string.uncomplete_reason_job_paused);
        }
        if (!App.prefs().isOnShift()) {
            return res.getString(R.string.uncomplete_reason_off_shift);
        }
        return null;
    }

}
