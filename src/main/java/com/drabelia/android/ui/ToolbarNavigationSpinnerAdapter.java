package com.drabelia.android.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The view names (list, map, calendar) of the toolbar's header spinner; getItem is the name shown.
 */
public class ToolbarNavigationSpinnerAdapter extends ArrayAdapter<String> {

    public ToolbarNavigationSpinnerAdapter(Context context, String[] items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
