/*
 * Draws a flat horizontal progress bar: the left share of the width, progress divided by
 * maxProgress, is filled in one color and the rest in a background color. Both paints are created
 * lazily on the first draw, and the color setters keep the stored colors and any existing paints
 * in step.
 */
package com.drabelia.android.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SimpleProgressBar extends View {
    public static final String TAG = "vwork.SimpleProgressBar";
    private Paint backgroundPaint;
    private Paint filledPaint;
    private int progress = 0;
    private int maxProgress = 100;
    private int backgroundColor = 0xFF939393;
    private int filledColor = 0xFF60C9F1;

    public SimpleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleProgressBar(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // If either paint is missing, both are recreated, which also replaces a paint set through
        // the paint setters.
        if (filledPaint == null || backgroundPaint == null)
            setupPaint();

        int pb_width = this.getWidth();
        int pb_height = this.getHeight();

        // Float division gives the filled width; for example, progress 25 of 100 on a 400 pixel
        // bar fills 100 pixels.
        float progress_width = ((float) progress / (float) maxProgress) * pb_width;

        canvas.drawRect(0, 0, progress_width, pb_height, filledPaint);
        canvas.drawRect(progress_width, 0, pb_width, pb_height, backgroundPaint);
    }

    private void setupPaint() {
        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAntiAlias(true);

        filledPaint = new Paint();
        filledPaint.setColor(filledColor);
        filledPaint.setAntiAlias(true);
    }

    public int getFilledColor() {
        return filledColor;
    }

    public void setFilledColor(int filledColor) {
        this.filledColor = filledColor;
        if (filledPaint != null)
            filledPaint.setColor(filledColor);
        this.invalidate();
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        if (backgroundPaint != null)
            backgroundPaint.setColor(backgroundColor);
        this.invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // postInvalidate lets progress be set from a thread other than the UI thread.
        this.postInvalidate();
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        this.invalidate();
    }

    public Paint getBackgroundPaint() {
        return backgroundPaint;
    }

    /**
     * The given paint is drawn as is until setupPaint replaces it; setBackgroundColor still
     * changes its color.
     */
    public void setBackgroundPaint(Paint backgroundPaint) {
        this.backgroundPaint = backgroundPaint;
        this.invalidate();
    }

    public Paint getFilledPaint() {
        return filledPaint;
    }

    public void setFilledPaint(Paint filledPaint) {
        this.filledPaint = filledPaint;
        this.invalidate();
    }
}
