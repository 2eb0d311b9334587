/*
 * Static wrapper around one shared AsyncHttpClient. It turns relative paths into absolute URLs and
 * adds HTTP Basic authentication once credentials have been set. Until setCredentials is called,
 * username is null and every request goes out without an Authorization header. All requests are
 * asynchronous, and their results arrive through the response handler the caller supplies.
 */
package com.welrevel.thousandone.model;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;

/**
 * Simple REST Client for accessing RESTful services
 */
public class RestClient {

	private final static String BASE_URL = "https://app.gameportal.example";
	/**
	 * Shared by every caller in the process; the request methods check only username to decide
	 * whether to add the Basic header.
	 */
	private static String username, password;
	
	private static AsyncHttpClient client = new AsyncHttpClient();
	static {
		// Every request made through this client sends this fixed user-agent string.
		client.setUserAgent("Mozilla/5.0 (Linux; Android 4.4; Nexus 5 Build/_BuildID_) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36 App");
	}
	
	public static void setCredentials(String u, String p) {
		username = u;
		password = p;
	}

	public static void get(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		// With credentials, the overload that takes a Context and headers is used, so the request
		// is tied to that Context as well.
		if (username == null)
			client.get(getAbsoluteUrl(url), params, responseHandler);
		else
			client.get(context, getAbsoluteUrl(url), getHeaders(), params, responseHandler);
	}

	public static void get(Context context, String url, AsyncHttpResponseHandler responseHandler) {
		get(context, url, null, responseHandler);
	}

	/**
	 * Bodies are always sent with content type application/json. Without credentials, an empty
	 * header array takes the place of the auth header.
	 */
	public static void post(Context context, String url, HttpEntity entity, AsyncHttpResponseHandler responseHandler) {
		if (username == null)
			client.post(context, getAbsoluteUrl(url), new Header[]{}, entity, "application/json", responseHandler);
		else
			client.post(context, getAbsoluteUrl(url), getHeaders(), entity, "application/json", responseHandler);
	}

	private static Header[] getHeaders() {
		// Builds the Basic Authorization header from the stored pair with UTF-8 encoding. The
		// final false marks it as a server header rather than a proxy header.
		Header header = BasicScheme.authenticate(new UsernamePasswordCredentials(username, password), "UTF-8", false);
		return new Header[]{header};
	}

	private static String getAbsoluteUrl(String relativeUrl) {
		// A thousandone.api system property, when set, replaces BASE_URL. Nothing is inserted
		// between the base and the path, so a path such as "/me" must start with a slash.
		return System.getProperty("thousandone.api", BASE_URL) + relativeUrl;
	}
	
}
