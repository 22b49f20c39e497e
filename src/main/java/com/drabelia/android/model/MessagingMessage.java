/*
 * Represents a chat message both as a row in messaging_messages and as a Gson-mapped server
 * object, and presents it through DisplayableChatMessage. from builds a message from received
 * data, and generateId gives a locally written message its time-based UUID key. isSynced, read and
 * isNew are kept only on the device. getUpdateEntity packs the body and id for sending.
 */
package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabelia.android.db.dao.UnsyncedChatMessageDaoImpl;
import com.drabelia.android.model.wrapper.JsonWrapper;
import com.drabelia.android.ui.messaging.model.ReceivedMessageData;
import com.drabelia.android.util.UUIDs;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@DatabaseTable(daoClass = UnsyncedChatMessageDaoImpl.class, tableName = "messaging_messages")
public class MessagingMessage implements DisplayableChatMessage {

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_THREAD_ID = "thread";
    public static final String COLUMN_READ = "read";
    public static final String COLUMN_IS_SYNCED = "isSynced";

    /**
     * Default constructor for ORM Lite
     */
    public MessagingMessage() {
    }

    /**
     * id is the primary key and is not generated by the database, so a locally created message
     * needs this call before it is saved.
     */
    public void generateId() {
        this.id = UUIDs.timeBased().toString();
    }

    @Override
    public String getBody() {
        return this.body;
    }

    @Override
    public String getSenderName() {
        return this.fromUserName;
    }

    @Override
    public long getSenderId() {
        return this.fromUserId;
    }

    @Override
    public Date getDate() {
        // Prefer the server timestamp when it is known
        return null == serverCreatedAt ? createdAt : serverCreatedAt;
    }

    @Override
    public long getDisplayId() {
        // Derives a long key for display from the hashCode of the string id, so id must be set
        // before this is called.
        return id.hashCode();
    }

    /**
     * Not a database field, so a message loaded from the database always starts with this as
     * false.
     */
    private boolean isNew = false;
    @Override
    public boolean isNew() {
        return this.isNew;
    }

    @Override
    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * The column is declared with a default of 1, which means synced.
     */
    @DatabaseField(defaultValue = "1")
    private boolean isSynced;

    @Override
    public boolean isSynced() {
        return this.isSynced;
    }

    @Override
    public void setIsSynced(boolean isSynced) {
        this.isSynced = isSynced;
    }

    @Expose
    @SerializedName("id")
    @DatabaseField(id = true)
    public String id;

    @Expose
    @SerializedName("body")
    @DatabaseField
    public String body;

    @Expose
    @SerializedName("from_user_id")
    @DatabaseField
    public Long fromUserId;

    @Expose
    @SerializedName("from_user_name")
    @DatabaseField
    public String fromUserName;

    @Expose
    @SerializedName("thread")
    @DatabaseField
    public String thread;

    @Expose
    @SerializedName(value = "created_at")
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date createdAt;

    @Expose
    @SerializedName(value = "server_created_at")
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date serverCreatedAt;

    /**
     * Sends only the body and id, passed to JsonWrapper.wrap under the key "message".
     */
    public Map getUpdateEntity() {
        Map map = new HashMap();
        map.put("body", this.body);
        map.put("id", this.id);
        return JsonWrapper.wrap("message", map);
    }

    @Expose
    @SerializedName("updated_at")
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date updatedAt;

    /**
     * SERIALIZABLE stores the map as Java-serialized bytes, which is why the field is declared as
     * the Serializable HashMap type.
     */
    @Expose
    @SerializedName("read_by_users")
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public HashMap<Long,String> readByUsers;

    @DatabaseField
    public boolean read = true;

    @Override
    public boolean isRead(){
        return read;
    }

    public static MessagingMessage from(ReceivedMessageData data){
        MessagingMessage msg = new MessagingMessage();
        // Marks a received message as not synced, overriding the column default.
        msg.isSynced = false;
        msg.id = data.id;
        msg.thread = data.threadId;
        msg.createdAt = data.createdAt;
        msg.body = data.body;
        msg.fromUserId = data.fromUserId;
        msg.fromUserName = data.fromUserName;
        // Copies the map, so later changes to the received data do not reach the stored message; a
        // null map becomes an empty one.
        msg.readByUsers = (data.readByUsers == null ? new HashMap<Long, String>() : new HashMap<>(data.readByUsers));
        msg.serverCreatedAt = data.serverCreatedAt;
        msg.read = data.isRead();
        return msg;
    }

}
