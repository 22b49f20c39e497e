/*
 * Posts sync progress events to the app's event bus and keeps the most recent one in a single
 * static field. Both the instance sender and the static sender write that field, and getLastEvent
 * returns it, or null before any send.
 */
package com.drabelia.android.sync;

import com.drabelia.android.App;
import com.drabelia.android.service.SyncService2;
import com.drabelia.android.ui.events.SyncProgressEvent;

/**
 * Helper class for sending progress events to the UI.
 * 
 */
public class SyncEvents {

  private static SyncProgressEvent lastEvent;
  
  public void send(int percentComplete, String message, boolean status) {
    lastEvent = new SyncProgressEvent(percentComplete, message, status);
    App.bus().post(lastEvent);
  }
  
  public static void sendProgress(SyncService2.SyncType type, int percentComplete, String message, boolean status){
    lastEvent = new SyncProgressEvent(type,percentComplete,message,status);
    App.bus().post(lastEvent);
  }

  public static SyncProgressEvent getLastEvent() {
    return lastEvent;
  }

}
