/*
 * Chooses and caches the ApiAdapter that matches the running Android version.
 */
package com.drabelia.android.util;

import android.os.Build;

public class ApiAdapterFactory {

    private static ApiAdapter apiAdapter = null;

    public static ApiAdapter getApiAdapter() {

        // Chosen on the first call and reused afterwards. Checks run from newest to oldest, so SDK
        // 15 fails the Jelly Bean (16) test, passes the Ice Cream Sandwich (14) test and gets
        // Api14Adapter.
        if (apiAdapter == null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                apiAdapter = new Api16Adapter();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                apiAdapter = new Api14Adapter();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                apiAdapter = new Api12Adapter();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                apiAdapter = new Api11Adapter();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                apiAdapter = new Api9Adapter();
            } else {
                apiAdapter = new Api8Adapter();
            }
        }

        return apiAdapter;
    }


}
