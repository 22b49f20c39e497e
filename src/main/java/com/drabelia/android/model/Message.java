package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An HTML notice for the user, delivered with the user session and shown in the messages dialog.
 */
@DatabaseTable(tableName = "messages")
public class Message {

    /**
     * The server id is the local primary key, so createOrUpdate replaces the stored message.
     */
    @Expose
    @SerializedName("id")
    @DatabaseField(id = true)
    private Long remoteId;

    /**
     * HTML shown in a WebView.
     */
    @Expose
    @DatabaseField
    private String body;

    /**
     * Set locally once the message has been shown. The session sync carries it over from the
     * stored row, whatever the server sends.
     */
    @Expose
    @DatabaseField
    private boolean opened;

    public Message() {
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public String getBody() {
        return body;
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }
}
