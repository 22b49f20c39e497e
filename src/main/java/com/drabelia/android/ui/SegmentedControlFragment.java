/*
 * Fragment whose segmentedControl layout is assigned by SegmentedControlFragment_ViewBinding;
 * onCreate only defers to the base class.
 */
package com.drabelia.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.BindView;

import com.drabelia.android.R;

import java.util.List;

public class SegmentedControlFragment extends BaseFragment {

	/**
	 * Not private, so the binding class in the same package can assign it.
	 */
	@BindView(R.id.segmented_control)
	LinearLayout segmentedControl;

	private Context mContext;
	private List<Button> buttonList = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

}
