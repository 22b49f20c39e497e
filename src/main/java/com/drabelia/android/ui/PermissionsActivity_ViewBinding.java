/*
 * Binds the permissions screen's status texts and buttons to the activity's fields. It attaches no
 * listeners; the activity sets its own in updatePermissionsStatus.
 */
package com.drabelia.android.ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class PermissionsActivity_ViewBinding implements Unbinder {
  private PermissionsActivity target;

  @UiThread
  public PermissionsActivity_ViewBinding(PermissionsActivity target) {
    // Looking views up from the window's decor view means the content view must already be set, as
    // onCreate does before binding.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PermissionsActivity_ViewBinding(PermissionsActivity target, View source) {
    this.target = target;

    // Each lookup requires the view to exist with the given type, so a layout missing one of these
    // ids fails here rather than later with a null field.
    target.statusLocation = Utils.findRequiredViewAsType(source, R.id.permissions_status_location, "field 'statusLocation'", TextView.class);
    target.statusCamera = Utils.findRequiredViewAsType(source, R.id.permissions_status_camera, "field 'statusCamera'", TextView.class);
    target.statusStorage = Utils.findRequiredViewAsType(source, R.id.permissions_status_storage, "field 'statusStorage'", TextView.class);
    target.gotoSettingsText = Utils.findRequiredViewAsType(source, R.id.permissions_go_to_settings_text, "field 'gotoSettingsText'", TextView.class);
    target.nextButton = Utils.findRequiredViewAsType(source, R.id.permissions_next_button, "field 'nextButton'", Button.class);
    target.nopeButton = Utils.findRequiredViewAsType(source, R.id.permissions_nope_button, "field 'nopeButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PermissionsActivity target = this.target;
    // Clearing target first makes any later unbind throw instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.statusLocation = null;
    target.statusCamera = null;
    target.statusStorage = null;
    target.gotoSettingsText = null;
    target.nextButton = null;
    target.nopeButton = null;
  }
}
