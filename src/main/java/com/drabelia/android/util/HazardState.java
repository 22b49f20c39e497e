/*
 * Computes the hazard messages and permission flags for one job; the static calculate method
 * returns a new HazardState with them. It combines hazard and required-signature completion, the
 * user's confirm_job permission with the job's confirmation state, and editability from
 * JobStateChecker. It also uses the job's completion and whether it is an incident. When hazards
 * are disabled on the job, only statusMessage and the completion and incident flags are set. The
 * other strings then stay null and the edit flags false.
 */
package com.drabelia.android.util;

import android.content.Context;

import com.drabelia.android.App;
import com.drabelia.android.R;
import com.drabelia.android.model.Hazard;
import com.drabelia.android.model.HazardSignature;
import com.drabelia.android.model.Job;
import com.drabelia.android.ui.jobcreator.JobTemplateType;

import java.util.Collection;

public class HazardState {

    public String statusMessage;
    public String nextStepMessage;
    public String acknowledgementText;

    public boolean canAddOrEditHazards;
    public boolean hazardsComplete;
    public boolean signaturesComplete;
    public boolean allHazardsComplete;
    public boolean canReportIncidents;
    public boolean canChangeAcknowledgementState;

    public static HazardState calculate(Context ctx, Job j) {
        HazardState state = new HazardState();

        boolean allHazardsComplete = allHazardsCompleted(j, j.hazards);
        boolean isJobEditable = JobStateChecker.jobIsEditable(j, App.permissions());
        // Passes when the user has no confirm_job permission or the job's confirmation is
        // accepted; any other value, such as pending, fails it.
        boolean confirmationCheck = (!App.permissions().contains("confirm_job")) || ("accepted".equals(j.confirmation));
        boolean hasNoHazards = j.hazards == null || j.hazards.isEmpty();
        boolean isCompleted = j.isCompleted();
        boolean isIncident = j.getJobType() == JobTemplateType.INCIDENT;

        // Incident reporting needs the confirmation check to pass and is refused on a job that is
        // itself an incident.
        state.canReportIncidents = confirmationCheck && !isIncident;
        state.allHazardsComplete = allHazardsComplete;
        state.signaturesComplete = signaturesComplete(j);
        state.hazardsComplete = hazardsComplete(j.hazards);

        if (j.enable_hazards) {
            state.acknowledgementText = ctx.getString(hasNoHazards
                    ? R.string.hs_ack_no_hazards
                    : R.string.hs_ack_hazards);

            // Example: all hazards and required signatures complete, not yet acknowledged,
            // confirmation passing and no hazards gives hs_no_hazards_status; with the
            // confirmation failing it gives hs_must_accept_job instead.
            if (allHazardsComplete) {
                if (j.hasAcknowledgedHazards) {
                    state.nextStepMessage = ctx.getString(R.string.hs_have_acknowledged);
                } else if (confirmationCheck) {
                    if (hasNoHazards) {
                        state.nextStepMessage = ctx.getString(R.string.hs_no_hazards_status);
                    } else {
                        state.nextStepMessage = ctx.getString(R.string.hs_ack_completed_check_after_review);
                    }
                } else {
                    state.nextStepMessage = ctx.getString(R.string.hs_must_accept_job);
                }
            } else {
                if (confirmationCheck) {
                    state.nextStepMessage = ctx.getString(R.string.hs_complete_hazards);
                } else {
                    state.nextStepMessage = ctx.getString(R.string.hs_must_accept_job);
                }
            }

            if (confirmationCheck) {
                // A job that isn't editable (canceled, pending, with an auto-decline period or a
                // completed quote) shows the completed-quote text; otherwise statusMessage stays
                // null because there is nothing to warn about.
                if (!isJobEditable) {
                    state.statusMessage = ctx.getString(R.string.no_changes_because_is_completed_quote);
                } else {
                    state.statusMessage = null;
                }
            } else {
                state.statusMessage = ctx.getString(R.string.hs_must_accept_job);
            }

            // Acknowledgement can be toggled only once everything is complete. Adding or editing
            // also needs an editable job. A completed job blocks both.
            state.canChangeAcknowledgementState = allHazardsComplete && confirmationCheck && !isCompleted;
            state.canAddOrEditHazards = confirmationCheck && isJobEditable && !isCompleted;
        } else {
            if (confirmationCheck) {
                state.statusMessage = ctx.getString(isIncident
                    ? R.string.hazards_disabled_no_reporting_incident
                    : R.string.hs_hazards_disabled);
            } else {
                state.statusMessage = ctx.getString(R.string.hs_hazards_disabled_must_accept);
            }
        }

        return state;
    }

    private static boolean allHazardsCompleted(Job j, Collection<Hazard> allHazards) {
        return hazardsComplete(allHazards) && signaturesComplete(j);
    }

    /**
     * An empty collection counts as complete.
     */
    private static boolean hazardsComplete(Collection<Hazard> allHazards) {
        for (Hazard h : allHazards) {
            if (!h.isComplete()) {
                return false;
            }
        }
        return true;
    }

    private static boolean signaturesComplete(Job j) {
        for (HazardSignature s : j.hazard_signatures) {
            // Only required signatures count: an incomplete signature with no permission or any
            // other permission value does not block completion.
            if (s.incomplete() && s.permission != null && s.permission.equals("required")) {
                return false;
            }
        }
        return true;
    }



}
