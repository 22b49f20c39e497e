package com.drabelia.android.exception;

/**
 * Signals that the user accepted the resolution offered for a location settings issue.
 */

public class LocationSettingsResolutionAcceptedException extends Throwable
{
	/**
	 * Carries no message or cause. The type alone is the signal.
	 */
	public LocationSettingsResolutionAcceptedException()
	{
		super();
	}

}
