/*
 * Shows the user's messaging threads in a list, either all of them or only those tied to one job
 * id taken from the fragment arguments. Loader 1 exists only between onResume and onPause; it runs
 * MessagingPresenterImpl.getAllThreads on a background thread, and onLoadFinished pushes the
 * result into the adapter and updates the empty view. Thread create, update and destroy events
 * from the messaging bus, the header dismiss and the undo action each reload that loader.
 * Long-pressing starts a contextual action mode that collects checked thread ids, soft-deletes
 * them and offers a Snackbar undo. The host activity must implement
 * OnThreadListFragmentInteractionListener, or attaching fails.
 */
package com.drabelia.android.ui.messaging;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;
import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.MessagingThread;
import com.drabelia.android.model.Partner;
import com.drabelia.android.ui.BaseFragment;
import com.drabelia.android.ui.messaging.event.MessagingThreadCreateEvent;
import com.drabelia.android.ui.messaging.event.MessagingThreadDestroyEvent;
import com.drabelia.android.ui.messaging.event.MessagingThreadLocalUpdateEvent;
import com.drabelia.android.ui.messaging.event.MessagingThreadUpdateEvent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ThreadListFragment extends BaseFragment implements
        AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<List<MessagingThread>> {

    /**
     * Argument key for the job filter; ThreadListLoader reads the same key, so both sides must
     * agree on it.
     */
    private static final String KEY_JOB_ID = "ThreadListFragment.jobId";
	private static final String TAG = "ThreadListFragment";
    /**
     * Bundle key for the archived thread ids that the Snackbar undo action restores.
     */
    private static final String KEY_DELETED_IDS = "ThreadListFragment.deletedItems";

    @BindView(android.R.id.list)
    ListView mListView;
    @BindView(R.id.thread_list_job_header_container)
    ViewGroup jobHeaderTag;
    @BindView(R.id.thread_list_job_header_text)
    TextView jobHeaderText;
    @BindView(R.id.thread_list_empty_text)
    TextView emptyText;
    @BindView(R.id.thread_list_empty_button)
    Button emptyButton;
    @BindView(android.R.id.empty)
    ViewGroup emptyView;
    @BindView(R.id.thread_list_job_header_dismiss_button)
    ImageView jobHeaderDismissButton;
    
    private OnThreadListFragmentInteractionListener mListener;
    private ThreadListAdapter mAdapter;
    /**
     * Null means unfiltered; when set it drives the job header text and visibility.
     */
    private Long jobId = null;

    /**
     * @param jobId Null, -1, or a jobId for which only threads related to that job will be returned
     */
    public static ThreadListFragment newInstance(Long jobId) {
        ThreadListFragment fragment = new ThreadListFragment();
        // Null and -1 both mean "all threads", so no arguments bundle is attached and the loader
        // later falls back to -1; for example, newInstance(42L) stores 42 and the list shows the
        // job header.
        if (jobId == null || jobId == -1) return fragment;
        Bundle args = new Bundle();
        args.putLong(KEY_JOB_ID, jobId);
        fragment.setArguments(args);
        return fragment;
    }
	
	public ThreadListFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey(KEY_JOB_ID)) {
            jobId = getArguments().getLong(KEY_JOB_ID);
        }

        List<Partner> partners = null;
        try {
        	// Partners are queried synchronously on the calling thread; if the query throws
        	// SQLException the adapter receives a null list.
        	partners = Daos.get(Partner.class).queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
        // Starts empty and is created once per fragment instance, so it outlives view recreation;
        // the loader fills it later.
        mAdapter = new ThreadListAdapter(getActivity(), new ArrayList<MessagingThread>(), partners);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_thread_list, container, false);
        ButterKnife.bind(this, rootView);

        mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setFocusable(true);
        // Modal multiple choice means a long press opens the action mode handled by
        // ThreadListMultiChoiceModeListener.
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        mListView.setMultiChoiceModeListener(new ThreadListMultiChoiceModeListener());

        // Set empty view
        mListView.setEmptyView(rootView.findViewById(android.R.id.empty));

        // Header visibility follows jobId, so the dismiss button is only reachable when the
        // arguments hold a job id.
        if (jobId == null) {
            jobHeaderTag.setVisibility(View.GONE);
        } else {
            jobHeaderTag.setVisibility(View.VISIBLE);
            jobHeaderText.setText(getString(R.string.thread_list_only_showing_messages_for_job, jobId));
        }

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the listener fails here with a ClassCastException
			// naming the activity.
			mListener = (OnThreadListFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mListener != null) {
			// Only runs while attached: the host is told first, then the same row is highlighted
			// locally.
			mListener.onThreadSelected(((ThreadListAdapter) parent.getAdapter()).getItem(position).id);
			selectThread(((ThreadListAdapter) parent.getAdapter()).getItem(position).id);
		}
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Subscribing here and unsubscribing in onPause keeps the four bus handlers limited to the
	    // resumed period, when loader 1 exists.
	    App.messagingBus().register(this);
	    getLoaderManager().initLoader(1, getArguments(), this);
	    // AsyncTaskLoader does not start work on its own unless onStartLoading is overridden,
	    // which ThreadListLoader does not do, so forceLoad is what actually runs the query.
	    getLoaderManager().getLoader(1).forceLoad();
	    mAdapter.onResume();
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    App.messagingBus().unregister(this);
	    // Once destroyed, getLoader(1) returns null, so reloadData and every other forceLoad
	    // caller assume the fragment is resumed.
	    getLoaderManager().destroyLoader(1);
	    mAdapter.onPause();
	};
	
	/**
	 * Each bus event reloads the whole list rather than patching single rows.
	 */
	@Subscribe
	public void onThreadUpdated(MessagingThreadUpdateEvent event) {
		getLoaderManager().getLoader(1).forceLoad();
	}

	@Subscribe
	public void onLocalThreadUpdateEvent(MessagingThreadLocalUpdateEvent event) {
		getLoaderManager().getLoader(1).forceLoad();
	}

	@Subscribe
	public void onThreadCreated(MessagingThreadCreateEvent event) {
		getLoaderManager().getLoader(1).forceLoad();
	}

	@Subscribe
	public void onThreadDeleted(MessagingThreadDestroyEvent event) {
		getLoaderManager().getLoader(1).forceLoad();
	}

	@OnClick(R.id.thread_list_job_header_dismiss_button)
	public void onJobHeaderDismissButtonClicked() {
	    // Removing the key makes the restarted loader fall back to -1, meaning all threads;
	    // restart is needed because the old loader fixed its jobId when it was constructed.
	    getArguments().remove(KEY_JOB_ID);
		jobHeaderTag.setVisibility(View.GONE);
		jobId = null;
		mListener.onJobHeaderTagDismissed();
		getLoaderManager().restartLoader(1, getArguments(), this);
		getLoaderManager().getLoader(1).forceLoad();
	}
	
	public void setupEmptyView() {
        // Runs after every load, so the placeholder tracks the latest item count; the create
        // button appears only when the host reports a slideable layout.
        if(mAdapter.isEmpty()) {
            // Manage button visibility
            if (mListener.viewIsSlideable()) emptyButton.setVisibility(View.VISIBLE);
            else emptyButton.setVisibility(View.GONE);

            emptyText.setText(R.string.messaging_no_threads);
            emptyButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mListener.onCreateThreadClicked();
                }
            });
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
	}

	/**
	 * Callbacks the host activity provides; thread ids are passed as strings.
	 */
	public interface OnThreadListFragmentInteractionListener {
		void onThreadSelected(String threadId);
		void onThreadsDeleted(Collection<String> ids);
		void onCreateThreadClicked();
		void onJobHeaderTagDismissed();
		boolean viewIsSlideable();
	}

	@Override
	public Loader<List<MessagingThread>> onCreateLoader(int id, Bundle args) {
		return new ThreadListLoader(getActivity(), args);
	}

	@Override
	public void onLoadFinished(Loader<List<MessagingThread>> loader,
			final List<MessagingThread> messagingThreads) {
		// The update is posted through the activity so adapter and view changes happen on the main
		// thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ConditionalLog.i(TAG, "messagingThreads: %s", String.valueOf(messagingThreads));
		        // Items are replaced before notifyDataSetChanged so the ListView redraws from the
		        // new list, and setupEmptyView then reads the new count.
		        mAdapter.setItems(messagingThreads);
			    mAdapter.notifyDataSetChanged();
				ConditionalLog.i(TAG, "Refreshing thread list");
				
				setupEmptyView();
			}
		});
	}
	
	public void reloadData() {
        getLoaderManager().getLoader(1).forceLoad();
	}
	
	@Override
	public void onLoaderReset(Loader<List<MessagingThread>> loader) {
	}
	
	public static class ThreadListLoader extends AsyncTaskLoader<List<MessagingThread>> {
		private long jobId;

		public ThreadListLoader(Context context, Bundle args) {
			super(context);
			// Missing arguments or a missing key both yield -1, which newInstance documents as no
			// job filter.
			if(args != null) jobId = args.getLong(KEY_JOB_ID, -1);
			else jobId = -1;
		}

		@Override
		public List<MessagingThread> loadInBackground() {
			// Runs on the loader's worker thread, not the UI thread.
			return MessagingPresenterImpl.get().getAllThreads(jobId);
		}
	}

	public void deselectThread() {
	    // A null id clears the highlight on every row.
	    mAdapter.setSelectedItem(null);
		mAdapter.notifyDataSetChanged();
	}

	public void selectThread(String thread_id) {
	    mAdapter.setSelectedItem(thread_id);
		mAdapter.notifyDataSetChanged();
	}

    private class ThreadListMultiChoiceModeListener implements
            AbsListView.MultiChoiceModeListener {

        /**
         * Mirrors the adapter's check state by thread id; this set is what archive and the undo
         * bundle use.
         */
        private Set<String> checkedItems = new HashSet<>();

        @Override
        public void onItemCheckedStateChanged(ActionMode mode,
                                              int position, long id, boolean checked) {
            // The row position is mapped to a thread id so both the adapter and the set track
            // checks by id.
            String threadId = mAdapter.getItem(position).id;
            mAdapter.setItemChecked(threadId, checked);
            if (checked) {
                checkedItems.add(threadId);
            } else {
                checkedItems.remove(threadId);
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate the menu for the CAB
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.message_thread_action_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Each time the mode is prepared, both check records are reset; returning false
            // signals that the menu was not changed.
            mAdapter.clearCheckedItems();
            checkedItems.clear();
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_archive_thread:
                    // Soft delete and reload happen first, then the ids are copied into a new
                    // list, so undo still knows them; for example, with three threads checked,
                    // undo restores exactly those three.
                    MessagingPresenterImpl.get().softDeleteThreads(checkedItems);
                    getLoaderManager().getLoader(1).forceLoad();

                    // Prepare undo Button for SnackBar
                    Bundle deletedBundle = new Bundle();
                    ArrayList<String> deletedIds = new ArrayList<>();
                    deletedIds.addAll(checkedItems);
                    deletedBundle.putStringArrayList(KEY_DELETED_IDS, deletedIds);
                    Snackbar.make(mListView, R.string.messaging_thread_items_deleted, Snackbar.LENGTH_LONG)
                            .setActionTextColor(getResources().getColor(R.color.colorPrimary))
                            .setAction(R.string.btn_undo, new UndeleteThreadsListener(deletedBundle))
                            .show();

                    // Finishing the mode triggers onDestroyActionMode, which clears only the
                    // adapter's checks; checkedItems still holds the ids passed to the host below.
                    mode.finish();

                    if (mListener != null) {
                        mListener.onThreadsDeleted(checkedItems);
                    }
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mAdapter.clearCheckedItems();
        }

    }

    private class UndeleteThreadsListener implements View.OnClickListener {
        private Bundle parcel;

        public UndeleteThreadsListener(Bundle parcel) {
            this.parcel = parcel;
        }

        @Override
        public void onClick(View v) {
            // Restores the ids captured when the threads were archived, then reloads loader 1 to
            // show them again.
            ArrayList<String> deletedIds = parcel.getStringArrayList(KEY_DELETED_IDS);
            MessagingPresenterImpl.get().unSoftDeleteThreads(deletedIds);
            getLoaderManager().getLoader(1).forceLoad();
        }
    }

}
