/*
 * Gson model for a message thread reference, pairing the thread id with the id of its job.
 */
package com.drabelia.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class MessageThreadHeader {

    @Expose
    @SerializedName("id")
    public String id;

    @Expose
    @SerializedName("job_id")
    public Long  jobId;


    /**
     * Captures List<MessageThreadHeader> through an anonymous TypeToken subclass, so Gson can
     * deserialize a whole list even though generic types are erased at runtime.
     */
    public static Type messageThreadHeaders = new TypeToken<List<MessageThreadHeader>>() {}.getType();


}
