/*
 * Lists and edits the hazards and hazard signatures of the job held by the hosting TabbedJobParent
 * activity. loadAndDisplayData refreshes that job and its signatures from the database and feeds
 * them to a HazardListAdapter. When hazards are incomplete it shows the signature controls and
 * prompt; once they are complete it shows the acknowledgement checkbox instead, and it enables
 * buttons from HazardState. Child dialogs for choosing templates and editing hazards or signatures
 * call back into the listener methods. Those methods write local rows plus queued update records,
 * start GeolocateUpdatesService and ask the parent to reload, which returns here through
 * onDataReloaded. The static didStepFail flag is consumed by refreshMessage when the tab is
 * selected.
 */
package com.drabelia.android.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.otto.Subscribe;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.CustomFieldDao;
import com.drabelia.android.db.dao.HazardDao;
import com.drabelia.android.db.dao.HazardFieldDao;
import com.drabelia.android.db.dao.HazardSignatureDao;
import com.drabelia.android.db.dao.JobDao;
import com.drabelia.android.model.CustomField;
import com.drabelia.android.model.Hazard;
import com.drabelia.android.model.HazardField;
import com.drabelia.android.model.HazardSignature;
import com.drabelia.android.model.HazardSignatureUpdate;
import com.drabelia.android.model.HazardUpdate;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.JobUpdate;
import com.drabelia.android.service.GeolocateUpdatesService;
import com.drabelia.android.ui.adapter.HazardListAdapter;
import com.drabelia.android.ui.events.SyncFinishedEvent;
import com.drabelia.android.ui.jobcreator.CreateJobActivity;
import com.drabelia.android.ui.jobcreator.JobTemplateType;
import com.drabelia.android.ui.jobcreator.SelectTemplateDialogFragment;
import com.drabelia.android.ui.jobdetail.TabbedJobChild;
import com.drabelia.android.ui.jobdetail.TabbedJobParent;
import com.drabelia.android.ui.osh.EditHazardFragment;
import com.drabelia.android.ui.osh.EditHazardSignatureFragment;
import com.drabelia.android.ui.osh.SelectHazardTemplateDialogFragment;
import com.drabelia.android.util.Arguments;
import com.drabelia.android.util.HazardState;
import com.drabelia.android.util.JobStateChecker;
import com.drabelia.android.util.PrefsHelper;

import java.sql.SQLException;
import java.util.Date;

public class HazardsFragment extends BaseFragment implements TabbedJobChild,
    SelectHazardTemplateDialogFragment.TemplateSelectionListener,
    EditHazardFragment.Listener,
    EditHazardSignatureFragment.Listener,
    SelectTemplateDialogFragment.TemplateSelectionListener {

  /**
   * Log tag for ConditionalLog output.
   */
  private static final String TAG = "HazardsFragment";
  private static final String TAG_SELECT_INCIDENT_TEMPLATE = "HazardsFragment.SelectIncidentTemplate";
  /**
   * Dialog tags: the hazard template, hazard editor and signature editor tags are looked up again
   * in onResume to reattach listeners.
   */
  private static final String TAG_SELECT_HAZARD_TEMPLATE = "HazardsFragment.SelectHazardTemplate";
  private static final String TAG_HAZARD_EDITOR = "HazardsFragment.HazardEditor";
  @BindView(R.id.hs_button_report_incident)
  Button reportIncidentButton;
  @BindView(R.id.hs_hazards)
  public LinearLayout ackControls;
  @BindView(R.id.hs_add_button)
  Button addHazardButton;
  @BindView(R.id.hs_status)
  TextView hazardStatus;
  @BindView(R.id.hs_items_list)
  ListView hazardsList;
  @BindView(R.id.hs_ack)
  CheckBox hazardsAck;
  @BindView(R.id.hs_layout)
  public View layout;
  @BindView(R.id.hs_needs_ack)
  public LinearLayout needsAck;
  @BindView(R.id.hs_needs_ack_message)
  TextView needsAckMessage;
  @BindView(R.id.hs_sig_controls)
  public LinearLayout sigControls;

  /**
   * Job being shown. It is replaced from the parent on each loadAndDisplayData and read by the
   * click listeners and dialog callbacks.
   */
  private Job activeJob;
  private PrefsHelper prefsHelper;

  private static final String TAG_HAZARD_SIGNATURE_EDITOR = "HazardsFragment.HazardSignatureEditor";

  /**
   * Static, so the flag is shared by every instance; refreshMessage clears it after showing the
   * error once.
   */
  public static boolean didStepFail;

  @Override
  public void onTabSelected() {
    ((HazardListAdapter) hazardsList.getAdapter()).updateAddSignatureButton(activeJob);
    refreshMessage();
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
  public void onAcceptDeclineResult(boolean accepted, Exception error, final Long jobId) {
    // Reloads only for this fragment's job and only after a successful accept; the reload is
    // posted to the UI thread because it updates views.
    if (jobId.equals(activeJob._id) && accepted && error == null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          loadAndDisplayData();
        }
      });
    }
  }

  public static HazardsFragment newInstance(long jobId) {
    Bundle arguments = new Bundle();
    // The job id stored here is read back in onHazardEdited when building a HazardUpdate.
    Arguments.putJobIds(arguments, jobId);
    HazardsFragment fragment = new HazardsFragment();
    fragment.setArguments(arguments);
    return fragment;
  }

  @Override
  @Nullable
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_hazards, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Views must be bound before loadAndDisplayData touches them.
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
    // Dialogs still in the child fragment manager, for example after recreation, get this fragment
    // set as their listener again. Listeners are otherwise only set when a dialog is first
    // created.
    SelectHazardTemplateDialogFragment fragment = (SelectHazardTemplateDialogFragment) getChildFragmentManager().findFragmentByTag(TAG_SELECT_HAZARD_TEMPLATE);
    if (fragment != null) {
      fragment.setListener(HazardsFragment.this);
    }

    EditHazardFragment fragment2 = (EditHazardFragment) getChildFragmentManager().findFragmentByTag(TAG_HAZARD_EDITOR);
    if (fragment2 != null) {
      fragment2.setListener(HazardsFragment.this);
    }

    EditHazardSignatureFragment fragment3 = (EditHazardSignatureFragment) getChildFragmentManager()
        .findFragmentByTag(TAG_HAZARD_SIGNATURE_EDITOR);
    if (fragment3 != null) {
      fragment3.setListener(HazardsFragment.this);
    }

    hazardsList.refreshDrawableState();
  }

  /**
   * Loads any data necessary for the view. This is:
   * <ol>
   * <li>Hazard list</li>
   * </ol>
   */
  public void loadAndDisplayData() {
    if (getContext() == null) return;
    FragmentActivity activity = getActivity();
    if (activity != null) {
      // When the activity is null, activeJob keeps the job from the previous load.
      activeJob = ((TabbedJobParent) activity).getJob();
    }
    JobDao jobDao = (JobDao) Daos.get(Job.class);
    try {
      // Pulls the latest stored state into the job; an SQLException leaves the in-memory job
      // unchanged.
      jobDao.refresh(activeJob);
    } catch (SQLException e) {
    }
    // With no job, the list is emptied and no other view is touched.
    if (activeJob == null) {
      hazardsList.setAdapter(null);
      hazardsList.setEnabled(true);
      return;
    }

    // hazardsComplete refreshes the job again and returns HazardState.allHazardsComplete.
    final boolean hazardsComplete = hazardsComplete();

    // Complete hazards show the acknowledgement checkbox; otherwise the signature controls and the
    // prompt appear, and the prompt becomes tappable.
    if (hazardsComplete) {
      sigControls.setVisibility(View.GONE);
      ackControls.setVisibility(View.VISIBLE);
      needsAck.setVisibility(View.GONE);
    } else {
      sigControls.setVisibility(View.VISIBLE);
      ackControls.setVisibility(View.GONE);
      needsAck.setVisibility(View.VISIBLE);
      needsAckMessage.setText(R.string.hazard_signature_ack_body);
      needsAck.setOnClickListener(null);
      needsAck.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // open the first incomplete signature, otherwise the incomplete hazards
          HazardState hazardState = HazardState.calculate(getContext(), activeJob);
          // Signatures take priority. The tap simulates a click on the first incomplete signature
          // row, or else on the first incomplete hazard that has a local _id. The click goes
          // through the list's item click listener, so nothing opens when that listener is null.
          if (!hazardState.signaturesComplete) {
            for (HazardSignature sig : activeJob.hazard_signatures) {
              if (sig.incomplete()) {
                HazardListAdapter adapter = (HazardListAdapter) hazardsList.getAdapter();
                int index = adapter.findSignaturePositionFromUUID(sig.uuid);
                // The row view is found by its uuid tag.
                hazardsList.performItemClick(hazardsList.findViewWithTag(sig.uuid), index, sig.id);
                break;
              }
            }
          } else if (!hazardState.hazardsComplete) {
            for (Hazard haz : activeJob.hazards) {
              if (!haz.isComplete()) {
                HazardListAdapter adapter = (HazardListAdapter) hazardsList.getAdapter();
                int index = adapter.findHazardPositionFromUUID(haz.uuid);
                // Hazards without a local _id are skipped so the search moves on to the next
                // incomplete hazard.
                if (haz._id == null) continue;
                hazardsList.performItemClick(hazardsList.findViewWithTag(haz.uuid), index, haz._id);
                break;
              }
            }
          }
        }
      });
    }

    // always refresh signatures from the database
    for (HazardSignature signature : activeJob.hazard_signatures) {
      // Each signature is refreshed on its own; a failure is logged and the loop continues with
      // the next one.
      try {
        HazardSignatureDao hazardSignaturesDao = (HazardSignatureDao) Daos.getStringId(HazardSignature.class);
        hazardSignaturesDao.refresh(signature);
      } catch (SQLException e) {
        ConditionalLog.i(TAG, "Error refreshing DAO for hazard signature %s", e);
      }
    }
    // The first load creates the adapter; later loads pass the new lists and job to the existing
    // adapter.
    if (hazardsList.getAdapter() == null) {
      hazardsList.setAdapter(
          new HazardListAdapter(getContext(), this, activeJob.hazards, activeJob.hazard_signatures, activeJob));
    } else {
      ((HazardListAdapter) hazardsList.getAdapter())
          .refresh(activeJob.hazards, activeJob.hazard_signatures, activeJob);
    }
    HazardState hazardState = HazardState.calculate(getContext(), activeJob);
    // Rows can be opened only when HazardState allows adding or editing; otherwise the click
    // listener is removed.
    if (hazardState.canAddOrEditHazards) {
      hazardsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // An exact class match opens the hazard editor by uuid; signature rows open the
          // signature editor, and any other row type is ignored.
          if (parent.getAdapter().getItem(position).getClass() == Hazard.class) {
            EditHazardFragment editHazardFragment = EditHazardFragment.newInstance(((Hazard) parent.getAdapter().getItem(position)).uuid, activeJob._id);
            editHazardFragment.setListener(HazardsFragment.this);
            editHazardFragment.show(getChildFragmentManager(), TAG_HAZARD_EDITOR);
          } else {
            Object item = parent.getAdapter().getItem(position);
            if (item instanceof HazardSignature) {
              EditHazardSignatureFragment fragment = EditHazardSignatureFragment.newInstance(((HazardSignature) item).uuid);
              fragment.setListener(HazardsFragment.this);
              fragment.show(getChildFragmentManager(), TAG_HAZARD_SIGNATURE_EDITOR);
            }
          }
        }
      });
    } else {
      hazardsList.setOnItemClickListener(null);
    }

    if (JobStateChecker.jobIsEditable(activeJob, prefsHelper.getUserPermissions())) {
      hazardStatus.setVisibility(View.GONE);
    } else {
      hazardStatus.setVisibility(View.VISIBLE);
    }
    // The add button, report button and acknowledgement checkbox all follow the freshly calculated
    // HazardState.
    addHazardButton.setEnabled(hazardState.canAddOrEditHazards);
    reportIncidentButton.setEnabled(hazardState.canReportIncidents);
    hazardsAck.setEnabled(hazardState.canAddOrEditHazards);
    // The listener from the previous load is detached first, so setting the stored flag here does
    // not record a new acknowledgement.
    hazardsAck.setOnCheckedChangeListener(null);
    hazardsAck.setChecked(activeJob.hasAcknowledgedHazards);
    hazardsAck.setText(hazardState.acknowledgementText);
    // The final visibility of the status line is decided here: it is hidden whenever HazardState
    // has no message, whatever was set just above.
    hazardStatus.setVisibility(hazardState.statusMessage != null ? View.VISIBLE : View.GONE);
    hazardStatus.setText(hazardState.statusMessage);
    // On a user toggle, the flag is saved on the job row and a JobUpdate keyed by the job's _id is
    // queued. The update service then starts and the parent is told to reload, which reinstalls
    // this listener.
    hazardsAck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // set that we have acknowledged the hazards
        activeJob.hasAcknowledgedHazards = isChecked;
        JobUpdate jobUpdate = new JobUpdate();
        jobUpdate.remote_id = activeJob._id;
        jobUpdate.has_acknowledged_hazards = isChecked;
        try {
          // An SQLException here is printed, and the update service and reload still run.
          Daos.get(Job.class).update(activeJob);
          Daos.get(JobUpdate.class).create(jobUpdate);
        } catch (SQLException e) {
          e.printStackTrace();
        }
        // tell everyone about the new job update
        GeolocateUpdatesService.startGeolocationAndUpdateJob(getContext());
        ((TabbedJobParent) getActivity()).notifyDataShouldReload();
      }
    });
  }

  /**
   * Opens the signature with the given uuid through a simulated row click; nothing happens if the
   * job has no signature with that uuid.
   */
  public void selectNewlyCreatedSignature(String sigUuid) {
    for (HazardSignature sig : activeJob.hazard_signatures) {
      if (sig.uuid.equals(sigUuid)) {
        HazardListAdapter adapter = (HazardListAdapter) hazardsList.getAdapter();
        int index = adapter.findSignaturePositionFromUUID(sig.uuid);
        hazardsList.performItemClick(hazardsList.findViewWithTag(sig.uuid), index, sig.id);
        break;
      }
    }
  }

  public boolean hazardsComplete() {
    JobDao jobDao = (JobDao) Daos.get(Job.class);
    try {
      // The job is refreshed before calculating so that the result reflects stored data; a failure
      // keeps the in-memory values.
      jobDao.refresh(activeJob);
    } catch (SQLException e) {
    }
    final HazardState hazardState = HazardState.calculate(getContext(), activeJob);
    return hazardState.allHazardsComplete;
  }

  @Subscribe
  public void onSyncFinishedEvent(SyncFinishedEvent event) {
    // Otto delivers each posted SyncFinishedEvent here; the reload runs on the UI thread because
    // it updates views.
    if (event != null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          loadAndDisplayData();
        }
      });
    }
  }

  public void refreshMessage() {
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Shows the step error once. For example, with didStepFail true, the first tab selection
        // shows step_error_hazards_not_complete and clears the flag, and later selections change
        // nothing.
        if (didStepFail) {
          didStepFail = false;
          sigControls.setVisibility(View.VISIBLE);
          needsAck.setVisibility(View.VISIBLE);
          needsAckMessage.setText(R.string.step_error_hazards_not_complete);
        }
      }
    });
  }

  /**
   * Opens the template picker for reporting an incident.
   */
  @OnClick(R.id.hs_button_report_incident)
  public void onReportIncidentClicked() {
    // The current time is used as the incident's start date in the template picker.
    SelectTemplateDialogFragment.getInstance(
        JobTemplateType.INCIDENT,
        new Date()
    ).show(getChildFragmentManager(), TAG_SELECT_INCIDENT_TEMPLATE);
  }

  @OnClick(R.id.hs_add_button)
  public void showHazardTypeDialog() {
    // The listener is set here for a fresh dialog; onResume sets it again if the dialog is
    // recreated.
    SelectHazardTemplateDialogFragment fragment = SelectHazardTemplateDialogFragment.newInstance();
    fragment.setListener(this);
    fragment.show(getChildFragmentManager(), TAG_SELECT_HAZARD_TEMPLATE);
  }

  @Override
  public void onTemplateSelected(String fileName) {
    // Opens the hazard editor for a new hazard built from the chosen template file, tied to the
    // current job.
    EditHazardFragment editHazardFragment = EditHazardFragment.newInstance(fileName, activeJob._id);
    editHazardFragment.setListener(HazardsFragment.this);
    editHazardFragment.show(getChildFragmentManager(), TAG_HAZARD_EDITOR);
  }

  @Override
  public void onHazardEdited(Hazard hazard, boolean created) {
    ConditionalLog.i(TAG, "Hazard created: %b. Value: %s", created, hazard);
    // find the previous version of this hazard, if the job already has one
    Hazard oldWorkStep = null;
    for (Hazard currentHaz : activeJob.hazards) {
      if (currentHaz.uuid.equals(hazard.uuid)) {
        oldWorkStep = currentHaz;
        break;
      }
    }
    if (created) {
      // new hazard
      hazard.job = activeJob;
    }

    CustomFieldDao customFieldDao = (CustomFieldDao) Daos.get(CustomField.class);
    HazardFieldDao hazardFieldDao = (HazardFieldDao) Daos.getStringId(HazardField.class);
    HazardDao hazardDao = (HazardDao) Daos.getStringId(Hazard.class);
    HazardUpdate hazardUpdate =
        HazardUpdate.build(hazard, Arguments.getJobId(getArguments()), created, oldWorkStep);
    // When no update can be built, nothing is written and no reload is requested.
    if (hazardUpdate == null) return;
    // Write order: the update record first, then fields, custom fields and the hazard itself. An
    // SQLException stops the remaining writes, but the update service and reload still run.
    try {
      hazardUpdate.write();
      for (HazardField field : hazard.fields) {
        hazardFieldDao.createOrUpdate(field);
      }
      for (CustomField field : hazard.customFields) {
        customFieldDao.createOrUpdate(field);
      }
      hazardDao.createOrUpdate(hazard);
    } catch (SQLException e) {
      e.printStackTrace();
    }
    GeolocateUpdatesService.startGeolocationAndUpdateJob(getActivity());
    ((TabbedJobParent) getActivity()).notifyDataShouldReload();
  }

  @Override
  public void onHazardDeleted(Hazard hazard) {
    try {
      // A delete update is queued only when deleteFor returns one; the hazard's fields are removed
      // before the hazard, and the reload happens even if a delete fails.
      HazardUpdate deleteUpdate = HazardUpdate.deleteFor(hazard);
      if (deleteUpdate != null) {
        Daos.get(HazardUpdate.class).create(deleteUpdate);
      }
      Daos.getStringId(HazardField.class).delete(hazard.fields);
      Daos.getStringId(Hazard.class).delete(hazard);
    } catch (SQLException e) {
      e.printStackTrace();
    }
    ((TabbedJobParent) getActivity()).notifyDataShouldReload();
  }

  @Override
  public void onHazardSignatureEdited(HazardSignature hazardSignature, boolean created) {
    ConditionalLog.i(TAG, "Fuck yeah");
    // All steps share one try, so an SQLException skips the send and the reload; signatures use
    // startGeolocationAndSend rather than startGeolocationAndUpdateJob.
    try {
      Daos.get(HazardSignature.class).update(hazardSignature);
      HazardSignatureUpdate hazardSignatureUpdate = HazardSignatureUpdate.build(hazardSignature);
      Daos.get(HazardSignatureUpdate.class).create(hazardSignatureUpdate);
      GeolocateUpdatesService.startGeolocationAndSend(getActivity());
      ((TabbedJobParent) getActivity()).notifyDataShouldReload();
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onHazardSignatureDeleted(HazardSignature signature) {
    try {
      // The row is deleted first, then a delete update is built from the same object; the reload
      // happens only when both succeed.
      Daos.get(HazardSignature.class).delete(signature);
      HazardSignatureUpdate jobUpdate = HazardSignatureUpdate.deleteFor(signature);
      if (jobUpdate != null) Daos.get(HazardSignatureUpdate.class).create(jobUpdate);
      ((TabbedJobParent) getActivity()).notifyDataShouldReload();
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onTemplateSelected(long jobId, int newJobType, Date newJobStartDate) {
    // we are reporting an incident related to the job we're already viewing
    getActivity().startActivity(
        CreateJobActivity.getLaunchIntent(getActivity(), newJobType, jobId, newJobStartDate, activeJob._id));
  }
}
