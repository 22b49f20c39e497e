/*
 * Base type for events that report an integer progress value through getProgress.
 */
package com.drabelia.android.ui.events;

public abstract class ProgressEvent {

    public abstract int getProgress();

    @Override
    public String toString() {
        return "I'm a progress event!";
    }


}
