package com.drabelia.android.ui.animation;

import android.animation.IntEvaluator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Animates a view's height: each evaluated value is set as the view's layout height.
 */
public class HeightEvaluator extends IntEvaluator {
    private final View view;

    public HeightEvaluator(View view) {
        this.view = view;
    }

    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        int height = super.evaluate(fraction, startValue, endValue);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
        return height;
    }
}
