package com.drabelia.android.model;

import java.util.Date;

/**
 * A message as shown in a messaging thread: either one stored locally (MessagingMessage) or one
 * just received from the server (ReceivedMessageData).
 */
public interface DisplayableChatMessage {

    /**
     * The server id of the message, or a local id for one that has not been synced yet.
     */
    String getId();

    /**
     * A long id for list adapters.
     */
    long getDisplayId();

    String getBody();

    String getSenderName();

    long getSenderId();

    /**
     * When the message was written; messages are ordered by it.
     */
    Date getDate();

    /**
     * Whether the current user has read the message.
     */
    boolean isRead();

    /**
     * Whether the message has not been shown in the list yet; the list animates it in once and
     * clears the flag.
     */
    boolean isNew();

    void setIsNew(boolean isNew);

    /**
     * Whether the server has the message.
     */
    boolean isSynced();

    void setIsSynced(boolean isSynced);
}
