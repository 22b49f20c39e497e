/*
 * Turns a list of asset search results into list rows. getView inflates a row only when no
 * recycled view is offered, and keeps the row's three text views in a holder tagged on it. It then
 * fills those views from the result at the given position. Count, items and ids are all read
 * straight from the list passed to the constructor.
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
import com.drabelia.android.model.AssetSearchResult;

import java.util.List;

/**
 * Lists assets found by the server search: the name, then the owning customer and the address
 * when the result has them.
 */
public class AssetSearchResultListAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The caller's list is kept as given, not copied.
     */
    private final List<AssetSearchResult> results;

    public AssetSearchResultListAdapter(Context context, List<AssetSearchResult> results) {
        this.context = context;
        this.results = results;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public AssetSearchResult getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the assets' server ids.
        Long id = results.get(position).id;
        // A result with a null id uses its row position as the id instead. For example, the third
        // row with no id gets 2.
        return id != null ? id : position;
    }

    @Override
    public View getView(int position, View recycledView, ViewGroup parent) {
        View view = recycledView;
        if (view == null) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The parent supplies the layout params, but the row is not attached (false), because
            // the list view attaches rows itself.
            view = inflater.inflate(R.layout.asset_search_result_item, parent, false);
            // The holder is stored on the view, so recycled rows skip the view lookups.
            view.setTag(new ViewHolder(view));
        }

        // Every row this adapter inflates carries a ViewHolder tag, so the cast holds for recycled
        // rows too.
        ViewHolder holder = (ViewHolder) view.getTag();
        AssetSearchResult item = getItem(position);

        holder.name.setText(item.name);
        // The customer and address lines collapse when empty, so rows without them are shorter.
        // The name is set as it is.
        setOptionalText(holder.customer, item.customer_name);
        setOptionalText(holder.address, item.address);
        return view;
    }

    /**
     * Hides the view for null or empty text and shows it otherwise. Showing it again matters
     * because a recycled row may have been hidden for an earlier item.
     */
    private static void setOptionalText(TextView view, String text) {
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    private static class ViewHolder {
        final TextView name;
        final TextView customer;
        final TextView address;

        ViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.asset_search_result_name);
            customer = (TextView) view.findViewById(R.id.asset_search_result_customer);
            address = (TextView) view.findViewById(R.id.asset_search_result_address);
        }
    }
}
