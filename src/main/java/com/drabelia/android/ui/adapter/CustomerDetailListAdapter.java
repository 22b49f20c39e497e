/*
 * Draws GroupedListItem rows grouped by section, with a section header above the first row of each
 * group. Rows titled phone, mobile, address or email get a tap action that opens a dialer, maps or
 * email app. On devices with telephony, mobile rows also get an SMS button. Each inflated row gets
 * a view holder stored in its tag. Visibility and click listeners are reset on every bind because
 * rows are recycled.
 */
package com.drabelia.android.ui.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.model.LatLng;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.ui.GroupedListItem;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CustomerDetailListAdapter extends ArrayAdapter<GroupedListItem> {
    private static final String TAG = ConditionalLog.getTag(CustomerDetailListAdapter.class);

    private final Activity context;
    /**
     * Read once in the constructor. Without the telephony feature the SMS button is never shown or
     * wired, though tapping a number still opens the dialer.
     */
    private final boolean hasTelephony;

    public CustomerDetailListAdapter(Activity context, List<GroupedListItem> list) {
        super(context, R.layout.customer_details_list_item, list);

        this.context = context;

        PackageManager mgr = this.context.getPackageManager();
        hasTelephony =  mgr.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(R.layout.customer_details_list_item, parent, false);
            // The holder is kept in the view's tag so recycled rows skip the view lookups.
            view.setTag(new CustomerViewHolder(view));
        }

        CustomerViewHolder holder = (CustomerViewHolder) view.getTag();

        final GroupedListItem item = getItem(position);
        // Underscores become spaces and the first letter is capitalized, so "billing_address"
        // becomes "Billing address".
        holder.section_header_text.setText(StringUtils.capitalize(item.group.replace("_", " ")));
        // A header appears only where the group differs from the previous row's group, ignoring
        // case. Groups [contact, Contact, address] get headers at positions 0 and 2, so rows of
        // one group must sit next to each other.
        if (position == 0 || !getItem(position - 1).group.equalsIgnoreCase(item.group)) {
            holder.section_header.setVisibility(View.VISIBLE);
        } else {
            holder.section_header.setVisibility(View.GONE);
        }

        holder.item_title.setText(StringUtils.capitalize(item.title.replace("_", " ")));
        holder.item_value.setText(item.value);

        // The SMS button is hidden on every bind so a recycled mobile row does not leave it
        // visible on other rows. INVISIBLE keeps its layout space, so values line up across rows.
        holder.secondary_action_container.setVisibility(View.INVISIBLE);
        // The main click is always rebound, or cleared for other titles, so a recycled row drops
        // its old action.
        this.addClickEvent(holder.item_container, item);

        if (!hasTelephony)
            return view;

        // Only mobile rows get a new listener here. Other rows keep the button's earlier listener,
        // but its container stays INVISIBLE and so receives no touches.
        this.addSecondaryClickEvent(holder.secondary_action_button, item);

        if ("mobile".equalsIgnoreCase(item.title)) {
            holder.secondary_action_container.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Opens a messaging app through an sms: URI with the value encoded by Uri.encode, so "+1 555"
     * becomes "sms:%2B1%20555".
     */
    public void addSecondaryClickEvent(View view, final GroupedListItem item) {

        if (("mobile".equalsIgnoreCase(item.title))) {
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("sms:" + Uri.encode(item.value)));
                    try {
                        v.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // If no app can handle the intent, a toast is shown instead of the
                        // exception ending the app.
                        Toast.makeText(CustomerDetailListAdapter.this.getContext(), context.getResources().getString(R.string.error_unable_to_launch_messaging), Toast.LENGTH_LONG).show();
                    }

                }
            });
        }
    }

    /**
     * Chooses the tap action from the item title, ignoring case. Any other title gets no listener.
     */
    public void addClickEvent(View view, final GroupedListItem item) {

        if (("phone".equalsIgnoreCase(item.title)) || "mobile".equalsIgnoreCase(item.title)) {
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent();
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call.
                    intent.setAction(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + Uri.encode(item.value)));
                    try {
                        v.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(CustomerDetailListAdapter.this.getContext(), context.getResources().getString(R.string.error_unable_to_launch_dialer), Toast.LENGTH_LONG).show();
                    }

                }
            });
        } else if ("address".equalsIgnoreCase(item.title)) {
            // For address rows the item's tag must be a LatLng or null, or this cast throws while
            // the row is being bound.
            final LatLng location = (LatLng) item.tag;
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null location, or one at exactly 0,0, counts as missing and shows a toast
                    // instead of opening maps.
                    if (location != null && (location.latitude != 0 || location.longitude != 0)) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        String coordinates = location.latitude + "," + location.longitude;
                        ConditionalLog.i(TAG, coordinates);
                        // For latitude 52.5, longitude 13.4 and value "Main St 1", the URI is
                        // "geo:52.5,13.4?q=52.5,13.4(Main%20St%201)", and the text in parentheses
                        // is the label for the point.
                        intent.setData(Uri.parse("geo:" + coordinates + "?q=" + coordinates + "(" + Uri.encode(item.value) + ")"));
                        try {
                            CustomerDetailListAdapter.this.getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(CustomerDetailListAdapter.this.getContext(), context.getResources().getString(R.string.error_unable_to_launch_maps), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(CustomerDetailListAdapter.this.getContext(), context.getResources().getString(R.string.error_no_location_available), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else if ("email".equalsIgnoreCase(item.title)) {
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A plain-text ACTION_SEND with the address in EXTRA_EMAIL, so any app that
                    // accepts shared text may be offered, not only email apps.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{item.value});
                    try {
                        CustomerDetailListAdapter.this.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(CustomerDetailListAdapter.this.getContext(), context.getResources().getString(R.string.error_unable_to_launch_email), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            // Clears the listener so a recycled row does not keep the action of the row it showed
            // before.
            view.setOnClickListener(null);
        }
    }

    /**
     * Fields are filled by ButterKnife.bind through the binding class. They are package-private so
     * that class can set them.
     */
    class CustomerViewHolder {

        @BindView(R.id.customer_list_section_header)
        RelativeLayout section_header;
        @BindView(R.id.customer_list_item_value)
        TextView item_value;
        @BindView(R.id.customer_list_item_title)
        TextView item_title;
        @BindView(R.id.customer_list_item_data)
        RelativeLayout item_container;
        @BindView(R.id.customer_list_item_section_header_text)
        TextView section_header_text;
        @BindView(R.id.customer_list_secondary_action_container)
        RelativeLayout secondary_action_container;
        @BindView(R.id.customer_list_secondary_action_button)
        ImageView secondary_action_button;

        public CustomerViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
