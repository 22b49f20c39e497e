/*
 * Carries the id of an image custom field that was updated, wrapped in an event object.
 */
package com.drabelia.android.events;

public class CustomFields
{
	public static class ImageCustomFieldUpdatedEvent
	{
		public Long customFieldId;

		public ImageCustomFieldUpdatedEvent(Long customFieldId)
		{
			this.customFieldId = customFieldId;
		}
	}
}
