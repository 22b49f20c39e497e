package com.drabelia.android.exception;

/**
 * Signals that the user declined the resolution offered for a location settings issue.
 */

public class LocationSettingsResolutionDeclinedException extends Throwable
{
	/**
	 * Carries no message or cause. The type alone is the signal.
	 */
	public LocationSettingsResolutionDeclinedException()
	{
		super();
	}

}
