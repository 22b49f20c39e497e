/*
 * Registers the device's FCM token with the server. When no registration id is stored, it starts
 * `FcmRegistrationService` instead; otherwise it builds a `Device` from the stored id and PUTs it
 * under the device's installation id, wrapped as "device".
 */
package com.drabelia.android.sync;

import android.content.Context;
import android.content.Intent;

import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.model.Device;
import com.drabelia.android.model.wrapper.JsonWrapper;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.service.FcmRegistrationService;

import java.sql.SQLException;

public class RegistrationSender extends BaseSender {

    public RegistrationSender(Context c, SyncEvents events) {
        super(c, events);
    }

    @Override
    public void send(float min, float max) throws SQLException {
        String token = getPrefs().getFCMRegistrationId();
        // Only the empty string triggers registration. A null id fails `equals` and goes to the
        // else branch.
        if ("".equals(token)) {
            Intent i = new Intent(getContext(), FcmRegistrationService.class);
            getContext().startService(i);
        } else {
            Device device = new Device(token, App.get().getApplicationContext());

            // Guards the PUT against a null or empty token on the built `Device`, which only logs.
            if(device.token != null && device.token.length() > 0) {
                VworkServiceInstance.get().putDevice(
                        device.installation_id, JsonWrapper.wrap("device", device), getPrefs().getAccessToken());
            } else {
                ConditionalLog.i(TAG, "FCM token null or empty");
            }
        }
    }
}
