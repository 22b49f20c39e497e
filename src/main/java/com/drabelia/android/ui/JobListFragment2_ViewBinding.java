/*
 * Binds the job list fragment's recycler view, empty view, its two texts, its progress bar and the
 * refresh layout into the fragment's fields, and nulls them again on unbind. Each lookup runs
 * through ButterKnife's findRequiredViewAsType, which fails when an id is missing under the source
 * view or has another type.
 */
package com.drabelia.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class JobListFragment2_ViewBinding implements Unbinder {
  private JobListFragment2 target;

  @UiThread
  public JobListFragment2_ViewBinding(JobListFragment2 target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.job_list_recyclerview, "field 'recyclerView'", RecyclerView.class);
    // The empty view uses the framework's android.R.id.empty id, not an app resource id.
    target.emptyView = Utils.findRequiredViewAsType(source, android.R.id.empty, "field 'emptyView'", ViewGroup.class);
    target.jobLoadingMessage = Utils.findRequiredViewAsType(source, R.id.no_jobs_text, "field 'jobLoadingMessage'", TextView.class);
    target.emptyViewLastSyncTime = Utils.findRequiredViewAsType(source, R.id.no_jobs_last_sync, "field 'emptyViewLastSyncTime'", TextView.class);
    target.emptyViewSyncProgressBar = Utils.findRequiredViewAsType(source, R.id.job_list_loading_progress_bar, "field 'emptyViewSyncProgressBar'", ProgressBar.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    JobListFragment2 target = this.target;
    // A binding can be unbound only once; the second call throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this the fragment holds none of the bound views, so any later use of these fields
    // meets null.
    target.recyclerView = null;
    target.emptyView = null;
    target.jobLoadingMessage = null;
    target.emptyViewLastSyncTime = null;
    target.emptyViewSyncProgressBar = null;
    target.swipeRefreshLayout = null;
  }
}
