package com.drabelia.android.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.zxing.ResultPoint;
import com.drabelia.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawn over the camera preview: it darkens everything outside the framing rectangle, draws the
 * rectangle with a blinking laser line across its middle, and shows the points the decoder
 * reported as possible barcode features. BarcodeScanner decodes only what lies inside
 * getFramingRect().
 */
public final class ViewfinderView extends View {

    private static final int[] SCANNER_ALPHA = {0, 64, 128, 192, 255, 192, 128, 64};
    private static final long ANIMATION_DELAY = 80L;
    private static final int CURRENT_POINT_OPACITY = 0xA0;
    private static final int MAX_RESULT_POINTS = 20;
    private static final int POINT_SIZE = 6;

    private static final int MIN_FRAME_SIZE = 240;
    private static final int MAX_FRAME_WIDTH = 1200;
    private static final int MAX_FRAME_HEIGHT = 675;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int maskColor = 0x60000000;
    private final int frameColor;
    private final int laserColor;
    private final int resultPointColor;
    private int scannerAlpha;
    private Rect framingRect;
    private List<ResultPoint> possibleResultPoints = new ArrayList<>(5);
    private List<ResultPoint> lastPossibleResultPoints;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        frameColor = ContextCompat.getColor(context, R.color.white);
        laserColor = ContextCompat.getColor(context, R.color.red_500);
        resultPointColor = ContextCompat.getColor(context, R.color.colorAccent);
    }

    /**
     * The rectangle, in this view's coordinates, in which barcodes are looked for: centred, 5/8 of
     * the view in each direction within 240 and 1200 x 675 pixels. Null until the view has a size.
     */
    public synchronized Rect getFramingRect() {
        if (framingRect == null) {
            int width = getWidth();
            int height = getHeight();
            if (width == 0 || height == 0) {
                return null;
            }
            int frameWidth = findDesiredDimensionInRange(width, MAX_FRAME_WIDTH);
            int frameHeight = findDesiredDimensionInRange(height, MAX_FRAME_HEIGHT);
            int left = (width - frameWidth) / 2;
            int top = (height - frameHeight) / 2;
            framingRect = new Rect(left, top, left + frameWidth, top + frameHeight);
        }
        return framingRect;
    }

    private static int findDesiredDimensionInRange(int size, int max) {
        int dim = 5 * size / 8;
        if (dim < MIN_FRAME_SIZE) {
            return Math.min(MIN_FRAME_SIZE, size);
        }
        return Math.min(dim, max);
    }

    @Override
    protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        framingRect = null;
    }

    /**
     * Adds a point, in this view's coordinates, found while decoding. May be called from the
     * decoding thread.
     */
    public void addPossibleResultPoint(ResultPoint point) {
        synchronized (this) {
            possibleResultPoints.add(point);
            int size = possibleResultPoints.size();
            if (size > MAX_RESULT_POINTS) {
                // trim it
                possibleResultPoints.subList(0, size - MAX_RESULT_POINTS / 2).clear();
            }
        }
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        Rect frame = getFramingRect();
        if (frame == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();

        // Darken the outside of the framing rect
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(maskColor);
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        // The frame, two pixels wide
        paint.setColor(frameColor);
        canvas.drawRect(frame.left, frame.top, frame.right + 1, frame.top + 2, paint);
        canvas.drawRect(frame.left, frame.top + 2, frame.left + 2, frame.bottom - 1, paint);
        canvas.drawRect(frame.right - 1, frame.top, frame.right + 1, frame.bottom - 1, paint);
        canvas.drawRect(frame.left, frame.bottom - 1, frame.right + 1, frame.bottom + 1, paint);

        // The laser line through the middle, fading in and out
        paint.setColor(laserColor);
        paint.setAlpha(SCANNER_ALPHA[scannerAlpha]);
        scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.length;
        int middle = frame.height() / 2 + frame.top;
        canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, paint);

        // New points in full size, the previous round's points smaller and fainter
        List<ResultPoint> currentPossible;
        List<ResultPoint> currentLast;
        synchronized (this) {
            currentPossible = possibleResultPoints;
            currentLast = lastPossibleResultPoints;
            if (currentPossible.isEmpty()) {
                lastPossibleResultPoints = null;
            } else {
                possibleResultPoints = new ArrayList<>(5);
                lastPossibleResultPoints = currentPossible;
            }
        }
        paint.setColor(resultPointColor);
        if (!currentPossible.isEmpty()) {
            paint.setAlpha(CURRENT_POINT_OPACITY);
            for (ResultPoint point : currentPossible) {
                canvas.drawCircle(point.getX(), point.getY(), POINT_SIZE, paint);
            }
        }
        if (currentLast != null) {
            paint.setAlpha(CURRENT_POINT_OPACITY / 2);
            for (ResultPoint point : currentLast) {
                canvas.drawCircle(point.getX(), point.getY(), POINT_SIZE / 2.0f, paint);
            }
        }

        // Only the frame area is redrawn for the animation
        postInvalidateDelayed(ANIMATION_DELAY,
                frame.left - POINT_SIZE,
                frame.top - POINT_SIZE,
                frame.right + POINT_SIZE,
                frame.bottom + POINT_SIZE);
    }
}
