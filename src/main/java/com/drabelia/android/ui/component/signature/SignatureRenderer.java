/*
 * Turns a signature stored as JSON into a bitmap. Gson rebuilds a SignatureData, the target size
 * is capped in width, and each stroke Path is drawn with the blue, round-capped paint from
 * getSignaturePaint. That paint builder is public, so callers can draw with the same stroke style.
 */
package com.drabelia.android.ui.component.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.google.gson.GsonBuilder;

public class SignatureRenderer {
    private static final int MAX_WIDTH = 640;
    public static Paint getSignaturePaint(Context context) {
        Paint strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setARGB(255, 33, 143, 214);
        // renderBitmap passes null, so bitmaps always get a 4-pixel stroke with no density
        // scaling.
        if (context == null) {
            strokePaint.setStrokeWidth(4);
        } else {
            // Scales by screen density, so a density of 2.0 gives an 8-pixel stroke.
            final float scale = context.getResources().getDisplayMetrics().density;
            strokePaint.setStrokeWidth(scale * 4);
        }
        return strokePaint;
    }

    public static Bitmap renderBitmap(String signatureDataJson, int width, int height) {
        SignatureData signatureData = new GsonBuilder().create().fromJson(signatureDataJson, SignatureData.class);
        // Both sides use the same factor, keeping the aspect ratio: 1280x400 gives factor 0.5 and
        // a 640x200 bitmap.
        if (width > MAX_WIDTH) {
            float widthScaleFactor = MAX_WIDTH / (1.0f * width);
            width = (int) (width * widthScaleFactor);
            height = (int) (height * widthScaleFactor);
        }

        // A fresh bitmap starts fully transparent, so only the strokes are visible.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas bitmapCanvas = new Canvas(bitmap);
        Paint strokePaint = SignatureRenderer.getSignaturePaint(null);

        // Points are scaled to the capped size, so the drawing fills the smaller bitmap.
        for (Path path : signatureData.getPaths(width, height)) {
            bitmapCanvas.drawPath(path, strokePaint);
        }
        return bitmap;
    }
}
