/*
 * Feeds a spinner from a fixed list of Worker objects. The closed spinner shows a TextView built
 * in code, while dropdown rows are inflated from worker_list_item. Both paths mark the current
 * user's name with the worker_name_me string and style a worker with id -1 differently from the
 * rest. Observers are ignored, so the adapter sends no change notifications.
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
import com.drabelia.android.model.Worker;

import java.util.List;

public class WorkerSpinnerAdapter implements SpinnerAdapter {
	
	private final Context context;
	private List<Worker> workers;
	private float dpScale;
	private int currentItemPosition;
	private Long currentUserId;

	public WorkerSpinnerAdapter(Context context,
								List<Worker> workers,
								Long currentUserId) {
		this.context = context;
		this.workers = workers;
		this.currentUserId = currentUserId;
		// Screen density converts dp to pixels. At density 2.0, the 8dp padding becomes 16px and
		// the 48dp minimum height becomes 96px.
		this.dpScale = context.getResources().getDisplayMetrics().density;
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver dataSetObserver) {
		
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
		
	}
	
	@Override
	public int getCount() {
		return this.workers.size();
	}
	
	@Override
	public Worker getItem(int position) {
		return this.workers.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are the workers' own ids, which hasStableIds reports as stable.
		return this.getItem(position).id;
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		// There is a single view type, so a recycled view can only be one made here and the cast
		// holds.
		TextView dropDownItem = (TextView) view;
		
		if (dropDownItem == null) {
			dropDownItem = new TextView(this.context);
			dropDownItem.setPadding((int) (0.0F * this.dpScale), (int) (8.0F * this.dpScale),
									(int) (0.0F * this.dpScale), (int) (8.0F * this.dpScale));
			dropDownItem.setMinHeight((int) (48.0F * this.dpScale));
			dropDownItem.setGravity(Gravity.CENTER_VERTICAL);
		}
		
		// When currentUserId is null, no row is marked as the current user.
		if (currentUserId != null && currentUserId.equals(this.getItem(i).id)) {
			dropDownItem.setText(context.getString(R.string.worker_name_me, this.getItem(i).name));
		} else {
			dropDownItem.setText(this.getItem(i).name);
		}
		
		// The text appearance is set on every bind, not only on creation, because a recycled view
		// may still carry the other style.
		if (this.getItem(i).id == -1L) {
			dropDownItem.setTextAppearance(this.context, R.style.PicklistNoValue);
		} else {
			dropDownItem.setTextAppearance(this.context, R.style.PicklistWithValue);
		}
		
		return dropDownItem;
	}
	
	@Override
	public int getItemViewType(int i) {
		return 0;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	@Override
	public boolean isEmpty() {
		return this.workers.isEmpty();
	}
	
	@Override
	public View getDropDownView(int i, View view, ViewGroup viewGroup) {
		if (view == null) {
			view = LayoutInflater.from(this.context)
					.inflate(R.layout.worker_list_item, viewGroup, false);
		}
		
		// The inflated row must contain a TextView with id android.R.id.text1.
		TextView dropDownItem = (TextView) view.findViewById(android.R.id.text1);

		if (currentUserId != null && currentUserId.equals(this.getItem(i).id)) {
			dropDownItem.setText(context.getString(R.string.worker_name_me, this.getItem(i).name));
		} else {
			dropDownItem.setText(this.getItem(i).name);
		}
		
		if (this.getItem(i).id == -1L) {
			dropDownItem.setTextAppearance(this.context, R.style.PicklistNoValue);
		} else {
			dropDownItem.setTextAppearance(this.context, R.style.PicklistWithValue);
		}
		
		return view;
	}
	
	public void setCurrentItemPosition(int currentItemPosition) {
		this.currentItemPosition = currentItemPosition;
	}
}
