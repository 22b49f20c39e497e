/*
 * Connects the template dialog's views. The constructor finds the search box, list, empty view,
 * its progress bar and text, stores them in the fragment's fields, and routes the cancel and reset
 * buttons to cancelClicked and resetSearchClicked. unbind clears the fields and detaches both
 * listeners.
 */
package com.drabelia.android.ui.jobcreator;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.drabelia.android.R;

public class SelectTemplateDialogFragment_ViewBinding implements Unbinder {
	private SelectTemplateDialogFragment target;
	
	/**
	 * Kept only so unbind can detach the cancel button's listener, as the fragment has no field
	 * for it; the next field does the same for the reset button.
	 */
	private View view7f0a0372;
	private View view7f0a033f;
	
	/**
	 * Takes the root explicitly because a fragment's views live under the view it inflated, and
	 * ButterKnife.bind(this, root) supplies that root.
	 */
	@UiThread
	public SelectTemplateDialogFragment_ViewBinding(final SelectTemplateDialogFragment target,
													View source) {
		this.target = target;
		
		View view;
		// Each lookup throws, naming the field, if the id is missing or the view has another type,
		// so layout changes fail at bind time.
		target.filterTextView = Utils.findRequiredViewAsType(source, R.id.template_search_dialog,
															 "field 'filterTextView'",
															 TextView.class);
		target.list = Utils.findRequiredViewAsType(source, R.id.select_template_list,
												   "field 'list'", ListView.class);
		target.empty = Utils.findRequiredViewAsType(source, R.id.select_template_empty_view,
													"field 'empty'", ViewGroup.class);
		target.progress = Utils.findRequiredViewAsType(source,
													   R.id.select_template_empty_view_progress,
													   "field 'progress'",
													   ProgressBar.class);
		target.text = Utils.findRequiredViewAsType(source, R.id.select_template_empty_view_text,
												   "field 'text'", TextView.class);
		view = Utils.findRequiredView(source, R.id.select_template_cancel,
									  "method 'cancelClicked'");
		view7f0a0372 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.cancelClicked();
			}
		});
		view = Utils.findRequiredView(source, R.id.reset_template_search,
									  "method 'resetSearchClicked'");
		view7f0a033f = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.resetSearchClicked();
			}
		});
	}
	
	@Override
	@CallSuper
	public void unbind() {
		SelectTemplateDialogFragment target = this.target;
		// A second unbind throws here because target was already cleared.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;
		
		target.filterTextView = null;
		target.list = null;
		target.empty = null;
		target.progress = null;
		target.text = null;
		
		view7f0a0372.setOnClickListener(null);
		view7f0a0372 = null;
		view7f0a033f.setOnClickListener(null);
		view7f0a033f = null;
	}
}
