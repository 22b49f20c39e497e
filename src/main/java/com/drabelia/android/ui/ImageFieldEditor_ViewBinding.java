/*
 * Binds six views of the image editor screen into fields of an ImageFieldEditor and clears them
 * again on unbind. Each lookup goes through ButterKnife's findRequiredViewAsType, which fails when
 * an id is absent under the source view or has another type. The binding keeps the target only
 * until unbind runs.
 */
package com.drabelia.android.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class ImageFieldEditor_ViewBinding implements Unbinder {
  private ImageFieldEditor target;

  @UiThread
  public ImageFieldEditor_ViewBinding(ImageFieldEditor target) {
    // The target's window decor view is used as the lookup root, so the ids may sit anywhere in
    // that window's hierarchy.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ImageFieldEditor_ViewBinding(ImageFieldEditor target, View source) {
    this.target = target;

    target.imageView = Utils.findRequiredViewAsType(source, R.id.image_editor_image_view, "field 'imageView'", ImageView.class);
    target.processingBar = Utils.findRequiredViewAsType(source, R.id.image_editor_processing_bar, "field 'processingBar'", ProgressBar.class);
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.image_editor_empty_view, "field 'emptyView'", LinearLayout.class);
    target.emptyViewText = Utils.findRequiredViewAsType(source, R.id.image_editor_empty_text, "field 'emptyViewText'", TextView.class);
    target.choosePicButton = Utils.findRequiredViewAsType(source, R.id.image_editor_button_choose_a_picture, "field 'choosePicButton'", Button.class);
    target.takePicButton = Utils.findRequiredViewAsType(source, R.id.image_editor_button_take_a_picture, "field 'takePicButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ImageFieldEditor target = this.target;
    // unbind may run only once per binding, because target is set to null here and a second call
    // throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each bound field means the editor no longer holds references to these views after
    // unbind.
    target.imageView = null;
    target.processingBar = null;
    target.emptyView = null;
    target.emptyViewText = null;
    target.choosePicButton = null;
    target.takePicButton = null;
  }
}
