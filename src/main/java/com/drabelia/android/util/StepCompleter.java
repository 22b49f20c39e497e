package com.drabelia.android.util;

import android.app.Activity;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.Step;
import com.drabelia.android.model.StepCompletion;
import com.drabelia.android.service.GeolocateUpdatesService;
import com.drabelia.android.ui.HazardsFragment;
import com.drabelia.android.ui.events.JobUpdatedEvent;
import com.drabelia.android.ui.events.ScrollToRequiredFieldEvent;
import com.drabelia.android.ui.jobdetail.TabbedJobParent;

import java.sql.SQLException;

/**
 * Completes a job's steps in order, the same way a step is un-completed in JobStepsFragment: the
 * step row gets its completed_at, a StepCompletion is queued, and GeolocateUpdatesService stamps
 * the location on it and sends it (PUT complete_step).
 */
public class StepCompleter {

    private static final String TAG = "StepCompleter";

    /**
     * Completes the job's first uncompleted step. The step is refused when the job can't be
     * changed (canceled, awaiting acceptance, a completed quote), when it asks for the hazards to
     * be confirmed first and they are not, or when it is the last step and a required custom field
     * is still empty. A refusal is shown on the view (or on the matching tab) and gives false; the
     * job and the database are then unchanged.
     *
     * @return true when the step was completed and its update queued
     */
    public static boolean completeNextStep(Job job, Activity activity, View view) {
        Step step = job.getFirstUncompletedStep();
        if (step == null) {
            return false;
        }

        if (!JobStateChecker.jobIsEditable(job, App.permissions())) {
            int reason;
            if (job.is_canceled) {
                reason = R.string.cant_do_shit_to_canceled_job;
            } else if (JobStateChecker.isCompletedQuote(job)) {
                reason = R.string.no_changes_because_is_completed_quote;
            } else {
                reason = R.string.hs_must_accept_job;
            }
            Snackbar.make(view, reason, Snackbar.LENGTH_LONG).show();
            return false;
        }

        if (step.hazardsConfirmation && job.enable_hazards && !hazardsConfirmed(job, activity)) {
            // The Health & Safety tab shows the step error when it is next selected.
            HazardsFragment.didStepFail = true;
            Snackbar.make(view, R.string.step_error_hazards_not_complete, Snackbar.LENGTH_LONG).show();
            if (activity instanceof TabbedJobParent) {
                ((TabbedJobParent) activity).switchTab(TabbedJobParent.TAB_HAZARDS);
            }
            return false;
        }

        if (job.getRemainingSteps() == 1 && !job.requiredCustomFieldsHaveBeenCompleted(new CustomFieldFileManager())) {
            if (activity instanceof TabbedJobParent) {
                ((TabbedJobParent) activity).switchTab(TabbedJobParent.TAB_FIELDS);
            }
            App.bus().post(new ScrollToRequiredFieldEvent());
            return false;
        }

        StepCompletion completion = new StepCompletion(step, StepCompletion.ACTION_COMPLETE);
        step.completed_at = completion.completed_at;
        try {
            Daos.get(Step.class).update(step);
            Daos.get(StepCompletion.class).create(completion);
        } catch (SQLException e) {
            ConditionalLog.e(TAG, "Unable to complete step", e);
            step.completed_at = null;
            try {
                Daos.get(Step.class).update(step);
            } catch (SQLException e2) {
                ConditionalLog.e(TAG, "Unable to restore step", e2);
            }
            return false;
        }
        ConditionalLog.i(TAG, "Completed step %d (%s) of job %d", step.remote_id, step.name, job._id);

        App.bus().post(new JobUpdatedEvent(job));
        GeolocateUpdatesService.startGeolocationAndUpdateJob(activity);
        return true;
    }

    /**
     * Every hazard and required signature is complete and, where no signature stands for it, the
     * hazards have been acknowledged.
     */
    private static boolean hazardsConfirmed(Job job, Activity activity) {
        if (!HazardState.calculate(activity, job).allHazardsComplete) {
            return false;
        }
        return !job.needsManualHazardAcknowledgement() || job.hasAcknowledgedHazards;
    }
}
