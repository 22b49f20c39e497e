/*
 * Broadcast receiver that declares the periodic update alarm action name; its onReceive does
 * nothing with incoming broadcasts.
 */
package com.drabelia.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

	public static String PERIODIC_UPDATE_ALARM =
			"ccom.drabelia.android.intent.action.PERIODIC_UPDATE_ALARM";

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
