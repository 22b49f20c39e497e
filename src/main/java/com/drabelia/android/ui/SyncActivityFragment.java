/*
 * Shows a dialog with two swipeable tabs about background sync. The first is a list of recent sync
 * activity entries under a header showing connection type, pending counts and sync state; the
 * second is a map of recent location beacons coloured by whether they were sent. onResume
 * registers on the App event bus and starts loader 0, and onPause undoes both. Data arrives in two
 * ways: full reloads from the database (loadData and setupMap), and bus events that patch the list
 * or the markers in place. Markers are indexed in beaconMarkers, so repeated updates change icons
 * rather than duplicating markers, and stale markers are pruned on every update.
 */
package com.drabelia.android.ui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.tabs.TabLayout;
import com.j256.ormlite.stmt.QueryBuilder;
import com.squareup.otto.Subscribe;
import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.DB;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.SyncActivityEntryDao;
import com.drabelia.android.model.AbstractUpdate;
import com.drabelia.android.model.Beacon;
import com.drabelia.android.model.SyncActivityEntry;
import com.drabelia.android.sync.OrderedJobUpdateSender;
import com.drabelia.android.sync.SyncState;
import com.drabelia.android.ui.adapter.SyncActivityListAdapter;
import com.drabelia.android.ui.dialog.VworkDialogFragment;
import com.drabelia.android.ui.events.SyncActivityAddedEvent;
import com.drabelia.android.ui.events.SyncFinishedEvent;
import com.drabelia.android.ui.events.SyncProgressEvent;
import com.drabelia.android.util.ConnectivityManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SyncActivityFragment extends VworkDialogFragment implements LoaderManager.LoaderCallbacks<List<SyncActivityEntry>> {
    private static final String TAG = "SyncActivityFragment";

    @BindView(R.id.sync_activity_bump_button) Button bumpButton;
    @BindView(R.id.sync_activity_done_button) Button doneButton;
    @BindView(R.id.sync_activity_email_button) Button emailButton;
    @BindView(R.id.sync_activity_list) ListView activityList;
    @BindView(R.id.sync_activity_view_pager) ViewPager viewPager;
    @BindView(R.id.sync_activity_tab_layout) TabLayout tabLayout;
    View listHeader;

    TextView connectionType;
    TextView updateStatus;
    TextView syncStatus;

    /**
     * Child map fragment, looked up by tag first so that when the view is created again an
     * existing instance is reused instead of a second one being added.
     */
    SupportMapFragment mapFragment;

    /**
     * Marker icons created in setupMap, which builds them before calling createOrUpdateBeacons so
     * that every marker it adds has an icon.
     */
    BitmapDescriptor sentBitmap;
    BitmapDescriptor unsentBitmap;

    private Marker lastOpened;

    /**
     * Maps a beacon's local_id to its marker, sent flag and effective time; setupMap clears and
     * rebuilds it, and createOrUpdateBeacons adds to and prunes it.
     */
    SparseArray<BeaconInfo> beaconMarkers = new SparseArray<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sync_activity, container, false);

        getDialog().setTitle(R.string.sync_activity_title);

        ButterKnife.bind(this, view);

        // Inflated with the list as parent only for layout params and not attached; addHeaderView
        // below attaches it, which makes the ListView wrap any later adapter in a
        // HeaderViewListAdapter.
        listHeader = inflater.inflate(R.layout.sync_activity_list_header, activityList, false);
        connectionType = (TextView) listHeader.findViewById(R.id.sync_activity_connection_type);
        updateStatus = (TextView) listHeader.findViewById(R.id.sync_activity_update_status);
        syncStatus = (TextView) listHeader.findViewById(R.id.sync_activity_in_progress);

        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag("sync_activity_map_fragment");
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance(new GoogleMapOptions()
                    .liteMode(false)
                    .mapToolbarEnabled(false)
                    .zoomGesturesEnabled(false)
                    .tiltGesturesEnabled(false)
                    .scrollGesturesEnabled(false));
            getChildFragmentManager().beginTransaction()
                    .add(R.id.sync_activity_map_container, mapFragment, "sync_activity_map_fragment")
                    .commit();
        }

        // Initial text comes from SyncState; onSyncProgress and onSyncFinished overwrite it later.
        syncStatus.setText(SyncState.isSyncRunning() ? R.string.syncing_generic : R.string.not_syncing);

        activityList.addHeaderView(listHeader);


        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SyncActivityFragment.this.dismiss();
            }
        });

        bumpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the sender for the update blocking the ordered send queue and removes it
                // via cleanup; with no blocking update the tap does nothing.
                OrderedJobUpdateSender sender = new OrderedJobUpdateSender(getContext(), null);
                AbstractUpdate nextUpdate = sender.getPipeBlockingUpdate();
                if (nextUpdate != null) {
                    try {
                        // The button is disabled before cleanup and re-enabled two seconds later
                        // from finally, whether cleanup succeeded or threw, so taps in that window
                        // are ignored; the no-arg Handler posts to the click thread's looper, the
                        // main thread.
                        bumpButton.setText(R.string.btn_bumping);
                        bumpButton.setEnabled(false);
                        sender.cleanup(nextUpdate);
                    } catch (SQLException e) {
                        ConditionalLog.i(TAG, "Unable to cleanup");
                    } finally {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                bumpButton.setText(R.string.btn_bump);
                                bumpButton.setEnabled(true);
                            }
                        }, 2000);
                    }
                }
            }
        });

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderedJobUpdateSender sender = new OrderedJobUpdateSender(getContext(), null);
                // Emails every queued update; an empty queue shows a dismissable dialog instead.
                List<AbstractUpdate> updates = sender.getAllUpdates();

                if (updates.size() > 0) {
                    sender.sendUpdateEmail(updates);
                } else {
                    new AlertDialog.Builder(getContext())
                            .setMessage("No updates to email")
                            .setNegativeButton(R.string.btn_dismiss, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }).show();
                }
            }
        });


        // Both pages already exist in the fragment layout, so instantiateItem only looks up the
        // view by id (position 0 the list, 1 the map container) rather than inflating one, and
        // isViewFromObject compares identity because the returned object is that same view.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                if (position == 0) {
                    return getResources().getString(R.string.sync_activity_page_title_activity);
                } else {
                    return getResources().getString(R.string.sync_activity_page_title_locations);
                }
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                int id = 0;
                switch (position) {
                    case 0:
                        id = R.id.sync_activity_list;
                        break;
                    case 1:
                        id = R.id.sync_activity_map_container;
                        break;
                }
                return getView().findViewById(id);
            }
        });

        // Tab labels come from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        // The map is requested only while mMap is unset; onMapReady stores it and draws markers,
        // and later resumes redraw through setupMap directly.
        if (mMap == null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;
                    setupMap(googleMap);
                }
            });
        }


        return view;
    }

    /**
     * Null until onMapReady; each drawing handler checks it, so beacon events before then change
     * nothing and are picked up by the next setupMap database reload.
     */
    private GoogleMap mMap;

    /**
     * Full rebuild: loads the 200 beacons with the latest effective_at, clears the map and the
     * marker index, re-adds markers and moves the camera without animation. A query failure yields
     * an empty list, so the map is just cleared.
     */
    private void setupMap(final GoogleMap map) {
        sentBitmap = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE);
        unsentBitmap = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);

        List<Beacon> beacons;
        QueryBuilder<Beacon, Long> query = Daos.get(Beacon.class).queryBuilder();
        query.limit(200L);
        query.orderBy("effective_at", false);

        try {
            beacons = Daos.get(Beacon.class).query(query.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            beacons = new ArrayList<>();
        }

        map.clear();
        beaconMarkers.clear();

        // Returning true consumes marker taps, which suppresses the map's default reaction of
        // opening an info window and centring on the marker.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return true;
            }
        });

        // The my-location layer is turned on only when both fine and coarse permissions are
        // granted, and its button stays hidden.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(false);
        }

        createOrUpdateBeacons(beacons, map);
        updateZoom(map, false);
    }

    /**
     * A beacon not yet indexed gets a new marker, coloured by whether its sent field is non-null.
     * For a known beacon only the icon changes, and only when that sent state differs from the
     * stored flag; the position is left as it was.
     */
    public void createOrUpdateBeacons(List<Beacon> beaconsToUpdate, GoogleMap map) {
        for (Beacon beacon : beaconsToUpdate) {
            BeaconInfo beaconInfo = beaconMarkers.get(beacon.local_id);
            boolean beaconSent = beacon.sent != null;
            if (beaconInfo == null) {
                LatLng myLatLng = new LatLng(beacon.lat, beacon.lng);
                Marker marker = map.addMarker(new MarkerOptions().icon(beaconSent ? sentBitmap : unsentBitmap).position(myLatLng));
                beaconMarkers.put(beacon.local_id, new BeaconInfo(beaconSent, beacon.effective_at, marker));
            } else {
                if (beaconInfo.sent != beaconSent) {
                    beaconInfo.marker.setIcon(beaconSent ? sentBitmap : unsentBitmap);
                }
            }
        }
        // Drop markers older than 15 minutes
        Date cutoff = new Date(System.currentTimeMillis() - (1000 * 60 * 15));
        // The cutoff is now minus 900000 ms (1000*60*15). Removing index i shifts later keys down
        // by one, so i-- re-examines the same index: with keys 3, 5, 8 and 5 removed, 8 moves to
        // index 1 and is checked next.
        for (int i = 0; i < beaconMarkers.size(); i++) {
            int key = beaconMarkers.keyAt(i);
            BeaconInfo beaconInfo = beaconMarkers.get(key);
            if (beaconInfo.effectiveAt.before(cutoff)) {
                beaconInfo.marker.remove();
                beaconMarkers.remove(key);
                i--;
            }
        }
    }

    /**
     * Starts from a zero-size box at the first marker and grows it with including until it holds
     * every marker; with no markers it returns before touching the camera. Padding is 50 dp in
     * pixels, e.g. 100 px at density 2.0.
     */
    public void updateZoom(GoogleMap map, boolean animate) {
        LatLngBounds bounds = null;
        for (int i = 0; i < beaconMarkers.size(); i++) {
            int key = beaconMarkers.keyAt(i);
            BeaconInfo beaconInfo = beaconMarkers.get(key);
            if (bounds == null) {
                bounds = new LatLngBounds(beaconInfo.marker.getPosition(), beaconInfo.marker.getPosition());
            } else {
                bounds = bounds.including(beaconInfo.marker.getPosition());
            }
        }
        if (bounds == null) return;

        int pad = (int) (getResources().getDisplayMetrics().density * 50);
        if (animate) {
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, pad));
        } else {
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, pad));
        }
    }

    @Override
    public void onPause() {
        // Unregistering here means bus events posted while the dialog is paused do not reach these
        // handlers.
        App.bus().unregister(this);
        getLoaderManager().destroyLoader(0);
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();

        App.bus().register(this);
        // initLoader must run before loadData, which calls getLoader(0).forceLoad and would
        // otherwise get no loader.
        getLoaderManager().initLoader(0, getArguments(), this);
        loadData();

        // When the map survived from an earlier display, it is rebuilt so that beacons changed
        // while paused show up.
        if (mMap != null) {
            setupMap(mMap);
        }
    }


    /**
     * Bus events may arrive on any thread, so each handler moves its view work onto the UI thread.
     * Because of the header, the list's adapter is a HeaderViewListAdapter and is unwrapped to
     * append the entry; before the first load sets an adapter, the event is dropped.
     */
    @Subscribe
    public void onSyncActivityAdded(final SyncActivityAddedEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && activityList.getAdapter() != null)
                    ((SyncActivityListAdapter) ((HeaderViewListAdapter) activityList.getAdapter()).getWrappedAdapter()).addItem(event.getEvent());
            }
        });
    }


    @Subscribe
    public void onSyncProgress(final SyncProgressEvent event) {
        if (event != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The runnable may run after the fragment is detached, when getString and the
                    // views are no longer usable.
                    if (!isAdded()) {
                        return;
                    }

                    if (event.getMessage() != null) {
                        syncStatus.setText(getString(R.string.sync_status, event.getMessage()));
                    }
                    // Runs after the message line, so an end value overrides it: progress 100 or
                    // more, or below zero, shows not syncing, e.g. progress 100 with a message
                    // still ends as not syncing.
                    if (event.getProgress() >= 100 || event.getProgress() < 0) {
                        syncStatus.setText(getString(R.string.not_syncing));
                    }
                }
            });
        }
    }


    @Subscribe
    public void onSyncFinished(SyncFinishedEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    // At the end of a sync, reloads the pending counts and the activity list and
                    // resets the status line.
                    SyncActivityFragment.this.loadData();
                    syncStatus.setText(getString(R.string.not_syncing));
                }
            }
        });
    }


    /**
     * Otto routes events by the parameter's class, here ArrayList; the beacons are merged into the
     * markers and the camera animates to the new bounds.
     */
    @Subscribe
    public void onBeaconsSent(final ArrayList<Beacon> beacons) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMap != null) {
                    createOrUpdateBeacons(beacons, mMap);
                    updateZoom(mMap, true);
                }
            }
        });
    }

    @Subscribe
    public void onBeaconCreated(final Beacon beacon) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMap != null) {
                    // The single beacon is wrapped in a list so the same create-or-update and
                    // prune path is used.
                    List<Beacon> beacons = new ArrayList<>();
                    beacons.add(beacon);
                    createOrUpdateBeacons(beacons, mMap);
                    updateZoom(mMap, true);
                }
            }
        });
    }


    /**
     * Refreshes the header and the list: sets the connection label, counts pending items in the
     * background, and forces loader 0 to query again. It needs loader 0 to exist already, as
     * onResume ensures.
     */
    private void loadData() {
        connectionType.setText(ConnectivityManager.getNetworkType());
        new LoadFromDbAsyncTask(getActivity()).execute();
        getLoaderManager().getLoader(0).forceLoad();
    }


    /**
     * Resolves both strings in the constructor from the given context, then counts in
     * doInBackground and writes the result to the header in onPostExecute.
     */
    private class LoadFromDbAsyncTask extends AsyncTask<Void, Void, String> {
        private final String pendingStatus;
        private final String pendingError;

        public LoadFromDbAsyncTask(Context context) {
            pendingStatus = context.getString(R.string.sync_activity_pending_updates_status);
            pendingError = context.getString(R.string.sync_activity_pending_updates_error);
        }

        @Override
        protected String doInBackground(Void... nothing) {
            try {
                // Counts pending updates and beacons whose sent column is null; the two longs fill
                // pendingStatus in that order, and any SQLException returns pendingError instead.
                long pendingUpdates = DB.countPendingUpdates(getActivity());
                QueryBuilder<Beacon, Long> query = Daos.get(Beacon.class).queryBuilder();
                query.where().isNull("sent");
                long countOf = query.countOf();
                return String.format(pendingStatus, pendingUpdates, countOf);
            } catch (SQLException e) {
                e.printStackTrace();
                return pendingError;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // Guards against views that were never set up or a null result before setting the
            // text.
            if (updateStatus != null && s != null) {
                updateStatus.setText(s);
            }
        }
    }


    /**
     * A static nested class, so it holds no implicit reference to the fragment. It returns up to
     * 50 entries, newest timestamp first, or null when the query fails.
     */
    public static class SyncActivityAsyncLoader extends AsyncTaskLoader<List<SyncActivityEntry>> {

        public SyncActivityAsyncLoader(Context context) {
            super(context);
        }

        @Override
        public List<SyncActivityEntry> loadInBackground() {
            List<SyncActivityEntry> workEntries;
            SyncActivityEntryDao dao = Daos.get(SyncActivityEntry.class);
            QueryBuilder<SyncActivityEntry, Long> query = dao.queryBuilder();
            query.limit(50L);
            query.orderBy("timestamp", false);

            try {
                workEntries = dao.query(query.prepare());
            } catch (SQLException e) {
                e.printStackTrace();
                workEntries = null;
            }

            return workEntries;
        }
    }

    @Override
    public Loader<List<SyncActivityEntry>> onCreateLoader(int id, Bundle args) {
        return new SyncActivityAsyncLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<SyncActivityEntry>> loader, List<SyncActivityEntry> data) {
        // A null result keeps whatever adapter is already set; otherwise each load replaces the
        // adapter with a fresh one.
        if (data != null) {
            activityList.setAdapter(new SyncActivityListAdapter(getActivity(), data));

            activityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter here is the header wrapper, so positions count the header; for
                    // the header row getItem returns the null data it was added with, which the
                    // check below skips.
                    SyncActivityEntry entry = (SyncActivityEntry) activityList.getAdapter().getItem(position);
                    // Only entries with an error open a dialog; the message is the error, then the
                    // exception message and the stack when present, each separated by a blank
                    // line.
                    if (entry != null && entry.error != null) {
                        StringBuilder message = new StringBuilder();
                        message.append(entry.error);

                        if (entry.exception_message != null) {
                            message.append("\n\n").append(entry.exception_message);
                        }

                        if (entry.exception_stack != null) {
                            message.append("\n\n").append(entry.exception_stack);
                        }

                        new AlertDialog.Builder(getContext())
                                .setMessage(message.toString())
                                .setNegativeButton(R.string.btn_dismiss, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                }).show();
                    }
                }
            });
        }
    }

    /**
     * Nothing to release; the current adapter is left in place.
     */
    @Override
    public void onLoaderReset(Loader<List<SyncActivityEntry>> loader) {

    }

    /**
     * Per-marker state: sent is compared on later updates to decide whether to swap the icon, and
     * effectiveAt drives the age pruning.
     */
    private class BeaconInfo {
        public boolean sent;
        public Date effectiveAt;
        public Marker marker;

        public BeaconInfo(boolean sent, Date effectiveAt, Marker marker) {
            this.sent = sent;
            this.effectiveAt = effectiveAt;
            this.marker = marker;
        }
    }
}
