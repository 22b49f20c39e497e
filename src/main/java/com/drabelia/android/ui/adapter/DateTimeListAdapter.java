/*
 * Shows a fixed short list of date, time and, optionally, duration rows, each with the formatted
 * value, a "change" label and an icon. The row position picks the item, and the ITEM_ constants
 * equal those positions. setDate and setDuration only store values and do not call
 * notifyDataSetChanged, so callers do that to refresh the rows already shown.
 */
package com.drabelia.android.ui.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.drabelia.android.R;
import com.drabelia.android.util.TimeFunctions;

import java.util.Date;

public class DateTimeListAdapter extends ArrayAdapter<String> {

    /**
     * These are row positions, matched against the position in getView.
     */
    public static final int ITEM_DATE = 0;
    public static final int ITEM_TIME = 1;
    public static final int ITEM_DURATION = 2;
    private final boolean showDuration;

    private Date mDate;
    /**
     * In seconds, since it is passed to DateUtils.formatElapsedTime.
     */
    private long mDuration;

    public DateTimeListAdapter(@NonNull Context context, Date date, long duration, boolean showDuration) {
        // No items are passed to ArrayAdapter; getCount is overridden, so the rows never come from
        // its list.
        super(context, R.layout.two_line_with_image_layout);
        setDate(date);
        setDuration(duration);
        this.showDuration = showDuration;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.two_line_with_image_layout, parent, false);
        }

        String text1;
        String text2;
        int imageRes;

        switch (position) {
            case ITEM_DATE:
                text2 = getContext().getString(R.string.dte_change_date);
                text1 = TimeFunctions.formatDateWithDayIfNeeded(getContext(), mDate);
                imageRes = R.drawable.ic_event_black_24dp;
                break;
            case ITEM_TIME:
                text2 = getContext().getString(R.string.dte_change_time);
                // Uses the device's 12- or 24-hour setting.
                text1 = DateFormat.getTimeFormat(getContext()).format(mDate);
                imageRes = R.drawable.ic_access_time_black_24dp;
                break;
            case ITEM_DURATION:
                text2 = getContext().getString(R.string.dte_change_duration);
                // 125 seconds shows as "02:05", and 3725 shows as "1:02:05".
                text1 = DateUtils.formatElapsedTime(mDuration);
                imageRes = R.drawable.ic_timelapse_black_24dp;
                break;
            // Reached only for positions past ITEM_DURATION, which getCount never produces.
            default:
                text2 = "error";
                text1 = "error";
                imageRes = R.drawable.ic_clear_black_24dp;
        }

        ((TextView)convertView.findViewById(R.id.text1)).setText(text1);
        ((TextView)convertView.findViewById(R.id.text2)).setText(text2);
        ((ImageView)convertView.findViewById(R.id.image)).setImageResource(imageRes);

        return convertView;
    }

    @Override
    public int getCount() {
        // Three rows when the duration is shown, otherwise two, so the duration row is never asked
        // for.
        return showDuration?3:2;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date mDate) {
        this.mDate = mDate;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long mDuration) {
        this.mDuration = mDuration;
    }
}
