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
import com.drabelia.android.model.DeclineWithResponse;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.SyncActivityEntry;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.ui.BaseFragment;
import com.drabelia.android.util.PrefsHelper;

import java.sql.SQLException;

import retrofit.RetrofitError;

/**
 * Headless fragment that declines one job with a canned response as the reason and reports the
 * result to the host activity. The host removes it once the result has arrived.
 */
public class ReasonForDeclineTaskFragment extends BaseFragment {
    private static final String KEY_JOB_ID = "KEY_JOB_ID";
    private static final String KEY_REASON_ID = "KEY_REASON_ID";

    public interface Callbacks {
        /**
         * e is null on success, otherwise the network or database exception that stopped the task.
         */
        void onDeclineFinished(Exception e);
    }

    private class DeclineJobTask extends AsyncTask<Long, Integer, Exception> {

        @Override
        protected Exception doInBackground(Long... params) {
            long jobId = params[0];
            long reasonId = params[1];
            try {
                final PrefsHelper prefs = App.prefs();
                // first talk to server
                VworkServiceInstance.get().putAcceptDeclineJobWithCannedResponse(jobId,
                        new DeclineWithResponse(reasonId), prefs.getAccessToken());

                // now update local copy
                Job updated = Daos.get(Job.class).queryForId(jobId);
                updated.confirmation = Job.CONFIRMATION_STATE_DECLINED;
                Daos.get(Job.class).update(updated);

                Dao<SyncActivityEntry, Long> syncActivityEntryDao = Daos.get(SyncActivityEntry.class);
                syncActivityEntryDao.create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_UPLOAD,
                        true, "Declined job", null, null));
            } catch (RetrofitError | SQLException e) {
                e.printStackTrace();
                try {
                    Dao<SyncActivityEntry, Long> syncActivityEntryDao = Daos.get(SyncActivityEntry.class);
                    syncActivityEntryDao.create(new SyncActivityEntry(SyncActivityEntry.EVENT_TYPE_UPLOAD,
                            false, "Decline job", e.getMessage(), e));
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
                mCallbacks.onDeclineFinished(result);
            }
        }
    }

    private Callbacks mCallbacks;
    private DeclineJobTask mTask;
    private ProgressDialog progress;
    private boolean finished;

    /**
     * The activity must implement Callbacks; it is checked here and again on every attach.
     */
    public static ReasonForDeclineTaskFragment newInstance(Long jobId, long reasonId, FragmentActivity activity) {
        ReasonForDeclineTaskFragment fragment = new ReasonForDeclineTaskFragment();
        Bundle args = new Bundle();
        args.putLong(KEY_JOB_ID, jobId);
        args.putLong(KEY_REASON_ID, reasonId);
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
        progress.setMessage(getString(R.string.job_declining));
        progress.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so the task starts only once across configuration changes.
        setRetainInstance(true);
        mTask = new DeclineJobTask();
        mTask.execute(getArguments().getLong(KEY_JOB_ID), getArguments().getLong(KEY_REASON_ID));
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
