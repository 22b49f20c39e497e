/*
 * Holds sign-in details marked for Gson: email, password, server, SSL flag and a user_credentials
 * string.
 */
package com.drabelia.android.model;

import com.google.gson.annotations.Expose;

public class LoginData {

    @Expose
    public String email;

    @Expose
    public String password;

    @Expose
    public String server;

    @Expose
    public Boolean ssl;

    @Expose
    public String user_credentials;

}
