/*
 * Lists strings as single-choice radio rows that can be narrowed by typed text, with row 0 styled
 * as the "no value" entry. Selection is tracked three ways: selectedValue holds the chosen string,
 * selectedRadioButtonIndex holds its position in the current list, and selectedRadioButton points
 * to the button last checked. A click updates all three, calls the shared static listener and
 * redraws every row; getView then re-derives each row's checked state from these fields. getFilter
 * replaces items with the matching subset, so positions, and any stored index, refer to the
 * filtered list.
 */
package com.drabelia.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RadioButton;
import android.widget.SpinnerAdapter;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.drabelia.android.R;

import java.util.ArrayList;
import java.util.List;

public class SearchablePickListItemsAdapter extends BaseAdapter implements SpinnerAdapter, Filterable {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Replaced by each filter result, so it is either the caller's list, the full snapshot or a
     * filtered copy.
     */
    private List<String> items;
    private final float dp;
    private final int padding;
    private final boolean alignRight;

    /**
     * Copy of the full list, taken on the first filter run and null before it.
     */
    List<String> originalItems;
    /**
     * The chosen string. It stays null until a row is clicked, because setSelectedItem sets only
     * the index.
     */
    public String selectedValue;

    /**
     * Position of the selected row in the current list; 0 is the no-value row.
     */
    public int selectedRadioButtonIndex = 0;
    /**
     * Button last checked, kept so that a click on another row can uncheck it at once.
     */
    private RadioButton selectedRadioButton;

    public SearchablePickListItemsAdapter(Context context, List<String> items, String selectedValue) {
        this(context, items, false);
        // Runs after the delegated constructor has assigned items, so the value can be looked up
        // among them.
        this.setSelectedItem(selectedValue);
    }

    public SearchablePickListItemsAdapter(Context context, List<String> items) {
        this(context, items, false);
    }

    public SearchablePickListItemsAdapter(Context context, List<String> items, boolean alignRight) {
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dp = this.context.getResources().getDisplayMetrics().density;
        this.padding = (int) (8 * this.dp);
        this.alignRight = alignRight;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With an empty constraint this becomes originalItems itself rather than a copy.
                items = (List<String>) results.values; // has the filtered values
                notifyDataSetChanged();  // notifies the data with new filtered values
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values
                List<String> filteredList = new ArrayList<String>();

                // The snapshot is taken only once, so each later filter searches the full list
                // rather than the previous result. Filter runs this method on a worker thread and
                // publishResults on the UI thread.
                if (originalItems == null) {
                    originalItems = new ArrayList<String>(items); // saves the original data
                }

                // An empty constraint returns the original items, otherwise the case-insensitive matches
                if (constraint == null || constraint.length() == 0) {

                    // set the Original result to return
                    results.count = originalItems.size();
                    results.values = originalItems;
                } else {
                    // Both sides are lowercased and matched as a substring anywhere, so "ST"
                    // matches "Steel" and also "Cast iron".
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < originalItems.size(); i++) {

                        // Compare constraint to original item, if match add to the filtered list
                        String skillName = originalItems.get(i);

                        if (skillName.toLowerCase().contains(constraint.toString())) {
                            filteredList.add(skillName);
                        }
                    }
                    // set the Filtered result to return
                    results.count = filteredList.size();
                    results.values = filteredList;
                }
                return results;
            }
        };
        return filter;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public String getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return this.items.get(position).hashCode();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            convertView = inflater.inflate(R.layout.radio_list_item, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        RadioButton button = convertView.findViewById(R.id.radio_list_item_radiobutton);
        button.setFocusable(false);
        button.setFocusableInTouchMode(false);

        // Row 0 gets the no-value style, and it is remembered as the selected button while the
        // index still points at it.
        if (position == 0) {

            button.setText(R.string.picklist_field_no_value);
            button.setTextAppearance(this.context, R.style.PicklistNoValue);

            if (selectedRadioButtonIndex == 0) {
                selectedRadioButton = button;
            }
        } else {
            button.setText(this.items.get(position));
            button.setTextAppearance(this.context, R.style.PicklistWithValue);
        }

        // A recycled button may still be checked from another position, so every row whose string
        // is not the selected value is unchecked here.
        if (items.get(position).equals(selectedValue)) {
            selectedRadioButton = button;
        } else {
            button.setChecked(false);
        }

        button.setTag(position);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // If the selected position isn't ours, check if we can clear the old one
                if ((position != selectedRadioButtonIndex) && (selectedRadioButton != null)) {
                    selectedRadioButton.setChecked(false);
                }

                // Records the clicked row as the selection; together with the next line this
                // leaves selectedRadioButton as the clicked view.
                selectedRadioButtonIndex = position;
                selectedRadioButton = (RadioButton) v;

                if (selectedRadioButtonIndex == position) {
                    button.setChecked(true);
                    if (selectedRadioButton != null && button != selectedRadioButton) {
                        selectedRadioButton = button;
                    }
                } else {
                    button.setChecked(false);
                }

                // The value is read from the current list, so after filtering it is the string the
                // user actually saw.
                selectedValue = items.get(selectedRadioButtonIndex);

                // There is no null check, so setOnPickListItemClickListener must be called before
                // any row can be tapped.
                mOnItemClickLister.onItemClicked(v, position);
                // Redraws all rows so that each row picks up its new checked state from the rules
                // in getView.
                notifyDataSetChanged();
            }

        });


        // Row 0 is unchecked whenever another index is selected.
        if (position == 0 && selectedRadioButtonIndex != 0) {
            button.setChecked(false);
        }

        // Checked last, so the selected value, or the index while no value is stored, decides the
        // final state of this row.
        if (selectedValue != null ? items.get(position).equals(selectedValue) : position == selectedRadioButtonIndex) {
            selectedRadioButton = button;
            selectedRadioButton.setChecked(true);
        }

        // Sets the final text to the list's own string at every position, row 0 included.
        button.setText(getItem(position));

        return convertView;
    }

    /**
     * Stores the index of the last entry equal to the value, or 0 when none matches. For example,
     * the value "A" in ["", "A", "B", "A"] gives index 3. An empty list leaves the index
     * unchanged.
     */
    public void setSelectedItem(String selectedValue) {
        if (items.size() == 0) {
            return;
        }
        int position = 0;
        int counter = 0;
        for (String item: this.items) {
            if (item.equals(selectedValue)) {
                position = counter;
            }
            counter ++;
        }
        selectedRadioButtonIndex = position;
    }

    public void setOnPickListItemClickListener(PickListItemClickListener onClickLister) {
        mOnItemClickLister = onClickLister;
    }
    /**
     * Static, so one listener is shared by every instance, and the last call to the setter wins.
     */
    private  static PickListItemClickListener mOnItemClickLister;

    public interface PickListItemClickListener {
        void onItemClicked(View view, int position);
    }

    /**
     * Returns the current list, which is the filtered subset after a filter has run.
     */
    public List<String> getItems() {
        return items;
    }

    public class ViewHolder {
        @BindView(R.id.radio_list_item_radiobutton)
        RadioButton radioButton;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
