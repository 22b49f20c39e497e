/*
 * Binds the fragment's progress bar and description text to views in the inflated layout, and
 * clears those fields again on unbind.
 */
package com.drabelia.android.util;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class CreateThreadAsyncTaskDialogFragment_ViewBinding implements Unbinder {
  private CreateThreadAsyncTaskDialogFragment target;

  @UiThread
  public CreateThreadAsyncTaskDialogFragment_ViewBinding(CreateThreadAsyncTaskDialogFragment target, View source) {
    this.target = target;

    // Throws if a view with this id is missing or has another type, so the layout must contain
    // both.
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.fragment_progress_progress_bar, "field 'progressBar'", ProgressBar.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.fragment_progress_text, "field 'description'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CreateThreadAsyncTaskDialogFragment target = this.target;
    // unbind works only once; the target is nulled, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressBar = null;
    target.description = null;
  }
}
