/*
 * Turns server JSON into a UserSession with the shared Gson instance, and logs the parsed object
 * serialised again so the log shows which fields Gson actually kept.
 */
package com.drabelia.android.model.builder;

import com.google.gson.Gson;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.GsonInstance;
import com.drabelia.android.model.UserSession;

public class UserSessionBuilder {
	/**
	 * Deserialise from server-sent JSON 
	 */
	public static UserSession fromJSON(String json) {
		Gson gson = GsonInstance.getInstance();
		
		UserSession us = gson.fromJson(json, UserSession.class);
		ConditionalLog.i("vwork.UserSessionbuilder", "Parsed JSON: " + gson.toJson(us));
		
		return us;
	}
}
