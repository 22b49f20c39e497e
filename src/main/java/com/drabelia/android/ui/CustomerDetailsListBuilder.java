package com.drabelia.android.ui;

import com.google.android.gms.maps.model.LatLng;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Flattens a customer JSON object into rows. Each nested object becomes its own group, named by
 * its key.
 */
public class CustomerDetailsListBuilder
{
	private static final String TAG = ConditionalLog.getTag(CustomerDetailsListBuilder.class);
	/**
	 * The order of these lists sets the display order.
	 */
	private static final ArrayList<String> priorityItems = new ArrayList<>();
	private static final ArrayList<String> priorityGroups = new ArrayList<>();
	private static final ArrayList<String> excludedItems = new ArrayList<>();

	static
	{
		priorityItems.add("name");
		priorityItems.add("full_name");
		priorityItems.add("phone");
		priorityItems.add("mobile");
		priorityItems.add("email");
		priorityItems.add("location");

		priorityGroups.add("delivery_contact");
		priorityGroups.add("billing_contact");

		excludedItems.add("created_at");
		excludedItems.add("updated_at");
	}

	/**
	 * Fetch customer details from JSONObject
	 * Priority item will be added in order as defined by priorityItems
	 * - name, full_name
	 * - phone, mobile
	 * - email
	 * - location
	 * Priority group will be added in order as defined by priorityGroups
	 * - delivery_contact, billing_contact
	 * @param group Group prefix that will be added to each item
	 * @param customer Customer detail JSONObject
	 * @return RecyclerView List of entries
	 */
	public static List<GroupedListItem> getList(String group, JSONObject customer)
	{
		// This changes the passed object: priority items and priority groups are removed from it
		// so the later loops do not list them twice.
		ArrayList<GroupedListItem> detailList = new ArrayList<>();

		// put essentials first, in priority order
		for (String field : priorityItems)
		{
			if (customer.has(field) && customer.opt(field) != null)
			{
				GroupedListItem entry = getEntry(group, field, customer.remove(field));
				if (entry != null) detailList.add(entry);
			}
		}

		// put the remaining string values in the list, excluding unwanted items
		for (Iterator<String> iterator = customer.keys(); iterator.hasNext(); )
		{
			String customerKey = iterator.next();
			if (priorityItems.contains(customerKey)) continue;

			Object customerValue = customer.opt(customerKey);
			// Only string values are listed at this level. Numbers, booleans and nested objects
			// other than location are skipped here, and nested objects are handled below.
			if (customerValue instanceof String)
			{
				if (!excludedItems.contains(customerKey))
				{
					GroupedListItem entry = getEntry(group, customerKey, customerValue);
					if (entry != null) detailList.add(entry);
				}
			}
		}

		// put default groups
		for (String groupName : priorityGroups)
		{
			if (customer.has(groupName) && customer.opt(groupName) instanceof JSONObject)
			{
				detailList.addAll(getList(groupName, (JSONObject)customer.remove(groupName)));
			}
		}

		// put the remaining groups
		for (Iterator<String> iterator = customer.keys(); iterator.hasNext(); )
		{
			String key = iterator.next();
			// A location object was already removed by the priority loop, even if getEntry
			// rejected it, so it never appears as a group.
			if (!priorityItems.contains(key) && !priorityGroups.contains(key))
			{
				Object item = customer.opt(key);
				if (item instanceof JSONObject)
				{
					detailList.addAll(getList(key, (JSONObject)item));
				}
			}
		}

		return detailList;
	}

	/**
	 * Translate a name/value pair into GroupedListItem. Does some basic filtering before passing it
	 * into the Adapter, and substitute some field names (such as full_name -> name) for readability.
	 * @param group Group the item belongs to
	 * @param name Field name
	 * @param value Field value
	 * @return GroupedListItem or null if it doesn't pass the filter
	 */
	private static GroupedListItem getEntry(String group, String name, Object value)
	{
		if (value == null) return null;

		if (value instanceof String)
		{
			if (Util.isEmpty(value)) return null;

			ConditionalLog.i(TAG, group + " | " + name + ": " + value);
			// full_name is shown as name, so one object can yield two rows titled name.
			if ("full_name".equalsIgnoreCase(name))
			{
				return new GroupedListItem(group, "name", (String)value);
			}
			else
			{
				return new GroupedListItem(group, name, (String)value);
			}
		}

		else if (value instanceof JSONObject && name.equalsIgnoreCase("location"))
		{
			JSONObject address = (JSONObject)value;

			String mapKey = "address";
			String label = address.optString("formatted_address");
			Double lat = address.optDouble("lat");
			Double lng = address.optDouble("lng");

			// A location is dropped when it has neither a label nor both coordinates.
			if (Util.isEmpty(label) && (Util.isEmpty(lat) || Util.isEmpty(lng))) return null;

			GroupedListItem item = new GroupedListItem(group, mapKey, label);
			if (!Util.isEmpty(lat) && !Util.isEmpty(lng)) item.tag = new LatLng(lat, lng);
			if (Util.isEmpty(label) && item.tag != null)
			{
				// With no label, the coordinates are shown to three decimals, for example (51.507,
				// -0.128).
				item.value = String.format("(%.3f, %.3f)", lat, lng);
			}
			return item;
		}

		return null;
	}
}
