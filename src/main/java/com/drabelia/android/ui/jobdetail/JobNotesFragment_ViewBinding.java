/*
 * Connects a JobNotesFragment to its layout. The constructor fills the list, empty-view and fab
 * fields from the source view and makes a fab click call createNewNote through a debounced
 * listener. unbind clears those fields and detaches the listener, and it may be called only once.
 */
package com.drabelia.android.ui.jobdetail;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.drabelia.android.R;

public class JobNotesFragment_ViewBinding implements Unbinder {
  private JobNotesFragment target;

  /**
   * Held apart from target.fab so the listener can still be removed after that field is cleared.
   */
  private View fabView;

  @UiThread
  public JobNotesFragment_ViewBinding(final JobNotesFragment target, View source) {
    this.target = target;

    View view;
    target.jobNotesList = Utils.findRequiredViewAsType(source, R.id.job_notes_list, "field 'jobNotesList'", ListView.class);
    target.jobNotesEmpty = Utils.findRequiredViewAsType(source, R.id.job_notes_empty, "field 'jobNotesEmpty'", TextView.class);
    // Fetched as a plain View because it backs both the fab field and the createNewNote handler; a
    // missing id fails here.
    view = Utils.findRequiredView(source, R.id.job_notes_fab, "field 'fab' and method 'createNewNote'");
    target.fab = Utils.castView(view, R.id.job_notes_fab, "field 'fab'", FloatingActionButton.class);
    fabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.createNewNote();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    JobNotesFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling this first makes a repeated unbind throw at the check above.
    this.target = null;

    target.jobNotesList = null;
    target.jobNotesEmpty = null;
    target.fab = null;

    fabView.setOnClickListener(null);
    fabView = null;
  }
}
