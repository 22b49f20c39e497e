/*
 * Lets a scroll view inside a LinearLayout take only the height its content needs when that is
 * less than its weighted share. It returns to the weighted share once the content outgrows it.
 * onMeasure compares the child's unconstrained height with the height the parent grants, then
 * swaps between a fixed height with weight 0 and the original weight.
 */
package com.drabelia.android.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class ShrinkingScrollView extends ScrollView {

	/**
	 * -1 marks that the weight from the layout has not been captured yet; the first onMeasure
	 * stores it.
	 */
	private float original_weight = -1f;
	
	public ShrinkingScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	public ShrinkingScrollView(Context context) {
		super(context);
		
	}

	public ShrinkingScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// The cast requires a LinearLayout parent; any other layout params throw
		// ClassCastException here.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)getLayoutParams();
		float current_weight = lp.weight;

		// preserve the original weight
		if(this.original_weight == -1f)
			this.original_weight = lp.weight;

		if (this.getChildCount() > 0 && this.getVisibility() != View.GONE) {

			//remeasure to full height
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

			//compare desired height with actual full height
			int desiredHeight = this.getChildAt(0).getMeasuredHeight();
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int actualHeight = this.getMeasuredHeight();

			// If the granted height (say 500 px) covers the 300 px content, the height is fixed at
			// 300 and the weight dropped. If the content later grows to 600 px past that fixed
			// 300, the original weight returns with height 0.
			if (actualHeight >= desiredHeight) {
				if (current_weight != 0f) {
					//set full control by layout_height
					lp.weight = 0f;
					lp.height = desiredHeight;
					this.setLayoutParams(lp);

					// The new params only apply on a later layout pass, so requestLayout is posted
					// rather than called while measuring.
					post(new Runnable(){
						public void run(){
							requestLayout();
						}
					});
				}

				this.setMeasuredDimension(this.getMeasuredWidth(), desiredHeight);
			} else {
				if (current_weight == 0f) {
					//restore original weight
					lp.weight = this.original_weight;
					lp.height = 0;
					this.setLayoutParams(lp);

					post(new Runnable(){
						public void run(){
							requestLayout();
						}
					});
				}
				//else: do nothing
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
