/*
 * Shows the user's jobs as colored markers on a Google map, filtered by three legend checkboxes
 * for new, started and completed jobs. A background loader queries jobs from the database, and
 * onLoadFinished hands each result to showJobsOnMap. That method rebuilds the marker-to-job map
 * and then moves the camera to fit the markers and the device location. Loads are restarted on
 * resume, when the map becomes ready, after a sync event from the app bus, and whenever a checkbox
 * changes. The location layer is enabled through the permission dispatcher, and tapping a marker's
 * info window opens that job's details.
 */
package com.drabelia.android.ui;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.j256.ormlite.stmt.QueryBuilder;
import com.squareup.otto.Subscribe;
import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.JobDao;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.LocationAttributes;
import com.drabelia.android.ui.adapter.JobLabelFormatter;
import com.drabelia.android.ui.adapter.JobMapAnnotationAdapter;
import com.drabelia.android.ui.events.SyncFinishedEvent;
import com.drabelia.android.ui.jobdetail.JobDetailsActivity;
import com.drabelia.android.util.PrefsHelper;
import com.drabelia.android.util.VWCustomEvent;
import com.drabelia.android.util.VWLog;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

/**
 * The fragment is at once the loader callback, the checkbox listener and the info-window listener.
 * mMap is null until the map callback fires and again after detach, and the methods that draw or
 * move the camera assume it is set.
 */
@RuntimePermissions
public class JobMapFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, LoaderManager.LoaderCallbacks<List<Job>>, GoogleMap.OnInfoWindowClickListener {

    private static final String TAG = "JobMapFragment";
    @BindView(R.id.job_map_legend_not_started)
    CheckBox showNewJobs;
    @BindView(R.id.job_map_legend_started)
    CheckBox showStartedJobs;
    @BindView(R.id.job_map_legend_completed)
    CheckBox showCompletedJobs;
    /**
     * Maps each marker now on the map to its job. It is cleared and refilled on every redraw, so
     * info-window taps and zoomToInclude only see markers from the latest load.
     */
    private Map<Marker, Job> markerJobs = new HashMap<>();
    /**
     * Screen density, set in onViewCreated and used to turn dp sizes into pixels; for example 32
     * dp at density 2.0 gives 64 px.
     */
    private float dp;
    private GoogleMap mMap;
    private PrefsHelper prefs;

    public JobMapFragment() {
        // Required empty public constructor
    }

    /**
     * Creates the fragment with an empty argument bundle.
     */
    public static JobMapFragment newInstance() {
        JobMapFragment fragment = new JobMapFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loader id 0 is the only loader, and loadData restarts it under the same id.
        getLoaderManager().initLoader(0, null, this);
        prefs = App.prefs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_job_map, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops sync events while paused; onResume registers again, so register and unregister
        // stay paired.
        App.bus().unregister(this);
    }

    @Override
    public void onResume() {
        // The map is requested before loading; until it arrives mMap is null and results are
        // dropped, so onMapReady loads again.
        super.onResume();
        setUpMapIfNeeded();
        App.bus().register(this);
        loadData();
    }

    /**
     * Reloads jobs when a sync finishes; events arrive only while the fragment is resumed and
     * registered on the bus.
     */
    @Subscribe
    public void onSyncComplete(SyncFinishedEvent event) {
        loadData();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must come before the listener calls below, because the checkbox fields are null
        // until then.
        ButterKnife.bind(this, view);
        showNewJobs.setOnCheckedChangeListener(this);
        showStartedJobs.setOnCheckedChangeListener(this);
        showCompletedJobs.setOnCheckedChangeListener(this);

        dp = getActivity().getResources().getDisplayMetrics().density;

        // Below API 17 each checkbox gets 6 dp of extra left padding, for example 12 px at density
        // 2.0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            showCompletedJobs.setPadding(showCompletedJobs.getPaddingLeft() + (int) (6.0f * dp), showCompletedJobs.getPaddingTop(), showCompletedJobs.getPaddingRight(), showCompletedJobs.getPaddingBottom());
            showStartedJobs.setPadding(showStartedJobs.getPaddingLeft() + (int) (6.0f * dp), showStartedJobs.getPaddingTop(), showStartedJobs.getPaddingRight(), showStartedJobs.getPaddingBottom());
            showNewJobs.setPadding(showNewJobs.getPaddingLeft() + (int) (6.0f * dp), showNewJobs.getPaddingTop(), showNewJobs.getPaddingRight(), showNewJobs.getPaddingBottom());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the map reference so that a later onResume asks for the map again through
        // setUpMapIfNeeded.
        mMap = null;
    }

    /**
     * Restarts loader 0 on the UI thread and then forces it to load, and the results arrive in
     * onLoadFinished. A NullPointerException raised while posting the restart, such as when no
     * activity is attached, is caught and logged.
     */
    private void loadData() {
        try {
            final JobMapFragment parent = this;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getLoaderManager().restartLoader(0, null, parent);
                }
            });

        } catch (NullPointerException e) {
            ConditionalLog.i(TAG, "Old Fashioned Hurgus burgus");
        }
        // forceLoad starts the background query for loader 0 right away instead of waiting for the
        // loader to start on its own.
        getLoaderManager().getLoader(0).forceLoad();
    }

    /**
     * Returns without changes when the data or the map is missing. Only jobs that have a geocoded
     * location and pass the legend filter get a marker, titled by label_1 with label_2 and label_3
     * on two snippet lines.
     */
    private void showJobsOnMap(List<Job> jobs) {

        if (jobs == null || mMap == null) {
            return;
        }

        // Both the lookup map and the map's markers are cleared first, so no marker from an
        // earlier load or filter setting remains.
        markerJobs.clear();

        mMap.clear();

        LatLngBounds.Builder builder = LatLngBounds.builder();

        int count = 0;
        int filteredCount = 0;
        LatLng firstLatLng = null;
        for (Job job : jobs) {

            LocationAttributes loc = job.getFirstGeocodedLocation();

            String title = JobLabelFormatter.format(job.label_1, getActivity().getBaseContext());
            String subtitle1 = JobLabelFormatter.format(job.label_2, getActivity().getBaseContext());
            String subtitle2 = JobLabelFormatter.format(job.label_3, getActivity().getBaseContext());
            if (loc != null && displayOptionsAllowJobToBeShown(job)) {
                LatLng latLng = new LatLng(loc.lat, loc.lng);
                Marker m = mMap.addMarker(new MarkerOptions().position(latLng).title(title).snippet(subtitle1 + "\n" + subtitle2).icon(getJobIcon(job)));
                markerJobs.put(m, job);
                builder.include(latLng);
                count++;
                if (firstLatLng == null) {
                    firstLatLng = latLng;
                }
            } else if (loc != null) {
                // Counts only geocoded jobs hidden by the legend.
                filteredCount++;
            }
        }

        LatLng myLoc = null;

        // The device location joins the camera fit only if the my-location layer is on and already
        // has a fix; otherwise myLoc stays null.
        if (mMap != null && mMap.isMyLocationEnabled()) {
            Location location = mMap.getMyLocation();
            if (location != null) {
                myLoc = new LatLng(location.getLatitude(), location.getLongitude());
            }
        }

        //if we get more than one point, zoom to include the bounds
        if (count > 1) {
            zoomToInclude(myLoc, true);
        } else if (count == 1) {
            //if only one point, zoom to that position but include current location
            zoomToInclude(myLoc, true);
        } else if (count == 0) {
            //if no coordinates show a toast
            if (jobs.size() == 0) {
                Toast.makeText(getActivity(), R.string.job_map_no_jobs, Toast.LENGTH_SHORT).show();
            } else if (filteredCount > 0) {
                Toast.makeText(getActivity(), R.string.job_map_jobs_filtered, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.job_map_no_locations, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Picks the legend checkbox by job state: completed wins over started, and any other job
     * counts as new.
     */
    private boolean displayOptionsAllowJobToBeShown(Job job) {
        if (job.isCompleted()) {
            return showCompletedJobs.isChecked();
        } else if (job.isStarted()) {
            return showStartedJobs.isChecked();
        } else {
            return showNewJobs.isChecked();
        }
    }

    /**
     * Uses the same order of states as the legend filter, so a marker's icon matches the checkbox
     * that controls it.
     */
    private BitmapDescriptor getJobIcon(Job job) {
        if (job.isCompleted()) {
            return BitmapDescriptorFactory
                    .fromResource(R.drawable.map_icon_job_complete);
        } else if (job.isStarted()) {
            return BitmapDescriptorFactory.fromResource(R.drawable.map_icon_job_started);
        } else {
            return BitmapDescriptorFactory.fromResource(R.drawable.map_icon_job_new);
        }
    }

    /**
     * Runs only when no map is held. The callback configures the map before loading, so markers
     * are drawn on a fully set-up map.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            SupportMapFragment f = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.job_map);
            f.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;
                    setUpMap();
                    loadData();
                }
            });
        }
    }

    /**
     * Configures a newly delivered map. It checks permission for the location layer, installs
     * custom info windows, starts the camera at the last stored location at zoom 14, sets bottom
     * padding and adds a one-shot location listener.
     */
    private void setUpMap() {
        MapsInitializer.initialize(getActivity());
        mMap.setTrafficEnabled(false);
        JobMapFragmentPermissionsDispatcher.enableMyLocationWithCheck(this);

        mMap.setInfoWindowAdapter(new JobMapAnnotationAdapter(getLayoutInflater()));
        mMap.setOnInfoWindowClickListener(this);

        if (prefs.getLastKnownLocation() != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(prefs.getLastKnownLocation(), 14));
        }

        int mapPadding = 0;
        // Users with the mobile_jobs_create permission get 32 dp of bottom map padding, for
        // example 64 px at density 2.0; others get none.
        if (App.permissions().contains("mobile_jobs_create")) {
            mapPadding = (int) (32.0f * dp);
        }
        mMap.setPadding(0, 0, 0, mapPadding);
        // On the first location fix the camera zooms to include it. The listener then removes
        // itself, so later fixes do not move the camera.
        mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                zoomToInclude(new LatLng(location.getLatitude(), location.getLongitude()), true);
                mMap.setOnMyLocationChangeListener(null);
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to the dispatcher, which calls either enableMyLocation or
        // locationPermissionDenied.
        JobMapFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnPermissionDenied({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void locationPermissionDenied() {
        // Shows a long snackbar on the fragment's view when location access is refused.
        Snackbar.make(getView(), R.string.select_location_permission_denied, Snackbar.LENGTH_LONG).show();
    }

    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    void enableMyLocation() {
        mMap.setMyLocationEnabled(true);
    }

    /**
     * Fits the camera to all current markers plus myLoc when it is given. Two or more points use
     * bounds with 32 dp padding. A single point is centered at zoom 10 on myLoc, or on the last
     * marker iterated when myLoc is null.
     */
    private void zoomToInclude(LatLng myLoc, boolean animate) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        int count = 0;
        LatLng firstLatLng = null;
        if (markerJobs != null) {
            for (Marker key : markerJobs.keySet()) {
                builder.include(key.getPosition());
                firstLatLng = key.getPosition();
                count++;
            }
        }

        if (myLoc != null) {
            builder.include(myLoc);
            count++;
        } else {
            // Without a device location, the single-point case falls back to a marker position;
            // for example, one marker and no fix gives count 1 and centers on that marker.
            myLoc = firstLatLng;
        }

        // Screen size is only needed for the fallback bounds updates below.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        if (count > 1) {
            if (animate) {
                // newLatLngBounds without a size throws IllegalStateException if the map has not
                // been laid out yet, so the fallback passes the screen width and height
                // explicitly.
                try {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), (int) (32.0f * dp)));
                } catch (IllegalStateException e) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), dm.widthPixels, dm.heightPixels, (int) (32.0f * dp)));
                }
            } else {
                try {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), (int) (32.0f * dp)));
                } catch (IllegalStateException e) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), dm.widthPixels, dm.heightPixels, (int) (32.0f * dp)));
                }
            }

        } else {
            if (animate) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLoc, 10));
            } else {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLoc, 10));
            }
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Only markers from the current load are in the map. The job's _id and is_quote flag are
        // passed to the detail activity.
        if (markerJobs.containsKey(marker)) {
            startActivity(JobDetailsActivity.newIntent(getActivity(), markerJobs.get(marker)._id, markerJobs.get(marker).is_quote));
        }
    }

    @Override
    public Loader<List<Job>> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored; every loader is a JobListLoader built on the activity
        // context.
        return new JobListLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<Job>> loader, List<Job> data) {
        // Runs on the main thread with the query result, which is null if the query failed.
        showJobsOnMap(data);
    }

    @Override
    public void onLoaderReset(Loader<List<Job>> loader) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each checkbox change logs a custom event through VWLog and then reloads, so the markers
        // are redrawn against the new filter.
        VWLog.logToAnswers(new VWCustomEvent("Job Map Legend Items changed"), getActivity());
        loadData();
    }

    /**
     * Static, so it holds no reference to the fragment and needs only a context.
     */
    public static class JobListLoader extends AsyncTaskLoader<List<Job>> {

        public JobListLoader(Context context) {
            super(context);
        }

        @Override
        public List<Job> loadInBackground() {
            @SuppressWarnings("unchecked")
            JobDao dao = (JobDao) Daos.get(Job.class);
            List<Job> jobs = null;
            try {
                QueryBuilder<Job, Long> qb = dao.queryBuilder();
                // Excludes prototype jobs and jobs whose confirmation is declined. Jobs in every
                // state are returned, and the map filters by state afterwards.
                qb.where().eq("is_prototype", false).and().ne("confirmation", "declined");
                jobs = dao.query(qb.prepare());
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return jobs;
        }
    }


}
