/*
 * Builds fresh mutable HashMaps, one or two levels deep, for serialising as JSON bodies; the list
 * variants turn varargs into a list value.
 */
package com.drabelia.android.model.wrapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class JsonWrapper {
	/**
	 * Gives {outer: {innerKey: value}}, for example wrap("job", "id", 5) gives {"job": {"id": 5}}.
	 */
	public static Map<String,Object> wrap(String outer, String innerKey, Object value) {
		Map<String,Object> wrapper = new HashMap<String,Object>();
		
		Map<String,Object> innerMap = new HashMap<String,Object>();
		
		innerMap.put(innerKey, value);
		
		wrapper.put(outer, innerMap);
		
		return wrapper;
	} 
	
	public static Map<String,Object> wrap(String key, Object ob) {
		Map<String,Object> wrapper = new HashMap<String,Object>();
		
		wrapper.put(key, ob);
		
		return wrapper;
	}
	
	/**
	 * Arrays.asList returns a fixed-size view of the varargs array; a call with no values stores
	 * an empty list.
	 */
	public static Map<String,Object> wrapInList(String key, Object... objs) {
		Map<String,Object> wrapper = new HashMap<String,Object>();
		
		wrapper.put(key, Arrays.asList(objs));
		
		return wrapper;
	}
	
	// Used for { "first": {"second": [a, b, c]}}
	public static Map<String,Object> doubleWrapInList(String firstKey, String secondKey, Object... objs) {
		Map<String,Object> wrapper = new HashMap<String,Object>();
		
		Map<String,Object> inner = new HashMap<String,Object>();
		
		inner.put(secondKey, Arrays.asList(objs));
		
		wrapper.put(firstKey, inner);
		
		return wrapper;
	}
}
