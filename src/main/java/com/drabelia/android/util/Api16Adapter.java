/*
 * Adapter for API 16 and later that sets view backgrounds with View.setBackground and starts
 * activities with custom enter and exit animations passed as an ActivityOptions bundle.
 */
package com.drabelia.android.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

@TargetApi(16)
public class Api16Adapter extends Api14Adapter {

    public Api16Adapter() {
    }

    /**
     * Makes the same call as the Api11Adapter version it overrides.
     */
    @Override
    public void invalidateOptionsMenu(Activity activity) {
        activity.invalidateOptionsMenu();
    }

    @Override
    public void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    @Override
    public void startActivityWithAnimations(Activity activity, Intent intent, int enterAnim, int exitAnim) {
        // The animation resources travel with the start request, so no separate transition
        // override is needed.
        Bundle bundle = ActivityOptions.makeCustomAnimation(activity, enterAnim, exitAnim).toBundle();
        activity.startActivity(intent, bundle);
    }
}
