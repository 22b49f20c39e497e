/*
 * Keeps a fragment's copy of the host activity's job lists: synced jobs and offline new jobs, each
 * held as a list plus an id-keyed map. onActivityCreated loads them from the parent's JobLists.
 * While resumed, the fragment listens on the app event bus and applies job created, updated and
 * deleted events on the UI thread, then calls the matching abstract hook. It also caches the
 * user's permission set from preferences and reloads it, calling onPermissionsChanged, when the
 * user_permissions preference changes.
 */
package com.drabelia.android.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.squareup.otto.Subscribe;
import com.drabelia.android.App;
import com.drabelia.android.R;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.NewJob;
import com.drabelia.android.ui.events.JobCreatedEvent;
import com.drabelia.android.ui.events.JobDeletedEvent;
import com.drabelia.android.ui.events.JobUpdatedEvent;
import com.drabelia.android.ui.loader.JobLists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A simple base for fragments that show the parent's job lists,
 * kept in sync through job created/updated/deleted events.
 */
public abstract class BaseJobFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Host activity contract; onAttach throws a RuntimeException if the host does not implement
     * it.
     */
    public interface JobListParent {
        //How this fragment communicates with the parent activity
        JobLists getJobs();
        void acceptClicked(Long jobId);
        void declineClicked(Long jobId);
        void unPauseClicked(Job job);
    }

    private JobListParent parent;
    public Set<String> permissions;

    /**
     * jobs and jobMap are kept in step: the event handlers and onJobsLoaded change both together.
     */
    private List<Job> jobs = new ArrayList<>();
    private Map<Long,Job> jobMap = new HashMap<>();
    public List<Job> getJobs(){
        return jobs;
    }
    public Job getJob(long id){
        return jobMap.get(id);
    }
    private List<NewJob> offlineJobs = new ArrayList<>();
    private Map<Long,NewJob> offlineJobMap = new HashMap<>();
    public List<NewJob> getMyOfflineJobs(){
        return offlineJobs;
    }
    public NewJob getOfflineJob(long id){
        return offlineJobMap.get(id);
    }



    public abstract void onFilterChanged();
    public abstract void onJobUpdated();
    public abstract void onJobCreated();
    public abstract void onJobDeleted();
    protected abstract void onPermissionsChanged();

    @Override
    public void onCreate(Bundle bundle){
        super.onCreate(bundle);

        permissions = App.prefs().getUserPermissions();


        // Registered in onCreate and unregistered in onDestroy, so permission changes are seen
        // even while the fragment is paused.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy(){
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstance){
        //stub view for subclasses that don't have their own views
        TextView view = new TextView(getActivity());
        view.setText(R.string.hello_blank_fragment);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstance){
        super.onActivityCreated(savedInstance);
        // Jobs are read from the parent once here; after that, changes arrive only as bus events.
        onJobsLoaded(getParent().getJobs(), true);

    }

    @Override
    public void onPause(){
        super.onPause();
        App.bus().unregister(this);
    }
    @Override
    public void onResume(){
        super.onResume();
        // Bus registration spans onResume to onPause, so job events posted while the fragment is
        // paused are not applied to its lists.
        App.bus().register(this);
    }


    @Override
    public void onAttach(Context ctx){
        super.onAttach(ctx);
        try{
            parent = (JobListParent) ctx;
        }catch(ClassCastException ex){
            throw new RuntimeException("Parent activity must implement JobListParent!");
        }
    }
    @Override
    public void onDetach(){
        super.onDetach();
        parent = null;
    }

    boolean hasPermission(String permission){
        return permissions.contains(permission);
    }

    @Subscribe
    void baseOnJobCreated(JobCreatedEvent event){
        // The change is posted to the UI thread, so the list, the map and the subclass hook all
        // run there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                jobs.add(event.getJob());
                jobMap.put(event.getJob()._id, event.getJob());
                onJobCreated();
            }
        });
    }

    @Subscribe
    void baseOnJobUpdated(final JobUpdatedEvent event){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The old instance is looked up by id because the event carries a new Job object.
                // The updated job is appended, so it moves to the end of the list, and an id not
                // yet held is simply added.
                Job toRemove = jobMap.get(event.getJob()._id);
                jobs.remove(toRemove);

                jobs.add(event.getJob());
                jobMap.put(event.getJob()._id, event.getJob());
                onJobUpdated();
            }
        });
    }

    @Subscribe
    void baseOnJobDeleted(final JobDeletedEvent event){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Deleted events carry only the id; the map supplies the instance to remove from
                // the list.
                Job toRemove = jobMap.get(event.getJobId());
                jobs.remove(toRemove);
                jobMap.remove(event.getJobId());
                onJobDeleted();
            }
        });

    }

    // stores the loaded jobs and indexes them by id
    void onJobsLoaded(JobLists lists, boolean ignore){
        // The lists are taken by reference, so later event changes also modify the parent's
        // JobLists. When an id repeats, the map keeps the last job with that id.
        jobs = lists.jobs;
        jobMap.clear();
        for(Job j:jobs){
            jobMap.put(j._id, j);
        }

        offlineJobs = lists.newJobs;
        offlineJobMap.clear();
        for(NewJob j:offlineJobs){
            offlineJobMap.put(j.id, j);
        }
    }

    protected JobListParent getParent(){
        return parent;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key){
        // Only the user_permissions key reloads the set; other preference changes are ignored.
        if("user_permissions".equals(key)){
            permissions = App.prefs().getUserPermissions();
            onPermissionsChanged();
        }
    }
}
