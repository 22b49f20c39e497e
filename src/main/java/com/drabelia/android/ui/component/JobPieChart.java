/*
 * Draws a round job-progress badge whose look onDraw picks from the step counts and the canceled
 * flag: a canceled disc, an empty outlined circle, a filled completed disc with a check bitmap, or
 * a partly filled pie wedge. Colors, counts and flags are plain fields read only at draw time, so
 * callers set them and then need the view to redraw. The empty, pie and completed paths also paint
 * small "N" and "U" badges in the top-right corner. The empty path adds a "?" overlay while the
 * job is unconfirmed.
 */
package com.drabelia.android.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.drabelia.android.R;

public class JobPieChart extends View {

    int completedColor = 0xFF727272;
	int pieBackgroundColor = 0x00ffffff;
	/**
	 * Resource colors are read in field initializers, which run after the View superclass
	 * constructor and before each constructor body, so getResources() already has a context here.
	 */
	int pieForegroundColor = getResources().getColor(R.color.job_in_progress_background);
	int pieBorderColor = getResources().getColor(R.color.job_in_progress);
	int emptyPieBorderColor = getResources().getColor(R.color.job_new);
	int emptyPieFillColor = getResources().getColor(R.color.job_new_background_light);
	int newJobIndicatorBackgroundColor = getResources().getColor(R.color.job_new);
	int updatedJobIndicatorBackgroundColor = getResources().getColor(R.color.job_pending);
	int unconfirmedQuestionMarkColor = getResources().getColor(R.color.job_new);
	int canceledBorderColor = getResources().getColor(R.color.ios_penis_pink);
	int canceledColor = getResources().getColor(R.color.ios_penis_pink_background);

	/**
	 * One pie step is 360 / stepsTotal degrees; with the default of 12, each completed step adds
	 * 30 degrees.
	 */
	int stepsTotal = 12;
	int stepsCompleted = 0;
	/**
	 * seen starts as true, so the "N" badge stays hidden until setSeen(false) is called.
	 */
	boolean seen = true;
	private boolean updated = false;
	boolean confirmed = false;
    boolean canceled = false;
	private Typeface typeface;

	// This is 1dp
	final float dpScale;
	/**
	 * Stroke width of the outlined circles, one density-independent pixel (2 px at density 2.0).
	 * It is also used to inset the radius and the arc bounds.
	 */
	final float borderThickness;

	
	/**
	 * Each constructor assigns dpScale and borderThickness itself because both are final and must
	 * be set on every construction path.
	 */
	public JobPieChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		dpScale = context.getResources().getDisplayMetrics().density;
		borderThickness =  1 * dpScale;
	}
    
    public JobPieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		dpScale = context.getResources().getDisplayMetrics().density;
		borderThickness =  1 * dpScale;
	}
    
    public JobPieChart(Context context) {
		super(context);
		dpScale = context.getResources().getDisplayMetrics().density;
		borderThickness =  1 * dpScale;
	}

	public boolean isUpdated() {
		return updated;
	}

	public void setUpdated(boolean value) {
		this.updated = value;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Canceled wins over every progress state. Otherwise exactly zero steps gives the empty
		// circle and exactly stepsTotal gives the completed disc. Any other count, including one
		// above stepsTotal, goes to drawPie.
		if (isCanceled()) {
			drawCanceledCircle(canvas);
		} else if(stepsCompleted == 0) {
			drawEmptyCircle(canvas);
		} else if(stepsCompleted == stepsTotal) {
			drawCompletedCircle(canvas);
		} else {
			drawPie(canvas);
		}
	}
	
	private void drawNewJobIndicator(Canvas canvas){
		
		// If seen, don't show new job indicator
		if(seen){
			return;
		}
		

		// The badge is a 10dp circle set 1dp in from the top and right edges: at dpScale 2 this
		// gives r = 10, cx = width - 12 and cy = 12.
		float d = 10 * dpScale;
		
		float top = dpScale + 0E0f;
		float right = getWidth() - dpScale;
		
		float r = d/2;
		float cx = right - r;
		float cy = top + r;
		
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStrokeWidth(0);
		p.setColor(newJobIndicatorBackgroundColor);
		p.setStyle(Paint.Style.FILL);
		canvas.drawCircle(cx, cy, r, p);
		String initial = "N";
		p.setTextAlign(Paint.Align.CENTER);
		p.setTextSize(7 * dpScale);
		p.setColor(0xffffffff);
		p.setTypeface(getTypeface());
		// The baseline sits 1.3 font descents below the circle center so the letter looks
		// vertically centered in the badge.
		canvas.drawText(initial, cx, cy + p.descent() * 1.3f, p);
	}
	
	private void drawUpdatedJobIndicator(Canvas canvas){
		
		// If not updated, don't show updated job indicator
		if(!updated){
			return;
		}
		

		float d = 10 * dpScale;
		
		float top = dpScale + 0E0f;
		float right = getWidth() - dpScale;
		
		float r = d/2;
		float cx = right - r;
		float cy = top + r;
		
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStrokeWidth(0);
		p.setColor(updatedJobIndicatorBackgroundColor);
		p.setStyle(Paint.Style.FILL);
		canvas.drawCircle(cx, cy, r, p);
		String initial = "U";
		p.setTextAlign(Paint.Align.CENTER);
		p.setTextSize(7 * dpScale);
		p.setColor(0xffffffff);
		p.setTypeface(getTypeface());
		canvas.drawText(initial, cx, cy + p.descent() * 1.3f, p);
	}

	private void drawEmptyCircle(Canvas canvas){
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStrokeWidth(borderThickness);
		p.setAntiAlias(true);
		// Get canvas dimensions
		int width = getWidth();
		int height = getHeight();

		float centerX = width / 2f;
		float centerY = height / 2f;
		// The radius comes from the width alone and is pulled in by a full border width, so the
		// stroke centered on the circle edge stays inside the view.
		float radius = centerX - borderThickness;
		
		
		//// Draw background
		// fill circle colour
		p.setStyle(Paint.Style.FILL);
		p.setColor(emptyPieFillColor);
		// fill full circle
		canvas.drawCircle(centerX, centerY, radius, p);
		// draw border
		p.setStyle(Paint.Style.STROKE);
		p.setColor(emptyPieBorderColor);
		canvas.drawCircle(centerX, centerY, radius, p);
		
		// Overlays are drawn after the border so they sit on top of it; the order of the two
		// corner badges decides which one is visible.
		drawUnconfirmedIcon(canvas);

		drawCanceledIcon(canvas);

		drawNewJobIndicator(canvas);

		drawUpdatedJobIndicator(canvas);
	}

	private void drawUnconfirmedIcon(Canvas canvas) {
		if(confirmed){
			return;
		}
		// Get canvas dimensions
		int width = getWidth();
		int height = getHeight();
		//This icon is a ?

		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStrokeWidth(0);
		p.setColor(newJobIndicatorBackgroundColor);
		p.setStyle(Paint.Style.FILL);
		String initial = "?";

		p.setTextAlign(Paint.Align.CENTER);
		// The glyph is 60% of the view height, and its baseline is lowered 1.5 descents below the
		// middle so it looks centered.
		p.setTextSize(height * 0.6f);
		p.setColor(unconfirmedQuestionMarkColor);
		p.setTypeface(getTypeface());
		canvas.drawText(initial, width / 2f, height / 2f + p.descent() * 1.5f, p);
	}

	private void drawCanceledIcon(Canvas canvas) {
		// Draws only while canceled, with the same size and baseline rules as the question mark.
		if(!canceled){
			return;
		}
		// Get canvas dimensions
		int width = getWidth();
		int height = getHeight();
		//This icon is a !

		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStrokeWidth(0);
		p.setColor(canceledColor);
		p.setStyle(Paint.Style.FILL);
		String initial = "!";

		p.setTextAlign(Paint.Align.CENTER);
		p.setTextSize(height * 0.6f);
		p.setColor(canceledBorderColor);
		p.setTypeface(getTypeface());
		canvas.drawText(initial, width / 2f, height / 2f + p.descent() * 1.5f, p);
	}

	private void drawPie(Canvas canvas) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setAntiAlias(true);
		// pieBackgroundColor defaults to fully transparent, so by default only the border and the
		// wedge show.
		p.setColor(pieBackgroundColor);

		// Get canvas dimensions
		int width = getWidth();
		int height = getHeight();

		float centerX = width / 2f;
		float centerY = height / 2f;
		float radius = centerX - borderThickness;
		
		// Float division keeps the step angle exact: 5 of 12 steps gives 360 / 12 * 5 = 150
		// degrees.
		float sweepAngle =  360f / stepsTotal * stepsCompleted;
		
		//// Draw background
		// fill circle colour
		p.setStyle(Paint.Style.FILL);
		p.setColor(pieBackgroundColor);
		// fill full circle
		canvas.drawCircle(centerX, centerY, radius, p);
		// draw border
		p.setStrokeWidth(borderThickness);
		p.setStyle(Paint.Style.STROKE);
		p.setColor(pieBorderColor);
		canvas.drawCircle(centerX, centerY, radius, p);
		
		//// Now draw the foreground pie wedge
		// Fill part of the circle
		p.setColor(pieForegroundColor);
		p.setStyle(Paint.Style.FILL);
		
		// Arc bounds within which we will draw the pie wedge and border
		float left = 0E0f+ borderThickness / 2;
		float top = 0E0f + borderThickness / 2;
		float right = width - borderThickness / 2;
		float bottom = height - borderThickness / 2;
		RectF arcBounds = new RectF(left, top, right, bottom);
		
		Path path = new Path();
		// The path goes from the center up to the top point, then along the arc clockwise from 270
		// degrees (twelve o'clock) by sweepAngle, and close() returns it to the center. For
		// example, 3 of 12 steps fills twelve to three o'clock.
		path.moveTo(centerX, centerY);
		path.lineTo(centerX, 0E0f + borderThickness / 2);
		path.arcTo(arcBounds,270, sweepAngle);
		path.close();
		
		canvas.drawPath(path, p);

		drawNewJobIndicator(canvas);

		drawUpdatedJobIndicator(canvas);
	}

    private void drawCanceledCircle(Canvas canvas) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStrokeWidth(1);
		p.setStyle(Paint.Style.FILL);
		p.setAntiAlias(true);
		p.setColor(canceledColor);
		
		// Get canvas dimensions
		int width = getWidth();
		int height = getHeight();
		
		float cx = width / 2f;
		float cy = height / 2f;
		// Full radius with no border inset, since this disc has no stroke.
		float radius = cx;
		
		canvas.drawCircle(cx, cy, radius, p);

        // The drawable is cast to BitmapDrawable, so the resource must resolve to a bitmap. Its
        // pixel size is centered with integer math: a 48 px wide view and a 24 px icon give left =
        // 12.
        BitmapDrawable closeIcon = (BitmapDrawable) ContextCompat.getDrawable(getContext(), R.drawable.ic_exclaim_white_24dp);
        Bitmap iconBitmap = closeIcon.getBitmap();
        int top = (height - iconBitmap.getHeight()) / 2;
        int left = (width - iconBitmap.getWidth()) / 2;
        canvas.drawBitmap(closeIcon.getBitmap(), left, top, null);
	}

	private void drawCompletedCircle(Canvas canvas){
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStrokeWidth(1);
		p.setStyle(Paint.Style.FILL);
		p.setAntiAlias(true);
		p.setColor(completedColor);
		
		// Get canvas dimensions
		int width = getWidth();
		int height = getHeight();
		
		float cx = width / 2f;
		float cy = height / 2f;
		float radius = cx;
		
		canvas.drawCircle(cx, cy, radius, p);

        BitmapDrawable checkIcon = (BitmapDrawable) ContextCompat.getDrawable(getContext(), R.drawable.ic_done_white_24dp);
        Bitmap iconBitmap = checkIcon.getBitmap();
        int top = (height - iconBitmap.getHeight()) / 2;
        int left = (width - iconBitmap.getWidth()) / 2;
        canvas.drawBitmap(checkIcon.getBitmap(), left, top, null);

		drawNewJobIndicator(canvas);

		drawUpdatedJobIndicator(canvas);
	}

	/**
	 * Built once and cached in the field. API 16 and later get the light sans-serif family; older
	 * releases get the default normal face.
	 */
	public Typeface getTypeface(){
		if (typeface == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
			} else {
				typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
			}
		}

		return typeface;
	}

	public int getCanceledColor() {
		return canceledColor;
	}

	/**
	 * This and the other setters only store the value and never call invalidate(), so a redraw has
	 * to be requested separately.
	 */
	public void setCanceledColor(int canceledColor) {
		this.canceledColor = canceledColor;
	}

	public int getCompletedColor() {
		return completedColor;
	}

	public void setCompletedColor(int completedColor) {
		this.completedColor = completedColor;
	}

	public int getPieBackgroundColor() {
		return pieBackgroundColor;
	}

	public void setPieBackgroundColor(int pieBackgroundColor) {
		this.pieBackgroundColor = pieBackgroundColor;
	}

	public int getPieForegroundColor() {
		return pieForegroundColor;
	}

	public void setPieForegroundColor(int pieForegroundColor) {
		this.pieForegroundColor = pieForegroundColor;
	}

	public int getEmptyPieBorderColor() {
		return emptyPieBorderColor;
	}

	public void setEmptyPieBorderColor(int emptyPieBorderColor) {
		this.emptyPieBorderColor = emptyPieBorderColor;
	}

	public int getStepsTotal() {
		return stepsTotal;
	}

	public void setStepsTotal(int stepsTotal) {
		this.stepsTotal = stepsTotal;
	}

	public int getStepsCompleted() {
		return stepsCompleted;
	}

	public void setStepsCompleted(int stepsCompleted) {
		this.stepsCompleted = stepsCompleted;
	}

	public boolean isSeen() {
		return seen;
	}

	public void setSeen(boolean seen) {
		this.seen = seen;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public boolean isCanceled() {
		return canceled;
	}

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}
}
