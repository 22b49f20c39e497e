/*
 * Connects ThreadListFragment's annotated fields to views in its inflated layout and sends clicks
 * on the job header dismiss button to onJobHeaderDismissButtonClicked. The constructor does all
 * lookups at once; unbind clears every field, detaches the click listener, and throws on a second
 * call.
 */
package com.drabelia.android.ui.messaging;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class ThreadListFragment_ViewBinding implements Unbinder {
  private ThreadListFragment target;

  private View jobHeaderDismissButtonView;

  @UiThread
  public ThreadListFragment_ViewBinding(final ThreadListFragment target, View source) {
    this.target = target;

    View view;
    // Each required lookup fails with an exception naming the field if the id is absent or the
    // view has another type.
    target.mListView = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'mListView'", ListView.class);
    target.jobHeaderTag = Utils.findRequiredViewAsType(source, R.id.thread_list_job_header_container, "field 'jobHeaderTag'", ViewGroup.class);
    target.jobHeaderText = Utils.findRequiredViewAsType(source, R.id.thread_list_job_header_text, "field 'jobHeaderText'", TextView.class);
    target.emptyText = Utils.findRequiredViewAsType(source, R.id.thread_list_empty_text, "field 'emptyText'", TextView.class);
    target.emptyButton = Utils.findRequiredViewAsType(source, R.id.thread_list_empty_button, "field 'emptyButton'", Button.class);
    target.emptyView = Utils.findRequiredViewAsType(source, android.R.id.empty, "field 'emptyView'", ViewGroup.class);
    // The raw view is kept in a field so unbind can later remove its click listener.
    view = Utils.findRequiredView(source, R.id.thread_list_job_header_dismiss_button, "field 'jobHeaderDismissButton' and method 'onJobHeaderDismissButtonClicked'");
    target.jobHeaderDismissButton = Utils.castView(view, R.id.thread_list_job_header_dismiss_button, "field 'jobHeaderDismissButton'", ImageView.class);
    jobHeaderDismissButtonView = view;
    // The debouncing listener drops rapid repeat clicks, so the dismiss handler does not fire
    // twice for one tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onJobHeaderDismissButtonClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ThreadListFragment target = this.target;
    // A null target marks bindings already cleared, which makes a repeated unbind an error.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;
    target.jobHeaderTag = null;
    target.jobHeaderText = null;
    target.emptyText = null;
    target.emptyButton = null;
    target.emptyView = null;
    target.jobHeaderDismissButton = null;

    // Removing the listener stops the dismiss button from holding a reference back to the fragment
    // after unbinding.
    jobHeaderDismissButtonView.setOnClickListener(null);
    jobHeaderDismissButtonView = null;
  }
}
