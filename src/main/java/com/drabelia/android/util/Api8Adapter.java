/*
 * Baseline ApiAdapter for the oldest supported platform level: version-dependent features are
 * either no-ops or older equivalents, and the adapters for newer API levels override them one by
 * one. It assumes both a menu key and a geocoder are present.
 */
package com.drabelia.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.drabelia.android.ConditionalLog;

import java.io.File;

public class Api8Adapter implements ApiAdapter {

    @Override
    public File getPhotoStorageLocation() {
        // The public pictures directory plus a "drabeLia" subfolder. The folder is not created
        // here.
        return new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "drabeLia");
    }

    @Override
    public void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackgroundDrawable(drawable);
    }

    @Override
    public void logBitmapSize(String tag, String message, Bitmap bitmap) {
        // Only logs the message with a note that the size is unavailable.
        ConditionalLog.i(tag, message + ": Unable to log bitmap size");
    }

    @Override
    public void setTrafficStatsTag(int tag) {
    }

    @Override
    public void invalidateOptionsMenu(Activity activity) {
    }

    @Override
    public void setAlpha(View view, float alpha) {

    }

    @Override
    public void smoothScrollToPositionFromTop(ListView listView, int position, int offset) {
        // Jumps to the position without animation, keeping the same offset from the top.
        listView.setSelectionFromTop(position, offset);
    }

    @Override
    public void clearTrafficStatsTag() {

    }

    @Override
    public void startActivityWithAnimations(Activity activity, Intent intent, int enterAnim, int exitAnim) {
        activity.startActivity(intent);
        // overridePendingTransition must come right after startActivity to apply to that
        // transition.
        activity.overridePendingTransition(enterAnim, exitAnim);
    }

    @Override
    public boolean hasMenuKey(Context context) {
        return true;
    }

    @Override
    public boolean isGeocoderPresent() {
        return true;
    }
}
