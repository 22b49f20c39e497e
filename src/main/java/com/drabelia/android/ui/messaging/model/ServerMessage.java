/*
 * Generic envelope that pairs an action name and a model name with a typed data payload.
 */
package com.drabelia.android.ui.messaging.model;

import com.google.gson.annotations.Expose;

public class ServerMessage<T> {
    @Expose
    public String action;

    @Expose
    public T data;

    @Expose
    public String model;
}
