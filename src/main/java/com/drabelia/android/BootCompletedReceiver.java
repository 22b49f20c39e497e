/*
 * Starts the position tracking service when it receives a broadcast, but only if the start-on-boot
 * preference is on and an access token is stored. In each other case it logs the reason as a
 * warning instead.
 */
package com.drabelia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drabelia.android.service.ServiceManager;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (App.prefs().isStartOnBootEnabled()) {
            if (App.prefs().getAccessToken() != null)
            {
                ConditionalLog.w("vwork.OnBoot", "Starting tracking and sync service...");
                ServiceManager.startPositionTrackingService(context);
            }
            else
            {
                ConditionalLog.w("vwork.OnBoot", "Not starting tracking and sync service, user is logged out.");
            }
        } else {
            ConditionalLog.w("vwork.OnBoot", "Not starting tracking and sync (disabled by user preference)");
        }
    }
}
