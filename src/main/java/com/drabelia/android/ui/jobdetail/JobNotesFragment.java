/*
 * Lists the notes of the job held by the hosting activity and lets the user add, edit and delete
 * them. onResume and onDataReloaded both call update, which reads the current job from the
 * activity (which must implement TabbedJobParent), shows or hides the add button by editability,
 * and fills or refreshes the adapter. Saves come back from NoteEditorDialogFragment through
 * onNoteEdited, and deletions come from the adapter through onNoteDeleted. Each of these writes
 * the local database, records a JobNoteUpdate row describing the change, starts a send through the
 * sync version the preferences select, and asks the activity to reload, which leads back into
 * update.
 */
package com.drabelia.android.ui.jobdetail;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.drabelia.android.App;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.JobNote;
import com.drabelia.android.model.JobNoteUpdate;
import com.drabelia.android.service.SingleSendService;
import com.drabelia.android.service.SingleSendService2;
import com.drabelia.android.service.SyncService;
import com.drabelia.android.service.SyncService2;
import com.drabelia.android.ui.BaseFragment;
import com.drabelia.android.util.Arguments;
import com.drabelia.android.util.JobStateChecker;
import com.drabelia.android.util.PrefsHelper;

import java.sql.SQLException;

public class JobNotesFragment extends BaseFragment implements
        TabbedJobChild,
        NoteEditorDialogFragment.Listener,
        JobNotesListAdapter.NoteDeletionListener {

    @BindView(R.id.job_notes_list)
    ListView jobNotesList;
    @BindView(R.id.job_notes_empty)
    TextView jobNotesEmpty;
    @BindView(R.id.job_notes_fab)
    FloatingActionButton fab;

    /**
     * The last job read from the parent activity, kept when getActivity returns null so that the
     * callbacks below can still use job._id.
     */
    private Job job;
    /**
     * Created on the first update that finds notes and reused afterwards, so later reloads only
     * swap the items.
     */
    private JobNotesListAdapter adapter;

    /**
     * The tag under which the editor dialog is shown in the child fragment manager, so onResume
     * can find it again.
     */
    private final static String TAG_NOTES_EDITOR = "notes_editor";

    /**
     * The job id travels in the arguments bundle because arguments survive fragment recreation.
     */
    public static JobNotesFragment newInstance(long jobId) {
        Bundle args = new Bundle();
        Arguments.putJobIds(args, jobId);
        JobNotesFragment fragment = new JobNotesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.job_notes_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must come before setEmptyView below and before update, which touches fab and
        // jobNotesList.
        ButterKnife.bind(this, view);

        // Once the empty view is set, the ListView itself shows jobNotesEmpty whenever the adapter
        // reports zero items.
        jobNotesList.setEmptyView(jobNotesEmpty);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reattach the dialog fragment if it exists
        FragmentManager childFragmentManager = getChildFragmentManager();
        // An editor dialog that survived recreation still needs this instance as its listener, so
        // it is found by tag and reattached before any save can arrive.
        NoteEditorDialogFragment editor = (NoteEditorDialogFragment) childFragmentManager.findFragmentByTag(TAG_NOTES_EDITOR);
        if (editor != null) {
            editor.setListener(this);
        }

        update();
    }

    public void update() {
        if (getActivity() != null) {
            // The cast assumes the host implements TabbedJobParent. When there is no activity, the
            // previously read job is kept.
            job = ((TabbedJobParent) getActivity()).getJob();
        }

        // Nothing is shown until both the job and its notes are loaded, and the adapter stays
        // unset in that case.
        if (job == null || job.notes == null) {
            return;
        }

        // Editability is judged from the job together with the current permissions.
        if (JobStateChecker.jobIsEditable(job, App.permissions())) {
            fab.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.GONE);
        }

        if (adapter == null) {
            // The user id lets the adapter offer editing and deletion only on notes this user
            // created.
            adapter = new JobNotesListAdapter(getActivity(), job.notes, App.prefs().getUserId());
            adapter.setListener(this);
            jobNotesList.setAdapter(adapter);
        } else {
            adapter.setItems(job.notes);
        }
    }

    @Override
    public void onDataReloaded() {
        update();
    }

    @OnClick(R.id.job_notes_fab)
    public void createNewNote() {
        NoteEditorDialogFragment fragment = NoteEditorDialogFragment.newInstance(null, null);
        fragment.setListener(this);
        fragment.show(getChildFragmentManager(), TAG_NOTES_EDITOR);
    }

    @Override
    public void onNoteEdited(String noteUuid, String noteText) {
        // Save the note locally and queue an update for sending
        JobNote note = null;
        // The update row records the change separately from the note, carrying the body, the job
        // id, the uuid and, for existing notes, the remote id.
        JobNoteUpdate noteUpdate = new JobNoteUpdate();
        noteUpdate.body = noteText;
        noteUpdate.jobId = job._id;

        // A null uuid means the dialog was opened from the add button, because createNewNote
        // passes null; a non-null uuid comes from onNoteSelected.
        if (noteUuid == null) {
            // New note
            note = JobNote.create(App.prefs().getUserId());
            note.body = noteText;
            note.job = job;

            // The new note's uuid links the update row to it. Unlike the edit branch, remote_id is
            // not set here.
            noteUpdate.uuid = note.uuid;
        } else {
            // Existing note, lookup the current value

            try {
                // JobNote uses its uuid string as the id for this lookup.
                note = Daos.getStringId(JobNote.class).queryForId(noteUuid);

                if (note != null) {
                    note.body = noteText;

                    noteUpdate.uuid = note.uuid;
                    noteUpdate.remote_id = note.id;
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        try {
            // The same null-uuid test decides between insert and update, so a new note is created
            // and an existing one is overwritten.
            if (noteUuid == null) {
                Daos.getStringId(JobNote.class).create(note);
            } else {
                Daos.getStringId(JobNote.class).update(note);
            }

            // Written after the note inside the same try, so an SQLException from the note write
            // also skips this row.
            Daos.get(JobNoteUpdate.class).create(noteUpdate);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Sync version 2 sends an ordered job update for this job through SingleSendService2.
        // Otherwise the older SingleSendService is started with an action string naming its
        // ordered job update sender.
        if (new PrefsHelper(getActivity()).isSyncVersion2()) {
            SingleSendService2.doSync(SingleSendService2.SendType.ORDERED_JOB_UPDATE, job._id);
        } else {
            Intent i = new Intent(getContext(), SingleSendService.class);
            i.putExtra("actionType", "com.drabelia.android.SingleSendService.OrderedJobUpdateSender");
            getContext().startService(i);
        }

        // Ask the parent to reload the job data
        ((TabbedJobParent) getActivity()).notifyDataShouldReload();
    }

    @Override
    public void onNoteSelected(long remoteId, String noteUuid, String noteText) {
        // The note's uuid and text prefill the editor, so its save returns to onNoteEdited through
        // the existing-note branch. remoteId is not passed on.
        NoteEditorDialogFragment fragment = NoteEditorDialogFragment.newInstance(noteUuid, noteText);
        fragment.setListener(this);
        fragment.show(getChildFragmentManager(), TAG_NOTES_EDITOR);
    }

    @Override
    public void onNoteDeleted(long remoteId, String noteUuid) {
        // Delete the note locally and queue a destroy update for sending
        try {
            // The local row is removed by uuid, and the update row built next has _destroy set,
            // marking it as a removal rather than a body change.
            Daos.getStringId(JobNote.class).deleteById(noteUuid);

            JobNoteUpdate noteUpdate = new JobNoteUpdate();
            noteUpdate._destroy = true;
            noteUpdate.uuid = noteUuid;
            noteUpdate.remote_id = remoteId;
            noteUpdate.jobId = job._id;

            Daos.get(JobNoteUpdate.class).create(noteUpdate);

            ((TabbedJobParent) getActivity()).notifyDataShouldReload();

            // Unlike an edit, a deletion triggers a general jobs send (SyncService2) or a
            // send-only sync, and the reload request is made before it.
            if (new PrefsHelper(getActivity()).isSyncVersion2()) {
                SyncService2.doSync(SyncService2.SyncType.JOBS_SEND);
            } else {
                SyncService.requestSendOnlySync(getActivity());
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * No tab-specific work is done here, because the list refreshes through onResume and
     * onDataReloaded instead.
     */
    @Override
    public void onTabSelected() {
    }

    @Override
    public void onTabDeselected() {
    }

    @Override
    public void onAcceptDeclineResult(boolean accepted, Exception e, Long jobId) {

    }
}
