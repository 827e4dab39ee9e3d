package com.jalrono.lib.utils.http;

import com.jalrono.lib.utils.HttpClient;

import java.io.IOException;

/**
 * The HTTP client of {@link HttpClient} under the name the cross-sell loader uses.
 */
public class ApiClient {

	private static final ApiClient instance = new ApiClient();

	public static ApiClient getInstance() {
		return instance;
	}

	public <T> T fetch(Class<T> type, String url) throws IOException {
		return HttpClient.getInstance().fetch(type, url);
	}
}
