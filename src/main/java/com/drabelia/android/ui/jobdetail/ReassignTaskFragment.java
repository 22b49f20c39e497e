package com.drabelia.android.ui.jobdetail;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.App;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.CustomField;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.SyncActivityEntry;
import com.drabelia.android.model.wrapper.JsonWrapper;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.ui.BaseFragment;
import com.drabelia.android.util.CustomFieldFileManager;
import com.drabelia.android.util.PrefsHelper;

import java.sql.SQLException;

import retrofit.RetrofitError;

/**
 * Headless fragment that reassigns one job to another worker and reports the result to the host
 * activity. The job then belongs to the other worker, so the local copy is deleted. The host
 * removes this fragment once the result has arrived.
 */
public class ReassignTaskFragment extends BaseFragment {
    private static final String KEY_JOB_ID = "KEY_JOB_ID";
    private static final String KEY_WORKER_ID = "KEY_WORKER_ID";

    public interface Callbacks {
        /**
         * e is null on success, otherwise the network or database exception that stopped the task.
         */
        void onReassignFinished(Exception e);
    }

    private class ReassignJobTask extends AsyncTask<Long, Integer, Exception> {

        @Override
        protected Exception doInBackground(Long... params) {
            long jobId = params[0];
            long workerId = params[1];
            try {
                final PrefsHelper prefs = App.prefs();
                // first talk to server: {"job": {"user_id": id}}
                VworkServiceInstance.get().putReassignJob(jobId,
                        JsonWrapper.wrap("job", "user_id", workerId),
                        prefs.getAccessToken());

                // the job is no longer ours: remove it as a server-side deallocation would
                Job job = Daos.get(Job.class).queryForId(jobId);
                if (job != null) {
                    Daos.get(Job.class).delete(job);
                    CustomFieldFileManager fileManager = new CustomFieldFileManager();
                    for (CustomField customField : job.getCustom_fields()) {
                        fileManager.deleteAllFiles(customField);
                    }
                }

                Dao<SyncActivityEntry, Long> syncActivityEntryDao = Daos.get(SyncActivityEntry.class);
                syncActivityEntryDao.create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_UPLOAD,
                        true, "Reassigned job", null, null));
            } catch (RetrofitError | SQLException e) {
                e.printStackTrace();
                try {
                    Dao<SyncActivityEntry, Long> syncActivityEntryDao = Daos.get(SyncActivityEntry.class);
                    syncActivityEntryDao.create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_UPLOAD,
                            false, "Reassign job", e.getMessage(), e));
                } catch (SQLException ex) {
                    // the original exception is the one reported
                }
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception result) {
            // A host may keep this fragment after the result, so the progress goes now.
            finished = true;
            if (progress != null) {
                progress.dismiss();
            }
            // Null while detached, and then the result is dropped.
            if (mCallbacks != null) {
                mCallbacks.onReassignFinished(result);
            }
        }
    }

    private Callbacks mCallbacks;
    private ReassignJobTask mTask;
    private ProgressDialog progress;
    private boolean finished;

    /**
     * The activity must implement Callbacks; it is checked here and again on every attach.
     */
    public static ReassignTaskFragment newInstance(Long jobId, long workerId, FragmentActivity activity) {
        ReassignTaskFragment fragment = new ReassignTaskFragment();
        Bundle args = new Bundle();
        args.putLong(KEY_JOB_ID, jobId);
        args.putLong(KEY_WORKER_ID, workerId);
        fragment.setArguments(args);
        fragment.mCallbacks = (Callbacks) activity;
        return fragment;
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        mCallbacks = (Callbacks) ctx;

        if (finished) {
            return;
        }
        progress = new ProgressDialog(ctx);
        progress.setMessage(getString(R.string.job_reassigning));
        progress.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so the task starts only once across configuration changes.
        setRetainInstance(true);
        mTask = new ReassignJobTask();
        mTask.execute(getArguments().getLong(KEY_JOB_ID), getArguments().getLong(KEY_WORKER_ID));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
        // Each attach creates its own progress dialog.
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }
}
