/*
 * FlowLayout whose setPressed ignores every call, so the pressed state never changes through it
 * and the layout's pressed-state drawables do not appear when a touch would otherwise highlight
 * it.
 */
package com.drabelia.android.ui.component;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import com.wefika.flowlayout.FlowLayout;

public class UnpressableFlowLayout extends FlowLayout {
    public UnpressableFlowLayout(Context context) {
        super(context);
    }

    public UnpressableFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public UnpressableFlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setPressed(boolean pressed) { /* do nothing*/ }
}
