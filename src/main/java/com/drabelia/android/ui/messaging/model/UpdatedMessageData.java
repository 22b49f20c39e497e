/*
 * Gson payload for a message change: the message id, its reader map and update time, plus the
 * ServerMessage envelope type token.
 */
package com.drabelia.android.ui.messaging.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;

public class UpdatedMessageData {
    @Expose
    @SerializedName("id")
    public String id;

    /**
     * These field names keep the JSON's snake_case form, unlike the camelCase fields of
     * ReceivedMessageData.
     */
    @Expose
    @SerializedName("read_by_users")
    public HashMap<Long, String> read_by_users;

    @Expose
    @SerializedName("updated_at")
    public Date updated_at;


    public static final Type serverDataTypeToken = new TypeToken<ServerMessage<UpdatedMessageData>>() {}.getType();

}
