/*
 * Adapter for API 14 and later that tags the current thread's network traffic through TrafficStats
 * and asks ViewConfiguration whether the device has a permanent menu key.
 */
package com.drabelia.android.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.TrafficStats;
import android.view.ViewConfiguration;

@TargetApi(14)
public class Api14Adapter extends Api12Adapter {

    @Override
    public void setTrafficStatsTag(int tag) {
        TrafficStats.setThreadStatsTag(tag);
    }

    @Override
    public void clearTrafficStatsTag() {
        TrafficStats.clearThreadStatsTag();
    }

    @Override
    public boolean hasMenuKey(Context context) {
        return ViewConfiguration.get(context).hasPermanentMenuKey();
    }
}
