/*
 * Supplies a spinner with five fixed duration labels read from string resources, the last of them
 * for a custom time. The closed spinner shows the chosen label. At the last position it instead
 * shows an "until" text built from the time given to setCustomTime. The opened list always shows
 * the plain labels on a grey background, each at least 48dp tall. The labels live in this class's
 * own array rather than in ArrayAdapter's storage, so every count, item and id comes from that
 * array.
 */
package com.drabelia.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.drabelia.android.R;
import com.drabelia.android.util.TimeFunctions;

import java.text.DateFormat;
import java.util.Date;

public class ShiftTimeAdapter extends ArrayAdapter implements SpinnerAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Minimum drop-down row height in pixels, 48dp times the screen density with the fraction cut
     * off: 96 at density 2.0, and 63 at density 1.33 (63.84 truncated).
     */
    private final int dp48;
    /**
     * Stays null until setCustomTime is given a value. While it is null, the last position shows
     * its plain label.
     */
    private Date customTime;

    final String[] items;

    private static final java.text.DateFormat customTimeFormat = DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT);

    public ShiftTimeAdapter(Context context) {
        // Resource 0 and no objects are passed, so the superclass holds no data; the overrides
        // below answer from the items array instead.
        super(context, 0);
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        items = new String[] {
                context.getString(R.string.shift_off_duration_indefinite),
                context.getString(R.string.shift_off_duration_half_hour),
                context.getString(R.string.shift_off_duration_hour),
                context.getString(R.string.shift_off_duration_two_hour),
                context.getString(R.string.shift_off_duration_custom)};

        dp48 = (int)((context.getResources().getDisplayMetrics().density) * 48);
    }

    @Override
    public boolean isEmpty() {
        // Never empty, since the array always has its five entries.
        return false;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public String getItem(int position) {
        return items[ position ];
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, which is sound only because the array never changes after
        // construction; hasStableIds relies on that.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = inflater.inflate(R.layout.date_time_editor_item_layout, parent, false);
        }

        TextView tv = (TextView)view.findViewById(R.id.date_time_editor_item_text1);
        view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));

        // Only the last entry, the custom option, is replaced, and only once a time is set: with
        // five items, position 4 shows the until text.
        if (position == items.length - 1 && customTime != null) {
            tv.setText(context.getString(R.string.date_until, TimeFunctions.formatDateTimeWithDayIfNeeded(context, customTime)));
        } else {
            tv.setText(items[position]);
        }

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            view = inflater.inflate(R.layout.date_time_editor_item_layout, parent, false);
        } else {
            view = convertView;
        }

        TextView tv = (TextView)view.findViewById(R.id.date_time_editor_item_text1);
        // The background and minimum height are set on every bind, so a recycled view always gets
        // the drop-down look.
        view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.grey_800));
        tv.setText(items[position]);

        view.setMinimumHeight(dp48);

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * The new time shows on the next getView call; this setter doesn't call notifyDataSetChanged
     * itself.
     */
    public void setCustomTime(Date time) {
        customTime = time;
    }
}
