/*
 * Gson payload naming only the id of a destroyed thread, with a type token for its ServerMessage
 * envelope.
 */
package com.drabelia.android.ui.messaging.model;

import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class ThreadDestroyData {
    @Expose
    public String id;

    public static final Type serverDataTypeToken = new TypeToken<ServerMessage<ThreadDestroyData>>() {}.getType();
}
