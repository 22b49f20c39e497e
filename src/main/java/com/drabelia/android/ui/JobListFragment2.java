/*
 * Shows the user's jobs in a grid with pull-to-refresh and an empty view that reports loading
 * state and the last sync time. Views are bound in onViewCreated, and the adapter, grid layout and
 * refresh listener are set up there too. Loaded job lists arrive through onJobsLoaded and are
 * pushed to the adapter. Sync progress and finish events arrive through Otto subscriber methods
 * and are posted to the UI thread, where they update the refresh spinner, loading message and
 * last-sync text. The last-sync text and the progress value are saved with the instance state and
 * restored when the view is recreated.
 */
package com.drabelia.android.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.WorkInfo;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.common.util.concurrent.ListenableFuture;
import com.squareup.otto.Subscribe;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.model.Job;
import com.drabelia.android.service.SyncService;
import com.drabelia.android.service.SyncService2;
import com.drabelia.android.sync.SyncState;
import com.drabelia.android.ui.adapter.JobRecyclerAdapter;
import com.drabelia.android.ui.component.SpacerItemDecoration;
import com.drabelia.android.ui.events.SyncFinishedEvent;
import com.drabelia.android.ui.events.SyncProgressEvent;
import com.drabelia.android.ui.jobdetail.JobDetailsActivity;
import com.drabelia.android.ui.loader.JobLists;
import com.drabelia.android.util.PrefsHelper;
import com.drabelia.android.util.SameThreadExecutorService;
import com.drabelia.android.util.TimeFunctions;

import java.util.List;
import java.util.concurrent.Executor;

public class JobListFragment2 extends BaseJobFragment {
    @BindView(R.id.job_list_recyclerview)
    RecyclerView recyclerView;

    @BindView(android.R.id.empty)
    ViewGroup emptyView;
    @BindView(R.id.no_jobs_text)
    TextView jobLoadingMessage;
    @BindView(R.id.no_jobs_last_sync)
    TextView emptyViewLastSyncTime;
    @BindView(R.id.job_list_loading_progress_bar)
    ProgressBar emptyViewSyncProgressBar;

    @BindView(R.id.swipe_refresh_layout)
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Current value of sync progress; saved with the instance state.
     */
    private int syncProgress = 0;

    private BroadcastReceiver refreshReceiver;

    private JobRecyclerAdapter jobsAdapter;

    private ListenableFuture<List<WorkInfo>> listenableFuture;
    private Executor executor = SameThreadExecutorService.getInstance();

    /**
     * The arguments bundle is empty; the fragment needs no parameters.
     */
    public static JobListFragment2 newInstance() {
        JobListFragment2 fragment = new JobListFragment2();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.job_list_view_2, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must come first, because every annotated view field used below is null until it
        // runs.
        ButterKnife.bind(this, view);
        jobsAdapter = new JobRecyclerAdapter(getActivity());
        recyclerView.setAdapter(jobsAdapter);

        // Restores the values written in onSaveInstanceState, using the same keys.
        if(savedInstanceState != null) {
           emptyViewLastSyncTime.setText(savedInstanceState.getString("empty_view_last_sync_time", ""));
           syncProgress = savedInstanceState.getInt("empty_view_sync_progress", 0);
           setProgressBarVisibility();
        }

        jobsAdapter.setJobListActionListener(new JobRecyclerAdapter.JobListActionListener() {
            @Override
            public void acceptJobClicked(Job job, JobRecyclerAdapter.JobViewHolder holder) {
                // Accept, decline and unpause are handed to the parent; accept and decline pass
                // only the job's _id.
                getParent().acceptClicked(job._id);
            }

            @Override
            public void declineJobClicked(Job job, JobRecyclerAdapter.JobViewHolder holder) {
                getParent().declineClicked(job._id);
            }

            @Override
            public void unpauseJobClicked(Job job, JobRecyclerAdapter.JobViewHolder holder) {
                getParent().unPauseClicked(job);
            }

            @Override
            public void onJobClicked(Job job, JobRecyclerAdapter.JobViewHolder holder) {
                // A detail screen is started only when none is already active, so repeated taps
                // don't stack several.
                if (!JobDetailsActivity.active) {
                    startActivity(JobDetailsActivity.newIntent(getActivity(), job.getId(), job.is_quote));
                }
            }
        });

        // Header rows (type 1) span all columns; job rows (type 2) take a single column.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.job_list_columns));
        // Headers span every column and jobs take one, e.g. with three columns a header fills a
        // row while jobs sit three to a row; any other view type throws.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (jobsAdapter.getItemViewType(position)){
                    case JobRecyclerAdapter.TYPE_HEADER:
                        return getResources().getInteger(R.integer.job_list_columns);
                    case JobRecyclerAdapter.TYPE_JOB:
                        return 1;
                    default:
                        throw new IllegalArgumentException("Invalid view type!");
                }
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The list's size may change with its content, so it isn't declared fixed.
        recyclerView.setHasFixedSize(false);
        recyclerView.addItemDecoration(
                new SpacerItemDecoration(getResources().getDimension(R.dimen.job_list_item_spacing)));

        final Context context = getContext();
        // The spinner starts on; it stops when a load ends without a sync running, or when a login
        // or full sync finishes or reports 100 percent.
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        ConditionalLog.i("JobListFragment2", "SyncType.LAUNCH");
                        // A pull picks the full sync of the newer service or a user sync of the
                        // older one, as the preference decides.
                        boolean useVersion2 = new PrefsHelper(context).isSyncVersion2();
                        if (useVersion2) {
                            SyncService2.doSync(SyncService2.SyncType.FULL);
                        } else {
                            SyncService.requestUserSync(context);
                        }
                    }
                }
        );
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written under the keys that onViewCreated reads back.
        outState.putString("empty_view_last_sync_time", (String)emptyViewLastSyncTime.getText());
        outState.putInt("empty_view_sync_progress", syncProgress);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    void onJobsLoaded(JobLists lists, boolean isAfterJobLoad) {
        // Any jobs clear the loading message; it only shows through the empty view, which is
        // hidden when there are jobs.
        if (lists.jobs.size() > 0) {
            jobLoadingMessage.setText("");
        }

        // When this load does not follow a job load and no sync is running, loading is over, so
        // the "none assigned" text replaces the loading text and the spinner stops.
        if (!isAfterJobLoad && !SyncState.isSyncRunning()) {
            Activity activity = getActivity();
            if (activity != null) {
                jobLoadingMessage.setText(activity.getString(R.string.job_none_assigned));
            }

            emptyViewLastSyncTime.setText("");
            swipeRefreshLayout.setRefreshing(false);
        }
        // The base class gets the lists before the empty view and adapter are updated from
        // lists.jobs.
        super.onJobsLoaded(lists, isAfterJobLoad);
        updateEmptyView(lists.jobs);
        jobsAdapter.setData(lists.jobs);
    }

    private void updateEmptyView(List<Job> jobs) {
        if(jobs.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onJobCreated() {
        // Create, delete and update all re-read the base class's jobs for the empty view and
        // redraw the whole list.
        updateEmptyView(getJobs());
        jobsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onJobDeleted() {
        updateEmptyView(getJobs());
        jobsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onJobUpdated() {
        updateEmptyView(getJobs());
        jobsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFilterChanged() { }

    @Subscribe
    public void onSyncProgress(final SyncProgressEvent event) {
        if (event == null) {
            return;
        }

        // Views may only be touched on the UI thread, so the handling is posted there; the inner
        // check skips it if the fragment lost its activity in the meantime.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {

                    // Launch syncs only show the loading text; login and full syncs track
                    // progress; other types are ignored.
                    switch (event.syncType) {
                        case LAUNCH:
                            jobLoadingMessage.setText(getActivity().getString(R.string.job_loading));
                            break;
                        case LOGIN:
                        case FULL:
                            syncProgress = event.getProgress();
                            setProgressBarVisibility();

                            // Progress of 100 or more counts as done, e.g. 100 stops the spinner
                            // and shows the last sync time, while 40 keeps showing the loading
                            // text.
                            if (event.getProgress() >= 100) {
                                swipeRefreshLayout.setRefreshing(false);
                                if (getActivity() != null) {
                                    emptyViewLastSyncTime.setText(
                                            getString(R.string.last_sync_at,
                                                    TimeFunctions.formatSameDayDate(getActivity(), event.getDate().getTime())));
                                } else {
                                    emptyViewLastSyncTime.setText(
                                            getString(R.string.last_sync_at, event.getDate().toString()));
                                }

                            } else {
                                jobLoadingMessage.setText(getActivity().getString(R.string.job_loading));
                            }
                            break;
                        default:
                            break;
                    }

                }
            }
        });
    }

    @Subscribe
    public void onSyncFinished(final SyncFinishedEvent event) {
        if (event == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Login and full syncs stop the spinner; job updates and deletes redraw the list;
                // types with no case do nothing.
                switch (event.syncType) {
                    case LAUNCH:
                        SyncState.isSyncRunning();
                        break;
                    case LOGIN:
                    case FULL:
                        swipeRefreshLayout.setRefreshing(false);
                        break;
                    case JOB_UPDATE:
                        // Only events carrying a positive job id trigger a redraw.
                        if (event.jobId > 0) {
                            onJobUpdated();
                        }
                        break;
                    case JOB_DELETE:
                        if (event.jobId > 0) {
                            onJobDeleted();
                        }
                        break;
                }
            }
        });
    }

    private void setProgressBarVisibility() {
        // The progress bar visibility is currently not changed by the sync progress.
    }

    @Override
    protected void onPermissionsChanged() {

    }
}
