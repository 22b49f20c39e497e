package com.drabelia.android.model.wrapper;

import androidx.collection.ArrayMap;

import java.util.Date;
import java.util.Map;

// A wrapper for obj that includes a device time.

public class DeviceTime {
	/**
	 * Returns two entries: "device_time" holds the current device clock, and obj sits under type.
	 * A type of "device_time" would replace the time.
	 */
	public static Map<String, Object> wrap(Object obj, String type) {
		Map<String, Object> wrapper = new ArrayMap<String, Object>(2);
		
		Date deviceTime = new java.util.Date();
		
		wrapper.put("device_time", deviceTime);
		wrapper.put(type, obj);
		
		return wrapper;
	}
}
