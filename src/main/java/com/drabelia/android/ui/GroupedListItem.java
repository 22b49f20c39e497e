/*
 * One titled value under a group; tag holds extra data such as a location's LatLng.
 */
package com.drabelia.android.ui;

public class GroupedListItem
{
	public String group;
	public String title;
	public String value;
	public Object tag;

	public GroupedListItem(String group, String title, String value)
	{
		this.group = group;
		this.title = title;
		this.value = value;
	}
}
