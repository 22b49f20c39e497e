/*
 * Keeps one partial wake lock per tag with a use count, so nested acquire and release calls on the
 * same tag keep the CPU awake until the last release. The counts and locks live in static maps
 * shared by every instance, and both methods lock on the count map so each check and update runs
 * as one step.
 */
package com.drabelia.android.util;

import android.content.Context;
import android.os.PowerManager;
import android.view.View;

import com.drabelia.android.App;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Wakelocks {

    private final PowerManager pm;
    private static ConcurrentMap<String, Integer> wakelockCounts = new ConcurrentHashMap<String, Integer>();
    private static ConcurrentMap<String, PowerManager.WakeLock> wakelocks = new ConcurrentHashMap<String, PowerManager.WakeLock>();

    public Wakelocks(Context ctx) {
        pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    }

    public void acquire(String tag) {
        synchronized (wakelockCounts) {
            if(wakelockCounts.containsKey(tag)) {
                wakelockCounts.put(tag, wakelockCounts.get(tag) + 1);
            }
            else {
                // Only the first acquire of a tag creates and holds the system lock; later
                // acquires just raise the count.
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
                wl.acquire();
                wakelockCounts.put(tag, 1);
                wakelocks.put(tag, wl);
            }
        }
    }

    public void release(String tag) {
        synchronized (wakelockCounts) {
            if(wakelockCounts.containsKey(tag)) {
                wakelockCounts.put(tag, wakelockCounts.get(tag) - 1);
                // Two acquires then one release leaves the count at 1 and the lock still held; a
                // release for an unknown tag does nothing.
                if(wakelockCounts.get(tag) == 0) {
                    wakelockCounts.remove(tag);
                    PowerManager.WakeLock wl = wakelocks.remove(tag);
                    if(wl != null && wl.isHeld()) {
                        wl.release();
                    }
                }
            }
        }
    }

    public static void applyOnViewIfNeeded(View view) {
        boolean preventSleep = App.prefs().getPreventSleepEnabled();
        if(preventSleep) {
            view.setKeepScreenOn(true);
        }
        else {
            view.setKeepScreenOn(false);
        }
    }
}
