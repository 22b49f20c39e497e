/*
 * Assigns LoginActivity's login form views (email, password, login and scan buttons, save-password
 * box, sign-up instructions, toolbar) from a view root, and clears them on unbind. The
 * one-argument constructor searches the window decor view, so the activity's content must be set
 * first. Each lookup throws if its id is missing or the view has the wrong type.
 */
package com.drabelia.android.ui;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    this.target = target;

    target.mEmail = Utils.findRequiredViewAsType(source, R.id.login_email, "field 'mEmail'", AutoCompleteTextView.class);
    target.mPassword = Utils.findRequiredViewAsType(source, R.id.login_password, "field 'mPassword'", EditText.class);
    target.mBtnLogin = Utils.findRequiredViewAsType(source, R.id.login_button, "field 'mBtnLogin'", Button.class);
    target.signupInstructions = Utils.findRequiredViewAsType(source, R.id.login_signup_instructions, "field 'signupInstructions'", TextView.class);
    target.mCbSavePassword = Utils.findRequiredViewAsType(source, R.id.login_checkbox_save_password, "field 'mCbSavePassword'", CheckBox.class);
    // mBtnScan is looked up without a type check, so any view with that id is accepted.
    target.mBtnScan = Utils.findRequiredView(source, R.id.login_scan_button, "field 'mBtnScan'");
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.login_toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared first, so unbind can run only once; a second call throws.
    this.target = null;

    target.mEmail = null;
    target.mPassword = null;
    target.mBtnLogin = null;
    target.signupInstructions = null;
    target.mCbSavePassword = null;
    target.mBtnScan = null;
    target.toolbar = null;
  }
}
