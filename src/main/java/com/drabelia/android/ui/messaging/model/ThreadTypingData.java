/*
 * Gson payload of a typing notice: the thread id and the typing user, plus the envelope type token
 * used for parsing.
 */
package com.drabelia.android.ui.messaging.model;

import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class ThreadTypingData {

    /**
     * Thread id; MessagingThreadTypingEvent copies it into its threadId field.
     */
    @Expose
    public String id;

    @Expose
    public MessagingUser user;

    public static final Type serverDataTypeToken = new TypeToken<ServerMessage<ThreadTypingData>>() {}.getType();
}
