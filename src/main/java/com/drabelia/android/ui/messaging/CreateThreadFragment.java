/*
 * Runs the several-step screen for starting a new message thread: an optional prompt, picking
 * recipients, choosing whether the thread is about a job, then entering a subject. Each forward
 * step pushes the step being left onto a stack, and back presses pop from it, so navigation only
 * retraces steps the user took. The thread draft, the stack and the current step are saved with
 * the instance state and replayed by moveToState once the views are bound. The job list is filled
 * by a background loader that is restarted with a partner filter whenever recipients are confirmed
 * or the fragment resumes. The finished draft is handed to the host activity through
 * OnFragmentInteractionListener.
 */
package com.drabelia.android.ui.messaging;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.j256.ormlite.stmt.QueryBuilder;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.MessagingContact;
import com.drabelia.android.model.Partner;
import com.drabelia.android.ui.BaseFragment;
import com.drabelia.android.ui.adapter.SelectJobListAdapter;
import com.drabelia.android.ui.messaging.model.CreateThreadData;
import com.drabelia.android.util.PrefsHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class CreateThreadFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<Job>>
{
	private static final String PARAM_SELECTED_JOB = "selected_job";
	private static final String PARAM_START_FROM_PROMPT = "start_from_prompt";
	private static final String KEY_CREATE_THREAD_DATA = "create_thread_data";
	private static final String KEY_CURRENT_STATE = "current_state";
	private static final String KEY_BACKSTACK = "backstack";

	/**
	 * Job id passed by the caller; -1 means there is no current job, and then the "about this job"
	 * button is hidden.
	 */
	private Long selectedJob;
	private boolean startFromPrompt;

	@BindView(R.id.create_message_about_job_query_container) ViewGroup aboutJobQuery;
	@BindView(R.id.create_message_enter_subject_container) ViewGroup enterSubjectContainer;
	@BindView(R.id.create_message_subject_text) EditText enterSubjectEditText;
	@BindView(R.id.create_thread_recipients_grid) StickyListHeadersListView recipientsList;
	@BindView(R.id.create_message_select_job_list) ListView selectJobList;
	@BindView(R.id.create_thread_about_job_current) Button createThreadAboutJobCurrent;

	@BindView(R.id.create_thread_to_all_dispatchers_container) ViewGroup toAllDispatchersContainer;
	@BindView(R.id.create_thread_to_all_dispatchers) CheckBox toAllDispatchers;

	@BindView(R.id.create_thread_to_partner_customer_container) ViewGroup toPartnerCustomerContainer;
	@BindView(R.id.create_thread_to_partner_customer) CheckBox toPartnerCustomer;

	@BindView(R.id.create_thread_to_partner_dispatcher_container) ViewGroup toPartnerDispatcherContainer;
	@BindView(R.id.create_thread_to_partner_dispatcher) CheckBox toPartnerDispatcher;

	@BindView(R.id.create_message_prompt_container) ViewGroup promptContainer;
	@BindView(R.id.create_message_start_options_container) ViewGroup startOptions;

	/**
	 * Draft of the thread being built; each step writes its choices here and it survives
	 * recreation as a Parcelable.
	 */
	private CreateThreadData data;
	private boolean wasRestored;

	private enum FlowState
	{
		PROMPT_TO_CREATE,
		START,
		QUERY_ABOUT_JOB,
		ENTER_SUBJECT
	}

	/**
	 * Steps to return to on back, most recent on top; the step on screen is kept apart in
	 * currentState, never on the stack.
	 */
	private Stack<FlowState> backStack = new Stack<>();
	private FlowState currentState;

	private OnRecipientItemCheckedChangedListener recipientCheckedChangedListener;
	private OnAllDispatchersCheckedChangedListener allDispatchersCheckedChangedListener;

	private SelectRecipientListAdapter recipientsAdapter;
	private SelectJobListAdapter adapter;
	private OnFragmentInteractionListener mListener;
	private List<Job> jobs;
	/**
	 * Partners read from the database when the view is built; only the first entry is used for
	 * labels, the partner id and the job filter.
	 */
	private List<Partner> partners;

	public CreateThreadFragment()
	{
	}

	public static CreateThreadFragment newInstance(final Long selectedJobId, final boolean startFromPrompt)
	{
		CreateThreadFragment fragment = new CreateThreadFragment();
		Bundle args = new Bundle();
		// selectedJobId is unboxed here, so callers pass -1 rather than null when there is no job.
		args.putLong(PARAM_SELECTED_JOB, selectedJobId);
		args.putBoolean(PARAM_START_FROM_PROMPT, startFromPrompt);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		outState.putParcelable(KEY_CREATE_THREAD_DATA, data);
		outState.putSerializable(KEY_BACKSTACK, backStack);
		outState.putSerializable(KEY_CURRENT_STATE, currentState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(getArguments() != null)
		{
			this.selectedJob = getArguments().getLong(PARAM_SELECTED_JOB, -1L);
			this.startFromPrompt = getArguments().getBoolean(PARAM_START_FROM_PROMPT, false);
		}

		jobs = new ArrayList<>();
		if(savedInstanceState != null)
		{
			data = savedInstanceState.getParcelable(KEY_CREATE_THREAD_DATA);
			backStack.clear();
			// The stack is restored into the existing field rather than replaced, so the field's
			// declared instance is kept.
			backStack.addAll((Collection<? extends FlowState>) savedInstanceState.getSerializable(KEY_BACKSTACK));
			currentState = (FlowState) savedInstanceState.getSerializable(KEY_CURRENT_STATE);
			wasRestored = true;
		}
		else
		{
			data = new CreateThreadData();
			// A fresh screen begins on the prompt only when asked to; a restored one resumes
			// whatever step was showing.
			currentState = startFromPrompt ? FlowState.PROMPT_TO_CREATE : FlowState.START;
			wasRestored = false;
		}
	}

	@TargetApi(11)
	@Override
	public View onCreateView(
		final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_create_message, container, false);
		ButterKnife.bind(this, view);

		if(selectedJob != null && selectedJob != -1)
		{
			createThreadAboutJobCurrent.setText(getActivity().getString(R.string.create_thread_message_dispatcher_about_job, String.valueOf(selectedJob)));
		}
		else
		{
			createThreadAboutJobCurrent.setVisibility(View.GONE);
		}

		partners = null;
		try
		{
			partners = Daos.get(Partner.class).queryForAll();
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
		// Views are rebuilt on every recreation, so the saved or initial step is applied again to
		// set visibility and, for the recipient step, refill the list.
		moveToState(currentState);
		return view;
	}

	@Override
	public void onAttach(final Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// The host must implement the callback interface; otherwise attaching fails at once
			// instead of when the draft is ready.
			mListener = (OnFragmentInteractionListener) activity;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared so a request made after detaching is dropped instead of reaching a dead
		// activity.
		mListener = null;
	}

	/**
	 * Shows exactly one of the four step containers and runs that step's setup; it records the new
	 * step but does not touch the back stack, so callers push first.
	 */
	public void moveToState(FlowState nextState)
	{
		currentState = nextState;
		switch(nextState)
		{
			case PROMPT_TO_CREATE:
				promptContainer.setVisibility(View.VISIBLE);
				startOptions.setVisibility(View.GONE);
				aboutJobQuery.setVisibility(View.GONE);
				enterSubjectContainer.setVisibility(View.GONE);
				break;
			case START:
				// Prepare the recipients adapter
				setupRecipients();
				promptContainer.setVisibility(View.GONE);
				startOptions.setVisibility(View.VISIBLE);
				aboutJobQuery.setVisibility(View.GONE);
				enterSubjectContainer.setVisibility(View.GONE);
				break;
			case QUERY_ABOUT_JOB:
				promptContainer.setVisibility(View.GONE);
				startOptions.setVisibility(View.GONE);
				aboutJobQuery.setVisibility(View.VISIBLE);
				enterSubjectContainer.setVisibility(View.GONE);
				break;
			case ENTER_SUBJECT:
				promptContainer.setVisibility(View.GONE);
				startOptions.setVisibility(View.GONE);
				aboutJobQuery.setVisibility(View.GONE);
				enterSubjectContainer.setVisibility(View.VISIBLE);
				setDefaultSubjectText();
				showKeyboard(enterSubjectEditText);
				break;
		}
	}

	private void setDefaultSubjectText()
	{
		// Without a job the default subject is selected whole on focus so typing replaces it; with
		// a job it names the job id and the cursor goes to the end so the user appends to it.
		if(data.threadDataAboutJob == null)
		{
			this.enterSubjectEditText.setText(
				getActivity().getString(R.string.create_thread_new_message_default_subject_no_job) + " ");
			this.enterSubjectEditText.setSelectAllOnFocus(true);
		}
		else
		{
			this.enterSubjectEditText.setText(
				getActivity().getString(R.string.create_thread_new_message_default_subject_with_job,
					data.threadDataAboutJob) + " ");
			this.enterSubjectEditText.setSelectAllOnFocus(false);
			this.enterSubjectEditText.setSelection(enterSubjectEditText.getText().length());
		}
	}

	@TargetApi(11)
	private void setupRecipients()
	{

		// Contacts are loaded with dispatchers first (descending on the flag puts true before
		// false), then by name, and the signed-in user left out; a database error yields an empty
		// list.
		List<MessagingContact> finalContacts;

		try
		{
			final QueryBuilder<MessagingContact, Long> queryBuilder =
				Daos.get(MessagingContact.class).queryBuilder();
			queryBuilder.orderBy("dispatcher", false);
			queryBuilder.orderBy("name", true);
			queryBuilder.where().ne("id", new PrefsHelper(getActivity()).getUserId());
			finalContacts = Daos.get(MessagingContact.class).query(queryBuilder.prepare());
		}
		catch(final SQLException e)
		{
			finalContacts = new ArrayList<>();
		}

		recipientsAdapter = new SelectRecipientListAdapter(getActivity(), finalContacts);

		recipientsList.setAdapter(recipientsAdapter);
		recipientsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		recipientsList.setAreHeadersSticky(false);
		recipientsAdapter.setSelectedItems(data.messageRecipients);
		// If the all-dispatchers box is still ticked from before, every dispatcher is checked
		// again on top of the restored selection.
		if(toAllDispatchers.isChecked())
		{
			for(final MessagingContact contact : finalContacts)
			{
				if(contact.dispatcher)
				{
					recipientsAdapter.setItemChecked(contact.id, true);
				}
			}
		}


		// Set the labels
		if(partners.isEmpty())
		{
			toPartnerDispatcherContainer.setVisibility(View.GONE);
			toPartnerCustomerContainer.setVisibility(View.GONE);
		}
		else
		{
			toPartnerDispatcher.setText(
				getString(R.string.messaging_partner_role_dispatcher, partners.get(0).name));
			toPartnerCustomer.setText(
				getString(R.string.messaging_partner_role_customer, partners.get(0).name));
			toPartnerDispatcherContainer.setVisibility(View.VISIBLE);
			toPartnerCustomerContainer.setVisibility(View.VISIBLE);
		}

		// Both listeners share the same contact list; the row listener gets the box listener so it
		// can reattach it after changing the box silently.
		allDispatchersCheckedChangedListener = new OnAllDispatchersCheckedChangedListener(finalContacts);
		recipientCheckedChangedListener = new OnRecipientItemCheckedChangedListener(finalContacts,
			allDispatchersCheckedChangedListener);
		recipientsList.setOnItemClickListener(recipientCheckedChangedListener);
		toAllDispatchers.setOnCheckedChangeListener(allDispatchersCheckedChangedListener);
		recipientsList.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			recipientsList.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
		}
	}

	/**
	 * True if any contact row is checked or either partner box is ticked; the all-dispatchers box
	 * counts only through the dispatcher rows it checks.
	 */
	public boolean hasSelectedRecipients()
	{
		return !recipientsAdapter.getCheckedItems().isEmpty() ||
			toPartnerCustomer.isChecked() || toPartnerDispatcher.isChecked();
	}

	@OnClick(R.id.create_thread_enable_create_view)
	public void onPromptToCreateThreadClicked()
	{
		backStack.push(FlowState.PROMPT_TO_CREATE);
		moveToState(FlowState.START);
	}

	@OnClick(R.id.create_thread_prompt_done_selecting_recipients)
	public void onRecipientsSelected()
	{
		if(hasSelectedRecipients())
		{
			data.messageToDispatcher = toAllDispatchers.isChecked();
			data.messageToPartnerCustomer = toPartnerCustomer.isChecked();
			data.messageToPartnerDispatcher = toPartnerDispatcher.isChecked();

			// With the all-dispatchers flag set, dispatchers are covered by messageToDispatcher,
			// so only the other checked contacts are stored as individual recipients.
			if(toAllDispatchers.isChecked())
			{
				data.messageRecipients = recipientsAdapter.getCheckedItemsExcludingDispatchers();
			}
			else
			{
				data.messageRecipients = recipientsAdapter.getCheckedItems();
			}
			backStack.push(FlowState.START);
			// Both branches lead to the job query, after the job list is reloaded: with a partner
			// it only shows that partner's jobs, without one all jobs again.
			if(data.includesPartner())
			{
				data.messageToPartnerId = partners.get(0).id;
				filterJobList();
				moveToState(FlowState.QUERY_ABOUT_JOB);
			}
			else
			{
				data.messageToPartnerId = null;
				filterJobList();
				moveToState(FlowState.QUERY_ABOUT_JOB);
			}
		}
		else
		{
			Toast.makeText(getActivity(), R.string.create_thread_error_must_select_recipients,
				Toast.LENGTH_SHORT).show();
		}
	}

	@OnClick(R.id.create_message_about_job_current)
	public void onMessageAboutJobCurrentClicked()
	{
		backStack.push(FlowState.QUERY_ABOUT_JOB);
		data.threadDataAboutJob = selectedJob;
		moveToState(FlowState.ENTER_SUBJECT);
	}

	@OnClick(R.id.create_message_about_job_not_about_job)
	public void onMessageAboutJobNoneClicked()
	{
		backStack.push(FlowState.QUERY_ABOUT_JOB);
		data.threadDataAboutJob = null;
		moveToState(FlowState.ENTER_SUBJECT);
	}

	/**
	 * The adapter's item id for the tapped row is stored as the job the thread is about.
	 */
	@OnItemClick(R.id.create_message_select_job_list)
	@SuppressWarnings("unused")
	public void onJobSelected(int position)
	{
		data.threadDataAboutJob = adapter.getItemId(position);
		backStack.push(FlowState.QUERY_ABOUT_JOB);
		moveToState(FlowState.ENTER_SUBJECT);
	}

	@OnClick(R.id.create_message_subject_done)
	public void onDonePressed()
	{
		// The user stays on the subject step, so a back press after the request returns to the
		// step before it.
		data.threadDataSubject = enterSubjectEditText.getText().toString();
		// The draft goes to the host only while attached.
		if(mListener!=null)
		{
			mListener.onCreateThreadRequested(data);
		}
	}

	/**
	 * Restarts loader 0 with the first partner's id when the draft includes a partner, or with no
	 * arguments for all jobs; restartLoader discards any running load and builds a new loader
	 * through onCreateLoader.
	 */
	public void filterJobList()
	{
		if(data.includesPartner())
		{

			final Bundle args = new Bundle();
			args.putLong(JobListLoader.KEY_PARTNER_ID, partners.get(0).id);
			getActivity().getLoaderManager().restartLoader(0, args, this);
			// JobListLoader does not start loading by itself when started, so the load is forced
			// here.
			getActivity().getLoaderManager().getLoader(0).forceLoad();
		}
		else
		{
			getActivity().getLoaderManager().restartLoader(0, null, this);
			getActivity().getLoaderManager().getLoader(0).forceLoad();
		}
	}

	public interface OnFragmentInteractionListener
	{
		void onCreateThreadRequested(final CreateThreadData data);

		boolean viewIsSlideable();
	}

	/**
	 * Returns false when there is nothing to go back to, leaving the back press to the host.
	 * Example: prompt, recipients, job query, subject gives a stack of prompt, recipients, job
	 * query; back shows the job query and leaves two entries.
	 */
	public boolean handleBackPress()
	{
		if(backStack.isEmpty())
		{
			return false;
		}

		moveToState(backStack.pop());
		return true;
	}

	private void showKeyboard(final EditText editText)
	{
		// Focus is dropped and requested again so the field gains focus anew before the soft
		// keyboard is asked for.
		editText.clearFocus();
		editText.requestFocus();
		final InputMethodManager imm =
			(InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, 0);
	}


	@Override
	public Loader<List<Job>> onCreateLoader(int id, Bundle args)
	{
		// Null arguments give a loader with no partner filter.
		return new JobListLoader(getActivity(), args);
	}

	@Override
	public void onResume()
	{
		super.onResume();


		// A new adapter is attached on each resume over the last loaded list; the load that
		// follows replaces its data.
		adapter = new SelectJobListAdapter(getActivity(), jobs);
		selectJobList.setAdapter(adapter);


		// Registers loader 0 with this fragment, then filterJobList restarts it with the filter
		// that matches the current draft.
		getActivity().getLoaderManager().initLoader(0, null, this);
		filterJobList();
	}

	@Override
	public void onLoadFinished(final Loader<List<Job>> loader, final List<Job> jobs)
	{
		this.jobs = jobs;
		// The job list is hidden when there is nothing to pick, leaving only the current-job and
		// not-about-a-job choices.
		if(jobs != null && jobs.size() > 0)
		{
			selectJobList.setVisibility(View.VISIBLE);
		}
		else
		{
			selectJobList.setVisibility(View.GONE);
		}

		adapter.setData(jobs);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(final Loader<List<Job>> loader)
	{
		// no-op
	}

	/**
	 * Reads jobs on a background thread: always skipping declined and prototype jobs, ordered by
	 * cell_point_date ascending, and limited to one partner when a partner id other than -1 is
	 * given.
	 */
	public static class JobListLoader extends AsyncTaskLoader<List<Job>>
	{
		public static final String KEY_PARTNER_ID = "partner_id";
		public Long partnerId;

		public JobListLoader(final Context context, final Bundle args)
		{
			super(context);
			if(args != null)
			{
				// A bundle without the key also yields -1, which means no partner filter.
				partnerId = args.getLong(KEY_PARTNER_ID, -1);
			}
			else
			{
				partnerId = -1L;
			}
		}

		@Override
		public List<Job> loadInBackground()
		{
			List<Job> jobs;
			try
			{
				final QueryBuilder<Job, Long> queryBuilder = Daos.get(Job.class).queryBuilder();
				queryBuilder.orderBy("cell_point_date", true);
				if(partnerId != null && partnerId != -1)
				{
					queryBuilder.where().ne("confirmation", "declined").and()
						.ne("is_prototype", true).and()
						.eq("partner_id", partnerId);
				}
				else
				{
					queryBuilder.where().ne("confirmation", "declined").and().ne("is_prototype", true);
				}
				jobs = Daos.get(Job.class).query(queryBuilder.prepare());
			}
			catch(final SQLException e)
			{
				// A database error gives an empty list, so the list is hidden instead of the load
				// failing.
				e.printStackTrace();
				jobs = new ArrayList<>();
			}
			return jobs;
		}
	}

	/**
	 * Toggles a contact when its row is tapped and keeps the all-dispatchers box in step: ticked
	 * once every dispatcher is checked, unticked as soon as one dispatcher is unchecked.
	 */
	private class OnRecipientItemCheckedChangedListener implements AdapterView.OnItemClickListener
	{
		private final List<MessagingContact> finalContacts;
		private final OnAllDispatchersCheckedChangedListener allDispatchersCheckedChangedListener;

		public OnRecipientItemCheckedChangedListener(
			final List<MessagingContact> finalContacts,
			final OnAllDispatchersCheckedChangedListener allDispatchersCheckedChangedListener)
		{
			this.finalContacts = finalContacts;
			this.allDispatchersCheckedChangedListener = allDispatchersCheckedChangedListener;
		}

		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
		{
			if(!recipientsAdapter.isItemChecked(id))
			{
				recipientsAdapter.setItemChecked(id, true);

				boolean allChecked = true;
				// Scans every contact for a dispatcher still unchecked; one is enough to leave the
				// box as it is.
				for(final MessagingContact contact : finalContacts)
				{
					if(contact.dispatcher && !recipientsAdapter.isItemChecked(contact.id))
					{
						allChecked = false;
						break;
					}
				}

				if(allChecked)
				{
					// The box's listener is removed while it is ticked so the change does not run
					// it and re-check every dispatcher; it is attached again right after.
					toAllDispatchers.setOnCheckedChangeListener(null);
					toAllDispatchers.setChecked(true);
					toAllDispatchers.setOnCheckedChangeListener(allDispatchersCheckedChangedListener);
				}
			}
			else
			{
				recipientsAdapter.setItemChecked(id, false);

				// Unchecking one dispatcher only unticks the box; with three dispatchers checked
				// through the box, unticking one leaves the other two checked.
				for(final MessagingContact contact : finalContacts)
				{
					if(contact.id == id && contact.dispatcher)
					{
						toAllDispatchers.setOnCheckedChangeListener(null);
						toAllDispatchers.setChecked(false);
						toAllDispatchers.setOnCheckedChangeListener(allDispatchersCheckedChangedListener);
					}
				}
			}
		}
	}

	/**
	 * Checks or unchecks every dispatcher row together when the all-dispatchers box changes,
	 * leaving non-dispatcher contacts as they are.
	 */
	private class OnAllDispatchersCheckedChangedListener implements CompoundButton.OnCheckedChangeListener
	{
		private final List<MessagingContact> finalContacts;

		public OnAllDispatchersCheckedChangedListener(final List<MessagingContact> finalContacts)
		{
			this.finalContacts = finalContacts;
		}

		@Override
		public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
		{
			if(isChecked)
			{
				for(final MessagingContact contact : finalContacts)
				{
					if(contact.dispatcher)
					{
						recipientsAdapter.setItemChecked(contact.id, true);
					}
				}
			}
			else
			{
				for(final MessagingContact contact : finalContacts)
				{
					if(contact.dispatcher)
					{
						recipientsAdapter.setItemChecked(contact.id, false);
					}
				}
			}
		}
	}
}
