/*
 * Adapter for API 12 and later that turns bitmap size logging into a no-op.
 */
package com.drabelia.android.util;

import android.annotation.TargetApi;
import android.graphics.Bitmap;

@TargetApi(12)
public class Api12Adapter extends Api11Adapter {

    @Override
    public void logBitmapSize(String tag, String message, Bitmap bitmap) {
    }
}
