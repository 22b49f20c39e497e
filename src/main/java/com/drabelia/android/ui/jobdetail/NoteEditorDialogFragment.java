package com.drabelia.android.ui.jobdetail;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.drabelia.android.R;

/**
 * Dialog that writes a new job note or edits an existing one. It stores nothing itself: the
 * listener saves the note and queues the update.
 */
public class NoteEditorDialogFragment extends AppCompatDialogFragment {
    private static final String KEY_NOTE_UUID = "KEY_NOTE_UUID";
    private static final String KEY_NOTE_TEXT = "KEY_NOTE_TEXT";

    public interface Listener {
        /**
         * noteUuid is null for a new note.
         */
        void onNoteEdited(String noteUuid, String noteText);
    }

    private Listener listener;

    /**
     * Both null for a new note; the uuid and current text of the note to edit otherwise.
     */
    public static NoteEditorDialogFragment newInstance(String noteUuid, String noteText) {
        NoteEditorDialogFragment fragment = new NoteEditorDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_NOTE_UUID, noteUuid);
        args.putString(KEY_NOTE_TEXT, noteText);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Not kept across re-creation: the host sets it again when it resumes.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String noteUuid = getArguments().getString(KEY_NOTE_UUID);

        View view = LayoutInflater.from(requireActivity()).inflate(R.layout.note_editor_dialog, null);
        final EditText text = (EditText) view.findViewById(R.id.note_editor_text);
        if (savedInstanceState == null) {
            // After re-creation the dialog restores what the user had typed.
            text.setText(getArguments().getString(KEY_NOTE_TEXT));
        }

        return new AlertDialog.Builder(requireActivity())
                .setTitle(noteUuid == null ? R.string.note_editor_title_new : R.string.note_editor_title_edit)
                .setView(view)
                .setPositiveButton(R.string.btn_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String noteText = text.getText().toString().trim();
                        // An empty note is not saved.
                        if (listener != null && !TextUtils.isEmpty(noteText)) {
                            listener.onNoteEdited(noteUuid, noteText);
                        }
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }
}
