/*
 * Shows a job's hazard status message and an incident-report button, both taken from
 * HazardState.calculate on the job that the hosting activity supplies. The host activity must
 * implement TabbedJobParent. Data is loaded when the view is created, again when the parent
 * signals a reload, and after any accept or decline result. Tapping the button opens the incident
 * template picker. The picker's selection callback starts CreateJobActivity with the chosen type
 * and start date, linking the new job to the job id held in this fragment's arguments.
 */
package com.drabelia.android.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.drabelia.android.R;
import com.drabelia.android.model.Job;
import com.drabelia.android.ui.jobcreator.CreateJobActivity;
import com.drabelia.android.ui.jobcreator.JobTemplateType;
import com.drabelia.android.ui.jobcreator.SelectTemplateDialogFragment;
import com.drabelia.android.ui.jobdetail.TabbedJobChild;
import com.drabelia.android.ui.jobdetail.TabbedJobParent;
import com.drabelia.android.util.Arguments;
import com.drabelia.android.util.HazardState;
import com.drabelia.android.util.PrefsHelper;

import java.util.Date;

public class HazardsDisabledFragment extends BaseFragment implements TabbedJobChild, SelectTemplateDialogFragment.TemplateSelectionListener {

  /**
   * Tag under which the incident template picker is shown in the child fragment manager; it has
   * the same value as the tag in HazardsFragment.
   */
  private static final String TAG_SELECT_INCIDENT_TEMPLATE = "HazardsFragment.SelectIncidentTemplate";

  @BindView(R.id.hs_status) TextView hazardStatus;
  @BindView(R.id.hs_button_report_incident) Button reportIncidentButton;

  private PrefsHelper prefsHelper;

  @Override
  public void onTabSelected() {
    // nothing to do here
  }

  @Override
  public void onTabDeselected() {
    // nothing to do here
  }

  @Override
  public void onDataReloaded() {
    loadAndDisplayData();
  }

  @Override
  public void onAcceptDeclineResult(final boolean accepted, Exception error, final Long jobId) {
    // Reloads whatever the outcome: accepted, error and jobId are not inspected.
    loadAndDisplayData();
  }

  /**
   * Loads any data necessary for the view: the status message and whether incidents can be
   * reported, both calculated from job data.
   */
  public void loadAndDisplayData() {
    // Returns without touching the views when the fragment is detached or the parent has no job
    // yet; the cast throws ClassCastException if the host does not implement TabbedJobParent.
    FragmentActivity activity = getActivity();
    if (activity == null) return;
    Job job = ((TabbedJobParent) activity).getJob();
    if (job == null) return;

    HazardState hazardState = HazardState.calculate(getContext(), job);
    hazardStatus.setText(hazardState.statusMessage);
    reportIncidentButton.setEnabled(hazardState.canReportIncidents);
  }

  public static HazardsDisabledFragment newInstance(long jobId) {
    Bundle arguments = new Bundle();
    // The job id goes into the arguments bundle so that it survives fragment recreation;
    // onTemplateSelected reads it back with Arguments.getJobId.
    Arguments.putJobIds(arguments, jobId);
    HazardsDisabledFragment fragment = new HazardsDisabledFragment();
    fragment.setArguments(arguments);
    return fragment;
  }

  @Override
  @Nullable
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_hazards_disabled, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Views must be bound before loadAndDisplayData, which writes to hazardStatus and
    // reportIncidentButton.
    ButterKnife.bind(this, view);
    loadAndDisplayData();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    prefsHelper = new PrefsHelper(getActivity());
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @OnClick(R.id.hs_button_report_incident)
  public void onReportIncidentClicked() {
    // The current time is passed as the start date for the incident template picker.
    SelectTemplateDialogFragment.getInstance(
        JobTemplateType.INCIDENT,
        new Date()
    ).show(getChildFragmentManager(), TAG_SELECT_INCIDENT_TEMPLATE);
  }

  /**
   * The jobId from the picker is passed on, and this fragment's own job id from its arguments goes
   * in as the final parameter, linking the incident to the viewed job.
   */
  @Override
  public void onTemplateSelected(long jobId, int newJobType, Date newJobStartDate) {
    // we are reporting an incident related to the job we're already viewing
    getActivity().startActivity(
        CreateJobActivity.getLaunchIntent(getActivity(), newJobType, jobId, newJobStartDate,
            Arguments.getJobId(getArguments())));
  }
}
