/*
 * Gson model for a thread-creation payload. It maps snake_case keys to the thread id, job,
 * audience flags, creator, summary, last reply and participants. serverDataTypeToken lets Gson
 * parse the whole ServerMessage envelope with its data typed as this class.
 */
package com.drabelia.android.ui.messaging.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;

public class ThreadCreateData {
    @Expose
    @SerializedName("id")
    public String id;

    @Expose
    @SerializedName("job_id")
    public Long jobId;

    /**
     * Primitive booleans stay false when the key is missing from the JSON.
     */
    @Expose
    @SerializedName("all_dispatchers")
    public boolean allDispatchers;

    @Expose
    @SerializedName("all_workers")
    public boolean allWorkers;

    @Expose
    @SerializedName("created_by_user_id")
    public Long createdByUserId;

    @Expose
    @SerializedName("summary")
    public String summary;

    @Expose
    @SerializedName("last_reply_user_id")
    public Long lastReplyUserId;

    @Expose
    @SerializedName("last_reply_user_name")
    public String lastReplyUserName;

    /**
     * Maps each user id to a string value; Gson converts the JSON object's string keys into Long.
     */
    @Expose
    @SerializedName("users")
    public HashMap<Long, String> users;

    @Expose
    @SerializedName("last_reply_at")
    public Date lastReplyAt;

    @Expose
    @SerializedName("created_at")
    public Date createdAt;

    @Expose
    @SerializedName("updated_at")
    public Date updatedAt;


    public static final Type serverDataTypeToken = new TypeToken<ServerMessage<ThreadCreateData>>() {
    }.getType();

}
