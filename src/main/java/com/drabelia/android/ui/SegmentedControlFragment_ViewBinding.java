/*
 * Assigns and clears the segmentedControl view of a SegmentedControlFragment. The constructor
 * looks up R.id.segmented_control in the given root view and stores it, and unbind resets the
 * field to null.
 */
package com.drabelia.android.ui;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class SegmentedControlFragment_ViewBinding implements Unbinder {
	private SegmentedControlFragment target;

	@UiThread
	public SegmentedControlFragment_ViewBinding(SegmentedControlFragment target,
																			View source) {
		this.target = target;

		// findRequiredViewAsType throws if the view is absent or not a LinearLayout, and names the
		// field in its message.
		target.segmentedControl = Utils.findRequiredViewAsType(source,
				R.id.segmented_control, "field 'segmentedControl'",
				LinearLayout.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		SegmentedControlFragment target = this.target;
		// unbind may succeed once; a second call finds target null and throws.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.segmentedControl = null;
	}
}
