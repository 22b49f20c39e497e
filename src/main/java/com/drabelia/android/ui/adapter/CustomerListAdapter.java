/*
 * Binds customer rows from a database cursor. Each row shows the name with filter terms
 * highlighted, a place icon when the customer is geocoded, and a marker on the customer chosen
 * when the adapter was built. setFilterText sets the highlight terms used by later binds.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.drabelia.android.R;
import com.drabelia.android.util.Util;

import java.util.regex.Pattern;

public class CustomerListAdapter extends CursorAdapter {
    private final float density;
    private final Context context;
    private Long selectedCustomerId;
    private String[] filterText;
    private LayoutInflater inflater;

    public CustomerListAdapter(Context context, Cursor c, Long selectedCustomerId) {
        // The false argument turns off autoRequery, so fresh data arrives only through new
        // cursors.
        super(context, c, false);
        inflater = LayoutInflater.from(context);
        density = context.getResources().getDisplayMetrics().density;
        this.selectedCustomerId = selectedCustomerId;
        this.context = context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.customer_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView nameView = view.findViewById(R.id.customer_list_item_name);
        ImageView selectedView = view.findViewById(R.id.customer_list_item_currently_selected);

        String name = cursor.getString(cursor.getColumnIndex("name"));
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        // A null name becomes "" so the highlighter and Html.fromHtml always get a string, and a
        // recycled row is cleared.
        if (name == null) {
            name = "";
        }
        nameView.setText(Html.fromHtml(Util.highlightMatches(name, filterText)));
        // The flag is stored as an integer; any value above 0 counts as geocoded.
        boolean is_geocoded = cursor.getInt(cursor.getColumnIndex("is_geocoded")) > 0;
        if (is_geocoded) {
            // The icon goes in the end slot. The else branch removes it so recycled rows don't
            // keep it.
            nameView.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_place_black_18dp, 0);
        } else {
            nameView.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
        }
        // The selected id is fixed in the constructor, so showing a different selection takes a
        // new adapter. A null id marks no row.
        if (selectedCustomerId != null && selectedCustomerId.equals(id)) {
            selectedView.setVisibility(View.VISIBLE);
        } else {
            selectedView.setVisibility(View.GONE);
        }
    }

    /**
     * Same handling as in the asset list: null or empty input gives no terms, and each
     * space-separated term is quoted so it matches literally.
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
