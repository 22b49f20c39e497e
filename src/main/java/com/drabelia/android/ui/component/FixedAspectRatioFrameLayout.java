/*
 * Sizes the frame to the largest box of the set width-to-height ratio that fits the space it is
 * measured in. Each setter calls requestLayout, so the next onMeasure applies the new ratio. Both
 * parts start at 1, which gives a square.
 */
package com.drabelia.android.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that keeps the aspect ratio width:height, as large as it fits in the space given.
 */
public class FixedAspectRatioFrameLayout extends FrameLayout {
    private int aspectRatioWidth = 1;
    private int aspectRatioHeight = 1;

    public FixedAspectRatioFrameLayout(Context context) {
        super(context);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatioWidth(int aspectRatioWidth) {
        this.aspectRatioWidth = aspectRatioWidth;
        requestLayout();
    }

    public void setAspectRatioHeight(int aspectRatioHeight) {
        this.aspectRatioHeight = aspectRatioHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The ratios are compared by cross-multiplying, so no fractions are needed. For example, a
        // ratio of 4:3 in 300x200 gives 900 > 800, so the width becomes 200*4/3 = 266 by integer
        // division. A zero height skips this branch and lets the width decide.
        if (width * aspectRatioHeight > height * aspectRatioWidth && height > 0) {
            width = height * aspectRatioWidth / aspectRatioHeight;
        } else {
            height = width * aspectRatioHeight / aspectRatioWidth;
        }
        // Both sizes are passed as EXACTLY, so the frame takes them as its own measured size and
        // its children are measured within that box.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
