/*
 * Connects the map activity's offline layer button. The constructor finds it, stores it in
 * offlineLayerButton and routes its clicks to onOfflineLayerButtonClicked; unbind undoes both and
 * may run only once.
 */
package com.drabelia.android.ui.jobcreator;

import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class SelectCustomerMapActivity_ViewBinding implements Unbinder {
	private SelectCustomerMapActivity target;
	
	private View view7f0a03f9;
	
	@UiThread
	public SelectCustomerMapActivity_ViewBinding(SelectCustomerMapActivity target) {
		// Searches the whole window from its decor view, so the content view must be set before
		// binding.
		this(target, target.getWindow().getDecorView());
	}
	
	@UiThread
	public SelectCustomerMapActivity_ViewBinding(final SelectCustomerMapActivity target,
												 View source) {
		this.target = target;
		
		View view;
		// Throws, naming the field and method, if the layout lacks this id.
		view = Utils.findRequiredView(source, R.id.toggle_offline_layer_button,
									  "field 'offlineLayerButton' and method 'onOfflineLayerButtonClicked'");
		target.offlineLayerButton = Utils.castView(view, R.id.toggle_offline_layer_button,
												   "field 'offlineLayerButton'",
												   ImageButton.class);
		view7f0a03f9 = view;
		// Rapid repeated clicks are filtered out before they reach the handler.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onOfflineLayerButtonClicked();
			}
		});
	}
	
	@Override
	@CallSuper
	public void unbind() {
		SelectCustomerMapActivity target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;
		
		target.offlineLayerButton = null;
		
		view7f0a03f9.setOnClickListener(null);
		view7f0a03f9 = null;
	}
}
