/*
 * Assigns LoadTemplateActivity's downloadTemplateText from the activity's view tree and clears it
 * on unbind. A second unbind throws.
 */
package com.drabelia.android.ui;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class LoadTemplateActivity_ViewBinding implements Unbinder {
  private LoadTemplateActivity target;

  @UiThread
  public LoadTemplateActivity_ViewBinding(LoadTemplateActivity target) {
    // Searches the whole window decor view, so the activity's content must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoadTemplateActivity_ViewBinding(LoadTemplateActivity target, View source) {
    this.target = target;

    // Throws, naming the field, if the id is absent or the view is not a TextView.
    target.downloadTemplateText = Utils.findRequiredViewAsType(source, R.id.download_template_query, "field 'downloadTemplateText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LoadTemplateActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.downloadTemplateText = null;
  }
}
