/*
 * Interpolates an integer as IntEvaluator does and applies it as padding on every side whose bit
 * is set in side, keeping the current padding on the rest.
 */
package com.drabelia.android.ui.animation;

import android.animation.IntEvaluator;
import android.view.View;

public class PaddingEvaluator extends IntEvaluator {
    /**
     * Sides are bit flags and can be combined, e.g. SIDE_LEFT | SIDE_RIGHT = 3 animates left and
     * right padding together.
     */
    public static final int SIDE_RIGHT = 1;
    public static final int SIDE_LEFT = 2;
    public static final int SIDE_TOP = 4;
    public static final int SIDE_BOTTOM = 8;
    private int side;
    private View v;

    public PaddingEvaluator(View v, int side){
        this.v = v;
        this.side = side;
    }

    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        int w = super.evaluate(fraction, startValue, endValue);
        // Each side tests only its own bit, so a side of 0 leaves all padding as it was but still
        // returns the interpolated value.
        v.setPadding(
                (side & SIDE_LEFT) == SIDE_LEFT ? w : v.getPaddingLeft(),
                (side & SIDE_TOP) == SIDE_TOP ? w : v.getPaddingTop(),
                (side & SIDE_RIGHT) == SIDE_RIGHT ? w : v.getPaddingRight(),
                (side & SIDE_BOTTOM) == SIDE_BOTTOM ? w : v.getPaddingBottom());
        return w;
    }
}
