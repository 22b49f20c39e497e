/*
 * Shows a job's steps in a list, lets a tap complete the next open step and a long press undo a
 * completed one. The job is not loaded here but taken from the host activity, which must implement
 * TabbedJobParent: refreshData copies it into activeJob, then updateViews pushes its steps into
 * the adapter and recomputes the first incomplete step. Between onResume and onPause the fragment
 * listens on the app bus and reloads when an update for the same job arrives. After either
 * listener changes a step, it tells the parent its data should reload and scrolls to the last
 * completed step.
 */
package com.drabelia.android.ui.jobdetail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;
import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.Step;
import com.drabelia.android.model.StepCompletion;
import com.drabelia.android.service.GeolocateUpdatesService;
import com.drabelia.android.ui.BaseFragment;
import com.drabelia.android.ui.PopupMenuProxy;
import com.drabelia.android.ui.adapter.StepListAdapter;
import com.drabelia.android.ui.events.JobUpdatedEvent;
import com.drabelia.android.util.ApiAdapterFactory;
import com.drabelia.android.util.Arguments;
import com.drabelia.android.util.JobStateChecker;
import com.drabelia.android.util.PrefsHelper;
import com.drabelia.android.util.StepCompleter;
import com.drabelia.android.util.Util;
import com.drabelia.android.util.VWCustomEvent;
import com.drabelia.android.util.VWLog;

import java.sql.SQLException;

public class JobStepsFragment extends BaseFragment implements TabbedJobChild {
  private static final String TAG = "vwork.JobStepsActivity";

  private PopupMenuProxy popup;
  private Job activeJob;
  private long jobRemoteId;
  /**
   * Index of the first step whose completion time is -1, or -1 once every step is done;
   * jobIsComplete reads it, so it is only as current as the last updateViews.
   */
  private int nextStepIndex = -1;
  private ListView stepListView;
  private StepListAdapter stepArrayAdapter;
  private PrefsHelper prefs;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    jobRemoteId = Arguments.getJobId(getArguments());
    // With the -1 id the host activity is finished and the method returns early, leaving
    // stepArrayAdapter and prefs unset.
    if (jobRemoteId == -1L) {
      getActivity().finish();
      return;
    }

    // Both listeners are inner classes, so they act on this fragment's activeJob, adapter and list
    // view.
    stepArrayAdapter =
        new StepListAdapter(getActivity(),
            new StepItemClickListener(),
            new StepItemLongClickListener(),
            true);

    setHasOptionsMenu(true);
    prefs = new PrefsHelper(getActivity());
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.job_steps_fragment, container, false);

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }


  @Override public void onResume() {
    super.onResume();
    ConditionalLog.i(TAG, "onResume");
    // Registration lasts only until onPause, so onJobUpdated fires only while the fragment is
    // resumed.
    App.bus().register(this);

    // Runs before refreshData because the list view is looked up again on every resume and must
    // have the adapter bound before updateViews fills it.
    setupViews();
    if (!refreshData()) {
      // not in an activity, or no job to inflate
      getActivity().finish();
      return;
    }

    updateViews();

    // The index is the last completed step: with 3 of 5 steps done it is 2, so only step 2 is
    // checked for undo.
    stepArrayAdapter.setCanUncomplete(
        JobStateChecker.stepCanBeUncompleted(activeJob, activeJob.getCompletedStepCount() - 1),
        JobStateChecker.getUncompleteReason(activeJob, activeJob.getCompletedStepCount() - 1, getActivity()));

    // Puts the last completed step at the top of the list; with no step done the position is -1.
    stepListView.setSelectionFromTop(activeJob.getCompletedStepCount() - 1, 0);
  }

  @Override public void onPause() {
    super.onPause();
    ConditionalLog.i(TAG, "onPause");
    App.bus().unregister(this);
  }


  /**
   * Returns false when detached or when the parent has no job; activeJob is overwritten even with
   * null.
   */
  private boolean refreshData() {
    boolean hasActivity = getActivity() != null;
    if (hasActivity) {
      activeJob = ((TabbedJobParent) getActivity()).getJob();
    }
    return hasActivity && activeJob != null;
  }

  private void setupViews() {
    stepListView = (ListView) getView().findViewById(R.id.step_list_view);
    stepListView.setDividerHeight(0);
    stepListView.setAdapter(stepArrayAdapter);
    stepListView.setItemsCanFocus(false);
    Util.disableSamsungExcessScroll(stepListView);
  }

  private void updateViews() {
    if (activeJob == null) {
      return;
    }

    stepArrayAdapter.updateData(activeJob.steps);
    stepArrayAdapter.setCanUncomplete(
        JobStateChecker.stepCanBeUncompleted(activeJob, activeJob.getCompletedStepCount() - 1),
        JobStateChecker.getUncompleteReason(activeJob, activeJob.getCompletedStepCount() - 1, getActivity()));
    findNextIncompleteStep();
    stepListView.invalidate();
  }

  /**
   * Walks every step but keeps only the first match; completion times set, set, -1, -1 give index
   * 2.
   */
  private void findNextIncompleteStep() {
    nextStepIndex = -1;
    int i = -1;
    for (Step s : activeJob.steps) {
      i++;
      if (nextStepIndex == -1 && s.getCompletedAtLong() == -1L) {
        nextStepIndex = i;
      }
    }
  }

  private boolean jobIsComplete() {
    return nextStepIndex == -1;
  }

  public static JobStepsFragment newInstance(long jobRemoteId) {
    Bundle args = new Bundle();
    Arguments.putJobIds(args, jobRemoteId);
    JobStepsFragment fragment = new JobStepsFragment();
    fragment.setArguments(args);

    return fragment;
  }

  @SuppressWarnings("UnusedDeclaration")
  @Subscribe
  public void onJobUpdated(JobUpdatedEvent event) {
    // Events are matched on the local _id; the reload is posted to the UI thread because Otto
    // delivers on the thread that posted the event.
    if (event.getJob()._id.equals(activeJob._id)) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          refreshData();
          updateViews();
        }
      });
    }
  }

  @Override
  public void onAcceptDeclineResult(boolean accepted, Exception error, Long remote_id) {

  }

  @Override
  public void onTabDeselected() {

  }

  @Override
  public void onTabSelected() {

  }

  @Override
  public void onDataReloaded() {
    refreshData();
    updateViews();
  }

  /*
   * Inner classes
   */

  private final class StepItemLongClickListener implements View.OnLongClickListener {
    @Override
    public boolean onLongClick(View v) {
      // The row position comes from the view's tag and indexes the adapter's items.
      Integer clickedIndex = (Integer) v.getTag();
      Step clickedStep = stepArrayAdapter.getItem(clickedIndex);
      // A long press on an open step is consumed without effect; returning true keeps it from also
      // acting as a click.
      if (!clickedStep.isCompleted()) {
        return true;
      }
      if (JobStateChecker.stepCanBeUncompleted(activeJob, clickedIndex)) {
        ConditionalLog
            .i(TAG, "About to uncomplete step " + Integer.toString(clickedIndex) + ", " + clickedStep.name + " (" + Long.toString(clickedStep.remote_id) + ").");
        // Clearing completed_at and creating the StepCompletion are separate writes; if either
        // throws, the error is only logged and the update event and reload still go out.
        StepCompletion sc = new StepCompletion(clickedStep, 1);
        try {
          clickedStep.completed_at = null;
          Daos.get(Step.class).update(clickedStep);
          Daos.get(StepCompletion.class).create(sc);
        } catch (SQLException e) {
          ConditionalLog.e(TAG, "Unable to complete step", e);
        }
        // While this fragment is registered, the event also reaches its own onJobUpdated.
        App.bus().post(new JobUpdatedEvent(activeJob));
        ((TabbedJobParent) getActivity()).notifyDataShouldReload();
        ApiAdapterFactory.getApiAdapter().smoothScrollToPositionFromTop(stepListView, activeJob.getCompletedStepCount()-1, 0);
        GeolocateUpdatesService.startGeolocationAndUpdateJob(getActivity());
      }
      return true;
    }
  }


  /* Click listeners */
  private final class StepItemClickListener implements View.OnClickListener {
    /**
     * Keeps steps in order: step 0 is always allowed, any other only when the one before it is
     * completed, so tapping step 3 while step 2 is open does nothing.
     */
    public boolean stepCanBeCompleted(int stepIndex) {
      return stepIndex == 0 || stepArrayAdapter.getItem(stepIndex - 1).isCompleted();
    }

    @Override
    public void onClick(View v) {
      Integer clickedIndex = (Integer) v.getTag();
      // The job is reloaded before reading the item so the adapter reflects the latest step
      // states.
      if (!refreshData()) {
        return;
      }
      updateViews();

      Step clickedStep = stepArrayAdapter.getItem(clickedIndex);
      if (!clickedStep.isCompleted() && stepCanBeCompleted(clickedIndex)) {

        // StepCompleter acts on the job's next step; the checks above ensure the tapped step is
        // that one.
        boolean completeResult = StepCompleter.completeNextStep(activeJob, getActivity(), v);

        if (completeResult) {
          ((TabbedJobParent) getActivity()).notifyDataShouldReload();
          ApiAdapterFactory.getApiAdapter().smoothScrollToPositionFromTop(stepListView, activeJob.getCompletedStepCount()-1, 0);
          VWLog.logToAnswers(new VWCustomEvent("Step Completed").putSource("Step List"), App.get().getApplicationContext());
        } else {
          VWLog.logToCrashlytics(String.format("StepCompleter.completeNextStep returned false (JobStepsFragment) for job %d (%s)", activeJob._id, activeJob.display_id));
        }

        if (jobIsComplete() && prefs.returnToJobs()) {
          ((TabbedJobParent) getActivity()).dismiss();
        }
      } else if (clickedStep.isCompleted() && JobStateChecker.stepCanBeUncompleted(activeJob, clickedIndex)) {
        // Tapping a completed step that may be undone only shows a hint pointing to the long
        // press.
        Snackbar.make(getView(), getResources().getString(R.string.step_long_press_to_uncomplete), Snackbar.LENGTH_LONG).show();
      }
    }
  }
}
