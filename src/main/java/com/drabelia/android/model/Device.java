package com.drabelia.android.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.drabelia.android.Installation;

/**
 * This installation's push registration, sent wrapped as "device" to PUT devices/{installation_id}.
 * A null token unregisters the device.
 */
public class Device {

    @Expose
    public String installation_id;

    /**
     * The FCM registration token.
     */
    @Expose
    public String token;

    public Device(String token, Context context) {
        this.token = token;
        this.installation_id = Installation.id(context);
    }
}
