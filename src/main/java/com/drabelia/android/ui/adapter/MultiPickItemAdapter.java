/*
 * Shows a list of strings as checkbox rows and keeps the set of ticked strings in a list supplied
 * by the caller. getView reuses rows through a ViewHolder stored as the row's tag. It ticks each
 * box when checkedItems contains that row's string and attaches a listener that adds or removes
 * the string as the user toggles it. getCheckedItems returns the same list object the constructor
 * received, so the caller's list reflects every toggle.
 */
package com.drabelia.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.drabelia.android.R;

import java.util.ArrayList;

public class MultiPickItemAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<String> items;
    /**
     * Holds the ticked item strings; it is the caller's list, kept by reference, and matched
     * against rows by string equality.
     */
    private final ArrayList<String> checkedItems;

    public class ViewHolder {
        @BindView(R.id.checkable_list_item_checkbox)
        CheckBox checkbox;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    public MultiPickItemAdapter(Context context, ArrayList<String> items, ArrayList<String> checked) {
        this.context = context;
        this.items = items;
        this.checkedItems = checked;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public String getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ID is the string's hash code, so equal strings at different positions get the same
        // ID.
        return this.items.get(position).hashCode();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            convertView = inflater.inflate(R.layout.checkable_list_item, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        String item = this.getItem(position);
        boolean checked = this.checkedItems.contains(item);

        // The old listener is removed first so that setChecked on a recycled row does not fire the
        // previous row's listener and add or remove the wrong item.
        holder.checkbox.setOnCheckedChangeListener(null);
        holder.checkbox.setChecked(checked);
        holder.checkbox.setText(item);
        holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean checked) {
                if (checked) {
                    // The position is captured per bind, so the listener acts on the item this row
                    // currently shows.
                    checkedItems.add(MultiPickItemAdapter.this.getItem(position));
                } else {
                    // ArrayList.remove(Object) drops only the first equal entry.
                    checkedItems.remove(MultiPickItemAdapter.this.getItem(position));
                }
            }
        });

        return convertView;
    }

    public ArrayList<String> getCheckedItems() {
        return this.checkedItems;
    }

    @Override
    public boolean hasStableIds() {
        // IDs are derived from the item text, so they stay the same for a given string across data
        // changes.
        return true;
    }
}
