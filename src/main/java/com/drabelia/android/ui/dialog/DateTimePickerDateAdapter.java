/*
 * Renders the date presets for the spinner. Each preset row shows today plus its day offset,
 * computed at draw time, so the labels follow the current day. The custom row shows its label
 * until setCustomDate supplies a date, and then shows that date, adding the year only when the
 * TimeFunctions check says it is not this year. Dropdown rows show the label and the date on two
 * lines at a 48dp minimum height. The closed spinner shows only the date text.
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
import com.drabelia.android.util.TimeFunctions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateTimePickerDateAdapter extends ArrayAdapter implements SpinnerAdapter {
    /**
     * An Integer compared with equals against each pair's value. Preset offsets are non-negative,
     * so -2 cannot clash with them.
     */
    public static final Integer CUSTOM_DATE_ITEM = -2;

    /**
     * 48dp in pixels for the current density. For example, a density of 2.0 gives 96.
     */
    private final int dp48;
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Both patterns use the default locale. The second one adds the year to the first.
     */
    private final SimpleDateFormat dateFormat;
    private final SimpleDateFormat dateFormatYear;
    /**
     * Stored by reference, so it is the fragment's own dateItems list.
     */
    private final List<Pair<String, Integer>> items;

    /**
     * Null until setCustomDate is called, and the custom row shows its plain label while it is
     * null.
     */
    private Date customDate;

    public DateTimePickerDateAdapter(Context context, List<Pair<String, Integer>> items) {
        super(context, 0);
        dateFormat = new SimpleDateFormat("E, d MMM");
        dateFormatYear = new SimpleDateFormat("E, d MMM y");
        this.context = context;
        this.customDate = null;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        final Resources resources = context.getResources();
        dp48 = (int) (48f * resources.getDisplayMetrics().density);
    }

    public void setCustomDate(Date date) {
        this.customDate = date;
        // Redraws the spinner so that the custom row picks up the new date.
        this.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The dropdown inflates a new row on every call and does not use convertView.
        View layout = inflater.inflate(R.layout.date_time_editor_item_layout, parent, false);
        final Pair item = getItem(position);
        // The custom row shows only its label, and its second text view keeps the layout's
        // content.
        if (CUSTOM_DATE_ITEM.equals(item.second)) {
            ((TextView) layout.findViewById(R.id.date_time_editor_item_text1)).setText((String) item.first);
        } else {
            final Calendar c = Calendar.getInstance();
            // Example: the Tomorrow row computes today plus 1 and shows it in dateFormat next to
            // the label.
            c.add(Calendar.DAY_OF_MONTH, (Integer) item.second);
            ((TextView) layout.findViewById(R.id.date_time_editor_item_text1)).setText((String) item.first);
            ((TextView) layout.findViewById(R.id.date_time_editor_item_text2)).setText(dateFormat.format(c.getTime()));
        }

        layout.setMinimumHeight(dp48);
        return layout;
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
        // The closed view reuses convertView when one is given.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.date_time_editor_item_layout, parent, false);
        }
        final Pair<String, Integer> item = getItem(position);
        if (CUSTOM_DATE_ITEM.equals(item.second)) {
            final TextView asText = (TextView) convertView.findViewById(R.id.date_time_editor_item_text1);
            if (customDate == null) {
                asText.setText(item.first);
            } else {
                // The year is added only when the date falls outside the current year.
                DateFormat format = TimeFunctions.isThisYear(customDate) ? dateFormat : dateFormatYear;
                asText.setText(format.format(customDate));
            }
        } else {
            final Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, item.second);
            final TextView asText = (TextView) convertView.findViewById(R.id.date_time_editor_item_text1);
            // The closed spinner shows only the date, not the label. For example, the Today row
            // shows today's formatted date.
            asText.setText(dateFormat.format(c.getTime()));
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
        // IDs are positions, and the list is never reordered here, so they stay the same for each
        // entry.
        return true;
    }

    @Override
    public boolean isEmpty() {
        // Reports not empty whatever the item count.
        return false;
    }
}
