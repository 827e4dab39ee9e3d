/*
 * Every call takes the same path: fetch and request build a Request, executeRequest reads and
 * converts the body, getResponse runs the attempts, and the interceptor rewrites each attempt
 * through prepare just before it goes out. The auth token is shared by all callers on all threads.
 */
package com.jalrono.lib.utils;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.CookieManager;
import java.util.Arrays;
import java.util.List;

/**
 * The app's one HTTP client, over OkHttp. The body of an answer comes back as String, JSONObject
 * or JSONArray: an empty body gives null; a status outside 2xx or a failed transport gives
 * IOException once the retries are spent; a body that is not the JSON asked for gives IOException.
 * Cookies are kept between calls. The auth token goes to the backend host only. When NetworkUtils
 * points at the local stand-in, requests for the outside sites the app reads go to the stand-in,
 * same path.
 */
public class HttpClient {

	public enum Method { GET, POST }

	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	/** The airline-suggest site and the two airline booking sites. */
	private static final List<String> OUTSIDE_HOSTS = Arrays.asList("www.flightstats.com",
			"book.airindia.in", "bookings.malaysiaairlines.com");

	private static HttpClient instance;

	private final OkHttpClient client = new OkHttpClient();

	/**
	 * volatile, so a token set on one thread is seen by requests on others; null sends no header.
	 */
	private volatile String authToken;

	private HttpClient() {
		client.setCookieHandler(new CookieManager());
		client.interceptors().add(new Interceptor() {
			@Override
			public Response intercept(Chain chain) throws IOException {
				// Runs on every attempt, so a retry picks up a token set since the first try.
				return chain.proceed(prepare(chain.request()));
			}
		});
	}

	public static synchronized HttpClient getInstance() {
		if (instance == null) {
			instance = new HttpClient();
		}
		return instance;
	}

	public <T> T fetch(Class<T> type, String url) throws IOException {
		return request(type, url, Method.GET, null, 0);
	}

	public <T> T fetch(Class<T> type, String url, int retries) throws IOException {
		return request(type, url, Method.GET, null, retries);
	}

	/** A POST sends body as JSON. */
	public <T> T request(Class<T> type, String url, Method method, String body, int retries)
			throws IOException {
		Request.Builder builder;
		try {
			builder = newRequestBuilder(url);
		} catch (IllegalArgumentException e) {
			// OkHttp rejects a malformed URL with IllegalArgumentException; wrapping it lets
			// callers handle one exception type.
			throw new IOException("Bad URL " + url, e);
		}
		if (method == Method.POST) {
			// A null body is sent as an empty JSON body; a GET sends none.
			builder.post(RequestBody.create(JSON, body == null ? "" : body));
		}
		return executeRequest(type, builder.build(), retries);
	}

	public Request.Builder newRequestBuilder(String url) {
		return new Request.Builder().url(url);
	}

	public <T> T executeRequest(Class<T> type, Request request) throws IOException {
		return executeRequest(type, request, 0);
	}

	<T> T executeRequest(Class<T> type, Request request, int retries) throws IOException {
		String body = getResponse(request, retries).body().string();
		// Whitespace-only bodies count as empty, whatever type was asked for.
		if (body.trim().isEmpty()) {
			return null;
		}
		try {
			if (type == JSONObject.class) {
				return type.cast(new JSONObject(body));
			}
			if (type == JSONArray.class) {
				return type.cast(new JSONArray(body));
			}
		} catch (JSONException e) {
			throw new IOException("Not a " + type.getSimpleName() + " from " + request.urlString(), e);
		}
		// Any type other than the two JSON ones must be String, or this cast throws
		// ClassCastException.
		return type.cast(body);
	}

	/** The answer of a 2xx status; retries are the extra attempts after an IOException. */
	public Response getResponse(Request request, int retries) throws IOException {
		// A retries value of 2 means up to three attempts, with no pause between them; a negative
		// count still makes one attempt.
		for (int attempt = 0; ; attempt++) {
			try {
				Response response = client.newCall(request).execute();
				if (!response.isSuccessful()) {
					// The body is closed before throwing so the connection is released; the catch
					// below then retries a bad status the same way as a transport failure.
					response.body().close();
					throw new IOException("HTTP " + response.code() + " from " + request.urlString());
				}
				return response;
			} catch (IOException e) {
				if (attempt >= retries) {
					throw e;
				}
			}
		}
	}

	public void setAuthToken(String token) {
		authToken = token;
	}

	/** The package name of the app (see NetworkUtils.init). */
	public String getAppId() {
		return NetworkUtils.packageName;
	}

	/** Adds the token for the backend host; sends the outside sites to the local stand-in. */
	private Request prepare(Request request) {
		String baseUrl = NetworkUtils.getBaseUrl();
		HttpUrl base = baseUrl == null ? null : HttpUrl.parse(baseUrl);
		// No base URL, or one that does not parse, leaves every request untouched.
		if (base == null) {
			return request;
		}
		HttpUrl url = request.httpUrl();
		if (url.host().equals(base.host()) && url.port() == base.port()) {
			return authToken == null ? request
					: request.newBuilder().header("Authorization", "Bearer " + authToken).build();
		}
		if (NetworkUtils.getEnvironment() == NetworkUtils.Environment.LOCAL
				&& OUTSIDE_HOSTS.contains(url.host())) {
			// Scheme, host and port change while path and query stay. The rewritten request goes
			// on without the token, since it is not passed through prepare again.
			return request.newBuilder().url(url.newBuilder().scheme(base.scheme())
					.host(base.host()).port(base.port()).build()).build();
		}
		return request;
	}
}
