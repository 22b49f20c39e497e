/*
 * Builds a Spinner editor for a pick-list field, backed by a SearchablePickListItemsAdapter over
 * the field's items with an empty entry at index 0. The current value is preselected, and each
 * selection is reported to the host as the field UUID and the chosen string. The listener rebuilds
 * the list with the same empty-first rule before indexing, so a reported position maps to the
 * string the adapter showed.
 */
package com.drabelia.android.viewbuilder;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatSpinner;

import com.drabelia.android.R;
import com.drabelia.android.model.CustomFieldBase;
import com.drabelia.android.ui.CustomFieldHost;
import com.drabelia.android.ui.adapter.SearchablePickListItemsAdapter;

import java.util.ArrayList;

public class PickListCustomFieldViewBuilder {
    public static View build(CustomFieldBase cf, Context ctx, CustomFieldHost host) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                                LinearLayout.LayoutParams.WRAP_CONTENT);
        Spinner spinner = new AppCompatSpinner(ctx);

        spinner.setLayoutParams(layoutParams);
        spinner.setTag(cf.getUuid());
        spinner.setMinimumWidth(ctx.getResources().getDimensionPixelSize(R.dimen.pick_list_min_width));

        ArrayList<String> dataSource = cf.getPickListItems();

        // The leading empty entry lets the user choose no value, and the contains check keeps a
        // second one from being added. For example, items ["A","B"] become ["", "A", "B"].
        if (!dataSource.contains("")) {
            dataSource.add(0, "");
        }

        SearchablePickListItemsAdapter adapter = new SearchablePickListItemsAdapter(ctx, dataSource);

        spinner.setAdapter(adapter);

        // indexOf returns -1 when the value is not in the list. With the list above, value "B"
        // gives position 2.
        int itemPosition = dataSource.indexOf(cf.getValue());

        if (cf.getValue() != null) {
            // Passing false selects the item without animation, and this happens before the
            // listener is attached.
            spinner.setSelection(itemPosition, false);
        }

        spinner.setOnItemSelectedListener(new PickListChangeListener(cf, ctx, host));

        return spinner;
    }

    private static class PickListChangeListener implements AdapterView.OnItemSelectedListener {
        private final CustomFieldBase cf;
        private final Context ctx;
        private final CustomFieldHost host;

        public PickListChangeListener(CustomFieldBase cf, Context ctx, CustomFieldHost host) {
            this.cf = cf;
            this.ctx = ctx;
            this.host = host;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Without a host, selections are ignored.
            if (host != null) {
                // Position 0 in the example maps to "", so picking the blank row reports an empty
                // string as the new value.
                ArrayList<String> dataSource = cf.getPickListItems();

                if (!dataSource.contains("")) {
                    dataSource.add(0, "");
                }

                host.onSelectFieldEdited(cf.getUuid(), dataSource.get(position));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            if (host != null) {
                // When nothing is selected, the host receives null for both the UUID and the
                // value.
                host.onSelectFieldEdited(null, null);
            }
        }
    }
}
