package com.drabelia.android.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.regex.Pattern;

import com.drabelia.android.R;
import com.drabelia.android.util.Util;

/**
 * Hazard template list from a raw cursor over the hazards table, which must expose "_id" and
 * "description" columns. Words typed into the filter are shown bold and underlined inside each
 * description.
 */
public class HazardTemplateListAdapter extends CursorAdapter {
    private LayoutInflater inflater;
    private String[] filterText;

    /**
     * No template is ever shown as selected, so the caller passes null for selectedTemplateId.
     */
    public HazardTemplateListAdapter(Context context, Cursor c, Long selectedTemplateId) {
        // false turns off auto-requery; the caller swaps in a new cursor with changeCursor.
        super(context, c, false);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return inflater.inflate(R.layout.hazard_template_item_layout, viewGroup, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView textView = (TextView) view.findViewById(R.id.hazard_template_item_name);

        String description = cursor.getString(cursor.getColumnIndex("description"));
        // Each case-insensitive match of a filter word is bold-underlined, and the text is escaped,
        // before the description is rendered as HTML.
        if (description != null) {
            description = Util.highlightMatches(description, filterText);
        }
        textView.setText(description != null ? Html.fromHtml(description) : null);
    }

    /**
     * Each space-separated word is quoted with \Q...\E, so regex characters in typed text match
     * literally. Null or empty input turns highlighting off.
     */
    public void setFilterText(CharSequence constraint) {
        if (constraint == null || "".equals(String.valueOf(constraint))) {
            this.filterText = new String[0];
        } else {
            this.filterText = TextUtils.split(String.valueOf(constraint), " ");
            for (int i = 0; i < filterText.length; i++) {
                filterText[i] = Pattern.quote(filterText[i]);
            }
        }
    }
}
