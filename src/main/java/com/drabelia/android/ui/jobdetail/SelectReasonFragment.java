package com.drabelia.android.ui.jobdetail;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.CannedResponseDao;
import com.drabelia.android.model.CannedResponse;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Dialog listing the stored canned responses, from which the user picks the reason for declining
 * a job. The chosen response id and the job id go to the listener, and the dialog closes.
 */
public class SelectReasonFragment extends AppCompatDialogFragment {
    private static final String KEY_JOB_ID = "KEY_JOB_ID";

    public interface ReasonSelectedListener {
        void onReasonSelected(long reasonId, long jobId);
    }

    private ReasonSelectedListener listener;
    private List<CannedResponse> reasons = new ArrayList<>();

    public static SelectReasonFragment getInstance() {
        SelectReasonFragment fragment = new SelectReasonFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * The listener is not kept in the arguments: a recreated dialog falls back to its host
     * activity when that implements ReasonSelectedListener, or else waits for this to be called
     * again.
     */
    public void setListener(ReasonSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * The id is kept in the arguments, so it survives re-creation. It must be set before show.
     */
    public void setJobId(long jobId) {
        getArguments().putLong(KEY_JOB_ID, jobId);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (listener == null && context instanceof ReasonSelectedListener) {
            listener = (ReasonSelectedListener) context;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            CannedResponseDao dao = Daos.get(CannedResponse.class);
            reasons = dao.query(dao.queryBuilder().orderBy(CannedResponse.COLUMN_ID, true).prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        String[] items = new String[reasons.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = reasons.get(i).value;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.decline_reason_title)
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        if (items.length == 0) {
            builder.setMessage(R.string.decline_reason_none);
        } else {
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dismissed first, so the task fragment a listener adds under the same tag
                    // replaces this dialog.
                    dismiss();
                    if (listener != null) {
                        listener.onReasonSelected(reasons.get(which).id, getArguments().getLong(KEY_JOB_ID, -1));
                    }
                }
            });
        }
        return builder.create();
    }
}
