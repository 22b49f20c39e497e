/*
 * Shows a list of Address objects as rows of text, each from AddressHelper.formattedAddress. The
 * rows are plain TextViews built in code with no layout file, and their sizes are converted from
 * dp with the screen density read in the constructor.
 */
package com.drabelia.android.ui.adapter;

import android.content.Context;
import android.location.Address;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drabelia.android.R;
import com.drabelia.android.util.AddressHelper;

import java.util.List;

public class AddressListAdapter extends BaseAdapter {

    private Context context;
    private List<Address> locations;
    /**
     * Pixels per dp, used to scale fixed sizes. At a density of 2.0, the 48 dp minimum height
     * becomes 96 px.
     */
    private float density;

    public AddressListAdapter(Context context, List<Address> locations) {
        this.context = context;
        this.locations = locations;
        density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public int getCount() {
        return locations.size();
    }

    @Override
    public Address getItem(int position) {
        return locations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return locations.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The recycled view is cast straight to TextView, which holds because getView only ever
        // returns TextViews.
        TextView textView = (TextView) convertView;
        if (textView == null) {
            textView = new TextView(context);
            // The text style is set only when the view is created, and recycled views keep it.
            textView.setTextAppearance(context, R.style.Body2);
        }

        // Look up the address at this position
        Address address = getItem(position);

        textView.setMinHeight((int) (48 * density));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        // Horizontal padding comes from a dimension resource that is already in pixels. Vertical
        // padding is 8 dp, which is 16 px at density 2.0.
        textView.setPadding((int) context.getResources().getDimension(R.dimen.dialog_default_margin), (int) (8 * density), (int) context.getResources().getDimension(R.dimen.dialog_default_margin), (int) (8 * density));
        textView.setText(AddressHelper.formattedAddress(address));

        return textView;
    }
}
