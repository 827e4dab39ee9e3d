package com.jalrono.lib.utils;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * The HTTP client of {@link com.jalrono.lib.utils.HttpClient} under the names some callers use.
 */
public class NetworkUtils2 {

	private static final NetworkUtils2 instance = new NetworkUtils2();

	public static NetworkUtils2 getInstance() {
		return instance;
	}

	public Request.Builder newRequestBuilder(String url) {
		return core().newRequestBuilder(url);
	}

	public Response getResponse(Request request, int retries) throws IOException {
		return core().getResponse(request, retries);
	}

	private static com.jalrono.lib.utils.HttpClient core() {
		return com.jalrono.lib.utils.HttpClient.getInstance();
	}

	public static class HttpClient {

		public enum HttpMethod { GET, POST }

		private static final HttpClient instance = new HttpClient();

		public static HttpClient getInstance() {
			return instance;
		}

		public Request.Builder url(String url) {
			return core().newRequestBuilder(url);
		}

		public Request.Builder newRequestBuilder(String url) {
			return core().newRequestBuilder(url);
		}

		public Request.Builder requestBuilder(String url) {
			return core().newRequestBuilder(url);
		}

		public <T> T execute(Class<T> type, Request request) throws IOException {
			return core().executeRequest(type, request);
		}

		public <T> T executeRequest(Class<T> type, Request request) throws IOException {
			return core().executeRequest(type, request);
		}

		public <T> T fetch(Class<T> type, String url) throws IOException {
			return core().fetch(type, url);
		}

		public <T> T get(Class<T> type, String url) throws IOException {
			return core().fetch(type, url);
		}

		/** The first of retries, if any, is the number of retries. */
		public <T> T request(Class<T> type, String url, HttpMethod method, String body, int... retries)
				throws IOException {
			return core().request(type, url, com.jalrono.lib.utils.HttpClient.Method.valueOf(method.name()),
					body, retries.length > 0 ? retries[0] : 0);
		}

		public void setAuthToken(String token) {
			core().setAuthToken(token);
		}
	}
}
