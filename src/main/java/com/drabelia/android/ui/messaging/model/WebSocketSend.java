/*
 * Builds an outgoing socket request from an action, a module and a map of string data, then
 * serializes it with the shared Gson instance.
 */
package com.drabelia.android.ui.messaging.model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.drabelia.android.GsonInstance;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WebSocketSend {
    @Expose
    public String module;

    @Expose
    public String action;

    @Expose
    public Map<String, String> data;

    /**
     * Takes action first and module second; data starts as an empty map for callers to fill before
     * toJson.
     */
    public WebSocketSend(String action, String module) {
        this.data = new HashMap<>();
        this.action = action;
        this.module = module;
    }

    public String toJson() {
        Gson g = GsonInstance.getInstance();
        // Serializes this object and embeds the resulting JSON as the message value inside a fixed
        // outer object.
        return String.format(Locale.US, "{\"id\":14,\"message\":%s,\"raw\":false}", g.toJson(this));
    }
}
