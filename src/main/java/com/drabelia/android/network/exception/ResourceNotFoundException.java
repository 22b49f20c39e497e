/*
 * Checked exception without a message, whose type alone signals the condition.
 */
package com.drabelia.android.network.exception;

public class ResourceNotFoundException extends Exception {
	private static final long serialVersionUID = -386995756593643407L;
}
