/*
 * Feeds a sticky-header list of jobs, one row per Job, grouped under one header per calendar day
 * of cell_point_date. Each row shows a progress pie chart, the customer, the start time and date,
 * the planned duration, the first address, a number/template label and a job-or-quote tag. The
 * user's permissions and the 24-hour setting are read from preferences at construction and again
 * on every notifyDataSetChanged, which setData also triggers. The pie's confirmed state depends on
 * the "confirm_job" permission.
 */
package com.drabelia.android.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drabelia.android.R;
import com.drabelia.android.model.Job;
import com.drabelia.android.ui.component.JobPieChart;
import com.drabelia.android.util.ApiAdapter;
import com.drabelia.android.util.ApiAdapterFactory;
import com.drabelia.android.util.PrefsHelper;
import com.drabelia.android.util.TimeFunctions;

import java.util.Date;
import java.util.HashSet;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class SelectJobListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	public class ViewHolder {
		public JobPieChart progress;
		public TextView customerNameLabel;
		public TextView jobAddressLabel;
		public TextView startTimeLabel;
		public TextView plannedDurationLabel;
		public FrameLayout jobRowFrame;
		public TextView templateName;
		public TextView jobType;
		
		public ViewHolder(View convertView) {
			this.progress = (JobPieChart) convertView.findViewById(R.id.select_job_progress_pie);
			this.customerNameLabel = (TextView) convertView.findViewById(R.id.select_job_customer_name);
			this.jobAddressLabel = (TextView) convertView.findViewById(R.id.select_job_first_address);
			this.startTimeLabel = (TextView) convertView.findViewById(R.id.select_job_start_time);
			this.plannedDurationLabel = (TextView) convertView.findViewById(R.id.select_job_job_duration);
			this.jobRowFrame = (FrameLayout) convertView.findViewById(R.id.select_job_frame);
			this.templateName = (TextView) convertView.findViewById(R.id.select_job_template_name);
			this.jobType = (TextView) convertView.findViewById(R.id.select_job_job_type);
		}
	}
			
	private final int eightDp;
	private ApiAdapter api;
	private List<Job> items;
	private Context context;
	private LayoutInflater inflater;
	private PrefsHelper prefs;
	/**
	 * Permission names read from PrefsHelper; getView only checks it for "confirm_job".
	 */
	private HashSet<String> permissions = null;
	private boolean want24Hour;

	public SelectJobListAdapter(Context context, List<Job> items) {
		this.items = items;
		this.context = context;
		this.api = ApiAdapterFactory.getApiAdapter();
		this.want24Hour = DateFormat.is24HourFormat(context);
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.prefs = new PrefsHelper(context);
		this.permissions = this.prefs.getUserPermissions();		
		this.eightDp = (int) (8 * context.getResources().getDisplayMetrics().density);

	}
	
	/**
	 * Keeps the given list by reference and redraws it through the overridden
	 * notifyDataSetChanged.
	 */
	public void setData(List<Job> items) {
		this.items = items;
		this.notifyDataSetChanged();
	}
	
    @Override
    public int getCount() {
    	return this.items.size();
    }

    @Override
    public Job getItem(int position) {
    	return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
    	// Row IDs are the job's _id.
    	return this.items.get(position)._id;
    }

    @Override
    public void notifyDataSetChanged() {
    	// The helper is recreated if it is missing, so the permission refresh below always has a
    	// source.
    	if( prefs == null ) {
    		prefs = new PrefsHelper(context);
    	}
    	// Re-reading permissions before the base notify means rows redrawn after a settings change
    	// use the new values.
    	this.permissions = this.prefs.getUserPermissions();
    	this.want24Hour = DateFormat.is24HourFormat(context);
    	super.notifyDataSetChanged();
    }
    
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
    	Job job = this.items.get(position);
		if(view == null) {
			view = this.inflater.inflate(R.layout.select_job_item, parent, false);
			view.setTag(new ViewHolder(view));
		}

		ViewHolder holder = (ViewHolder) view.getTag();
		
		// Show progress/opened status on the pie chart
		holder.progress.setStepsTotal(job.getStepCount());
		holder.progress.setStepsCompleted(job.getCompletedStepCount());
		holder.progress.setSeen(job.opened);
		// With the permission, only jobs whose confirmation is exactly "accepted" show as
		// confirmed, so "pending" or null show as unconfirmed; without it, every job shows as
		// confirmed.
		if (this.permissions.contains("confirm_job")) { 
			if ("accepted".equals(job.confirmation)) {
				holder.progress.setConfirmed(true);
			}
			else{
				holder.progress.setConfirmed(false);
			}
		}
		else {
			holder.progress.setConfirmed(true);
		}

		// Forces the chart to redraw with the values just set, since a recycled row may still show
		// another job.
		holder.progress.invalidate();

		holder.customerNameLabel.setText(job.getCustomerString());
		
		Date displayStartTime = job.getDisplayStartTime();
		// Shows the time first, then the medium date, both in the device's locale formats.
		holder.startTimeLabel.setText(DateFormat.getTimeFormat(context).format(displayStartTime) + ", " + 
				DateFormat.getMediumDateFormat(context).format(displayStartTime));

		holder.plannedDurationLabel.setText(TimeFunctions.formatDurationWithUnit(job.getDisplayDuration()));
		
		String address = job.getFirstAddress();
		// The address line is hidden when the address is null, empty or the literal text "null" in
		// any letter case.
		if (address == null || "".equalsIgnoreCase(address) || "null".equalsIgnoreCase(address)) {
			holder.jobAddressLabel.setVisibility(View.GONE);
		} else {
			holder.jobAddressLabel.setVisibility(View.VISIBLE);
			holder.jobAddressLabel.setText(address);
		}
		
		// Gives "# 1042" without a template name and "# 1042 • Install" with one.
		if (TextUtils.isEmpty(job.template_name))
			holder.templateName.setText(String.format("# %s", job.display_id));
		else
			holder.templateName.setText(String.format("%s %s \u2022 %s", "#", job.display_id, job.template_name));
		
		if (job.is_quote) {
			holder.jobType.setBackgroundResource(R.drawable.round_rect_quote_tag);
			holder.jobType.setText(R.string.job_type_quote);
		}
		else {
			holder.jobType.setBackgroundResource(R.drawable.round_rect_job_tag);
			holder.jobType.setText(R.string.job_type_job);
		}

    	return view;
    }

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.job_list_section_header, parent, false);
		}

		// The header is built from the job at this row's position, and it shows that job's day.
		Job job = this.getItem(position);
		
		TextView labelDow = (TextView) convertView.findViewById(R.id.job_row_header_dow);
		TextView labelDate = (TextView) convertView.findViewById(R.id.job_row_header_date);
		
		String dow = TimeFunctions.formatJobListRelativeDay(job.cell_point_date);
		// The relative-day label is hidden when the formatter returns null, leaving only the date.
		if (dow == null) {
			labelDow.setVisibility(View.GONE);
		} else {
			labelDow.setVisibility(View.VISIBLE);
			labelDow.setText(dow);
		}
		labelDate.setText(TimeFunctions.formatJobListDate(job.cell_point_date));

		return convertView;
	}
	
	@Override
	public long getHeaderId(int position) {
		// The ID is midnight of the job's cell_point_date in milliseconds, so jobs on the same day
		// share an ID, and with it a header.
		return TimeFunctions.startOfDay(this.items.get(position).cell_point_date).getTime();
	}
}
