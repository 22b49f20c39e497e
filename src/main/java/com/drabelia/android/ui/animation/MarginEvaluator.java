/*
 * Interpolates an integer as IntEvaluator does and, on every evaluation, writes the result into a
 * view's top or bottom margin, so a ValueAnimator using it resizes that margin frame by frame.
 */
package com.drabelia.android.ui.animation;

import android.animation.IntEvaluator;
import android.view.View;
import android.view.ViewGroup;

public class MarginEvaluator extends IntEvaluator {
    public static final int SIDE_BOTTOM = 2;
    public static final int SIDE_TOP = 1;
    private int side;
    private View v;

    public MarginEvaluator(View v, int side){
        this.v = v;
        this.side = side;
    }

    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        int w = super.evaluate(fraction, startValue, endValue);
        // The view's layout params must be MarginLayoutParams or this cast throws on the first
        // frame.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
        // Any side other than SIDE_TOP, not only SIDE_BOTTOM, writes the bottom margin; the other
        // three margins are copied back unchanged.
        if (this.side == SIDE_TOP) {
            params.setMargins(params.leftMargin, w, params.rightMargin, params.bottomMargin);
        } else {
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, w);
        }
        v.setLayoutParams(params);
        return w;
    }
}
