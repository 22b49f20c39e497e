/*
 * Turns the user's shift on automatically when a scheduled alarm fires. setAlarm arms a wakeup
 * alarm at the given time that broadcasts to this receiver. onReceive then marks the user on
 * shift, stamps the change time, clears the stored auto-on time, posts an AutoShiftChangedEvent
 * and shows a notification. setAlarm and cancelAlarm build the same PendingIntent, so at most one
 * auto-shift alarm is pending at a time.
 */
package com.drabelia.android.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.drabelia.android.App;
import com.drabelia.android.ui.events.AutoShiftChangedEvent;

import java.util.Calendar;
import java.util.Date;

public class AutoShiftOnReceiver extends BroadcastReceiver
{
  /**
   * Shared by setAlarm and cancelAlarm. The PendingIntents must match in request code and intent
   * for cancel to find the scheduled alarm.
   */
  private static final int REQUEST_CODE_AUTO_SHIFT_RECEIVER = 4758;

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // only process auto shift on if the user is still logged in and not on shift yet
    if (!App.prefs().isOnShift() && App.prefs().getAccessToken() != null)
    {
      App.prefs().setOnShift(true);
      App.prefs().setShiftModificationTime(new Date());
      App.prefs().setAutoShiftOnTime(null);

      App.bus().post(new AutoShiftChangedEvent());

      Notifier.notifyShiftChange(context, true);
    }
  }

  public static void setAlarm(Context context, Calendar auto_shift_on_time)
  {
    cancelAlarm(context);

    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    Intent alarmIntent = new Intent(context, AutoShiftOnReceiver.class);

    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_AUTO_SHIFT_RECEIVER, alarmIntent, 0);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    {
      // From KitKat on, a plain set may be batched and delivered late, so setExact keeps the shift
      // change on time.
      alarmManager.setExact(AlarmManager.RTC_WAKEUP, auto_shift_on_time.getTimeInMillis(), pendingIntent);
    }
    else
    {
      alarmManager.set(AlarmManager.RTC_WAKEUP, auto_shift_on_time.getTimeInMillis(), pendingIntent);
    }
  }

  public static void cancelAlarm(Context context)
  {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    Intent alarmIntent = new Intent(context, AutoShiftOnReceiver.class);

    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_AUTO_SHIFT_RECEIVER, alarmIntent, 0);
    alarmManager.cancel(pendingIntent);
  }
}
