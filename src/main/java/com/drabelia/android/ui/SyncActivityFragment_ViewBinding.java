/*
 * Binds the six view fields of SyncActivityFragment from its inflated layout when ButterKnife.bind
 * runs, and clears them again on unbind. The list header, status TextViews and map fragment are
 * not part of this binding and are set up by the fragment itself.
 */
package com.drabelia.android.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.drabelia.android.R;

public class SyncActivityFragment_ViewBinding implements Unbinder {
  private SyncActivityFragment target;

  @UiThread
  public SyncActivityFragment_ViewBinding(SyncActivityFragment target, View source) {
    this.target = target;

    // Each lookup is by id and type, and it throws an exception naming the field if the view is
    // missing or of another type.
    target.doneButton = Utils.findRequiredViewAsType(source, R.id.sync_activity_done_button, "field 'doneButton'", Button.class);
    target.bumpButton = Utils.findRequiredViewAsType(source, R.id.sync_activity_bump_button, "field 'bumpButton'", Button.class);
    target.emailButton = Utils.findRequiredViewAsType(source, R.id.sync_activity_email_button, "field 'emailButton'", Button.class);
    target.activityList = Utils.findRequiredViewAsType(source, R.id.sync_activity_list, "field 'activityList'", ListView.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.sync_activity_view_pager, "field 'viewPager'", ViewPager.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.sync_activity_tab_layout, "field 'tabLayout'", TabLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SyncActivityFragment target = this.target;
    // The target is cleared before the fields, so a second unbind throws instead of silently
    // repeating.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.doneButton = null;
    target.bumpButton = null;
    target.emailButton = null;
    target.activityList = null;
    target.viewPager = null;
    target.tabLayout = null;
  }
}
