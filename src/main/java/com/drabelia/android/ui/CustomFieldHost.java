package com.drabelia.android.ui;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

/**
 * Implemented by screens that host custom field fragments. Each on...Edited callback reports a
 * field's new value by field name.
 */
public interface CustomFieldHost
{
	/**
	 * Used by CustomFieldFragment (and its subclasses) what are used by CustomFieldFragmentAdapter
	 * to find out what FragmentManager to use when FieldsFragments/CustomFragments are taking
	 * advantage of nested fragments
	 *
	 * @return The FragmentManager that should be used with the CustomFieldFragmentAdapter
	 */
	FragmentManager getCustomFieldFragmentManager();

	boolean isJobCompleted();
	void onCheckboxFieldEdited(String fieldName, boolean checked);
	void onImageFieldEdited(String fieldName);
	void onMultiSelectFieldEdited(String fieldName, ArrayList<String> value);
	void onPickListEdited(String fieldName, String value);
	void onSelectFieldEdited(String fieldName, String value);
	void onSignatureFieldEdited(String fieldName, String value, String path);
}
