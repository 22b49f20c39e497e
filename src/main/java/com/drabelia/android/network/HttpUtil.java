/*
 * Static helpers for the Retrofit layer. They build the base URL from preferences, classify failed
 * calls by HTTP status, stream a response body into a file, and choose an error message to show.
 */
package com.drabelia.android.network;

import com.drabelia.android.util.PrefsHelper;
import com.drabelia.android.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class HttpUtil {
	/**
	 * Generates the app's HTTP endpoint
	 */
	public static String buildEndpoint(PrefsHelper prefs) {
		StringBuilder out = new StringBuilder(128);
		
		// Add the protocol
		if (prefs.getUseSSL()) {
			out.append("https://");
		} else {
			out.append("http://");
		}
		
		out.append(prefs.getServerUrl());
		
		return out.toString();
	}
	
	/**
	 * Only HTTP-kind errors are checked for a status; network, conversion and unexpected errors
	 * always return false.
	 */
	public static boolean is404or422(RetrofitError e) {
		return (e.getKind() == RetrofitError.Kind.HTTP) && (e.getResponse() != null) && is404or422(e.getResponse());
	}
	
	public static boolean is404or422or400(RetrofitError e) {
		return (e.getKind() == RetrofitError.Kind.HTTP) && (e.getResponse() != null) && is404or422or400(e.getResponse());
	}
	
	public static boolean is404or422(Response resp) {
		return (resp != null) && (resp.getStatus() == 404 || resp.getStatus() == 422);
	}
	
	public static boolean is404or422or400(Response resp) {
		return (resp != null) && (resp.getStatus() == 404 || resp.getStatus() == 422 || resp.getStatus() == 400);
	}
	
	public static boolean is5xx(RetrofitError e) {
		return (e.getKind() == RetrofitError.Kind.HTTP) && (e.getResponse() != null) && is5xx(e.getResponse());
	}
	
	public static boolean is5xx(Response resp) {
		return (resp != null && resp.getStatus() >= 500 && resp.getStatus() < 600);
	}
	
	/**
	 * Copy the body of <code>source</code> to <code>dest</code>
	 */
	public static void copyBodyToFile(Response source, File dest) throws IOException {
		// The file is opened first. Nested finally blocks close the body stream and then the file,
		// even if the copy throws. Any existing content in the file is overwritten.
		FileOutputStream fos = new FileOutputStream(dest);
		try {
			InputStream is = source.getBody().in();
			try {
				IOUtils.copy(is, fos);
			} finally {
				is.close();
			}
		} finally {
			fos.close();
		}
	}
	
	public static String getErrorMessage(RetrofitError e) {
		// The error collection parsed from the server response is preferred, and Retrofit's own
		// message is used only when parsing yields null.
		String msg = Util.parseErrorCollection(e);
		
		if (msg == null) {
			msg = e.getMessage();
		}
		
		return msg;
	}
	
	/**
	 * Only 200, 201 and 304 count as success; 204 and other 2xx codes return false.
	 */
	public static boolean isSuccess(int responseCode) {
		return (responseCode == 200 || responseCode == 201 || responseCode == 304);
	}
}
