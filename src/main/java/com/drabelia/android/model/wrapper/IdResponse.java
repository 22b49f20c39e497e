package com.drabelia.android.model.wrapper;

import com.google.gson.annotations.Expose;

/**
 * Simple class with only an ID element for deserialising.
 *
 */
public class IdResponse {
	/**
	 * The id stays null when the response body has no id field.
	 */
	@Expose
	public Long id;
}
