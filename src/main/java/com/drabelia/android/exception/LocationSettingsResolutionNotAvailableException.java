package com.drabelia.android.exception;

/**
 * Signals that no resolution is available for a location settings issue; the message carries the settings description.
 */

public class LocationSettingsResolutionNotAvailableException extends Throwable
{
	private final String locationSettings;

	/**
	 * The settings description is kept so that getMessage can return it.
	 */
	public LocationSettingsResolutionNotAvailableException(String locationSettings)
	{
		super();
		this.locationSettings = locationSettings;

	}
	/**
	 * Returns the stored description and never the superclass message, which is null here.
	 */
	@Override
	public String getMessage()
	{
		return locationSettings;
	}

}
