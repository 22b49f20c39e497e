/*
 * Gson model for a chat message that arrives inside a ServerMessage envelope and is shown to
 * display code through DisplayableChatMessage. serverDataTypeToken gives Gson the full generic
 * envelope type to parse. Read state comes from checking readByUsers against the user id stored in
 * PrefsHelper. isNew is local-only state that starts true.
 */
package com.drabelia.android.ui.messaging.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.drabelia.android.App;
import com.drabelia.android.model.DisplayableChatMessage;
import com.drabelia.android.util.PrefsHelper;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;

public class ReceivedMessageData implements DisplayableChatMessage {
    @Expose
    public String id;

    @Expose
    @SerializedName("thread_id")
    public String threadId;

    @Expose
    @SerializedName("from_user_id")
    public Long fromUserId;

    @Expose
    @SerializedName("from_user_name")
    public String fromUserName;

    @Expose
    @SerializedName("body")
    public String body;

    @Expose
    @SerializedName("read_by_users")
    public HashMap<Long, String> readByUsers;

    @Expose
    @SerializedName("created_at")
    public Date createdAt;

    @Expose
    @SerializedName("updated_at")
    public Date updatedAt;

    @Expose
    @SerializedName("server_created_at")
    public Date serverCreatedAt;

    /**
     * Not exposed to Gson; it starts true and changes only through setIsNew.
     */
    private boolean isNew = true;


    /**
     * The TypeToken keeps the generic argument that erasure would drop, so Gson fills the
     * envelope's data as ReceivedMessageData.
     */
    public static final Type serverDataTypeToken = new TypeToken<ServerMessage<ReceivedMessageData>>() {}.getType();

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public String getSenderName() {
        return fromUserName;
    }

    @Override
    public long getSenderId() {
        // Unboxes fromUserId, so a null sender id throws NullPointerException.
        return fromUserId;
    }

    @Override
    public Date getDate() {
        return createdAt;
    }

    @Override
    public long getDisplayId() {
        // Taken from the string id's hashCode widened to long, so different ids can share a
        // display id; for example "Aa" and "BB" both hash to 2112.
        return id.hashCode();
    }

    @Override
    public boolean isNew() {
        return isNew;
    }

    @Override
    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isRead() {
        // The message counts as read when the current user id from PrefsHelper is a key of
        // readByUsers; the mapped value is ignored, and a null map throws.
        return readByUsers.containsKey(new PrefsHelper(App.get()).getUserId());
    }

    @Override
    public boolean isSynced() {
        // Always reports synced; setIsSynced below ignores its argument.
        return true;
    }

    @Override
    public void setIsSynced(boolean isSynced) {
    }

}
