/*
 * Connects SelectAssetDialogFragment to its layout. The search box and the list are looked up by
 * id into the fragment's fields. The cancel view is wired to cancelClicked through a listener that
 * ignores rapid repeat clicks.
 */
package com.drabelia.android.ui.jobcreator;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class SelectAssetDialogFragment_ViewBinding implements Unbinder {
  private SelectAssetDialogFragment target;

  /**
   * Kept so unbind can detach the click listener from the cancel view.
   */
  private View view7f0a035e;

  @UiThread
  public SelectAssetDialogFragment_ViewBinding(final SelectAssetDialogFragment target, View source) {
    this.target = target;

    View view;
    target.filterTextView = Utils.findRequiredViewAsType(source, R.id.asset_search_dialog, "field 'filterTextView'", TextView.class);
    target.list = Utils.findRequiredViewAsType(source, R.id.select_asset_list, "field 'list'", ListView.class);
    view = Utils.findRequiredView(source, R.id.select_asset_cancel, "method 'cancelClicked'");
    view7f0a035e = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.cancelClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectAssetDialogFragment target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.filterTextView = null;
    target.list = null;

    view7f0a035e.setOnClickListener(null);
    view7f0a035e = null;
  }
}
