/*
 * Gson model for a thread update payload: summary, participants, last reply and update times, and
 * a read flag, with a type token for its ServerMessage envelope.
 */
package com.drabelia.android.ui.messaging.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;

public class ThreadUpdateData {
    @Expose
    @SerializedName("id")
    public String id;

    @Expose
    @SerializedName("summary")
    public String summary;

    /**
     * Also marked as an ORMLite column stored as the serialized HashMap.
     */
    @Expose
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    @SerializedName("users")
    public HashMap<Long, String> users;

    @Expose
    @SerializedName("last_reply_at")
    public Date lastReplyAt;

    @Expose
    @SerializedName("updated_at")
    public Date updatedAt;

    /**
     * Boxed, so a missing read key stays null rather than defaulting to false.
     */
    @Expose
    @SerializedName("read")
    public Boolean read;

    public static final Type serverDataTypeToken = new TypeToken<ServerMessage<ThreadUpdateData>>() {}.getType();
}
