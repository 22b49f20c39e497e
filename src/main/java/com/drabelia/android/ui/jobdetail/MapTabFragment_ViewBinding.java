/*
 * Connects a MapTabFragment to its inflated views. The constructor looks up each required view by
 * id, casts it to the field's type and stores it on the fragment. It then sets a click listener on
 * the satellite button that calls toggleSatellite. unbind reverses this by clearing every field
 * and removing the listener, and it may run only once.
 */
package com.drabelia.android.ui.jobdetail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.drabelia.android.R;
import com.google.android.gms.maps.MapView;

/**
 * Binds MapTabFragment's map, buttons and info window views, and the satellite toggle click handler.
 */
public class MapTabFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, which uses null to detect a second call.
   */
  private MapTabFragment target;

  /**
   * The satellite button, kept so that unbind can remove its click listener.
   */
  private View view7f0a01c4;

  @UiThread
  public MapTabFragment_ViewBinding(final MapTabFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is missing or the view has another type. The
    // quoted text names the field in that error.
    target.mapView = Utils.findRequiredViewAsType(source, R.id.map, "field 'mapView'", MapView.class);
    target.btnCenterSteps = Utils.findRequiredViewAsType(source, R.id.map_button_center_steps, "field 'btnCenterSteps'", ImageButton.class);
    target.btnToggleTraffic = Utils.findRequiredViewAsType(source, R.id.map_button_toggle_traffic, "field 'btnToggleTraffic'", ImageButton.class);
    target.mapInfoWindow = Utils.findRequiredViewAsType(source, R.id.map_info_window, "field 'mapInfoWindow'", ViewGroup.class);
    target.mapInfoWindowTitle = Utils.findRequiredViewAsType(source, R.id.map_info_window_title, "field 'mapInfoWindowTitle'", TextView.class);
    target.mapInfoWindowSnippet = Utils.findRequiredViewAsType(source, R.id.map_info_window_snippet, "field 'mapInfoWindowSnippet'", TextView.class);
    target.mapInfoWindowNextButton = Utils.findRequiredViewAsType(source, R.id.map_info_window_next_button, "field 'mapInfoWindowNextButton'", ImageButton.class);
    target.mapInfoWindowPrevButton = Utils.findRequiredViewAsType(source, R.id.map_info_window_prev_button, "field 'mapInfoWindowPrevButton'", ImageButton.class);
    target.mapInfoWindowNavButton = Utils.findRequiredViewAsType(source, R.id.map_info_window_nav_button, "field 'mapInfoWindowNavButton'", Button.class);
    target.mapInfoWindowMenuButton = Utils.findRequiredViewAsType(source, R.id.map_info_window_menu_button, "field 'mapInfoWindowMenuButton'", ImageButton.class);
    view = Utils.findRequiredView(source, R.id.map_button_toggle_satellite, "method 'toggleSatellite'");
    view7f0a01c4 = view;
    // The debouncing listener ignores clicks that arrive in quick succession, so one double tap
    // does not toggle the layer twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleSatellite();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A local copy, because the field is nulled before the views are released.
    MapTabFragment target = this.target;
    // A second unbind throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mapView = null;
    target.btnCenterSteps = null;
    target.btnToggleTraffic = null;
    target.mapInfoWindow = null;
    target.mapInfoWindowTitle = null;
    target.mapInfoWindowSnippet = null;
    target.mapInfoWindowNextButton = null;
    target.mapInfoWindowPrevButton = null;
    target.mapInfoWindowNavButton = null;
    target.mapInfoWindowMenuButton = null;

    // Removing the listener drops the reference its anonymous class holds to the fragment.
    view7f0a01c4.setOnClickListener(null);
    view7f0a01c4 = null;
  }
}
