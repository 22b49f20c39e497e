/*
 * Lists the jobs saved on the device, reloading them from the NewJob table on every resume so the
 * list matches the database. A tap forwards the row id to the hosting OfflineJobActivity. The
 * adapter's delete callback removes a job together with its customer, custom fields and steps,
 * then updates the list and its empty view in place.
 */
package com.drabelia.android.ui.jobcreator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.NewCustomField;
import com.drabelia.android.model.NewCustomer;
import com.drabelia.android.model.NewJob;
import com.drabelia.android.model.NewStep;
import com.drabelia.android.ui.BaseFragment;

import java.sql.SQLException;
import java.util.List;

public class SelectOfflineJobFragment extends BaseFragment
		implements AdapterView.OnItemClickListener, OfflineJobsListAdapter.DeleteJobListener {
	
	private static final String TAG = "vwork.SelectOfflineJobFragment";
	
	private ListView list;
	
	private List<NewJob> jobs;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_select_offline_job, container, false);
		
		ViewGroup appRoot = (ViewGroup) root.findViewById(R.id.select_offline_job_root);
		
		this.list = (ListView) root.findViewById(R.id.select_offline_job_list);
		
		// A transparent selector hides the default pressed highlight on rows.
		list.setSelector(getResources().getDrawable(R.color.transparent));
		
		TextView emptyView = (TextView) root.findViewById(R.id.select_offline_job_empty_view);
		emptyView.setText(R.string.select_offline_job_empty_text);
		list.setEmptyView(emptyView);
		
		
		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		try {
			// An unfiltered query builder loads every saved job, and a new adapter is built on
			// each resume.
			QueryBuilder<NewJob, Long> queryBuilder = Daos.get(NewJob.class).queryBuilder();
			this.jobs = Daos.get(NewJob.class).query(queryBuilder.prepare());
			
			OfflineJobsListAdapter adapter = new OfflineJobsListAdapter(getActivity(), this.jobs,
																		this);
			
			list.setAdapter(adapter);
			
			list.setOnItemClickListener(this);
			
			
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
		// Hosts other than OfflineJobActivity get no callback, so the tap is ignored.
		if (SelectOfflineJobFragment.this.getActivity() instanceof OfflineJobActivity) {
			((OfflineJobActivity) SelectOfflineJobFragment.this.getActivity()).onOfflineJobSelected(
					id);
		}
		
	}
	
	@Override
	public void deleteJob(NewJob currentJobRef) {
		try {
			// Children are deleted before the job itself. If one delete throws, the earlier
			// deletes stay done and the list is not updated.
			if (currentJobRef.customer_attributes != null) {
				Daos.get(NewCustomer.class).deleteById(
						currentJobRef.customer_attributes.local_id);
				
				ConditionalLog.i(TAG, "Deleted customer: %d",
								 currentJobRef.customer_attributes.local_id);
			}
			for (NewCustomField field : currentJobRef.custom_fields_attributes) {
				Daos.get(NewCustomField.class).delete(field);
			}
			
			for (NewStep step : currentJobRef.steps_attributes) {
				Daos.get(NewStep.class).delete(step);
				
				ConditionalLog.i(TAG, "Deleted step: %d", step.id);
			}
			
			Daos.get(NewJob.class).delete(currentJobRef);
			
			// Removing by equality and invalidating views redraws the rows without a reload, and
			// the empty view is then toggled by hand to match.
			this.jobs.remove(currentJobRef);
			this.list.invalidateViews();
			
			if (this.jobs.isEmpty()) {
				this.list.getEmptyView().setVisibility(View.VISIBLE);
			} else {
				this.list.getEmptyView().setVisibility(View.GONE);
			}
			
			
		} catch (SQLException sqle) {
			sqle.printStackTrace();
		}
		
	}
	
	public interface OfflineJobSelectionListener {
		void onOfflineJobSelected(long jobId);
	}
}
