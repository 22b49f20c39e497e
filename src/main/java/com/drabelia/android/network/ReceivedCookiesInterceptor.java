/*
 * Pulls the session id and user credential cookies out of each response's Set-Cookie headers and
 * saves them to preferences, so AddCookiesInterceptor can send them on later requests.
 */
package com.drabelia.android.network;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;
import com.drabelia.android.App;
import com.drabelia.android.util.PrefsHelper;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReceivedCookiesInterceptor implements Interceptor {
		@Override
		public Response intercept(Chain chain)
				throws IOException {
		Response resp = chain.proceed(chain.request());
		
		if (!resp.headers("Set-Cookie").isEmpty()) {
			PrefsHelper helper = App.prefs();
			
			// Store the session id and user credential cookies sent by the server
			Pattern sessionIdPattern = Pattern.compile("(_session_id=[\\w \\W \\S]+?);");
			Pattern cookiePattern = Pattern.compile("(user_credentials=[\\w \\W \\S]+?);");
			
			// Each header is checked for both cookies, so a later header overwrites a value saved
			// from an earlier one.
			for (String header : resp.headers("Set-Cookie")) {
				Matcher cookieMatcher = cookiePattern.matcher(header);
				
				if (cookieMatcher.find()) {
					helper.setUserCredentialCookie(cookieMatcher.group(1));
				}
				
				Matcher sessionMatcher = sessionIdPattern.matcher(header);
				
				if (sessionMatcher.find()) {
					helper.setSessionId(sessionMatcher.group(1));
				}
			}
		}
		
		return resp;
		}
}
