/*
 * Shows one messaging thread and keeps it current while the fragment is resumed. On each resume a
 * background loader fetches the thread header, its messages and all partners, and onLoadFinished
 * copies them into threadContent, which the ChatListAdapter is built over. Bus events registered
 * between onResume and onPause then append incoming messages, mark local ones synced, track who is
 * typing and react to thread updates or deletion. Sending appends an unsynced message locally,
 * saves it, updates the thread summary and hands it to the presenter. Pull-to-refresh asks for
 * messages older than the oldest synced one and merges them in.
 */
package com.drabelia.android.ui.messaging;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.j256.ormlite.stmt.UpdateBuilder;
import com.squareup.otto.Subscribe;
import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.DisplayableChatMessage;
import com.drabelia.android.model.MessagingMessage;
import com.drabelia.android.model.MessagingThread;
import com.drabelia.android.model.Partner;
import com.drabelia.android.ui.BaseFragment;
import com.drabelia.android.ui.messaging.event.MessagingMessageCreateEvent;
import com.drabelia.android.ui.messaging.event.MessagingThreadDestroyEvent;
import com.drabelia.android.ui.messaging.event.MessagingThreadTypingEvent;
import com.drabelia.android.ui.messaging.event.MessagingThreadUpdateEvent;
import com.drabelia.android.util.PrefsHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class MessageThreadFragment extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<MessageThreadFragment.MessageThreadLoaderData> {

    /**
     * Returns the static id written by setActiveMessageThread; it is shared by every instance, and
     * nothing in this class writes it except that setter.
     */
    public static String getActiveMessageThreadId() {
        return activeMessageThread;
    }

    private final static int LOADER_ID = 500;

    /**
     * The thread key is used both for the fragment arguments and for the bundle passed to the
     * loader in onResume.
     */
    private static final String KEY_THREAD_ID = "chat_id";
    private static final String KEY_SHOW_KEYBOARD = "show_keyboard";
    private static String activeMessageThread;

    public static void setActiveMessageThread(final String threadId) {
        MessageThreadFragment.activeMessageThread = threadId;
    }


    /**
     * The id and keyboard flag travel in the arguments bundle, so they survive recreation;
     * onCreate throws when no arguments were set.
     */
    public static MessageThreadFragment newInstance(final String threadId, final boolean showKeyboard) {
        MessageThreadFragment fragment = new MessageThreadFragment();

        Bundle args = new Bundle();
        args.putString(KEY_THREAD_ID, threadId);
        args.putBoolean(KEY_SHOW_KEYBOARD, showKeyboard);
        fragment.setArguments(args);

        return fragment;
    }
    /**
     * The presenter comes from a static accessor, and the background loader fetches it the same
     * way.
     */
    private final MessagingPresenter presenter = MessagingPresenterImpl.get();
    private String myName;
    private Long myId;
    private String threadId;
    private MessagingThread threadHeader;
    /**
     * Controls whether the thread is marked read on resume and on every update event for this
     * thread; it is toggled by enableAutoRead and disableAutoRead.
     */
    private boolean markThreadAsRead = true;
    private boolean showKeyboard;
    /**
     * True when onCreate received saved state, meaning the fragment was recreated; it keeps the
     * keyboard from being reopened.
     */
    private boolean wasResumed;
    private ChatListAdapter chatListAdapter;
    /**
     * The scroll offset at the start of a finger drag, or -1 when no drag is in progress; the
     * scroll listener sets and reads it.
     */
    private int scrollStartTop = -1;
    private Handler refreshHandler;
    @BindView(R.id.message_thread_swipe_container)
    SwipeRefreshLayout swipeRefresh;
    @BindView(R.id.message_thread_job_info)
    TextView jobDetails;
    @BindView(R.id.message_thread_participants)
    TextView threadParticipants;
    @BindView(R.id.chat_content)
    ListView chatContent;
    @BindView(R.id.chat_input)
    EditText chatInput;
    @BindView(R.id.chat_send)
    Button sendButton;
    @BindView(R.id.chat_typing)
    TextView typingNotification;
    @BindView(R.id.chat_text_length)
    TextView textLength;
    /**
     * Maps a sender name to the epoch millis at which its typing indicator expires. A concurrent
     * map lets updateTypingStatus remove entries while iterating without a
     * ConcurrentModificationException.
     */
    private Map<String, Long> userTypingUntil = new ConcurrentHashMap<>();
    private List<DisplayableChatMessage> threadContent = new ArrayList<>();
    private Handler typingNotificationHandler;
    /**
     * Time of the last text change in the input, used to throttle outgoing typing notifications.
     */
    private long lastTypingTime = 0;
    private TypingNotificationHandlerRunnable typingNotificationHandlerRunnable;
    private OnFragmentInteractionListener mListener;


    public MessageThreadFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is only present on recreation, which is how the first creation is told
        // apart.
        this.wasResumed = savedInstanceState != null;
        if (getArguments() == null) {
            throw new IllegalStateException("Must specify a chat!");
        }
        threadId = getArguments().getString(KEY_THREAD_ID);
        showKeyboard = getArguments().getBoolean(KEY_SHOW_KEYBOARD);
        // Name and id are read once; they stamp outgoing messages and filter out the user's own
        // typing events.
        PrefsHelper preferenceHelper = new PrefsHelper(App.get());
        myName = preferenceHelper.getUserFullName();
        myId = preferenceHelper.getUserId();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_thread, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // In normal transcript mode the list scrolls to the bottom on data changes only if the
        // last row is already visible, so reading older messages is not interrupted.
        this.chatContent.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        this.chatContent.setOnScrollListener(new HideKeyboardOnScrollUpListener());
        this.chatInput.addTextChangedListener(new SendTypingNotificationTextWatcher());
        this.chatInput.addTextChangedListener(new UpdateRemainingCharactersCountTextWatcher());
        this.chatInput.addTextChangedListener(new SetSendButtonEnabledStateTextWatcher());
        // The length filter uses the same resource limit as the character counter, so the counter
        // never shows more than the maximum.
        final InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(getResources().getInteger(R.integer.max_message_length));
        this.chatInput.setFilters(FilterArray);
        this.swipeRefresh.setOnRefreshListener(this);
        this.swipeRefresh.setColorSchemeResources(R.color.colorPrimary,
                R.color.white,
                R.color.ad_blue_dark,
                R.color.ad_blue);
    }

    /**
     * The host activity must implement the listener and is told at once that this fragment is
     * attached; any other host makes attachment fail.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (OnFragmentInteractionListener) activity;
            mListener.onMessageThreadFragmentAttached(this);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnThreadListFragmentInteractionListener");
        }
    }

    /**
     * The loader and bus registration are set up here and torn down in onPause, so events and
     * loads only arrive while the fragment is visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        Bundle data = new Bundle();
        data.putString(KEY_THREAD_ID, threadId);
        // The loader does not override onStartLoading, so without forceLoad the AsyncTaskLoader
        // would never start loading.
        getLoaderManager().initLoader(1, data, this);
        getLoaderManager().getLoader(1).forceLoad();
        // A new adapter is created on each resume over the same threadContent list.
        this.chatListAdapter = new ChatListAdapter(getActivity(), threadContent);
        this.chatContent.setAdapter(chatListAdapter);
        this.chatListAdapter.onResume();
        App.messagingBus().register(this);
        // The runnable reposts itself every 200 ms until onPause removes it, so typing indicators
        // expire while the thread is shown.
        this.typingNotificationHandler = new Handler();
        this.typingNotificationHandlerRunnable = new TypingNotificationHandlerRunnable();
        this.typingNotificationHandler.post(typingNotificationHandlerRunnable);

        if (markThreadAsRead) {
            presenter.markThreadAsRead(threadId);
        }

        // The keyboard opens only on first creation; the flag is cleared in the arguments too, so
        // a later recreation does not reopen it. Otherwise the input just takes focus.
        if (showKeyboard && !wasResumed) {
            showKeyboard();
            showKeyboard = false;
            getArguments().putBoolean(KEY_SHOW_KEYBOARD, false);
        } else {
            this.chatInput.requestFocus();
        }

    }

    /**
     * Destroying the loader here means the next onResume creates and runs a fresh one.
     */
    @Override
    public void onPause() {
        super.onPause();
        chatListAdapter.onPause();
        App.messagingBus().unregister(this);
        getLoaderManager().destroyLoader(1);
        this.typingNotificationHandler.removeCallbacks(typingNotificationHandlerRunnable);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mListener != null) {
            mListener.onMessageThreadFragmentDetached();
        }
        mListener = null;
    }


    public void hideKeyboard() {
        App.hideSoftKeyboard(getActivity(), this.chatInput);
    }

    /**
     * Does nothing when the views are not bound. It toggles the soft input at once and, 100 ms
     * later, focuses the input and asks the input method to show for it.
     */
    public void showKeyboard() {
        if (chatInput == null) {
            return;
        }
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        this.chatInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                chatInput.requestFocus();
                imm.showSoftInput(chatInput, 0);
            }
        }, 100);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }


    /**
     * Scans the whole list rather than trusting its order and returns the synced MessagingMessage
     * with the earliest createdAt, or null when none is synced. Example: synced messages at 10:00
     * and 09:00 plus an unsynced one at 08:00 give the 09:00 message. When two share a time, the
     * first one found stays.
     */
    public MessagingMessage getFirstServerMessage() {
        MessagingMessage first = null;
        for (DisplayableChatMessage m : threadContent) {
            if (m instanceof MessagingMessage) {
                if (m.isSynced()) {
                    if(first==null){
                        first = (MessagingMessage) m;
                    }else if(first.createdAt.after(((MessagingMessage) m).createdAt)){
                        first = (MessagingMessage) m;
                    }
                }
            }
        }
        return first;
    }

    /**
     * The oldest synced message's id is the cursor for the earlier-messages request; without one,
     * a toast is shown and the spinner is stopped with no request made.
     */
    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(true);
        MessagingMessage firstServerMessage = getFirstServerMessage();

        MessageRequestCallback callback = new EarlierServerMessagesReceivedCallback();
        if (firstServerMessage == null) {
            Toast.makeText(getActivity(), R.string.messages_already_at_start, Toast.LENGTH_SHORT).show();
            swipeRefresh.setRefreshing(false);
        } else {
            presenter.requestEarlierMessages(getActivity(), this.threadId, firstServerMessage.id, callback);
        }

    }


    /**
     * Ignores the id and bundle and builds the loader from the fragment's threadId.
     */
    @Override
    public Loader<MessageThreadLoaderData> onCreateLoader(int id, Bundle args) {
        return new MessageThreadContentLoader(getActivity(), threadId);
    }

    /**
     * A null thread means the load failed: a toast is shown and the current list is left as it
     * was. Otherwise the list contents are replaced, not merged.
     */
    @Override
    public void onLoadFinished(Loader<MessageThreadLoaderData> loader, MessageThreadLoaderData messages) {
        if (messages.thread == null) {
            Toast.makeText(getActivity(), R.string.messaging_unable_to_load_message, Toast.LENGTH_LONG).show();
            return;
        }
        threadContent.clear();
        threadContent.addAll(messages.messages);
        ((ChatListAdapter) chatContent.getAdapter()).notifyDataSetChanged();
        this.threadHeader = messages.thread;
        // The partners list may be null when the partner query failed in the loader.
        this.threadParticipants.setText(threadHeader.getThreadUsers(getActivity(), new PrefsHelper(getActivity()).getUserFullName(), messages.partners, true));
        if (threadHeader.jobData != null) {
            this.jobDetails.setVisibility(View.VISIBLE);
            this.jobDetails.setText(threadHeader.jobData.get("jobId")
                    + " • " + threadHeader.jobData.get("jobCustomer")
                    + " • " + threadHeader.jobData.get("jobTemplate"));
        } else {
            this.jobDetails.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<MessageThreadLoaderData> loader) {

    }

    /**
     * Marks the thread read at once when an id is known; before onCreate threadId is still null.
     */
    public void enableAutoRead() {
        this.markThreadAsRead = true;
        if (threadId != null) {
            presenter.markThreadAsRead(this.threadId);
        }
    }

    public void disableAutoRead() {
        this.markThreadAsRead = false;
    }

    /**
     * Expired entries are dropped before the attachment check, so the map is pruned even when no
     * views can be updated. The label uses the number of typers as the plural quantity and their
     * names joined by commas, for example two entries give quantity 2 and "A, B".
     */
    private void updateTypingStatus() {
        final long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> entry : userTypingUntil.entrySet()) {
            if (entry.getValue() < now) {
                userTypingUntil.remove(entry.getKey());
            }
        }
        if (!isAdded()) {
            return;
        }
        if (userTypingUntil.isEmpty()) {
            this.typingNotification.setVisibility(View.INVISIBLE);
        } else {
            this.typingNotification.setVisibility(View.VISIBLE);
            this.typingNotification.setText(getResources().getQuantityString(R.plurals.messaging_typing_notification, userTypingUntil.size(), TextUtils.join(", ", userTypingUntil.keySet())));
        }
    }

    /**
     * Returns when the input is empty. The message is shown in the list before it is saved to the
     * database or sent.
     */
    @OnClick(R.id.chat_send)
    public void addChatLine() {

        if (this.chatInput.getText() == null || "".equals(this.chatInput.getText().toString())) {
            return;
        }

        // The id is generated on the device and the message starts unsynced, so a later sync or
        // echo event can find it by id and mark it synced.
        final MessagingMessage m = new MessagingMessage();
        m.createdAt = new Date();

        m.body = String.valueOf(chatInput.getText());
        m.thread = threadId;
        m.fromUserId = myId;
        m.fromUserName = myName;
        m.read = true; //We're sending it, so we HAVE to have read it
        m.generateId();
        m.setIsNew(true);

        m.setIsSynced(false);

        threadContent.add(m);
        this.chatListAdapter.notifyDataSetChanged();
        // Saves the message, then sets the thread row's summary and updatedAt to this message so a
        // thread list can reflect it. A database error is only printed; the send below still
        // happens.
        try {
            Daos.getStringId(MessagingMessage.class).createOrUpdate(m);

            UpdateBuilder builder = Daos.getStringId(MessagingThread.class).updateBuilder();
            builder.where().eq("id", threadId);
            builder.updateColumnValue("summary", m.body);
            builder.updateColumnValue("updatedAt", m.createdAt);
            Daos.getStringId(MessagingThread.class).update(builder.prepare());
            if (mListener != null) {
                mListener.onThreadSummaryUpdated();
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }


        // Clearing the input runs the text watchers, which disable the send button and blank the
        // counter.
        presenter.sendMessageToThread(threadId, m);
        chatInput.setText("");
    }

    /**
     * Thread ids are compared case-insensitively, and the user's own name is skipped. Each event
     * pushes that sender's expiry to now plus 2000 ms, so repeated events keep the indicator on. A
     * missing user, name or own name throws NullPointerException, which is swallowed.
     */
    @Subscribe
    public void onTypingEvent(MessagingThreadTypingEvent typingEvent) {
        if (typingEvent.threadId.equalsIgnoreCase(threadId)) {
            try {
                if (!myName.equalsIgnoreCase(typingEvent.user.name)) {
                    userTypingUntil.put(typingEvent.user.name, System.currentTimeMillis() + 2000);
                }
            } catch (NullPointerException exp) {
                //Missing names are ignored
            }
        }
    }

    /**
     * Keeps the thread marked read while it is open and auto-read is on.
     */
    @Subscribe
    public void onThreadUpdated(MessagingThreadUpdateEvent messagingThreadUpdateEvent) {
        if (TextUtils.equals(messagingThreadUpdateEvent.data.id, threadId)) {
            if (markThreadAsRead) {
                presenter.markThreadAsRead(threadId);
            }
        }
    }

    /**
     * Tells the host that the thread shown here was deleted.
     */
    @Subscribe
    public void onThreadDeleted(MessagingThreadDestroyEvent messagingThreadDestroyEvent) {
        if (TextUtils.equals(messagingThreadDestroyEvent.data.id, threadId)) {
            mListener.onMessageThreadDeleted();
        }
    }


    /**
     * Searches from the end and gives up at the first message dated before the target, which
     * assumes the list is in date order. Example: dates 1, 2, 3, 5 and a target dated 4 check 5,
     * then stop at 3 and return null. It returns the list's own instance, so callers can change it
     * in place.
     */
    public DisplayableChatMessage messageInThread(DisplayableChatMessage message) {
        //speed up search by searching the end of the list first, within reason
        for (ListIterator<DisplayableChatMessage> iter = threadContent.listIterator(threadContent.size()); iter.hasPrevious(); ) {
            DisplayableChatMessage m = iter.previous();
            if (m.getId().equals(message.getId())) {
                return m;
            } else if (m.getDate().before(message.getDate())) {
                //If we're before the item, then by definition we aren't there. So give up.
                return null;
            }
        }
        return null;
    }

    /**
     * The synced message itself is the bus event. Only the matching local copy is flagged; the
     * adapter refresh is posted to the UI thread.
     */
    @Subscribe
    public void onChatMessageSyncedEvent(final MessagingMessage message) {
        if (!message.thread.equals(threadId)) {
            return;
        }
        DisplayableChatMessage m = messageInThread(message);
        if (m != null) {
            m.setIsSynced(true);
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * All list and view work is posted to the UI thread. A message from the sender clears that
     * sender's typing indicator at once. An unknown message is appended and the list scrolls to
     * it; a known one, such as the echo of a message sent here, is only marked synced.
     */
    @Subscribe
    public void onMessageReceivedEvent(final MessagingMessageCreateEvent action) {

        if (!action.data.threadId.equals(threadId)) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DisplayableChatMessage m = messageInThread(action.data);
                if (userTypingUntil.remove(action.data.getSenderName()) != null) {
                    ConditionalLog.i("typing", "Removed " + action.data.getSenderName());
                }
                updateTypingStatus();

                if (m == null) {
                    threadContent.add(action.data);
                } else {
                    m.setIsSynced(true);
                }

                chatListAdapter.notifyDataSetChanged();

                if (m == null) {
                    chatContent.smoothScrollToPosition(chatListAdapter.getCount());
                }

            }
        });
    }


    /**
     * Callbacks the host activity must implement; the fragment calls them on attach, detach,
     * thread deletion and after a local send changes the thread summary.
     */
    public interface OnFragmentInteractionListener {
        void onMessageThreadFragmentAttached(MessageThreadFragment fragment);

        void onMessageThreadFragmentDetached();

        void onMessageThreadDeleted();

        boolean viewIsSlideable();

        void onThreadSummaryUpdated();
    }


    /**
     * The handler is created in onResume on the main thread, so run already executes there and
     * runOnUiThread runs the update at once; the runnable then schedules itself again after 200
     * ms.
     */
    private class TypingNotificationHandlerRunnable implements Runnable {
        @Override
        public void run() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateTypingStatus();
                }
            });
            typingNotificationHandler.postDelayed(this, 200);
        }
    }

    /**
     * A null list does nothing. Otherwise the thread is marked read and the merge happens on the
     * UI thread: earlier messages are prepended, the list is sorted with the presenter's
     * AgeComparator, and the selection moves by the number added so the same row stays at the top.
     * Example: with position 0 at the top and 20 messages added, the selection becomes 20. An
     * empty result shows the already-at-start toast.
     */
    private class EarlierServerMessagesReceivedCallback implements MessageRequestCallback {


        @Override
        public void onMessagesReceived(final List<MessagingMessage> messages) {

            if (messages != null) {
                presenter.markThreadAsRead(threadId);

                if (getActivity() == null) {
                    return;
                }
                // As for incoming messages, the list changes on the UI thread, where the adapter
                // reads it.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        threadContent.addAll(0, messages);
                        Collections.sort(threadContent, new MessagingPresenterImpl.AgeComparator());
                        swipeRefresh.setRefreshing(false);
                        if (messages.isEmpty()) {
                            Toast.makeText(getActivity(), R.string.messages_already_at_start, Toast.LENGTH_SHORT).show();
                        }

                        int firstVisibleItem = chatContent.getFirstVisiblePosition();
                        chatListAdapter.notifyDataSetChanged();
                        chatContent.setSelection(firstVisibleItem + messages.size());
                    }
                });
            }
        }

        /**
         * Stops the spinner and shows the error text; nothing happens once the fragment has no
         * activity.
         */
        @Override
        public void onError(final String error) {
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    /**
     * Sends a typing notification only when more than 2000 ms have passed since the last change.
     * Example: changes at 0, 1000 and 2500 ms send only on the first, since each change moves
     * lastTypingTime; a change at 5000 ms sends again because 2500 plus 2000 is less than 5000.
     */
    private class SendTypingNotificationTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            long currentTime = System.currentTimeMillis();
            if (lastTypingTime + 2000 < currentTime) {
                presenter.sendTypingNotification(threadId);
            }
            lastTypingTime = currentTime;
        }


        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Estimates the pixel scroll offset from the first visible row, assuming every row has that
     * row's height. Example: position 3, height 100 and top -40 give 40 + 300 = 340. An empty list
     * gives 0.
     */
    private class HideKeyboardOnScrollUpListener implements AbsListView.OnScrollListener {
        int getScrollY(AbsListView v) {
            View c = v.getChildAt(0);
            if (c == null) {
                return 0;
            }

            int firstVisiblePosition = v.getFirstVisiblePosition();
            return -c.getTop() + firstVisiblePosition * c.getHeight();
        }

        /**
         * The start offset is recorded only when a finger drag begins; fling and idle reset it to
         * -1, so momentum scrolling never hides the keyboard.
         */
        @Override
        public void onScrollStateChanged(final AbsListView ll, final int scrollState) {
            if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                scrollStartTop = getScrollY(ll);
            } else {
                scrollStartTop = -1;
            }
        }

        /**
         * Hides the keyboard once the content has moved more than 10 px toward the start during a
         * drag. Example: a start of 340 and a current offset of 320 differ by 20, so the keyboard
         * hides.
         */
        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem,
                             final int visibleItemCount, final int totalItemCount) {

            if (scrollStartTop == -1) {
                return;
            }

            if (scrollStartTop - getScrollY(view) > 10) {
                MessageThreadFragment.this.hideKeyboard();
            }
        }
    }

    /**
     * The send button is enabled only when the text holds a non-whitespace character; null counts
     * as empty.
     */
    private class SetSendButtonEnabledStateTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String newText = (s == null) ? "" : String.valueOf(s);
            if (StringUtils.isEmpty(newText) || newText.matches("^\\s*$")) {
                MessageThreadFragment.this.sendButton.setEnabled(false);
            } else {
                MessageThreadFragment.this.sendButton.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * The limit is read when the watcher is built in onViewStateRestored. The counter appears from
     * 90 percent of the limit and turns red above 99 percent. Example with a limit of 500: 449
     * characters show nothing, 495 show grey "495/500", and 496 show red.
     */
    private class UpdateRemainingCharactersCountTextWatcher implements TextWatcher {

        private final int maxLength = getResources().getInteger(R.integer.max_message_length);

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() >= maxLength * 0.9F) {
                textLength.setText(String.format("%d/%d", s.length(), maxLength));

                if (s.length() > maxLength * 0.99F) {
                    textLength.setTextColor(getResources().getColor(R.color.red_800));
                } else {
                    textLength.setTextColor(getResources().getColor(R.color.grey_800));
                }
            } else {
                textLength.setText("");
            }
        }
    }


    /**
     * A static class, so it holds no reference to the fragment. It reads the thread and its
     * messages through the presenter and every partner from the database on a background thread. A
     * failed partner query yields null partners while the thread and messages are still delivered.
     */
    public static class MessageThreadContentLoader extends AsyncTaskLoader<MessageThreadLoaderData> {


        private final String threadId;

        private boolean markThreadAsRead = false;

        public void setMarkThreadAsRead(boolean markThreadAsRead) {
            this.markThreadAsRead = markThreadAsRead;
        }

        private MessageThreadContentLoader(Context context, String threadId) {
            super(context);
            this.threadId = threadId;
        }

        @Override
        public MessageThreadLoaderData loadInBackground() {
            MessagingPresenter presenter = MessagingPresenterImpl.get();
            MessageThreadLoaderData response = new MessageThreadLoaderData();
            response.thread = presenter.getThread(this.threadId);
            response.messages = presenter.getThreadContent(this.threadId);
            try {
                response.partners = Daos.get(Partner.class).queryForAll();
            } catch (SQLException e) {
                e.printStackTrace();
                response.partners = null;
            }

            return response;
        }
    }

    /**
     * Result of one load. A null thread tells onLoadFinished the load failed.
     */
    public static class MessageThreadLoaderData {
        public List<Partner> partners;
        public MessagingThread thread;
        public List<DisplayableChatMessage> messages;
    }
}
