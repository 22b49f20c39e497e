/*
 * Binds the fragment's list and tag-info views from the inflated layout and clears them on unbind;
 * a second unbind throws because the first one nulls the target.
 */
package com.drabelia.android.ui.jobdetail;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class SelectWorkerFragment_ViewBinding implements Unbinder {
  private SelectWorkerFragment target;

  @UiThread
  public SelectWorkerFragment_ViewBinding(SelectWorkerFragment target, View source) {
    this.target = target;

    // Each lookup is required, so a missing view or a wrong type raises an error naming the field.
    target.list = Utils.findRequiredViewAsType(source, R.id.reassign_select_worker_list, "field 'list'", ListView.class);
    target.tagInfo = Utils.findRequiredViewAsType(source, R.id.reassign_tag_info, "field 'tagInfo'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectWorkerFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;
    target.tagInfo = null;
  }
}
