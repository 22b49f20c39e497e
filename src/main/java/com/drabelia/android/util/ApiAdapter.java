/*
 * Interface for platform calls whose availability depends on the Android version, so callers use
 * one set of methods while the implementation from ApiAdapterFactory picks the right call or a
 * fallback. Methods cover views, lists, menus, traffic tagging, activity transitions, photo
 * storage and geocoder checks.
 */
package com.drabelia.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;

import java.io.File;

public interface ApiAdapter {

    public File getPhotoStorageLocation();

    public void setBackgroundDrawable(View view, Drawable drawable);

    public void logBitmapSize(String tag, String message, Bitmap bitmap);

    public void setTrafficStatsTag(int tag);

    public void clearTrafficStatsTag();

    public void invalidateOptionsMenu(Activity activity);

    public void setAlpha(View view, float alpha);

    public void smoothScrollToPositionFromTop(ListView listView, int position, int offset);

    public void startActivityWithAnimations(Activity activity, Intent intent, int enterAnim,
                                            int exitAnim);

    public boolean hasMenuKey(Context context);

    public boolean isGeocoderPresent();

}
