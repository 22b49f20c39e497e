/*
 * Draws a filled circle coloured by AvatarColor from the first name, with that name's first letter
 * upper-cased in white at its centre. setNames stores the names and requests a redraw; drawing
 * reads only the first entry.
 */
package com.drabelia.android.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.drabelia.android.ui.messaging.AvatarColor;

public class AvatarView extends View {

    private String[] names;
    private Paint textPaint = new Paint();
    private Paint background = new Paint();
    private Rect textBounds = new Rect();

    public AvatarView(Context context) {
        super(context);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setNames(String...names) {
        this.names = names;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn, not even the circle, until names holds at least one entry.
        if (this.names == null || this.names.length == 0) {
            return;
        }

        background.setColor(AvatarColor.forName(this.names[0]));
        background.setAntiAlias(true);
        // An empty first name still gets the coloured circle, just with no letter.
        String text = this.names[0].isEmpty() ? ""
                : String.valueOf(this.names[0].toUpperCase().charAt(0));

        float width = (float) canvas.getWidth();
        float height = (float) canvas.getHeight();

        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Letter size and circle radius both follow the height: a 100 px tall canvas gives 70 px
        // text and a 50 px radius.
        textPaint.setTextSize(canvas.getHeight() * 0.7f);

        canvas.drawCircle(canvas.getWidth() / 2.0f, canvas.getHeight() / 2.0f,
                canvas.getHeight() / 2.0f, background);

        float midpointFromLeft = 0 + width / 2;
        float midpointFromTop = 0 + height / 2;

        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        int textHeight = textBounds.bottom - textBounds.top;

        // drawText puts the baseline at y, so adding half the glyph bounds height shifts the
        // letter down to sit roughly centred; the integer division drops an odd pixel.
        canvas.drawText(text, midpointFromLeft, midpointFromTop + (textHeight / 2),
                textPaint);

    }
}
