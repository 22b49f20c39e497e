/*
 * Binds the seven views of a thread row to the holder's fields by id: users, summary, subject,
 * update date, summary container, background and unread marker. Each must be present with the
 * expected type. Unbind nulls them all, so the holder stops pointing at the row views.
 */
package com.drabelia.android.ui.messaging;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class ThreadListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ThreadListAdapter.ViewHolder target;

  @UiThread
  public ThreadListAdapter$ViewHolder_ViewBinding(ThreadListAdapter.ViewHolder target, View source) {
    this.target = target;

    target.users = Utils.findRequiredViewAsType(source, R.id.thread_users, "field 'users'", TextView.class);
    target.summary = Utils.findRequiredViewAsType(source, R.id.thread_summary, "field 'summary'", TextView.class);
    target.subject = Utils.findRequiredViewAsType(source, R.id.thread_subject, "field 'subject'", TextView.class);
    target.date = Utils.findRequiredViewAsType(source, R.id.thread_updated_at, "field 'date'", TextView.class);
    // Container and background are read as ViewGroup, so any layout type under those ids fits.
    target.summaryContainer = Utils.findRequiredViewAsType(source, R.id.thread_summary_container, "field 'summaryContainer'", ViewGroup.class);
    target.background = Utils.findRequiredViewAsType(source, R.id.thread_background, "field 'background'", ViewGroup.class);
    target.unread = Utils.findRequiredViewAsType(source, R.id.thread_unread, "field 'unread'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ThreadListAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields makes any later unbind on this object fail at the null
    // check instead of running again.
    this.target = null;

    target.users = null;
    target.summary = null;
    target.subject = null;
    target.date = null;
    target.summaryContainer = null;
    target.background = null;
    target.unread = null;
  }
}
