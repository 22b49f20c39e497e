/*
 * Shows a dialog of job templates of one kind (jobs, quotes or incidents) and reports the one the
 * user picks. Templates are read as a raw database cursor in onResume and again on every keystroke
 * in the search box. Each new cursor replaces templatesCursor, which onPause closes. A tap loads
 * the Job by row id, and selectJob hands its id, job type and the planned start to the host, then
 * dismisses. Arguments must come from getInstance, since each step reads the template type from
 * them.
 */
package com.drabelia.android.ui.jobcreator;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.JobDao;
import com.drabelia.android.model.Job;
import com.drabelia.android.ui.adapter.TemplateListAdapter;
import com.drabelia.android.ui.dialog.VworkDialogFragment;

import java.sql.SQLException;
import java.util.Date;

public class SelectTemplateDialogFragment extends VworkDialogFragment {
	
	@SuppressWarnings("NullableProblems")
	@BindView(R.id.template_search_dialog) TextView filterTextView;
	
	@BindView(R.id.select_template_list) ListView list;
	@BindView(R.id.select_template_empty_view) ViewGroup empty;
	@BindView(R.id.select_template_empty_view_progress) ProgressBar progress;
	@BindView(R.id.select_template_empty_view_text) TextView text;
	
	private static final String TEMPLATE_TYPE = "SelectTemplateFragment.TEMPLATE_TYPE";
	private static final String PLANNED_START_AT = "SelectTemplateFragment.PLANNED_START_AT";
	private Cursor templatesCursor;
	
	private TemplateSelectionListener listener;
	
	/**
	 * The planned start is stored as epoch milliseconds, and only when it is given. selectJob
	 * tests for the key, so passing null here yields a null plannedStartAt later.
	 */
	public static SelectTemplateDialogFragment getInstance(int templateType, Date plannedStartAt) {
		SelectTemplateDialogFragment fragment = new SelectTemplateDialogFragment();
		final Bundle args = new Bundle();
		args.putInt(TEMPLATE_TYPE, templateType);
		if (plannedStartAt != null) {
			args.putLong(PLANNED_START_AT, plannedStartAt.getTime());
		}
		fragment.setArguments(args);
		return fragment;
	}

	public void setListener(TemplateSelectionListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		// Job is the default title; only the incident and quote types replace it.
		String title = getString(R.string.title_select_template_type_job);
		
		// Template types: 0 = jobs, 1 = quotes, 2 = incidents
		if (getArguments().getInt(TEMPLATE_TYPE) == JobTemplateType.INCIDENT) {
			title = getString(R.string.title_select_template_type_incident);
		} else if (getArguments().getInt(TEMPLATE_TYPE) == JobTemplateType.QUOTE) {
			title = getString(R.string.title_select_template_type_quote);
		}
		
		dialog.setTitle(title);
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_select_template, container, false);

		ButterKnife.bind(this, root);
		
		// The watcher is attached before any adapter exists and does nothing until onResume sets
		// one.
		filterTextView.addTextChangedListener(new RefilterTextWatcher(list));
		
		list.setEmptyView(empty);
		progress.setVisibility(View.VISIBLE);
		
		return root;
	}

	@OnClick(R.id.select_template_cancel)
	public void cancelClicked() {
		dismiss();
	}

	@OnClick(R.id.reset_template_search)
	public void resetSearchClicked() {
		filterTextView.setText("");
	}

	@Override
	public void onResume() {
		super.onResume();
		
		try {
			// Re-querying with the current search text keeps a filter typed before a pause in
			// effect when the dialog resumes.
			if (filterTextView != null && !filterTextView.getText().toString().equals("")) {
				templatesCursor = queryTemplates(filterTextView.getText().toString(), getArguments().getInt(TEMPLATE_TYPE));
			} else {
				templatesCursor = queryTemplates("", getArguments().getInt(TEMPLATE_TYPE));
			}

			TemplateListAdapter adapter = new TemplateListAdapter(getActivity(), templatesCursor, null);
			list.setAdapter(adapter);

			if (filterTextView != null) {
				// Passing the same text to the adapter keeps its filter text in line with the
				// query just run.
				adapter.setFilterText(filterTextView.getText());
			}
			
			list.setOnItemClickListener(new ListView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
					try {
						// The list row id is used as the Job primary key. A lookup error closes
						// the dialog instead of selecting.
						Job job = Daos.get(Job.class).queryForId(id);
						selectJob(job);
					} catch (SQLException e) {
						e.printStackTrace();
						getDialog().dismiss();
					}
				}

			});
			
		} catch (SQLException sqle) {
			// The state-loss variant lets the dismiss go through even if the fragment's state is
			// already saved, where a plain dismiss would throw.
			dismissAllowingStateLoss();
		}
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// This cursor may already be closed, hence the isClosed check.
		if (templatesCursor != null && !templatesCursor.isClosed()) {
			templatesCursor.close();
		}
	}

	public void selectJob(Job job) {
		
		final Date plannedStartAt;
		// Checks for the key rather than reading it, since getLong gives 0 for a missing key and
		// would yield a date at the epoch.
		if (getArguments().containsKey(PLANNED_START_AT)) {
			plannedStartAt = new Date(getArguments().getLong(PLANNED_START_AT));
		} else {
			plannedStartAt = null;
		}
		
		// The activity takes precedence over the parent fragment. If neither implements the
		// listener, the choice is dropped but the dialog still closes.
		if (this.getActivity() instanceof TemplateSelectionListener) {
			((TemplateSelectionListener) this.getActivity()).onTemplateSelected(job.getId(), job.getJobType(), plannedStartAt);
		} else if (this.getParentFragment() instanceof TemplateSelectionListener) {
			((TemplateSelectionListener) this.getParentFragment()).onTemplateSelected(job.getId(), job.getJobType(), plannedStartAt);
		}
		
		dismiss();
	}

	public class RefilterTextWatcher implements TextWatcher {
		
		private final ListView target;
		
		public RefilterTextWatcher(ListView target) {
			this.target = target;
		}
		
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}
		
		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			
			if (target != null && target.getAdapter() != null) {
				// Assumes the adapter set in onResume is a TemplateListAdapter.
				TemplateListAdapter adapter = (TemplateListAdapter) target.getAdapter();
				if (adapter != null) {
						adapter.setFilterText(charSequence);
						try {
							// Storing each fresh cursor in templatesCursor means onPause closes
							// the newest one.
							templatesCursor = queryTemplates(String.valueOf(charSequence), getArguments().getInt(TEMPLATE_TYPE));
							adapter.changeCursor(templatesCursor);
						} catch (SQLException e) {
							e.printStackTrace();
						}
				}
			}
		}
		
		@Override
		public void afterTextChanged(Editable editable) {
			
		}
	}

	public Cursor queryTemplates(String template_name_like, int templateType) throws SQLException {
		
		// Generate the base query
		JobDao jobDao = (JobDao) Daos.get(Job.class);
		QueryBuilder<Job, Long> qb = jobDao.queryBuilder();
		Where where = qb.where();
		
		final Boolean false_ = false;
		final Boolean true_ = true;
		
		if (template_name_like != null && template_name_like.length() > 0) {
			// Each space-separated word must appear somewhere in template_name, in any order. For
			// example, "pump repair" gives template_name LIKE '%pump%' AND template_name LIKE
			// '%repair%'.
			String[] searchParts = TextUtils.split(template_name_like, " ");
			
			for (String searchPart : searchParts) {
				where.like("template_name", "%" + searchPart + "%");
			}
			// and(n) merges the last n LIKE clauses into one, so the name filter is a single
			// clause before the type flags are added.
			if (searchParts.length > 1) {
				where.and(searchParts.length);
			}
			
			// The four-argument and combines that name clause with the three flag clauses. The
			// flags pick prototypes whose quote and incident flags match the requested type.
			if (templateType == JobTemplateType.JOB) {
				where.and(where, where.eq("is_prototype", true_), where.eq("is_quote", false_), where.eq("is_incident", false_));
			} else if (templateType == JobTemplateType.QUOTE) {
				where.and(where, where.eq("is_prototype", true_), where.eq("is_quote", true_), where.eq("is_incident", false_));
			} else if (templateType == JobTemplateType.INCIDENT) {
				where.and(where, where.eq("is_prototype", true_), where.eq("is_quote", false_), where.eq("is_incident", true_));
			}
		} else {
			// Without search text, only the three flag clauses are combined.
			if (templateType == JobTemplateType.JOB) {
				where.and(where.eq("is_prototype", true_), where.eq("is_quote", false_), where.eq("is_incident", false_));
			} else if (templateType == JobTemplateType.QUOTE) {
				where.and(where.eq("is_prototype", true_), where.eq("is_quote", true_), where.eq("is_incident", false_));
			} else if (templateType == JobTemplateType.INCIDENT) {
				where.and(where.eq("is_prototype", true_), where.eq("is_quote", false_), where.eq("is_incident", true_));
			}
		}
		
		// Prevent duplicates
		qb.orderByRaw("template_name COLLATE NOCASE");
		qb.distinct();

		// The filtered cursor
		
		ConditionalLog.i("TemplateChooser", qb.prepare().toString());
		// The caller owns the returned cursor and must close it, as onPause does.
		return ((AndroidDatabaseResults) jobDao.iterator(qb.prepare()).getRawResults()).getRawCursor();
	}

	public interface TemplateSelectionListener {
		void onTemplateSelected(long templateId, int templateType, Date plannedStartAt);
	}
}
