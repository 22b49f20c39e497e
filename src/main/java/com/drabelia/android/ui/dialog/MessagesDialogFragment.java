/*
 * Shows the stored messages one at a time in a web view, with previous and next buttons and a
 * status line. Each time the fragment resumes it reloads every message and starts at the first
 * unread one. setDisplayedMessage is the single path for showing a message: it renders the body,
 * marks it opened and saves that, then rebuilds the status line and buttons and records
 * currentIndex. The click handler moves that index by one and calls setDisplayedMessage again.
 */
package com.drabelia.android.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.Message;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MessagesDialogFragment extends VworkDialogFragment implements View.OnClickListener {

    private Button prevMessage;
    private Button nextMessage;
    private WebView messageView;
    private TextView status;
    private List<Message> messages;
    private int currentIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_messages, container, false);
        getDialog().setTitle(R.string.title_messages_dialog);

        messageView = root.findViewById(R.id.messages_webview);
        prevMessage = root.findViewById(R.id.messages_previous);
        nextMessage = root.findViewById(R.id.messages_next);
        status = root.findViewById(R.id.messages_status);

        prevMessage.setOnClickListener(this);
        nextMessage.setOnClickListener(this);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            messages = Daos.get(Message.class).queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            messages = new ArrayList<>();
        }

        // Stays 0 when every message is read or the list is empty.
        int startIndex = 0;

        for (int i = 0; i < messages.size(); i++) {
            if (!messages.get(i).isOpened()) {
                startIndex = i;
                break;
            }
        }

        setDisplayedMessage(messages, startIndex);
    }

    private int countUnread(List<Message> messages) {
        int c = 0;
        for(Message m : messages) {
            if (!m.isOpened()) c++;
        }
        return c;
    }

    private void setDisplayedMessage(List<Message> ar, int i) {
        // An empty list still reaches the button updates, and with i at 0 both buttons end up
        // disabled.
        if (ar.isEmpty()) {
            messageView.clearView();
            messageView.loadDataWithBaseURL("", getString(R.string.message_no_messages), "text/html", "UTF-8", null);
            status.setText(getString(R.string.messages_status_none));
        } else {
            Message msg = ar.get(i);
            messageView.clearView();
            messageView.loadDataWithBaseURL("", msg.getBody(), "text/html", "UTF-8", null);

            // The message is marked opened before countUnread runs, so the one on screen is not
            // counted: with three messages and the last two unread, opening the second shows
            // position 2 of 3 and 1 unread.
            msg.setOpened(true);
            try {
                Daos.get(Message.class).update(msg);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            int unread = countUnread(ar);

            String s = getString(R.string.messages_status_template, i + 1, ar.size());

            if (unread > 0) {
                s += getString(R.string.messages_status_unread, unread);
            }

            status.setText(s);
        }

        // Next is disabled on the last message, and a disabled button receives no clicks, so
        // onClick never steps past the end.
        prevMessage.setEnabled(i != 0);
        nextMessage.setEnabled(i < ar.size() - 1);

        currentIndex = i;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.messages_previous) {
            if (currentIndex > 0)
                currentIndex--;
        } else if (v.getId() == R.id.messages_next) {
            if (currentIndex <= messages.size() - 1)
                currentIndex++;
        }

        setDisplayedMessage(messages, currentIndex);
    }
}
