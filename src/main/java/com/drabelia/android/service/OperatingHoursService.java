/*
 * Runs a one-shot check that starts or stops position tracking and then re-arms itself with an
 * alarm. Each start creates the service, takes a partial wake lock and runs stopStartServiceTask
 * on a new thread. The task enqueues PositionTrackerService work only when the current time falls
 * within operating hours and the shift flag is set, and otherwise stops that service. It then asks
 * OperatingHoursHelper for the next event and schedules an RTC_WAKEUP alarm whose PendingIntent
 * starts this service again. The task ends with stopSelf, so onDestroy releases the wake lock
 * taken in onCreate.
 */
package com.drabelia.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.drabelia.android.ConditionalLog;
import com.drabelia.android.util.OperatingHoursHelper;
import com.drabelia.android.util.PrefsHelper;

import java.util.Calendar;

/**
 * stops and starts the position service, periodically, based on the current time and shift state
 */
public class OperatingHoursService extends Service {

    private static final String LOG_TAG = "OperatingHoursService";

    /**
     * Held from onCreate until onDestroy so the CPU keeps running while the background task
     * finishes and reaches stopSelf; a partial lock lets the screen stay off.
     */
    private PowerManager.WakeLock wakeLock;


    @Override
    public void onCreate() {
        super.onCreate();
        ConditionalLog.i(LOG_TAG, "~~~~ Operating Hours service started");
        PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OperatingHoursService");
        wakeLock.acquire();

        // move to a background thread
        new Thread(null, stopStartServiceTask, "OperatingHoursServiceThread").start();
    }

    @Override
    public void onDestroy() {
        ConditionalLog.i(LOG_TAG, "~~~~ Operating Hours service done");
        wakeLock.release();
        super.onDestroy();
    }

    private void startPositionTrackingService() {
        PositionTrackerService.enqueueWork(this, new Intent(getApplicationContext(), PositionTrackerService.class));
    }

    private void stopPositionTrackingService() {
        Intent intent = new Intent(getApplicationContext(), PositionTrackerService.class);
        stopService(intent);
    }

    /**
     * Both conditions must hold for tracking: inside operating hours with the shift flag false,
     * for example, still stops tracking.
     */
    private Runnable stopStartServiceTask = new Runnable() {

        @Override
        public void run() {
            PrefsHelper prefs = new PrefsHelper(OperatingHoursService.this);
            boolean onShift = OperatingHoursHelper.isDuringOperatingHours(Calendar.getInstance(), prefs) && prefs.isOnShift();

            if (onShift) {
                ConditionalLog.i(LOG_TAG, "Starting position tracking");
                startPositionTrackingService();
            } else {
                ConditionalLog.i(LOG_TAG, "Stopping position tracking");
                stopPositionTrackingService();
            }

            // schedule the next wake up, if there is one
            OperatingHoursHelper.NextEvent event = OperatingHoursHelper.calculateNextEvent(Calendar.getInstance(), prefs);

            // A null event schedules no further wake-up, so the cycle stops until
            // scheduleOperatingHoursServiceWakeUp is called from elsewhere.
            if (event != null) {
                scheduleOperatingHoursServiceWakeUp(OperatingHoursService.this, event.at);
            }

            // Stopping here triggers onDestroy, which releases the wake lock; the next run comes
            // only from the alarm.
            stopSelf();
        }

    };

    public static void scheduleOperatingHoursServiceWakeUp(Context context, Calendar atCal) {
        ConditionalLog.i(LOG_TAG, "Scheduling op service wake up for: " + atCal.getTime().toString());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context.getApplicationContext(), OperatingHoursService.class);
        // Request code 0 and this same explicit intent are also used in
        // cancelOperatingHoursServiceWakeUp, so both build a matching PendingIntent; setting again
        // replaces any earlier alarm for it.
        PendingIntent pendingIntent = PendingIntent.getService(context.getApplicationContext(), 0, intent, 0);

        alarmManager.set(AlarmManager.RTC_WAKEUP, atCal.getTimeInMillis(), pendingIntent);
    }


    public static void cancelOperatingHoursServiceWakeUp(Context context) {
        ConditionalLog.i(LOG_TAG, "Cancelling op service wakeup");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context.getApplicationContext(), OperatingHoursService.class);
        // Must match the PendingIntent built when scheduling, otherwise cancel finds no alarm to
        // remove.
        PendingIntent pendingIntent = PendingIntent.getService(context.getApplicationContext(), 0, intent, 0);

        alarmManager.cancel(pendingIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding returns nothing.
        return null;
    }

}
