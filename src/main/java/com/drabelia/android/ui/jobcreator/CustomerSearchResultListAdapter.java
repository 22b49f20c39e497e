/*
 * Turns a list of customer search results into list rows of a name and an optional address.
 * getView reuses a recycled row when one is offered, and finds its text views through a holder
 * tagged on the view. Count, items and ids all read straight from the list passed to the
 * constructor, which is kept rather than copied.
 */
package com.drabelia.android.ui.jobcreator;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drabelia.android.R;
import com.drabelia.android.model.CustomerSearchResult;

import java.util.List;

/**
 * Lists customers found by the server search: the name, and the address when the result has one.
 */
public class CustomerSearchResultListAdapter extends BaseAdapter {

    private final Context context;
    private final List<CustomerSearchResult> results;

    public CustomerSearchResultListAdapter(Context context, List<CustomerSearchResult> results) {
        this.context = context;
        this.results = results;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public CustomerSearchResult getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the customers' server ids.
        Long id = results.get(position).id;
        // A result with a null id uses its position instead. For example, the first row without an
        // id gets 0.
        return id != null ? id : position;
    }

    @Override
    public View getView(int position, View recycledView, ViewGroup parent) {
        View view = recycledView;
        if (view == null) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated against the parent for its layout params, but not attached, because the
            // list view attaches rows itself.
            view = inflater.inflate(R.layout.customer_search_result_item, parent, false);
            // The holder is stored on the view, so recycled rows skip the view lookups.
            view.setTag(new ViewHolder(view));
        }

        // The tag is set on every row this adapter inflates, so the cast holds for recycled rows.
        ViewHolder holder = (ViewHolder) view.getTag();
        CustomerSearchResult item = getItem(position);

        holder.name.setText(item.name);
        // The address is shown again when present, because a recycled row may still be hidden from
        // an earlier customer with no address.
        if (TextUtils.isEmpty(item.address)) {
            holder.address.setVisibility(View.GONE);
        } else {
            holder.address.setText(item.address);
            holder.address.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * The lookups run once for each inflated row, not on every bind.
     */
    private static class ViewHolder {
        final TextView name;
        final TextView address;

        ViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.customer_search_result_name);
            address = (TextView) view.findViewById(R.id.customer_search_result_address);
        }
    }
}
