/*
 * Runs one job accept or decline without blocking the UI. newInstance stores the job id and the
 * choice in the fragment arguments, onAttach reads them and shows a progress dialog, and onCreate
 * starts an AsyncTask with them. The task sends the change to the server first, then updates the
 * stored Job and logs a sync activity entry. The result goes back to the attached activity through
 * Callbacks. Because the instance is retained, the task outlives activity recreation while the
 * callbacks are detached and reattached around it.
 */
package com.drabelia.android.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.App;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.SyncActivityEntry;
import com.drabelia.android.model.wrapper.JsonWrapper;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.service.SyncService;
import com.drabelia.android.service.SyncService2;
import com.drabelia.android.util.PrefsHelper;

import java.sql.SQLException;

import retrofit.RetrofitError;

public class AcceptDeclineTaskFragment extends BaseFragment {
    private static final String KEY_JOB_ID = "KEY_JOB_ID";
    private static final String KEY_ACCEPT = "KEY_ACCEPT_JOB";

    /**
     * Implemented by the host activity; onAttach casts its context to this type, so a host that
     * does not implement it fails with ClassCastException.
     */
    public interface Callbacks {
        void onAcceptDeclineResult(boolean accept, Exception serverException, Long jobId);
    }

    /**
     * Private AsyncTask that performs accept and decline jobs
     */
    private class AcceptDeclineJobTask extends AsyncTask<Long, Integer, Exception> {
        private boolean accept;
        /**
         * Set in doInBackground from the first parameter and read back in onPostExecute, so the
         * callback can report which job was handled.
         */
        private Long jobId;

        public AcceptDeclineJobTask(boolean accept) {
            this.accept = accept;
        }

        @Override
        protected Exception doInBackground(Long... params) {
            try {
                final PrefsHelper prefs = App.prefs();
                jobId = params[0];
                //first talk to server
                VworkServiceInstance.get().putAcceptDeclineJob(jobId,
                    JsonWrapper.wrap("job", "confirmation", (accept?"accepted":"declined")),
                    prefs.getAccessToken());

                //now update local copy
                Job updated = Daos.get(Job.class).queryForId(jobId);
                // A job missing from the local database is skipped, but the success entry below is
                // still written.
                if (updated == null) {
                    // No local copy to update; the server already has the change.
                } else if (accept) {
                    updated.confirmation = "accepted";
                    // Accepting clears the auto-decline period; declining leaves it as stored.
                    updated.auto_decline_period = null;
                } else {
                    updated.confirmation = "declined";
                }
                if (updated != null) {
                    Daos.get(Job.class).update(updated);
                }

                Dao<SyncActivityEntry,Long> syncActivityEntryDao = Daos.get(SyncActivityEntry.class);
                SyncActivityEntry syncEntry = new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_UPLOAD,
                        true, accept?"Accepted job":"Declined job", null, null);
                syncActivityEntryDao.create(syncEntry);


            } catch (RetrofitError | SQLException  e) {
                e.printStackTrace();
                try {
                    Dao<SyncActivityEntry,Long> syncActivityEntryDao = Daos.get(SyncActivityEntry.class);
                    SyncActivityEntry syncEntry = new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_UPLOAD,
                            false, accept?"Accept job":"Decline job", e.getMessage(), e);

                    syncActivityEntryDao.create(syncEntry);
                } catch (SQLException ex) {
                    //doesn't really matter
                }
                return e;
            }

            return null;
        }
        @Override
        protected void onPostExecute(Exception result) {
            // Runs on the main thread; while no activity is attached, mCallbacks is null and the
            // result is dropped unreported.
            if (mCallbacks != null) {
                mCallbacks.onAcceptDeclineResult(accept, result, jobId);
            }
        }

    }

    /**
     * Titles the dialog by the accept flag and shows the exception's message. Dismissing it
     * requests a sync: a full SyncService2 sync when the version-2 preference is set, otherwise a
     * user sync through SyncService.
     */
    private static Dialog getFailureDialog(Context context, final Exception e, boolean accept) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // The click handler keeps only the application context, not the context passed in.
        final Context appContext = context.getApplicationContext();

        builder.setTitle(accept? context.getResources().getString(R.string.job_accept_failed) : context.getResources().getString(R.string.job_decline_failed))
                .setMessage(e.getMessage())
                .setNeutralButton(context.getResources().getString(R.string.btn_dismiss), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                PrefsHelper prefs = new PrefsHelper(appContext);

                if(prefs.isSyncVersion2()){
                    SyncService2.doSync(SyncService2.SyncType.FULL);
                }else{
                    SyncService.requestUserSync(appContext);
                }
            }
        });



        return builder.create();
    }


    // server operation fragment
    private Callbacks mCallbacks;
    private AcceptDeclineJobTask mTask;
    private ProgressDialog progress;

    // private, for fragment args
    private long jobId;
    private boolean accept;

    /**
     * Both values are unboxed into the bundle, so a null jobId or accept throws
     * NullPointerException here.
     */
    public static AcceptDeclineTaskFragment newInstance(Long jobId, Boolean accept) {
        AcceptDeclineTaskFragment fragment = new AcceptDeclineTaskFragment();
        Bundle args = new Bundle();
        args.putLong(KEY_JOB_ID, jobId);
        args.putBoolean(KEY_ACCEPT, accept);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        mCallbacks = (Callbacks) ctx;
        // onAttach runs before onCreate, so these fields are set by the time onCreate starts the
        // task with them.
        jobId = getArguments().getLong(KEY_JOB_ID);
        accept = getArguments().getBoolean(KEY_ACCEPT);

        //show progress to show something to the user
        progress = new ProgressDialog(ctx);
        // With the instance retained, onAttach runs again after each activity recreation, so each
        // new host gets its own dialog, which onDetach dismisses.
        if (accept) {
            progress.setMessage(getString(R.string.job_accepting));
        } else {
            progress.setMessage(getString(R.string.job_declining));
        }
        progress.show();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment gets onCreate only once, so the task is started a single time even
        // across configuration changes.
        setRetainInstance(true);
        mTask = new AcceptDeclineJobTask(accept);
        mTask.execute(jobId);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the callbacks makes onPostExecute skip reporting until a new host attaches.
        mCallbacks = null;
        progress.dismiss();
    }
}
