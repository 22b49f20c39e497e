/*
 * Feeds AboutBoxItem entries into a sticky-header list view: getView draws each item's title and
 * optional value, while getHeaderView and getHeaderId let the sticky-header library group rows and
 * draw each group's header. The adapter keeps the list it is given and reads it on every call, so
 * edits to that list appear once notifyDataSetChanged runs.
 */
package com.drabelia.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drabelia.android.R;
import com.drabelia.android.model.AboutBoxItem;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class AboutBoxListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private final List<AboutBoxItem> items;
    private final Context context;

    public AboutBoxListAdapter(Context context, List<AboutBoxItem> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public int getCount() {
        return items.size();
    }

    public AboutBoxItem getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // The row id is the item's hashCode, so how stable the ids are depends on AboutBoxItem's
        // hashCode.
        return getItem(position).hashCode();
    }

    public View getView(int index, View v, ViewGroup parent) {
        View vi = v;
        // A recycled row passed in by the list is reused; a new row is inflated only when there is
        // none.
        if(v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.about_box_list_item, parent, false);
        }
        TextView itemValue = vi.findViewById(R.id.about_box_item_value);
        TextView itemTitle = vi.findViewById(R.id.about_box_item_title);

        AboutBoxItem item = this.getItem(index);

        // A null value hides the value line with GONE, so the row shrinks to its title. The text
        // is cleared first so a recycled row cannot keep an older value.
        if(item.getValue() == null) {
            itemValue.setText("");
            itemValue.setVisibility(View.GONE);
        } else {
            itemValue.setText(item.getValue());
            itemValue.setVisibility(View.VISIBLE);
        }
        itemTitle.setText(item.getTitle());

        return vi;
    }

    @Override
    public View getHeaderView(int position, View v, ViewGroup parent) {
        View vi = v;
        if(v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.list_header_light, parent, false);
        }
        TextView headerText = vi.findViewById(R.id.header_text);

        AboutBoxItem item = this.getItem(position);
        // A null header shows empty text rather than the header of the row this view last showed.
        if(item.getHeader() == null) {
            headerText.setText("");
        } else {
            headerText.setText(item.getHeader());
        }

        return vi;
    }

    @Override
    public long getHeaderId(int position) {
        // The header id is the header string's hash, so neighbouring items with equal header
        // strings are placed under one sticky header.
        return items.get(position).getHeader().hashCode();
    }
}
