/*
 * Binds and unbinds the three views of AssetRemoteSearchDialogFragment for ButterKnife. The
 * constructor looks up each view by id in the inflated layout and writes it into the fragment's
 * package-private fields. unbind clears those fields and this binding's own target reference.
 */
package com.drabelia.android.ui.jobcreator;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class AssetRemoteSearchDialogFragment_ViewBinding implements Unbinder {
  private AssetRemoteSearchDialogFragment target;

  @UiThread
  public AssetRemoteSearchDialogFragment_ViewBinding(AssetRemoteSearchDialogFragment target,
      View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type, and names the field in
    // the message.
    target.filterTextView = Utils.findRequiredViewAsType(source, R.id.asset_list_search_dialog, "field 'filterTextView'", TextView.class);
    target.assetList = Utils.findRequiredViewAsType(source, R.id.asset_list_dialog_fragment_list_view, "field 'assetList'", ListView.class);
    target.emptyText = Utils.findRequiredViewAsType(source, R.id.asset_list_dialog_fragment_empty, "field 'emptyText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AssetRemoteSearchDialogFragment target = this.target;
    // A second unbind fails instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.filterTextView = null;
    target.assetList = null;
    target.emptyText = null;
  }
}
