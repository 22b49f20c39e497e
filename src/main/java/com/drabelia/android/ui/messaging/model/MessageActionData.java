/*
 * Gson model for a message record that maps snake_case JSON keys onto public fields. Only @Expose
 * fields take part when Gson is set to require that annotation. Reader and receiver ids are kept
 * here as lists of strings.
 */
package com.drabelia.android.ui.messaging.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;

public class MessageActionData {
    @Expose
    @SerializedName("id")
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

    /**
     * Ids are strings in this model, unlike the Long-keyed readByUsers map in ReceivedMessageData.
     */
    @Expose
    @SerializedName("read_by_user_ids")
    public ArrayList<String> readByUserIds;

    @Expose
    @SerializedName("received_by_user_ids")
    public ArrayList<String> receivedByUserIds;

    @Expose
    @SerializedName("created_at")
    public Date createdAt;

    @Expose
    @SerializedName("updated_at")
    public Date updatedAt;

    public void insertRaw() {
    }
}
