/*
 * Adapts a job's notes for a ListView, with each row showing a note's body and creation time. A
 * row is inflated once and then reused through a ViewHolder kept in the view's tag. Rows for notes
 * created by the given user show a delete control and respond to taps, and both events go to the
 * NoteDeletionListener set through setListener. setItems replaces the notes and tells the view to
 * redraw.
 */
package com.drabelia.android.ui.jobdetail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.drabelia.android.R;
import com.drabelia.android.model.JobNote;
import com.drabelia.android.util.TimeFunctions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class JobNotesListAdapter extends BaseAdapter {

    private final Context ctx;
    /**
     * Either the caller's own ArrayList or a reversed copy of another collection, following the
     * rule in the constructor.
     */
    private ArrayList<JobNote> items;
    /**
     * Compared against each note's createdByUserId to decide whether a row can be edited and
     * deleted.
     */
    private final long userId;
    private NoteDeletionListener listener;

    /**
     * Carries both row events: a deletion from the delete control and a selection from a tap on
     * the row.
     */
    public interface NoteDeletionListener {
        void onNoteDeleted(long remoteId, String noteUuid);
        void onNoteSelected(long remoteId, String noteUuid, String noteBody);
    }

    public JobNotesListAdapter(Context ctx, Collection<JobNote> jobNotes, long userId) {
        this.ctx = ctx;

        // An ArrayList is shared as given, with no copy and no reversal. Any other collection is
        // copied and reversed, so notes iterated as A, B, C are shown as C, B, A.
        if (jobNotes instanceof ArrayList) {
            this.items = (ArrayList<JobNote>) jobNotes;
        } else {
            // Copy and reverse the order of the notes
            this.items = new ArrayList<>(jobNotes);
            Collections.reverse(this.items);
        }

        this.userId = userId;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public JobNote getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the note's uuid rather than its position, which is what hasStableIds
        // below promises.
        return items.get(position).uuid.hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already carries its ViewHolder in the tag, so only fresh rows are
        // inflated and bound.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(ctx);
            convertView = inflater.inflate(R.layout.job_notes_list_item, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        final JobNote item = getItem(position);

        holder.text.setText(item.body);
        // Shows the creation time, with the day added when TimeFunctions decides it is needed.
        holder.date.setText(TimeFunctions.formatDateTimeWithDayIfNeeded(ctx, item.createdAt));

        // Only the note's creator may edit or delete it
        if (item.createdByUserId == userId) {
            holder.delete.setVisibility(View.VISIBLE);
            // Listeners are rebuilt on every bind because a reused row may have shown another
            // note, and the final item makes each click report this row's note.
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no listener set, clicks do nothing, so rows can be shown before
                    // setListener is called.
                    if (listener != null) {
                        listener.onNoteDeleted(item.id, item.uuid);
                    }
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onNoteSelected(item.id, item.uuid, item.body);
                    }
                }
            });

        } else {
            // Hiding delete and clearing the row click undo what a recycled row from the user's
            // own note may have set.
            holder.delete.setVisibility(View.GONE);
            convertView.setOnClickListener(null);
        }

        return convertView;
    }

    public void setItems(Collection<JobNote> jobNotes) {
        if (jobNotes instanceof ArrayList) {
            this.items = (ArrayList<JobNote>) jobNotes;
        } else {
            // Copy and reverse the order of the notes
            this.items = new ArrayList<>(jobNotes);
            Collections.reverse(this.items);
        }

        // The ListView redraws only after this notification, and the same
        // ArrayList-or-reversed-copy rule as in the constructor applies.
        notifyDataSetChanged();
    }

    public void setListener(NoteDeletionListener listener) {
        this.listener = listener;
    }

    /**
     * Holds the three views of one row, bound once when the row is inflated and then reached
     * through the row's tag.
     */
    class ViewHolder {

        @BindView(R.id.job_notes_list_item_text)
        TextView text;
        @BindView(R.id.job_notes_list_item_date)
        TextView date;
        @BindView(R.id.job_notes_list_item_delete)
        View delete;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
