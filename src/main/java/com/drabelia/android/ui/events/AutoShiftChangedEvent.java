/*
 * A data-less marker event; only its type carries meaning to whoever receives it.
 */
package com.drabelia.android.ui.events;

public class AutoShiftChangedEvent {

  public AutoShiftChangedEvent() {
    // Do nothing
  }

}
