package com.drabelia.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.drabelia.android.App;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.MessagingThread;
import com.drabelia.android.ui.messaging.CreateThreadFragment;
import com.drabelia.android.ui.messaging.MessageThreadFragment;
import com.drabelia.android.ui.messaging.MessagingPresenter;
import com.drabelia.android.ui.messaging.MessagingPresenterImpl;
import com.drabelia.android.ui.messaging.ThreadListFragment;
import com.drabelia.android.ui.messaging.model.CreateThreadData;
import com.drabelia.android.util.CreateThreadAsyncTaskDialogFragment;
import com.drabelia.android.util.Notifier;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Hosts the messaging screens in one container: the thread list, a single thread and the
 * create-thread flow. Opening a thread or the create flow goes on the back stack, so Back returns
 * to the list.
 *
 * Started for a job (see getIntent), it opens that job's conversation directly when there is
 * exactly one, the create flow when there is none, and the list filtered to the job otherwise.
 */
public class MessagingActivity extends TrackedActionBarActivity implements
        ThreadListFragment.OnThreadListFragmentInteractionListener,
        MessageThreadFragment.OnFragmentInteractionListener,
        CreateThreadFragment.OnFragmentInteractionListener,
        CreateThreadAsyncTaskDialogFragment.OnAsyncTaskFragmentProgressListener {

    private static final String EXTRA_JOB_ID = "com.drabelia.android.ui.MessagingActivity.jobId";
    /** Set by Notifier on the intent of the new-messages notification. */
    private static final String EXTRA_CLEAR_NOTIFICATION = "clear_notification";

    private static final String KEY_JOB_ID = "MessagingActivity.jobId";
    private static final String KEY_CURRENT_THREAD_ID = "MessagingActivity.currentThreadId";

    private static final String TAG_THREAD_LIST = "thread_list";
    private static final String TAG_THREAD = "thread";
    private static final String TAG_CREATE_THREAD = "create_thread";
    private static final String TAG_CREATE_THREAD_PROGRESS = "create_thread_progress";

    private final MessagingPresenter presenter = MessagingPresenterImpl.get();

    /**
     * The job the screen was started for, or -1. Cleared when the user dismisses the job filter
     * of the list, so threads created afterwards are not preset to that job.
     */
    private long jobId = -1;
    /** Id of the thread shown by the attached MessageThreadFragment. */
    private String currentThreadId;
    private MessageThreadFragment messageThreadFragment;

    /**
     * Opens messaging for one job.
     */
    public static Intent getIntent(Context context, long jobId) {
        Intent intent = new Intent(context, MessagingActivity.class);
        intent.putExtra(EXTRA_JOB_ID, jobId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, which re-attaches restored fragments and so calls
        // onMessageThreadFragmentAttached.
        if (savedInstanceState != null) {
            jobId = savedInstanceState.getLong(KEY_JOB_ID, -1);
            currentThreadId = savedInstanceState.getString(KEY_CURRENT_THREAD_ID);
        } else {
            jobId = getIntent().getLongExtra(EXTRA_JOB_ID, -1);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messaging);

        Toolbar toolbar = (Toolbar) findViewById(com.drabelia.nestegg.android.R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        presenter.setup(this);
        clearNotificationIfAsked(getIntent());

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateTitle();
            }
        });

        if (savedInstanceState == null) {
            showFirstScreen();
        }
        updateTitle();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        clearNotificationIfAsked(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While a thread is on screen, new messages in it raise no notification (see
        // MessagingPresenterImpl).
        if (messageThreadFragment != null) {
            MessageThreadFragment.setActiveMessageThread(currentThreadId);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MessageThreadFragment.setActiveMessageThread(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_JOB_ID, jobId);
        outState.putString(KEY_CURRENT_THREAD_ID, currentThreadId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.tearDown();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The create flow steps back through its own states before the fragment itself is left.
     */
    @Override
    public void onBackPressed() {
        Fragment current = getCurrentFragment();
        if (current instanceof CreateThreadFragment && ((CreateThreadFragment) current).handleBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    private void clearNotificationIfAsked(Intent intent) {
        if (intent.getBooleanExtra(EXTRA_CLEAR_NOTIFICATION, false)) {
            Notifier.cancelMessagingNotification(this);
        }
    }

    private void showFirstScreen() {
        if (jobId == -1) {
            replaceRoot(ThreadListFragment.newInstance(null), TAG_THREAD_LIST);
            return;
        }

        List<MessagingThread> jobThreads = presenter.getAllThreads(jobId);
        if (jobThreads.isEmpty()) {
            replaceRoot(CreateThreadFragment.newInstance(jobId, false), TAG_CREATE_THREAD);
        } else {
            replaceRoot(ThreadListFragment.newInstance(jobId), TAG_THREAD_LIST);
            if (jobThreads.size() == 1) {
                openThread(jobThreads.get(0).id, false);
            }
        }
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.messaging_fragment_container);
    }

    private void replaceRoot(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.messaging_fragment_container, fragment, tag)
                .commit();
    }

    private void push(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.messaging_fragment_container, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    private void openThread(String threadId, boolean showKeyboard) {
        currentThreadId = threadId;
        push(MessageThreadFragment.newInstance(threadId, showKeyboard), TAG_THREAD);
    }

    /**
     * A thread shows its subject as the title; the list and the create flow show the screen name.
     */
    private void updateTitle() {
        if (getCurrentFragment() instanceof MessageThreadFragment && currentThreadId != null) {
            setTitle(presenter.getThreadName(currentThreadId));
        } else {
            setTitle(R.string.title_activity_messaging);
        }
    }

    private void closeThread() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            replaceRoot(ThreadListFragment.newInstance(jobId), TAG_THREAD_LIST);
        }
    }

    // ThreadListFragment.OnThreadListFragmentInteractionListener

    @Override
    public void onThreadSelected(String threadId) {
        openThread(threadId, false);
    }

    /**
     * Closes the open thread if it is one of the archived ones.
     */
    @Override
    public void onThreadsDeleted(Collection<String> ids) {
        if (messageThreadFragment != null && ids.contains(currentThreadId)) {
            closeThread();
        }
    }

    @Override
    public void onCreateThreadClicked() {
        push(CreateThreadFragment.newInstance(jobId, false), TAG_CREATE_THREAD);
    }

    @Override
    public void onJobHeaderTagDismissed() {
        jobId = -1;
    }

    /**
     * One fragment fills the screen at a time, as on the sliding layout of a phone.
     */
    @Override
    public boolean viewIsSlideable() {
        return true;
    }

    // MessageThreadFragment.OnFragmentInteractionListener

    @Override
    public void onMessageThreadFragmentAttached(MessageThreadFragment fragment) {
        messageThreadFragment = fragment;
        MessageThreadFragment.setActiveMessageThread(currentThreadId);
    }

    @Override
    public void onMessageThreadFragmentDetached() {
        messageThreadFragment = null;
        MessageThreadFragment.setActiveMessageThread(null);
    }

    @Override
    public void onMessageThreadDeleted() {
        closeThread();
    }

    /**
     * The list reloads on resume; it is reloaded here only when it is on screen.
     */
    @Override
    public void onThreadSummaryUpdated() {
        Fragment list = getSupportFragmentManager().findFragmentByTag(TAG_THREAD_LIST);
        if (list != null && list.isResumed()) {
            ((ThreadListFragment) list).reloadData();
        }
    }

    // CreateThreadFragment.OnFragmentInteractionListener

    @Override
    public void onCreateThreadRequested(CreateThreadData data) {
        CreateThreadAsyncTaskDialogFragment.getInstance(data)
                .show(getSupportFragmentManager(), TAG_CREATE_THREAD_PROGRESS);
    }

    // CreateThreadAsyncTaskDialogFragment.OnAsyncTaskFragmentProgressListener

    /**
     * The server has the thread: it is stored as synced, so the thread screen can load it and the
     * send sync does not post it again. The create flow is then replaced by the new thread.
     */
    @Override
    public void onCreateMessageThreadSuccess(MessagingThread messagingThread) {
        messagingThread.setIsSynced(true);
        messagingThread.updatedAt = new Date();
        try {
            Daos.getStringId(MessagingThread.class).createOrUpdate(messagingThread);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        Fragment createFragment = getCurrentFragment();
        if (createFragment != null && createFragment.getView() != null) {
            App.hideSoftKeyboard(this, createFragment.getView().findFocus());
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        } else {
            // The create flow was the first screen (a job without threads): the job's list goes
            // under the new thread.
            replaceRoot(ThreadListFragment.newInstance(jobId), TAG_THREAD_LIST);
        }
        openThread(messagingThread.id, true);
    }

    @Override
    public void onCreateMessageThreadError(Exception e) {
        Toast.makeText(this, R.string.messaging_create_thread_error, Toast.LENGTH_LONG).show();
    }
}
