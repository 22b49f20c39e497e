/*
 * Immutable event carrying one boolean flag, fixed at construction and read back through
 * isCorrect.
 */
package com.drabelia.android.ui.events;

public class DeviceClockEvent {

  private final boolean correct;

  public DeviceClockEvent(boolean correct) {
    this.correct = correct;
  }

  public boolean isCorrect() {
    return correct;
  }
}
