/*
 * Fills the text, date and delete fields of a JobNotesListAdapter.ViewHolder from one list row
 * view, failing if any id is absent. unbind clears those fields again and throws if it is called
 * twice.
 */
package com.drabelia.android.ui.jobdetail;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class JobNotesListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private JobNotesListAdapter.ViewHolder target;

  @UiThread
  public JobNotesListAdapter$ViewHolder_ViewBinding(JobNotesListAdapter.ViewHolder target, View source) {
    this.target = target;

    target.text = Utils.findRequiredViewAsType(source, R.id.job_notes_list_item_text, "field 'text'", TextView.class);
    target.date = Utils.findRequiredViewAsType(source, R.id.job_notes_list_item_date, "field 'date'", TextView.class);
    // delete is stored as a plain View, so the layout element behind it can be of any view type.
    target.delete = Utils.findRequiredView(source, R.id.job_notes_list_item_delete, "field 'delete'");
  }

  @Override
  @CallSuper
  public void unbind() {
    JobNotesListAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.text = null;
    target.date = null;
    target.delete = null;
  }
}
