/*
 * Looks up the activity's paged job details container and its tab strip and stores them in the
 * activity's fields. unbind later clears both fields and throws if it is called a second time.
 */
package com.drabelia.android.ui.jobdetail;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.drabelia.android.R;
import com.drabelia.android.ui.PausableViewPager;

public class JobDetailsActivity_ViewBinding implements Unbinder {
  private JobDetailsActivity target;

  @UiThread
  public JobDetailsActivity_ViewBinding(JobDetailsActivity target) {
    // Uses the window's decor view as the lookup root, so the activity's layout must already be
    // set when this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public JobDetailsActivity_ViewBinding(JobDetailsActivity target, View source) {
    this.target = target;

    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.job_details_container, "field 'mViewPager'", PausableViewPager.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.job_details_tab_layout, "field 'tabLayout'", TabLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    JobDetailsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewPager = null;
    target.tabLayout = null;
  }
}
