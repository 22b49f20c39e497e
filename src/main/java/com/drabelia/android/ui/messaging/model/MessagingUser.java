/*
 * Serializable id-and-name pair for a user, nested inside typing payloads.
 */
package com.drabelia.android.ui.messaging.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class MessagingUser implements Serializable {
    @Expose
    public Long id;

    @Expose
    public String name;
}
