/*
 * Captures a handwritten signature from touch input and redraws it from stored data. Each finger
 * stroke is drawn into an android Path kept in pathList, and its points are also appended to a
 * SignatureData object as fractions of the view's width and height. That object is what gets
 * serialized to JSON and saved through SavedState, and onDraw turns it back into Paths whenever
 * pathList has been dropped. Touch starts and stops are announced through LocalBroadcastManager.
 * Signer name, signing time and skip details travel alongside the strokes, and the flags isEdited
 * and erased tell callers whether the content changed.
 */
package com.drabelia.android.ui.component;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drabelia.android.ConditionalLog;
import com.drabelia.android.GsonInstance;
import com.drabelia.android.ui.component.signature.SignatureData;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SignOnGlassView extends View {
    private static final String TAG = "SignOnGlassView";
    /**
     * Minimum movement in pixels, on either axis, before a move event adds a point; smaller
     * jitters are skipped but still count as movement.
     */
    private static final float TOUCH_TOLERANCE = 4;
    /**
     * Screen density factor, used to convert lineWeight from dp to pixels.
     */
    private final float dpScale;
    /**
     * Counts move events since the last ACTION_DOWN, so that every tenth one can trigger a full
     * redraw; it is also logged when the stroke ends.
     */
    private int touchEventCount = 0;
    private SignatureData signatureData;
    private Date signedAt;
    private String signedBy;
    private Long skippedByUserId;
    private Date skippedAt;
    private Paint mPaint;
    /**
     * Stroke currently being drawn; it is set on ACTION_DOWN and cleared by touch_up.
     */
    private Path mCurrentPath;
    private List<Path> pathList;
    /**
     * Last accepted touch point in pixels, used as the quadratic control point for the next
     * segment.
     */
    private float mX, mY;
    private boolean isEdited = false;
    /**
     * Stroke width in dp; the paint gets lineWeight times dpScale pixels.
     */
    private float lineWeight = 4;
    private boolean erased = false;
    private boolean readOnly;
    /**
     * View size captured at stroke start; every point of that stroke is divided by these values.
     */
    private int width;
    private int height;
    /**
     * Whether any move event arrived since ACTION_DOWN; this decides how touch_up finishes the
     * stroke.
     */
    private boolean hasMoved;

    public SignOnGlassView(Context context) {
        super(context);
        dpScale = getResources().getDisplayMetrics().density;
        init();
    }

    public SignOnGlassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dpScale = getResources().getDisplayMetrics().density;
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // Converts the dp weight to pixels, for example 4 dp at density 2.0 gives an 8 pixel
        // stroke.
        mPaint.setStrokeWidth(lineWeight * dpScale);
        mPaint.setARGB(255, 33, 143, 214);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Stores the stroke data and flags so they survive configuration changes; pathList is not
        // part of the state, and onDraw builds Paths from the stored data whenever pathList is
        // null.
        SavedState ss = new SavedState(superState);
        ss.pathDate = this.signatureData;
        ss.isEdited = this.isEdited;
        ss.isErased = this.erased;
        ss.isReadOnly = this.readOnly;
        ss.lineWeight = this.lineWeight;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Any other state type is passed to the superclass unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        this.signatureData = ss.pathDate;
        this.isEdited = ss.isEdited;
        this.erased = ss.isErased;
        this.readOnly = ss.isReadOnly;
        this.lineWeight=ss.lineWeight;
        // The restored lineWeight must be pushed into the paint, otherwise strokes would keep the
        // width set in init.
        if (getPaint() != null)
            getPaint().setStrokeWidth(lineWeight * dpScale);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Dropping the Paths makes onDraw rebuild them from the stored points at the new size.
        this.pathList = null;
    }

    /**
     * Copies the current signer name and time into the data before serializing, creating empty
     * data first if nothing has been drawn, so JSON is produced even for a blank view.
     */
    public String getJsonData() {
        if (this.signatureData == null)
            this.signatureData = new SignatureData();

        this.signatureData.setSignedBy(signedBy);
        this.signatureData.setSignedAt(signedAt);

        return GsonInstance.getSignatureInstance().toJson(signatureData);
    }

    /**
     * Replaces the strokes with the parsed JSON and drops pathList so that onDraw rebuilds it;
     * when parsing yields null, the signer and skip fields keep their previous values.
     */
    public void setJsonData(String jsonData) {
        this.signatureData = GsonInstance.getSignatureInstance().fromJson(jsonData, SignatureData.class);
        this.pathList=null;
        if (this.signatureData != null) {
            this.signedAt = signatureData.getSignedAt();
            this.signedBy = signatureData.getSignedBy();
            this.skippedByUserId = signatureData.getSkippedByUserId();
            this.skippedAt = signatureData.getSkippedAt();
        }
        this.invalidate();
    }

    /**
     * Clears the strokes and the signer name and time, and marks the view as edited and erased;
     * the skip fields are left as they are.
     */
    public void erase() {
        this.signatureData = null;
        this.signedAt = null;
        this.signedBy = null;
        this.pathList = null;
        this.isEdited = true;
        this.erased = true;
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A transparent fill leaves whatever is behind the view visible.
        canvas.drawColor(Color.TRANSPARENT);

        // Nothing has been drawn or loaded yet, so there is nothing to paint.
        if (pathList == null && signatureData == null)
            return;

        if (pathList == null && signatureData != null)
        {
            // Paths are rebuilt from the stored fractional points using the current size.
            this.pathList=signatureData.getPaths(getWidth(),getHeight());
        }
        for (Path path : pathList) {
            canvas.drawPath(path, mPaint);
        }
    }

    /**
     * Begins a stroke by opening a new point list in the data and a matching Path, then records
     * the first point normalized; for example, x 150 in a 300 pixel wide view is stored as 0.5.
     */
    private void touch_start(float x, float y) {
        if (pathList == null)
            pathList = new LinkedList<>();

        if (signatureData == null)
            signatureData = new SignatureData();

        // Width and height are read once per stroke, so all points of the stroke share the same
        // divisor.
        this.width = getWidth();
        this.height = getHeight();

        signatureData.addPath();
        mCurrentPath = new Path();
        pathList.add(mCurrentPath);
        mCurrentPath.moveTo(x, y);
        signatureData.addPointToCurrentPath(x / width,
                y / height);
        hasMoved = false;
        mX = x;
        mY = y;
        touchEventCount = 0;
        isEdited = true;
    }

    /**
     * Extends the stroke with a quadratic curve whose control point is the previous point and
     * whose end is the midpoint to the new one; mX 10 and x 20 end the segment at 15.
     */
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        hasMoved = true;
        // Only moves of at least TOUCH_TOLERANCE on one axis update the path, the data and the
        // last point.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mCurrentPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);

            signatureData.addPointToCurrentPath(x / width, y / height);

            // Redraws only the area around the segment, padded by 20 pixels plus the move
            // distance: mX 10, x 20 and dx 10 give a left edge of -20 and a right edge of 50.
            invalidate(
                    (int) (Math.min(mX, x) - 20 - dx),
                    (int) (Math.min(mY, y) - 20 - dy),
                    (int) (Math.max(mX, x) + 20 + dx),
                    (int) (Math.max(mY, y) + 20 + dy)
            );
            mX = x;
            mY = y;
        }
        // A full redraw happens every tenth move event, counted whether or not the move was
        // accepted.
        if (++touchEventCount % 10 == 0) {
            invalidate();
        }
    }

    private void touch_up() {
        // A tap without movement gets a tiny segment so that it is drawn as a dot
        if (hasMoved) {
            // Draws straight to the last accepted point, since after quadTo the Path stops at a
            // midpoint short of it.
            mCurrentPath.lineTo(mX, mY);
        } else {
            mCurrentPath.lineTo(mX + 0.1F, mY + 0.1F);
            // The dot's extra point is also stored in the data, so it reappears when paths are
            // rebuilt.
            signatureData.addPointToCurrentPath((mX + 0.1F) / width,
                    (mY + 0.1F) / height);
        }
        mCurrentPath = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In read-only mode touches go to the default View handling and nothing is drawn.
        if (isReadOnly()) {
            return super.onTouchEvent(event);
        }

        // Any touch on an editable view clears the erased flag, even before anything is drawn.
        this.erased = false;
        float x = event.getX();
        float y = event.getY();

        // Actions of further fingers match none of these cases and are ignored.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                invalidate();
                // Listeners registered for sign-on-glass-touch-event receive touch-start in the
                // event extra.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("sign-on-glass-touch-event").putExtra("event", "touch-start"));
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                break;
            // Sends touch-stop but leaves the current stroke open. Only ACTION_UP or ACTION_CANCEL
            // ends it.
            case MotionEvent.ACTION_BUTTON_RELEASE:
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("sign-on-glass-touch-event").putExtra("event", "touch-stop"));
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                touch_up();
                ConditionalLog.i(TAG, "Eventcount: " + touchEventCount);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("sign-on-glass-touch-event").putExtra("event", "touch-stop"));
                invalidate();
                break;
        }

        // Returning true keeps the view receiving the rest of the gesture.
        return true;
    }

    public Paint getPaint() {
        return this.mPaint;
    }

    public void setPaint(Paint value) {
        this.mPaint = value;
    }

    public boolean isEdited() {
        return this.isEdited;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public Date getSignedAt() {
        return signedAt;
    }

    public void setSignedAt(Date signedAt) {
        this.signedAt = signedAt;
    }

    public String getSignedBy() {
        return signedBy;
    }

    public void setSignedBy(String v) {
        // StringUtils.equals compares null-safely, so only a real change of name marks the view
        // edited and clears erased.
        if (!StringUtils.equals(signedBy, v)) {
            this.isEdited = true;
            erased = false;
        }
        signedBy = v;
    }

    /**
     * Changes the width of every stroke, since a single paint draws all paths.
     */
    public void setLineWeight(float lineWeight) {
        this.lineWeight = lineWeight;

        if (getPaint() != null)
            getPaint().setStrokeWidth(this.lineWeight * dpScale);

        invalidate();
    }

    public boolean isErased() {
        return erased;
    }

    /**
     * Signed status rests only on signedAt, not on whether any strokes exist.
     */
    public boolean isSigned() {
        return signedAt != null;
    }

    public boolean isSkipped() {
        return skippedAt != null;
    }

    /**
     * Parcelable state holding the signature data and flags; the order of fields written in
     * writeToParcel must match the read order in the Parcel constructor.
     */
    static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        SignatureData pathDate;
        boolean isEdited;
        public boolean isReadOnly;
        public boolean isErased;
        public float lineWeight;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // The class loader lets the parcel rebuild the SignatureData object.
            this.pathDate = in.readParcelable(this.getClass().getClassLoader());
            // Booleans travel as ints, with 1 for true.
            this.isEdited = in.readInt() == 1;
            this.isReadOnly = in.readInt() == 1;
            this.isErased = in.readInt() == 1;
            this.lineWeight = in.readFloat();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeParcelable(pathDate, 0);
            out.writeInt(this.isEdited ? 1 : 0);
            out.writeInt(this.isReadOnly ? 1 : 0);
            out.writeInt(this.isErased ? 1 : 0);
            out.writeFloat(this.lineWeight);
        }
    }

}
