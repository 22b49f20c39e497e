/*
 * Supplies strings to a spinner, with position 0 reserved as a "no value" entry in both the closed
 * view and the dropdown. The closed view is a TextView built in code, padded on one side and at
 * least 48dp tall, and aligned left or right by the constructor flag. Dropdown rows are inflated
 * from a layout and styled the same way. The string stored at index 0 is never displayed; the
 * placeholder text is shown in its place.
 */
package com.drabelia.android.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.drabelia.android.R;

import java.util.List;

public class PickListItemsAdapter extends BaseAdapter implements SpinnerAdapter {
	private final Context context;
	private final LayoutInflater inflater;
	private final List<String> items;
	/**
	 * Screen density factor used to turn dp into pixels, for example 2.0 on an xhdpi screen.
	 */
	private final float dp;
	private final int padding;
	private final boolean alignRight;
	
	public PickListItemsAdapter(Context context, List<String> items) {
		this(context, items, false);
	}
	
	public PickListItemsAdapter(Context context, List<String> items, boolean alignRight) {
		this.context = context;
		this.items = items;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.dp = this.context.getResources().getDisplayMetrics().density;
		// Eight dp in whole pixels, truncated: at density 1.5 this is 12, at 2.0 it is 16.
		this.padding = (int) (8 * this.dp);
		this.alignRight = alignRight;
	}

	@Override
	public View getDropDownView(final int position, View parentView, ViewGroup parent) {
		View view = parentView;
		if (view == null) {
			view = this.inflater.inflate(R.layout.pick_list_cf_dropdown, parent, false);
		}
		
		TextView textView = (TextView) view.findViewById(android.R.id.text1);
		
		// Position 0 always shows the placeholder, so the list needs some entry at index 0 even
		// though its text is ignored.
		if (position == 0) {
			textView.setText(R.string.picklist_field_no_value);
			textView.setTextAppearance(this.context, R.style.PicklistNoValue);		
		}
		else {
			textView.setText(this.items.get(position));
			textView.setTextAppearance(this.context, R.style.PicklistWithValue);
		}
		
		return view;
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
		// The recycled view is cast straight to TextView, which holds because only this method
		// creates the views passed back here.
		TextView view = (TextView) convertView;
		if (view == null) {
			view = new TextView(context);
			// Right-aligned text gets padding only on its left, left-aligned text only on its
			// right; top and bottom always get the full padding.
			int leftPadding = this.alignRight ? this.padding : 0;
			int rightPadding = this.alignRight ? 0 : this.padding;
			view.setPadding(leftPadding, this.padding, rightPadding, this.padding);
			// 48dp minimum height, for example 96 pixels at density 2.0.
			view.setMinHeight((int) (48 * dp));
			// The gravity flags occupy separate bits, so adding them gives the same value as
			// OR-ing them.
			view.setGravity(this.alignRight ? Gravity.RIGHT + Gravity.CENTER_VERTICAL : Gravity.LEFT + Gravity.CENTER_VERTICAL);
		}
		
		// Text and style are set on every call because a recycled view may last have shown the
		// other kind of entry.
		if (position == 0) {
			view.setText(R.string.picklist_field_no_value);
			view.setTextAppearance(this.context, R.style.PicklistNoValue);		
		}
		else {
			view.setText(this.items.get(position));
			view.setTextAppearance(this.context, R.style.PicklistWithValue);
		}
		
		return view;
	}
}
