/*
 * Spinner adapter over a caller's asset list. The constructor mutates that list by inserting a
 * "Select Asset" placeholder with id -1 at index 0. Both the closed view and the dropdown rows
 * show the asset name, plus its address when present, and give the id -1 entry a different style
 * from real assets. Observers are ignored, so data changes are never reported to the spinner.
 */
package com.drabelia.android.ui.jobcreator;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.drabelia.android.R;
import com.drabelia.android.model.Asset;

import java.util.List;

public class AssetSpinnerAdapter implements SpinnerAdapter {

    private final Context context;
    /**
     * Screen density, used to turn dp sizes into pixels in getView; for example, 8 dp at density
     * 2.0 gives 16 px.
     */
    private final float dp;

    private List<Asset> items;

    public AssetSpinnerAdapter(Context context, List<Asset> items) {
        this.context = context;
        this.items = items;
        this.dp = context.getResources().getDisplayMetrics().density;

        Asset selectMsg = new Asset();
        selectMsg.name = "Select Asset";
        selectMsg._id = -1L;

        // This mutates the caller's list in place, so the list must be modifiable. Every asset's
        // position shifts up by one, and building two adapters on the same list adds two
        // placeholders.
        items.add(0, selectMsg);
    }


    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        // nothing
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        // nothing
    }

    @Override
    public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        // Reuses the recycled row when one is given; otherwise it inflates a row whose layout must
        // contain android.R.id.text1.
        if(view == null)  {
            view = LayoutInflater.from(context).inflate(R.layout.worker_list_item, viewGroup, false);
        }
        TextView text = (TextView) view.findViewById(android.R.id.text1);

        text.setText(assetNameFromAsset(getItem(i)));

        // The placeholder from the constructor carries id -1, so it gets the no-value style.
        if (getItem(i)._id == -1) {
            text.setTextAppearance(context, R.style.PicklistNoValue);
        } else {
            text.setTextAppearance(context, R.style.PicklistWithValue);
        }

        return view;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Asset getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position)._id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The closed-spinner view is a bare TextView, so any recycled view passed in must be one
        // created here.
        TextView v = (TextView) view;
        if (v == null) {
            v = new TextView(context);
            // Gives 8 dp of vertical padding and a 48 dp minimum height, converted with the stored
            // density.
            v.setPadding((int) (dp * 0), (int) (dp * 8), (int) (dp * 0),
                (int) (dp * 8));
            v.setMinHeight((int) (dp * 48));
            v.setGravity(Gravity.CENTER_VERTICAL);
        }

        v.setText(assetNameFromAsset(getItem(i)));

        if (getItem(i)._id == -1) {
            v.setTextAppearance(context, R.style.PicklistNoValue);
        } else {
            v.setTextAppearance(context, R.style.PicklistWithValue);
        }

        return v;
    }

    @Override
    public int getItemViewType(int i) {
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    private String assetNameFromAsset(Asset asset) {
        String name = asset.name;
        // With an address, the name and address are combined through a string resource; otherwise
        // the bare name is returned, even if it is null.
        if (asset.address != null) {
            name = context.getString(R.string.asset_name_address, asset.name, asset.address);
        }
        return name;
    }
}
