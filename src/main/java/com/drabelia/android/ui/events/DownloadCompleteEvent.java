/*
 * A ProgressEvent whose progress always reads 100 and whose toString returns fixed completion
 * text.
 */
package com.drabelia.android.ui.events;

public class DownloadCompleteEvent extends ProgressEvent {
    private int progress = 100;

    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public String toString() {
        return "Download complete";
    }

}
