/*
 * Adapter for API 11 and later: calls the platform's options-menu invalidation, view alpha and
 * smooth list scrolling directly, and reports no hardware menu key; other behaviour comes from
 * Api9Adapter.
 */
package com.drabelia.android.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

@TargetApi(11)
public class Api11Adapter extends Api9Adapter {

    @Override
    public void invalidateOptionsMenu(Activity activity) {
        activity.invalidateOptionsMenu();
    }

    @Override
    public void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    @Override
    public void smoothScrollToPositionFromTop(ListView listView, int position, int offset) {
        listView.smoothScrollToPositionFromTop(position, offset);
    }

    @Override
    public boolean hasMenuKey(Context context) {
        return false;
    }
}
