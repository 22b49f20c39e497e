/*
 * Exception whose user-facing message is chosen from the HTTP status of a failed request and read
 * from the app's string resources when it is constructed.
 */
package com.drabelia.android.network.exception;

import com.drabelia.android.App;
import com.drabelia.android.R;
import com.drabelia.android.util.Util;

public class AcceptDeclineUserFriendlyException extends Exception {
	private static final long serialVersionUID = -6575793416449564232L;
	
	private String message;
	private int responseCode;

	public AcceptDeclineUserFriendlyException(int responseCode, String responseBody) {
		this.responseCode = responseCode;
		
		switch (responseCode) {
		case 404:
			this.message = App.get().getResources().getString(R.string.exception_ad_404);
			break;
		case 500:
			this.message = App.get().getResources().getString(R.string.exception_500);
			break;
		case 422:
			// For a 422, the error collection is parsed from the body; if that yields null, the
			// raw body is embedded in a generic 422 message.
			this.message = Util.parseErrorCollection(responseBody);
			
			if (this.message == null) {
				this.message = App.get().getResources().getString(R.string.exception_422, responseBody);
			}
			break;
			
		default:
			this.message = App.get().getResources().getString(R.string.exception_other_error, responseCode);
		}
	}
	
	/**
	 * This override is needed because the message is built after the implicit super() call, which
	 * leaves the superclass message null.
	 */
	@Override
	public String getMessage() {
		return this.message;
	}
	
	public int getResponseCode() {
		return this.responseCode;
	}
}
