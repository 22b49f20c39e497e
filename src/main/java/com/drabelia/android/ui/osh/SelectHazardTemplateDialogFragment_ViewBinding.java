/*
 * Wires SelectHazardTemplateDialogFragment's bound view fields and its cancel click handler to
 * views in the inflated layout, and undoes that wiring on unbind. The target fields are
 * package-private, which lets this class in the same package assign them.
 */
package com.drabelia.android.ui.osh;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class SelectHazardTemplateDialogFragment_ViewBinding implements Unbinder {
  private SelectHazardTemplateDialogFragment target;

  private View cancelView;

  @UiThread
  public SelectHazardTemplateDialogFragment_ViewBinding(SelectHazardTemplateDialogFragment target,
      View source) {
    this.target = target;

    // Each lookup throws, naming the field, if the id is absent from the layout or the view has
    // another type.
    target.list = Utils.findRequiredViewAsType(source, R.id.select_template_list, "field 'list'", ListView.class);
    target.empty = Utils.findRequiredViewAsType(source, R.id.select_template_empty_view, "field 'empty'", ViewGroup.class);
    target.filterTextView = Utils.findRequiredViewAsType(source, R.id.template_search_dialog, "field 'filterTextView'", TextView.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.select_template_empty_view_progress, "field 'progress'", ProgressBar.class);
    target.text = Utils.findRequiredViewAsType(source, R.id.select_template_empty_view_text, "field 'text'", TextView.class);
    View view = Utils.findRequiredView(source, R.id.select_template_cancel, "method 'cancelClicked'");
    cancelView = view;
    // The debouncing listener drops clicks that arrive in quick succession, so a double tap calls
    // cancelClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancelClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectHazardTemplateDialogFragment target = this.target;
    // A second unbind throws, since the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;
    target.empty = null;
    target.filterTextView = null;
    target.progress = null;
    target.text = null;

    // Removing the click listener drops its reference to the fragment.
    cancelView.setOnClickListener(null);
    cancelView = null;
  }
}
