/*
 * Sets a view's background to the drawable that a theme attribute resolves to in the given
 * context.
 */
package com.drabelia.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;

import androidx.annotation.AttrRes;

public class ViewUtil {
    public static void setBackgroundAttr(View view, Context context, @AttrRes int... resIds) {
        final TypedArray ta = context.obtainStyledAttributes(resIds);
        // Only the first attribute is read; if it doesn't resolve, the id is 0, which clears the
        // background.
        view.setBackgroundResource(ta.getResourceId(0, 0));
        ta.recycle();
    }
}
