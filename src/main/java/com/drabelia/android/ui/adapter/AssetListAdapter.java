/*
 * Binds asset rows from a database cursor, showing each row's name and address. Names are passed
 * through Util.highlightMatches with the terms from setFilterText and shown as HTML. A call to
 * setFilterText affects only rows bound after it.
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

public class AssetListAdapter extends CursorAdapter {
    private final float density;
    private final Context context;
    private Long selectedAssetId;
    private String[] filterText;
    private LayoutInflater inflater;

    public AssetListAdapter(Context context, Cursor c, Long selectedAssetId) {
        // The false argument turns off autoRequery, so the cursor is not reloaded when its content
        // changes and the caller supplies new cursors.
        super(context, c, false);
        inflater = LayoutInflater.from(context);
        this.selectedAssetId = selectedAssetId;
        density = context.getResources().getDisplayMetrics().density;
        this.context = context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.asset_item_layout, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView nameView = view.findViewById(R.id.asset_item_asset_name);
        TextView addressView = view.findViewById(R.id.asset_item_asset_description);

        // Columns are looked up by name on each bind, so the cursor must include "name" and
        // "address" columns.
        String name = cursor.getString(cursor.getColumnIndex("name"));
        cursor.getLong(cursor.getColumnIndex("_id"));
        String address = cursor.getString(cursor.getColumnIndex("address"));
        // A null name sets null text, which clears a recycled row instead of leaving the previous
        // name.
        nameView.setText(name != null ? Html.fromHtml(Util.highlightMatches(name, filterText)) : null);
        addressView.setText(address);
    }

    /**
     * A null or empty constraint gives no terms. Otherwise the text is split on single spaces and
     * each piece is wrapped with Pattern.quote so characters like "." match literally: "a.b c"
     * becomes two quoted terms, "a.b" and "c". An empty CharSequence that is not a String fails
     * the equals check, but TextUtils.split returns an empty array for "", so the result is the
     * same.
     */
    public void setFilterText(CharSequence constraint) {
        if (constraint == null || "".equals(constraint)) {
            this.filterText = new String[0];
        } else {
            this.filterText = TextUtils.split(String.valueOf(constraint), " ");
            for (int i = 0; i < filterText.length; i++) {
                filterText[i] = Pattern.quote(filterText[i]);
            }
        }
    }
}
