/*
 * Adds the stored session id and user credential cookie to each outgoing OkHttp request as a
 * single Cookie header. ReceivedCookiesInterceptor is the part that saves these values from
 * responses.
 */
package com.drabelia.android.network;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.drabelia.android.App;
import com.drabelia.android.util.PrefsHelper;

import java.io.IOException;

public class AddCookiesInterceptor implements Interceptor {
		@Override
		public Response intercept(Chain chain)
				throws IOException {
		Request.Builder builder = chain.request().newBuilder();
		PrefsHelper helper = App.prefs();
		
		// Only when both values are stored is the header added; otherwise the request goes out
		// unchanged.
		if (helper.getSessionId() != null && helper.getUserCredentialCookie() != null) {
			builder.addHeader(
				"Cookie", 
				String.format("%s; %s", helper.getSessionId(), helper.getUserCredentialCookie()));
		}
		
		return chain.proceed(builder.build());
		}
}
