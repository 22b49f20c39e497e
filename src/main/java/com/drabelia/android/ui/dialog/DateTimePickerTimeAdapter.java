/*
 * Renders the hour presets for the time spinner. Preset rows show their hour as H:00. The custom
 * row shows its label until setCustomTime stores a time, and then shows that time as H:MM.
 * Dropdown rows pair the label with the time on two lines at a 48dp minimum height, while the
 * closed spinner shows only the time.
 */
package com.drabelia.android.ui.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.drabelia.android.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class DateTimePickerTimeAdapter extends ArrayAdapter implements SpinnerAdapter {
    /**
     * A plain int, so comparing it with a pair's Integer value unboxes that value. Preset hours
     * are 0 or more and cannot equal -2.
     */
    public static final int CUSTOM_TIME_ITEM = -2;

    private final int dp48;
    private final Context context;
    private final LayoutInflater inflater;
    private final DateFormat timeFormat;

    private List<Pair<String, Integer>> items;

    /**
     * -1 until setCustomTime is called. The custom label is shown only while both this and
     * customMinute are -1.
     */
    private int customHour = -1;
    private int customMinute = -1;

    public DateTimePickerTimeAdapter(Context context, List<Pair<String, Integer>> items) {
        super(context, 0);
        timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        final Resources resources = context.getResources();
        dp48 = (int) (48f * resources.getDisplayMetrics().density);
    }

    public void setCustomTime(int hour, int minute) {
        this.customHour = hour;
        this.customMinute = minute;
        // Redraws the spinner so the custom row shows the new time.
        this.notifyDataSetChanged();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.date_time_editor_item_layout, parent, false);
        }
        final Pair<String, Integer> item = getItem(position);
        // The custom row clears its second line, because a reused view may still hold a preset's
        // time.
        if (item.second == CUSTOM_TIME_ITEM) {
            ((TextView) convertView.findViewById(R.id.date_time_editor_item_text1)).setText(item.first);
            ((TextView) convertView.findViewById(R.id.date_time_editor_item_text2)).setText("");
        } else {
            ((TextView) convertView.findViewById(R.id.date_time_editor_item_text1)).setText(item.first);
            ((TextView) convertView.findViewById(R.id.date_time_editor_item_text2)).setText(String.format("%d:00", item.second));
        }

        // 48dp in pixels, computed in the constructor from the display density.
        convertView.setMinimumHeight(dp48);
        return convertView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Pair<String, Integer> getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.date_time_editor_item_layout, parent, false);
        }
        final Pair<String, Integer> item = getItem(position);
        if (item.second == CUSTOM_TIME_ITEM) {
            ((TextView) convertView.findViewById(R.id.date_time_editor_item_text1)).setText(
                    customHour == -1 && customMinute == -1 ? item.first :
                            String.format("%d:%02d", customHour, customMinute));
        } else {
            ((TextView) convertView.findViewById(R.id.date_time_editor_item_text1)).setText(String.format("%d:00", item.second));
        }
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }
}
