/*
 * Connects the list field of SearchResultsDialogFragment to its ListView by id, failing with the
 * field name if the view is missing. unbind nulls that field again and throws if it is called a
 * second time.
 */
package com.drabelia.android.ui.dialog;

import android.view.View;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class SearchResultsDialogFragment_ViewBinding implements Unbinder {
  private SearchResultsDialogFragment target;

  @UiThread
  public SearchResultsDialogFragment_ViewBinding(SearchResultsDialogFragment target, View source) {
    this.target = target;

    target.list = Utils.findRequiredViewAsType(source, R.id.job_search_result_list, "field 'list'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SearchResultsDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;
  }
}
