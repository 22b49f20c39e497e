/*
 * A ProgressEvent whose progress always reads 0 and whose toString returns fixed start text.
 */
package com.drabelia.android.ui.events;

public class DownloadStartedEvent extends ProgressEvent {

    private int progress = 0;

    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public String toString() {
        return "Download started";
    }



}
