/*
 * Lists sync activity entries, each with a success or error icon, an icon for the kind of event,
 * its description and a timestamp. Rows cache their child views in a ViewHolder stored as the
 * row's tag, so the views are looked up only when a row is first inflated. The entry list is the
 * caller's own list: addItem inserts at its front and refreshes the view, so new entries appear at
 * the top. The date and time formats come from the Context, so they follow the device locale and
 * its 12/24-hour setting.
 */
package com.drabelia.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabelia.android.R;
import com.drabelia.android.model.SyncActivityEntry;

import java.text.DateFormat;
import java.util.List;

public class SyncActivityListAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final List<SyncActivityEntry> items;
    /**
     * Medium date format, taken once at construction.
     */
    private final DateFormat dateFormat;
    /**
     * Time format that honours the user's 12/24-hour preference.
     */
    private final DateFormat timeFormat;

    private class ViewHolder {
        public ImageView eventStatus;
        public ImageView eventType;
        public TextView description;
        public TextView timestamp;

        public ViewHolder(View v) {
            eventStatus = (ImageView) v.findViewById(R.id.sync_event_status);
            eventType = (ImageView) v.findViewById(R.id.sync_event_type);
            description = (TextView) v.findViewById(R.id.sync_event_description);
            timestamp = (TextView) v.findViewById(R.id.sync_event_timestamp);
        }
    }

    public SyncActivityListAdapter(Context context, List<SyncActivityEntry> items) {
        super();

        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        this.timeFormat = android.text.format.DateFormat.getTimeFormat(context);
    }

    public void addItem(SyncActivityEntry item) {
        // Index 0 puts the newest entry at the top of the list. The caller's list is modified
        // directly.
        this.items.add(0, item);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the entries' _id values.
        return this.items.get(position)._id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        View view = convertView;

        // The holder is built only for freshly inflated rows. A recycled row already carries its
        // holder as its tag.
        if (view == null) {
            view = inflater.inflate(R.layout.sync_activity_list_item, parent, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        }

        // Read back on both paths, so a new row and a recycled row are handled the same way.
        viewHolder = (ViewHolder) view.getTag();
        SyncActivityEntry item = this.items.get(position);

        viewHolder.description.setText(item.description);
        // The same instant is formatted twice and joined as "date, time".
        viewHolder.timestamp.setText(String.format("%s, %s", dateFormat.format(item.timestamp), timeFormat.format(item.timestamp)));
        viewHolder.eventStatus.setImageResource(item.success ? R.drawable.ic_check_black_24dp : R.drawable.ic_error_outline_black_24dp);

        // Download and from-server events share the download icon. Any event type not listed falls
        // to the default cloud-done icon.
        switch (item.event_type) {
            case SyncActivityEntry.EVENT_TYPE_DOWNLOAD:
            case SyncActivityEntry.EVENT_TYPE_FROM_SERVER:
                viewHolder.eventType.setImageResource(R.drawable.ic_cloud_download_black_24dp);
                break;
            case SyncActivityEntry.EVENT_TYPE_UPLOAD:
                viewHolder.eventType.setImageResource(R.drawable.ic_cloud_upload_black_24dp);
                break;
            case SyncActivityEntry.EVENT_TYPE_FROM_SERVER_DELETE:
                viewHolder.eventType.setImageResource(R.drawable.ic_delete_black_24dp);
                break;
            case SyncActivityEntry.EVENT_TYPE_LOCATION:
                viewHolder.eventType.setImageResource(R.drawable.ic_my_location_black_24dp);
                break;
            default:
                viewHolder.eventType.setImageResource(R.drawable.ic_cloud_done_black_24dp);
        }

        return view;
    }
}
