/*
 * Feeds a sticky-header list of messaging contacts. Each row sits under a dispatchers or workers
 * heading, and a check mark shows on each selected contact. The selection is kept as a set of
 * contact ids, apart from the contact list. Every change to it calls notifyDataSetChanged so rows
 * are redrawn from that set. The header id chosen for each contact decides both the grouping and
 * the heading text.
 */
package com.drabelia.android.ui.messaging;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.drabelia.android.R;
import com.drabelia.android.model.MessagingContact;
import com.drabelia.android.ui.component.AvatarView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class SelectRecipientListAdapter extends BaseAdapter
        implements StickyListHeadersAdapter {

    //--- Members ---
    private final Context context;
    private final LayoutInflater inflater;
    private final List<MessagingContact> items;
    /**
     * Ids of checked contacts. Being a set, checking an id twice keeps one entry, and ids added
     * through setSelectedItems may match no contact in items.
     */
    private Set<Long> checkedItems = new HashSet<>();

    //--- Classes ---
    public class ViewHolder {
        @BindView(R.id.contacts_grid_check) public ImageView check;
        @BindView(R.id.contacts_grid_avatar) public AvatarView avatar;
        @BindView(R.id.contacts_grid_text) public TextView text;
        public ViewHolder(View v) {
            ButterKnife.bind(this, v);
        }
    }

    public class TitleViewHolder {
        @BindView(R.id.contacts_grid_title_text) public TextView title;

        public TitleViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    //--- Dynamic interactions / Miscellaneous ---
    public SelectRecipientListAdapter(Context context,
                                      List<MessagingContact> items) {

        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    //--- BaseAdapter implementation ---
    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    //--- StickyListHeadersAdapter implementation ---
    @Override
    public long getHeaderId(int position) {
        // Dispatchers get header id 0 and everyone else 1. For example, a dispatcher at position 0
        // and a worker at position 1 fall under two different headings.
        return items.get(position).dispatcher ? 0 : 1;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.contacts_grid_title, parent, false);
            // The holder is stored as the view's tag, so a recycled header view reuses its bound
            // title without another lookup.
            convertView.setTag(new TitleViewHolder(convertView));
        }

        TitleViewHolder holder = (TitleViewHolder) convertView.getTag();

        // Uses the same 0/1 split as getHeaderId to pick the heading string.
        if (getHeaderId(position) == 0L) {
            holder.title.setText(context.getString(R.string.create_thread_contacts_grid_title_dispatchers));
        } else {
            holder.title.setText(context.getString(R.string.create_thread_contacts_grid_title_workers));
        }

        return convertView;
    }

    //--- BaseAdapter implementation (continued) ---
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MessagingContact getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the contact ids, the same keys held in checkedItems.
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.contacts_grid_item, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        MessagingContact item = items.get(position);

        holder.avatar.setNames(item.name);
        holder.text.setText(item.name);

        // Both branches set visibility because a recycled row may still show the previous
        // contact's check state. GONE also frees the mark's space.
        if (checkedItems.contains(item.id)) {
            holder.check.setVisibility(View.VISIBLE);
        } else {
            holder.check.setVisibility(View.GONE);
        }

        return convertView;
    }

    //--- Interface ---
    public void toggleItemChecked(long id) {
        // Flips membership, so toggling id 7 twice leaves the set as it was. The redraw afterwards
        // makes the check mark follow.
        if (checkedItems.contains(id)) {
            checkedItems.remove(id);
        } else {
            checkedItems.add(id);
        }

        notifyDataSetChanged();
    }

    public ArrayList<Long> getCheckedItems() {
        // Returns a new list, so callers can change it without touching the selection. Its order
        // follows the hash set, not the contact list.
        return new ArrayList<Long>(checkedItems);
    }

    public void setItemChecked(long id, boolean checked) {
        if (checked)
            checkedItems.add(id);
        else
            checkedItems.remove(id);

        notifyDataSetChanged();
    }

    public boolean isItemChecked(long id) {
        return checkedItems.contains(id);
    }

    /**
     * Adds to the current selection rather than replacing it. A null collection only triggers a
     * redraw.
     */
    public void setSelectedItems(Collection<Long> collection) {
        if (collection != null) {
            checkedItems.addAll(collection);
        }

        notifyDataSetChanged();
    }

    /**
     * Walks items rather than the set, so the result follows list order. It drops checked ids that
     * belong to a dispatcher or match no contact.
     */
    public ArrayList<Long> getCheckedItemsExcludingDispatchers() {
        ArrayList<Long> result = new ArrayList<>();

        for (MessagingContact contact: items) {
            if (!contact.dispatcher && checkedItems.contains(contact.id)) {
                result.add(contact.id);
            }
        }

        return result;
    }
}
