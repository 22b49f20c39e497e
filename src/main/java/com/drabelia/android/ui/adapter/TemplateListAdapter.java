/*
 * Binds template names from a database cursor into list rows, highlighting the words of the
 * current filter. CursorAdapter calls newView only to inflate a row and bindView to fill in its
 * name. setFilterText splits the filter into literal, regex-quoted words. It has to run before any
 * row is bound, because bindView reads the resulting array.
 */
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

import com.drabelia.android.R;
import com.drabelia.android.util.Util;

import java.util.regex.Pattern;

public class TemplateListAdapter extends CursorAdapter {
    private LayoutInflater inflater;
    private Long selectedTemplateId;
    private String[] filterText;
    private final Context context;
    private final float density;

    public TemplateListAdapter(Context context, Cursor c, Long selectedTemplateId) {
        // The false argument turns off autoRequery, so the adapter doesn't requery the cursor when
        // its content changes.
        super(context, c, false);
        inflater = LayoutInflater.from(context);
        this.selectedTemplateId = selectedTemplateId;
        this.density = context.getResources().getDisplayMetrics().density;
        this.context = context;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView textView = (TextView) view.findViewById(R.id.template_item_template_name);

        String templateName = cursor.getString(cursor.getColumnIndex("template_name"));
        cursor.getLong(cursor.getColumnIndex("_id"));

        // With filter words and a non-null name, the HTML from Util.highlightMatches is rendered
        // by Html.fromHtml. Otherwise the name is HTML-encoded first, so characters such as < and
        // & show literally.
        if (filterText.length > 0 && templateName != null) {
            textView.setText(Html.fromHtml(Util.highlightMatches(templateName, filterText)));
        } else {
            textView.setText(Html.fromHtml(TextUtils.htmlEncode(templateName)));
        }
    }

    public void setFilterText(CharSequence charSequence) {
        if (charSequence != null && !"".equals(charSequence)) {
            this.filterText = TextUtils.split(String.valueOf(charSequence), " ");
            for (int i = 0; i < this.filterText.length; i++) {
                // Pattern.quote makes each word match literally: "a.b c" gives the words "a.b" and
                // "c", and the dot matches only a dot.
                this.filterText[i] = Pattern.quote(this.filterText[i]);
            }
        } else {
            // A null or empty filter leaves an empty array, which sends bindView down the plain,
            // unhighlighted branch.
            this.filterText = new String[0];
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return inflater.inflate(R.layout.template_item_layout, viewGroup, false);
    }
}
