/*
 * Shows a job's steps on a Google map with state icons and joining lines, plus a custom info panel
 * for the selected step with previous/next stepping and shortcuts to directions, navigation,
 * street view and an external maps app. The host activity supplies the job; `onCreate` and
 * `update` copy its steps, and `populateOverlays` turns them into markers plus two lookup maps
 * (marker to step and step to marker). Marker clicks and the panel's step buttons both go through
 * `markerClicked`. The `GoogleMap` arrives asynchronously after `onResume`, and until then every
 * map-dependent method returns early. Traffic and satellite choices persist in `PrefsHelper` and
 * are reapplied each time the map is set up.
 */
package com.drabelia.android.ui.jobdetail;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.snackbar.Snackbar;
import com.drabelia.android.R;
import com.drabelia.android.launcher.NavigationLauncher;
import com.drabelia.android.launcher.StreetViewLauncher;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.Step;
import com.drabelia.android.ui.BaseFragment;
import com.drabelia.android.ui.PopupMenuProxy;
import com.drabelia.android.util.Arguments;
import com.drabelia.android.util.PrefsHelper;
import com.drabelia.android.util.VWCustomEvent;
import com.drabelia.android.util.VWLog;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Besides drawing, this fragment reacts to its parent's tab callbacks through `TabbedJobChild`;
 * its camera-change callback is registered but does nothing.
 */
public class MapTabFragment extends BaseFragment implements GoogleMap.OnCameraChangeListener, TabbedJobChild {
  /**
   * Each line segment is drawn twice: a wider white line first, then a narrower dark line over it.
   */
  private static final int MAP_ARROW_OUTLINE = Color.WHITE;
  private static final int MAP_ARROW_STROKE = 0xff4b4b4b;
  /**
   * Converted to pixels in `centerSteps` by multiplying by screen density; for example, density
   * 2.0 gives 120 px.
   */
  private static final float MAP_STEPS_PADDING = 60f; // dp
  private Job activeJob;
  /**
   * Read from the arguments in `onCreate`; the steps themselves always come from the parent's job.
   */
  private long jobRemoteId;
  /**
   * Stays null until a job with steps is available; `populateOverlays` and `stepsHaveLocation`
   * treat null as "nothing to draw".
   */
  private ArrayList<Step> steps = null;
  /**
   * Set in `onAttach`, which runs before `onCreate` reads the job from it.
   */
  private TabbedJobParent parent;
  /**
   * The azure highlight marker placed on top of the selected step's marker; at most one exists at
   * a time.
   */
  private Marker currentStepMarker;
  /**
   * The step marker whose details the panel currently shows; null after a map click.
   */
  private Marker currentlyShowingInfoMarker;
  private PrefsHelper prefs;

  @BindView(R.id.map)
  MapView mapView;

  @BindView(R.id.map_button_center_steps)
  ImageButton btnCenterSteps;

  @BindView(R.id.map_button_toggle_traffic)
  ImageButton btnToggleTraffic;

  @BindView(R.id.map_info_window)
  ViewGroup mapInfoWindow;

  @BindView(R.id.map_info_window_title)
  TextView mapInfoWindowTitle;

  @BindView(R.id.map_info_window_snippet)
  TextView mapInfoWindowSnippet;

  @BindView(R.id.map_info_window_next_button)
  ImageButton mapInfoWindowNextButton;
  @BindView(R.id.map_info_window_prev_button)
  ImageButton mapInfoWindowPrevButton;

  @BindView(R.id.map_info_window_nav_button)
  Button mapInfoWindowNavButton;

  @BindView(R.id.map_info_window_menu_button)
  ImageButton mapInfoWindowMenuButton;

  /**
   * Null until `onMapReady` delivers it.
   */
  private GoogleMap map;
  /**
   * Both maps are rebuilt on every `populateOverlays`, because `map.clear()` discards the old
   * markers that served as keys.
   */
  private Map<Marker, Step> markerStepMap;
  private Map<Step, Marker> markerStepReverseMap;

  /**
   * The job id travels in the fragment arguments so it survives recreation; `onCreate` reads it
   * back.
   */
  public static MapTabFragment newInstance(long remoteId) {
    Bundle bundle = new Bundle();
    Arguments.putJobIds(bundle, remoteId);

    MapTabFragment fragment = new MapTabFragment();
    fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * Called from `onDataReloaded`. It re-reads the job from the host activity, takes a fresh copy
   * of its steps and redraws. It returns without change when the fragment is detached or the host
   * has no job.
   */
  @DebugLog
  public void update() {
    if (getActivity() == null) {
      return;
    }

    activeJob = ((TabbedJobParent) getActivity()).getJob();

    if (activeJob == null) {
      return;
    }

    // A copy is taken, so changes to the job's own list don't appear here until the next update.
    steps = new ArrayList<>(activeJob.steps);

    populateOverlays();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Holds the traffic and satellite toggles and the last known location used to place the
    // camera.
    prefs = new PrefsHelper(getActivity());

    setHasOptionsMenu(false);

    jobRemoteId = Arguments.getJobId(getArguments());
    activeJob = parent.getJob();
    if (activeJob != null && activeJob.steps != null) {
      steps = new ArrayList<>(activeJob.steps);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View result = inflater.inflate(R.layout.map_fragment_layout, container, false);
    // Binds the `@BindView` fields and the `@OnClick` handler `toggleSatellite` to views in this
    // layout.
    ButterKnife.bind(this, result);
    return result;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // `MapView` needs each lifecycle event forwarded to it, starting here with the saved state;
    // the overrides below forward the rest.
    mapView.onCreate(savedInstanceState);

    btnCenterSteps.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        centerSteps(false, true);
      }
    });
    // A long press also fits the user's own location into the view.
    btnCenterSteps.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        centerSteps(true, true);
        return true;
      }
    });

    btnToggleTraffic.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (map != null) {
          toggleTraffic();
        }
      }
    });

    // The panel stays hidden until a marker is clicked.
    mapInfoWindow.setVisibility(View.GONE);
  }

  @DebugLog
  @Override
  public void onResume() {
    super.onResume();
    if (mapView != null) {
      mapView.onResume();
    }

    // On each resume with a map already present, this reapplies the preferences, redraws the
    // overlays and resets the zoom.
    setUpMapIfNeeded();
  }

  @DebugLog
  @Override
  public void onDestroy() {
    super.onDestroy();
    if (mapView != null) {
      mapView.onDestroy();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (mapView != null) {
      mapView.onSaveInstanceState(outState);
    }
  }

  @DebugLog
  @Override
  public void onLowMemory() {
    super.onLowMemory();
    if (mapView != null) {
      mapView.onLowMemory();
    }
  }

  @DebugLog
  @Override
  public void onPause() {
    super.onPause();
    if (mapView != null) {
      mapView.onPause();
    }
  }

  /**
   * Works in two phases. With no map, it requests one asynchronously, and the callback stores it
   * and calls back in to take the setup branch. Within that branch, `setUpMap` first moves the
   * camera to the last known location at zoom 16, and `setupInitialZoom` may then replace that
   * view.
   */
  private void setUpMapIfNeeded() {
    if (map == null) {
      mapView.getMapAsync(new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
          map = googleMap;
          setUpMapIfNeeded();
        }
      });
    } else {
      setUpMap();
      populateOverlays();
      setupInitialZoom();
      enableMyLocation();
    }
  }

  private void setUpMap() {
    // Initializes the Maps classes before the `CameraUpdateFactory` calls that follow.
    MapsInitializer.initialize(getActivity());
    map.setTrafficEnabled(prefs.isTrafficView());
    map.setMapType(prefs.isSatelliteView() ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
    map.setOnCameraChangeListener(this);

    // If no location was ever stored, the camera keeps its default until `setupInitialZoom` runs.
    if (prefs.getLastKnownLocation() != null) {
      map.moveCamera(CameraUpdateFactory.newLatLngZoom(prefs.getLastKnownLocation(), 16f));
    }
    // These two listeners show and hide the custom panel in place of the map's own info windows.
    map.setOnMapClickListener(new HidePopupOnMapClickListener());
    map.setOnMarkerClickListener(new ShowPopupOnClickListener());
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /**
   * Either fine or coarse permission is enough to show the my-location layer. Without both, it
   * returns silently and asks for nothing.
   */
  void enableMyLocation() {
    if (map == null) {
      return;
    }

    if (ActivityCompat.checkSelfPermission(getActivity(),
        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        && ActivityCompat.checkSelfPermission(getActivity(),
        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    map.setMyLocationEnabled(true);
  }

  /**
   * Flips the stored preference first and then reads it back, so the map type always matches what
   * is saved.
   */
  @OnClick(R.id.map_button_toggle_satellite)
  public void toggleSatellite() {
    if (map == null) {
      return;
    }

    prefs.setMapSatelliteView(!prefs.isSatelliteView());
    map.setMapType(prefs.isSatelliteView() ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
  }

  public void toggleTraffic() {
    if (map == null) {
      return;
    }

    prefs.setMapTrafficView(!prefs.isTrafficView());
    map.setTrafficEnabled(prefs.isTrafficView());
  }

  /**
   * Fits the camera to every located step, plus the user's position when asked and available. With
   * exactly one point, it centres on it at zoom 16. With none, it shows a toast. Otherwise it fits
   * the bounds. Example: two located steps with `includeMyLocation` false give a count of 2, so
   * the camera fits both.
   */
  public void centerSteps(boolean includeMyLocation, boolean animate) {
    if (map == null) {
      return;
    }

    LatLngBounds.Builder templateBounds = new LatLngBounds.Builder();
    int stepsWithLocationCount = 0;
    boolean markLocationFound = false;
    LatLng singleLocation = null;
    for (Step step : steps) {
      if (step.hasLocation()) {
        templateBounds.include(step.getLatLng());
        // Ends up as the last located step, and is used only when exactly one point was found.
        singleLocation = step.getLatLng();
        stepsWithLocationCount++;
        markLocationFound = true;
      }
    }

    // The user's position counts only when the location layer is on and a fix exists;
    // `getMyLocation` can return null before the first fix.
    if (map.isMyLocationEnabled()) {
      Location myLocation = map.getMyLocation();
      if (myLocation != null && includeMyLocation) {
        templateBounds.include(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
        // With no located steps, the user's position becomes the single point to centre on.
        if (stepsWithLocationCount == 0) {
          singleLocation = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
        }
        stepsWithLocationCount++;
        markLocationFound = true;
      }
    }

    if (stepsWithLocationCount == 1) {
      if (animate) {
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(singleLocation, 16f));
      } else {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(singleLocation, 16f));
      }
      return;
    }

    // This flag is true exactly when the count is above zero, so this branch is the zero-point
    // case.
    if (!markLocationFound) {
      Toast.makeText(getActivity(), getResources().getString(R.string.map_no_locations), Toast.LENGTH_SHORT).show();
      return;
    }

    LatLngBounds bounds = templateBounds.build();

    DisplayMetrics dm = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

    // Fits into two thirds of the display width and its full height, dividing first. For example,
    // 1080 / 3 * 2 = 720 px. These are display sizes, not the `MapView`'s.
    int fillViewportWidth = dm.widthPixels / 3 * 2;

    int fillViewportHeight = dm.heightPixels;
    // For example, 60 dp at density 3.0 gives 180 px of padding around the bounds.
    int padding = (int) (MAP_STEPS_PADDING * dm.density);

    if (animate) {
      map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, fillViewportWidth, fillViewportHeight, padding));
    } else {
      map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, fillViewportWidth, fillViewportHeight, padding));
    }
  }

  /**
   * Fits the steps without animation and without the user's position when any step is located.
   * Otherwise it shows the last known location at the wider zoom 6. With neither, it leaves the
   * camera where `setUpMap` put it.
   */
  private void setupInitialZoom() {
    if (map == null) {
      return;
    }

    MapsInitializer.initialize(getActivity());

    LatLng lastKnownLocation = prefs.getLastKnownLocation();

    if (stepsHaveLocation()) {
      centerSteps(false, false);
    } else if (lastKnownLocation != null) {
      CameraUpdate center = CameraUpdateFactory.newLatLngZoom(lastKnownLocation, 6f);
      map.moveCamera(center);
    }
  }

  @Override
  public void onCameraChange(CameraPosition cameraPosition) {
  }

  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);

    // Throws `ClassCastException` if the host activity doesn't implement `TabbedJobParent`.
    parent = (TabbedJobParent) activity;
  }

  /**
   * Joins consecutive points in list order, so n points give n-1 segments, and fewer than two
   * points draw nothing. Each segment is added as a white line of width 6 and then a dark line of
   * width 4.
   */
  private void drawLines(List<LatLng> points) {
    for (int i = 0; i < points.size() - 1; i++) {
      PolylineOptions template = new PolylineOptions()
          .add(points.get(i))
          .add(points.get(i + 1));
      map.addPolyline(template
          .color(MAP_ARROW_OUTLINE)
          .width(6f));
      map.addPolyline(template
          .color(MAP_ARROW_STROKE)
          .width(4f));
    }
  }

  /**
   * Rebuilds every marker and line from `steps`. `map.clear()` also removes the highlight marker.
   * Steps without a location get no marker and are skipped in the lines, so the line jumps to the
   * next located step.
   */
  public void populateOverlays() {
    if (map == null || steps == null) {
      return;
    }

    // Removes everything drawn before, so repeated updates don't stack overlays.
    map.clear();

    List<LatLng> latLngs = new ArrayList<>();
    Marker newMarker;
    markerStepMap = new HashMap<>(steps.size());
    markerStepReverseMap = new HashMap<>(steps.size());
    for (Step step : steps) {
      if (step.hasLocation()) {
        LatLng coordinate = step.getLatLng();
        // The marker is centred on the coordinate, and its title is numbered from one: `order` 0
        // shows as "1. name".
        newMarker = map.addMarker(new MarkerOptions()
            .position(coordinate)
            .anchor(0.5f, 0.5f)
            .icon(getStepIcon(step))
            .title(String.format("%d. %s", step.order + 1, step.name))
            .snippet(step.formatted_address));
        markerStepMap.put(newMarker, step);

        latLngs.add(coordinate);
      }
    }

    // The reverse map is filled afterwards from the forward map; the step buttons use it to find
    // the marker for a step.
    for (Map.Entry<Marker, Step> step : markerStepMap.entrySet()) {
      markerStepReverseMap.put(step.getValue(), step.getKey());
    }

    drawLines(latLngs);
  }

  /**
   * Returns true as soon as one step has a location; returns false for null or empty `steps`.
   */
  public boolean stepsHaveLocation() {
    if (steps == null) {
      return false;
    }
    for (Step step : steps) {
      if (step.hasLocation()) {
        return true;
      }
    }

    return false;
  }

  /**
   * The step with `order` 0 gets a job icon; every other step gets a step icon for completed or
   * incomplete. For the first step, an incomplete step always shows the new icon. Once it is
   * completed, the job's progress state chooses the icon: 3 shows started, 2 shows complete, and
   * anything else shows new.
   */
  private BitmapDescriptor getStepIcon(Step step) {
    BitmapDescriptor markerIcon;

    if (step.order == 0) {
      if (!step.isCompleted()) {
        markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_icon_job_new);
      } else {
        int jobState = step.job.getProgressState();
        if(jobState == 3) {
          markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_icon_job_started);
        } else if (jobState == 2) {
          markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_icon_job_complete);
        } else {
          markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_icon_job_new);
        }
      }
    } else {
      if (step.isCompleted()) {
        markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_icon_step_complete);
      } else {
        markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_icon_step_incomplete);
      }
    }
    return markerIcon;
  }

  /**
   * If neither location permission is held, a snackbar says so. Otherwise it turns on the location
   * layer, which `enableMyLocation` skips while the map is still null.
   */
  @Override
  public void onTabSelected() {
        /* Check if permission was not granted */
    if (ActivityCompat.checkSelfPermission(getActivity(),
        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        && ActivityCompat.checkSelfPermission(getActivity(),
        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      Snackbar.make(mapView, R.string.select_location_permission_denied, Snackbar.LENGTH_LONG).show();
    } else {
      enableMyLocation();
    }
  }

  @Override
  public void onTabDeselected() {
  }

  @Override
  public void onAcceptDeclineResult(boolean success, Exception exception, Long jobRemoteId) {
  }

  @Override
  public void onDataReloaded() {
    update();
  }

  /**
   * The result goes back to the map's marker-click listener: false keeps the map's default
   * handling, and true consumes the click. Clicking the highlight marker or the already-selected
   * marker only recentres the map. Otherwise it records the selection, refreshes the panel, moves
   * the highlight, sets up the previous/next buttons and rebinds the navigation button and menu to
   * this marker's coordinates.
   */
  private boolean markerClicked(Marker marker) {
    if ((currentStepMarker != null && TextUtils.equals(marker.getId(), currentStepMarker.getId()))
        || (currentlyShowingInfoMarker != null && TextUtils.equals(marker.getId(),
        currentlyShowingInfoMarker.getId()))) {
      map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
      return false;
    }

    currentlyShowingInfoMarker = marker;

    // On newer APIs the panel slides out and `HideInfoWindowAnimatorListener` fills it and slides
    // it back. Older APIs set the text at once.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
      // Moves the panel up by its height plus vertical padding; for example, height 200 with 16 px
      // padding on each side gives -232.
      ObjectAnimator animator = ObjectAnimator.ofFloat(mapInfoWindow, "translationY",
          -(mapInfoWindow.getHeight() + mapInfoWindow.getPaddingBottom() + mapInfoWindow.getPaddingTop()));
      animator.addListener(new HideInfoWindowAnimatorListener(marker));
      animator.setDuration(200);
      animator.start();
    } else {
      mapInfoWindow.setVisibility(View.VISIBLE);
      mapInfoWindowTitle.setText(marker.getTitle());
      mapInfoWindowSnippet.setText(marker.getSnippet());
    }

    if (currentStepMarker != null && currentStepMarker.isVisible()) {
      currentStepMarker.remove();
      currentStepMarker = null;
    }

    // Uses the default azure pin so the selected step stands out over its state icon.
    currentStepMarker = map.addMarker(new MarkerOptions()
        .position(marker.getPosition())
        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));

    map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));

    // The index comes from the step list, not the marker map. If the step isn't found, the index
    // is -1 and the buttons keep their previous setup.
    Step currentStep = markerStepMap.get(marker);
    int index = steps.indexOf(currentStep);
    if (index != -1) {
      Step previous = findPreviousStepWithLocation(steps, index);
      setupStepNavigationButton(mapInfoWindowPrevButton, previous);

      Step next = findNextStepWithLocation(steps, index);
      setupStepNavigationButton(mapInfoWindowNextButton, next);
    }

    LatLng coordinates = marker.getPosition();
    // `Locale.US` keeps a decimal point in each number whatever the device language, giving a
    // string such as "52.520000,13.405000".
    final String coordinateString = String.format(Locale.US, "%f,%f", coordinates.latitude, coordinates.longitude);
    // The snippet is the step's formatted address, set in `populateOverlays`.
    final String locationName = marker.getSnippet();
    final Context context = getActivity();
    mapInfoWindowNavButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        VWLog.logToAnswers(new VWCustomEvent("Map Navigation Clicked").putSource("Map Screen"), context);
        NavigationLauncher.navigateTo(coordinateString, context);
      }
    });

    setupPopupMenu(coordinates, coordinateString, locationName, context);

    return true;
  }

  /**
   * Builds a new four-item menu for each selection and replaces the menu button's listener, so the
   * menu always acts on the most recently selected marker.
   */
  private void setupPopupMenu(final LatLng coordinates, final String coordinateString, final String locationName, final Context context) {
    final PopupMenuProxy popup = new PopupMenuProxy(getActivity(), mapInfoWindowMenuButton);
    popup.add(Menu.NONE, R.id.menu_map_directions, 0, R.string.map_directions_button);
    popup.add(Menu.NONE, R.id.menu_map_navigate, 1, R.string.map_navigation_button);
    popup.add(Menu.NONE, R.id.menu_map_street_view, 2, R.string.map_streetview_button);
    popup.add(Menu.NONE, R.id.menu_map_google_maps, 3, R.string.map_maps_button);
    popup.setOnItemClickListener(new PopupMenuProxy.OnPopupProxyClickListener() {
      @Override
      public void onItemClicked(int id) {
        switch (id) {
          case R.id.menu_map_directions: {
            VWLog.logToAnswers(new VWCustomEvent("Map Directions Clicked").putSource("Map Menu"), context);
            // Opens a maps URL with the coordinates as the destination address.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("http://maps.google.com/maps?daddr=%s", coordinateString)));
            context.startActivity(intent);
          }
          break;
          case R.id.menu_map_navigate: {
            VWLog.logToAnswers(new VWCustomEvent("Map Navigation Clicked").putSource("Map Menu"), context);
            NavigationLauncher.navigateTo(coordinateString, context);
          }
          break;
          case R.id.menu_map_street_view: {
            VWLog.logToAnswers(new VWCustomEvent("Map Street View Clicked").putSource("Map Menu"), context);
            StreetViewLauncher.streetView(coordinates, context);
          }
          break;
          case R.id.menu_map_google_maps: {
            VWLog.logToAnswers(new VWCustomEvent("External Maps App Launched").putSource("Map Menu"), context);
            // Opens a `geo:` URI at the coordinates, with the location name URL-encoded as the
            // search query.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("geo:%s?q=%s", coordinateString, Uri.encode(locationName))));
            context.startActivity(intent);
          }
          break;
        }
      }
    });
    mapInfoWindowMenuButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        popup.show();
      }
    });
  }

  /**
   * With no step, the button is disabled and `INVISIBLE`, so it keeps its layout space. Otherwise
   * a click selects that step's marker through `markerClicked`, as if it had been tapped.
   */
  private void setupStepNavigationButton(ImageButton button, Step step) {
    if (step == null) {
      button.setEnabled(false);
      button.setVisibility(View.INVISIBLE);
    } else {
      button.setEnabled(true);
      button.setVisibility(View.VISIBLE);
      final Marker nextMarker = markerStepReverseMap.get(step);
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          markerClicked(nextMarker);
        }
      });
    }
  }

  /**
   * The pre-increment starts the search just after `index`; at the last index it returns null at
   * once. Steps without a location are skipped.
   */
  @Nullable
  private Step findNextStepWithLocation(List<Step> steps, int index) {
    while (++index < steps.size()) {
      Step potential = steps.get(index);
      if (potential.hasLocation()) {
        return potential;
      }
    }
    return null;
  }

  /**
   * The pre-decrement starts the search just before `index`; at index 0 it returns null.
   */
  @Nullable
  private Step findPreviousStepWithLocation(List<Step> steps, int index) {
    while (--index >= 0) {
      Step potential = steps.get(index);
      if (potential.hasLocation()) {
        return potential;
      }
    }
    return null;
  }

  /**
   * Clears the selection and highlight, then slides the panel up out of view. On newer APIs it
   * stays `VISIBLE` while translated off-screen, which is why `markerClicked` slides it back.
   */
  private class HidePopupOnMapClickListener implements GoogleMap.OnMapClickListener {
    @Override
    public void onMapClick(LatLng latLng) {
      if (currentStepMarker != null && currentStepMarker.isVisible()) {
        currentStepMarker.remove();
        currentStepMarker = null;
      }
      currentlyShowingInfoMarker = null;

      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
        ObjectAnimator.ofFloat(mapInfoWindow, "translationY",
            -(mapInfoWindow.getHeight() + mapInfoWindow.getPaddingBottom() + mapInfoWindow.getPaddingTop())).start();
      } else {
        mapInfoWindow.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Passes `markerClicked`'s result back to the map, which uses it to decide whether to apply its
   * default handling.
   */
  private class ShowPopupOnClickListener implements GoogleMap.OnMarkerClickListener {
    @Override
    public boolean onMarkerClick(Marker marker) {
      return markerClicked(marker);
    }
  }

  /**
   * Runs when the panel's slide-out ends. It fills the panel from the marker captured at click
   * time, so a later selection can't change which text is shown.
   */
  private class HideInfoWindowAnimatorListener implements Animator.AnimatorListener {
    private final Marker finalMarker;

    public HideInfoWindowAnimatorListener(Marker finalMarker) {
      this.finalMarker = finalMarker;
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
      mapInfoWindow.setVisibility(View.VISIBLE);
      mapInfoWindowTitle.setText(finalMarker.getTitle());
      mapInfoWindowSnippet.setText(finalMarker.getSnippet());
      // Returns the panel to translation 0 over 200 ms, matching the slide-out duration.
      ObjectAnimator.ofFloat(mapInfoWindow, "translationY", 0).setDuration(200).start();
    }
  }
}
