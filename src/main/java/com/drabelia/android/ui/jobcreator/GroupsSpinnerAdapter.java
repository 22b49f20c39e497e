/*
 * Supplies Group rows to a spinner. The closed spinner shows a TextView built in code and sized in
 * density-independent units, while the drop-down inflates worker_list_item and fills its text1
 * view. Both paths give an item whose id is -1 the PicklistNoValue style and every other item
 * PicklistWithValue. The list passed in is held as given, and data-set observers are not recorded.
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
import com.drabelia.android.model.Group;

import java.util.List;

public class GroupsSpinnerAdapter implements SpinnerAdapter {

  private List<Group> items;
  private final Context context;
  /**
   * Screen density, multiplied by dp values to get pixels. At density 2.0 the 48 dp minimum height
   * becomes 96 px.
   */
  private final float dp;

  public GroupsSpinnerAdapter(Context context, List<Group> items) {
    this.context = context;
    this.items = items;
    dp = context.getResources().getDisplayMetrics().density;
  }

  @Override
  public View getDropDownView(int i, View convertView, ViewGroup parent) {
    if (convertView == null) {
      LayoutInflater inflater = LayoutInflater.from(context);
      convertView = inflater.inflate(R.layout.worker_list_item, parent, false);
    }

    // The inflated layout must contain a TextView with id android.R.id.text1, or setText is called
    // on null.
    TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
    textView.setText(getItem(i).name);

    if (getItem(i).id == -1) {
      textView.setTextAppearance(context, R.style.PicklistNoValue);
    } else {
      textView.setTextAppearance(context, R.style.PicklistWithValue);
    }

    return convertView;
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Group getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Ids come from the groups themselves; hasStableIds relies on them.
    return items.get(position).id;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // A recycled view is cast straight to TextView, which relies on convertView being a view this
    // method created earlier.
    TextView text = (TextView) convertView;
    if (text == null) {
      text = new TextView(context);
      // 8 dp of vertical padding and none horizontally, converted to pixels. At density 1.5 the
      // top and bottom padding are each 12 px.
      text.setPadding(((int) (0F * dp)), ((int) (8F * dp)), ((int) (0F * dp)), ((int) (8F * dp)));
      convertView = text;
      ((TextView) convertView).setMinHeight((int) (48F * dp));
      ((TextView) convertView).setGravity(Gravity.CENTER_VERTICAL);
    }
    text.setText(getItem(position).name);

    if (getItem(position).id == -1) {
      text.setTextAppearance(context, R.style.PicklistNoValue);
    } else {
      text.setTextAppearance(context, R.style.PicklistWithValue);
    }
    return convertView;
  }

  @Override
  public int getItemViewType(int position) {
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
}
