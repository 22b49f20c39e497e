/*
 * A ProgressEvent carrying a caller-supplied percentage, stored as given without clamping;
 * toString formats it, so 42 gives "Progress: 42%".
 */
package com.drabelia.android.ui.events;

public class DownloadProgressEvent extends ProgressEvent {

    private int progress;

    @Override
    public int getProgress() {
        return this.progress;
    }

    public DownloadProgressEvent(int progress) {
        this.progress = progress;
    }

    @Override
    public String toString() {
        return "Progress: " + getProgress() + "%";
    }
}
