package com.drabelia.android.ui.events;

/**
 * Immutable; a null flag given to the constructor is read as on shift.
 */
public class ShiftChangeNotification {
    private final boolean on_shift;

    public ShiftChangeNotification(final Boolean on_shift) {
      // Convert Boolean into a JAVA boolean to avoid NPEs. If on_shift was null, then we assume
      // true (the user is on shift).
      this.on_shift = on_shift == null ? true : on_shift;
    }

    public boolean isOnShift() {
        return on_shift;
    }
}
