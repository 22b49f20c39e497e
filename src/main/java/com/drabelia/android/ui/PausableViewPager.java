/*
 * A ViewPager whose swiping can be switched off. While paused it neither intercepts nor handles
 * touches, so dragging does not change pages, yet child views still get their events.
 */
package com.drabelia.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class PausableViewPager extends ViewPager {

  private boolean paused = false;

  public PausableViewPager(Context context) {
    super(context);
  }

  public PausableViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent e) {
    if (paused) {
      return false;
    } else {
      return super.onInterceptTouchEvent(e);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent e) {
    if (paused) {
      // Returning false also tells the parent this view did not consume the gesture.
      return false;
    } else {
      return super.onTouchEvent(e);
    }
  }

  public void setPaused(Boolean paused) {
    this.paused = paused;
  }

  public boolean getPaused() {
    return paused;
  }
}
