/*
 * Looks up the header row's TextView by resource id, fails if it is missing or of another type,
 * and stores it on the holder; unbind later clears that reference.
 */
package com.drabelia.android.ui.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class JobRecyclerAdapter$HeaderViewHolder_ViewBinding implements Unbinder {
  private JobRecyclerAdapter.HeaderViewHolder target;

  @UiThread
  public JobRecyclerAdapter$HeaderViewHolder_ViewBinding(JobRecyclerAdapter.HeaderViewHolder target,
      View source) {
    this.target = target;

    target.text = Utils.findRequiredViewAsType(source, R.id.job_list_header_text, "field 'text'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    JobRecyclerAdapter.HeaderViewHolder target = this.target;
    // Target is nulled on the first unbind, so a second call ends here with an exception.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.text = null;
  }
}
