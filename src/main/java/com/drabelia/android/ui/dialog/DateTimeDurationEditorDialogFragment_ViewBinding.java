/*
 * Connects the list, Done button and status TextView of the date-time editor layout to
 * DateTimeDurationEditorDialogFragment's fields, and nulls them in unbind(). Each lookup is
 * required and type-checked, and unbind() throws if the bindings were already cleared.
 */
package com.drabelia.android.ui.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class DateTimeDurationEditorDialogFragment_ViewBinding implements Unbinder {
  private DateTimeDurationEditorDialogFragment target;

  @UiThread
  public DateTimeDurationEditorDialogFragment_ViewBinding(DateTimeDurationEditorDialogFragment target, View source) {
    this.target = target;

    target.list = Utils.findRequiredViewAsType(source, R.id.dtp_list, "field 'list'", ListView.class);
    target.doneButton = Utils.findRequiredViewAsType(source, R.id.dtp_button_done, "field 'doneButton'", Button.class);
    target.status = Utils.findRequiredViewAsType(source, R.id.dtp_status, "field 'status'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DateTimeDurationEditorDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;
    target.doneButton = null;
    target.status = null;
  }
}
