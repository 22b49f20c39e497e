/*
 * Binds SignatureActivity's four view fields by id, failing when a view is missing or has the
 * wrong type, and clears them again on unbind. The one-argument constructor searches the window's
 * decor view. unbind works only once: a second call finds target null and throws
 * IllegalStateException.
 */
package com.drabelia.android.ui;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drabelia.android.R;
import com.drabelia.android.ui.component.FixedAspectRatioFrameLayout;
import com.drabelia.android.ui.component.SignOnGlassView;

public class SignatureActivity_ViewBinding implements Unbinder {
  private SignatureActivity target;

  @UiThread
  public SignatureActivity_ViewBinding(SignatureActivity target) {
    // Uses the whole window as the search root, so the activity's layout must already be set when
    // this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SignatureActivity_ViewBinding(SignatureActivity target, View source) {
    this.target = target;

    target.sogView = Utils.findRequiredViewAsType(source, R.id.signOnGlassView, "field 'sogView'", SignOnGlassView.class);
    target.nameField = Utils.findRequiredViewAsType(source, R.id.nameEditor, "field 'nameField'", EditText.class);
    target.toolbar = Utils.findRequiredViewAsType(source, com.drabelia.nestegg.android.R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.frame = Utils.findRequiredViewAsType(source, R.id.signature_fixed_aspect_ratio, "field 'frame'", FixedAspectRatioFrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SignatureActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.sogView = null;
    target.nameField = null;
    target.toolbar = null;
    target.frame = null;
  }
}
