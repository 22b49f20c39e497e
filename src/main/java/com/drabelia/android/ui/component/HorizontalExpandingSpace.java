/*
 * Keeps the width the parent offers but collapses to zero height unless the height spec is
 * EXACTLY.
 */
package com.drabelia.android.ui.component;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class HorizontalExpandingSpace extends View {

	private Paint paint;

	public HorizontalExpandingSpace(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public HorizontalExpandingSpace(Context context) {
		super(context);
	}

	@Override
	public void onMeasure(int wSpec, int hSpec) {
		super.onMeasure(wSpec, hSpec);
		// With AT_MOST or UNSPECIFIED, as wrap_content gives, the height becomes 0; an exact
		// height is kept.
		switch (MeasureSpec.getMode(hSpec)) {
		case MeasureSpec.EXACTLY:
			break;
		case MeasureSpec.AT_MOST:
		case MeasureSpec.UNSPECIFIED:
		default:
			setMeasuredDimension(getMeasuredWidth(), 0);
			break;
		}

	}

}
