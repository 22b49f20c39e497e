/*
 * Wires MainActivity's layout into its fields and shift buttons. The one-argument constructor
 * passes the window's decor view to the two-argument one, which looks up eight required views by
 * id and assigns them to the target. It then attaches debounced click listeners that forward to
 * the activity's shift off and shift on handlers. Both button views are kept in fields so unbind
 * can detach their listeners later.
 */
package com.drabelia.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.drabelia.android.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

/**
 * Binds MainActivity's views and the two shift button click handlers. unbind clears them all again.
 */
public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View view7f0a0302;

  private View view7f0a0303;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // The decor view is the root of the whole window, so any view in the activity's layout can be
    // found from it.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is absent or the view has another type; the quoted
    // field name appears in that error message.
    target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawerLayout'", DrawerLayout.class);
    target.nav = Utils.findRequiredViewAsType(source, R.id.nav_view, "field 'nav'", NavigationView.class);
    target.createFab = Utils.findRequiredViewAsType(source, R.id.job_list_fab, "field 'createFab'", FloatingActionButton.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'tabLayout'", TabLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.job_list_toolbar, "field 'toolbar'", Toolbar.class);
    target.listContainer = Utils.findRequiredViewAsType(source, R.id.pane_left, "field 'listContainer'", ViewGroup.class);
    target.headerSpinner = Utils.findRequiredViewAsType(source, R.id.job_list_title_spinner, "field 'headerSpinner'", Spinner.class);
    target.upgradeRequiredView = Utils.findRequiredViewAsType(source, R.id.job_list_upgrade_required, "field 'upgradeRequiredView'", ViewGroup.class);
    view = Utils.findRequiredView(source, R.id.shift_off_btn, "method 'onShiftOffButtonClicked'");
    view7f0a0302 = view;
    // DebouncingOnClickListener ignores a further click until its posted re-enable runs, so a
    // quick double tap calls the handler only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShiftOffButtonClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.shift_on_btn, "method 'onShiftOnButtonClicked'");
    view7f0a0303 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShiftOnButtonClicked(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // target is nulled before anything else, so a second call to unbind fails on this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.drawerLayout = null;
    target.nav = null;
    target.createFab = null;
    target.tabLayout = null;
    target.toolbar = null;
    target.listContainer = null;
    target.headerSpinner = null;
    target.upgradeRequiredView = null;

    // The anonymous listeners hold the final target, so removing them stops the button views from
    // keeping the activity reachable.
    view7f0a0302.setOnClickListener(null);
    view7f0a0302 = null;
    view7f0a0303.setOnClickListener(null);
    view7f0a0303 = null;
  }
}
