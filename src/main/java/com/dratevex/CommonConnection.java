/*
 * Sends one HTTP request through HttpConnectionHelper and returns its body as a string; whether
 * params is null decides between GET and a form POST.
 */
package com.dratevex;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class CommonConnection {

	/**
	 * Only delegates, so a non-null params map is still sent as a POST.
	 */
	public String doGet(String url, HashMap<String, String> params) {
		return openConnection(url, params);
	}

	/**
	 * A plain GET when params is null, else a form-encoded POST of params. Returns the body read as
	 * UTF-8 with its lines joined, or null when the request fails.
	 */
	public String openConnection(String url, HashMap<String, String> params) {
		try {
			if (params == null) {
				return new HttpConnectionHelper(url, "GET").GetResponseString(null);
			}
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> param : params.entrySet()) {
				// Pairs are joined with & in the map's iteration order, and only values are
				// URL-encoded: {q="a b"} gives q=a+b, while keys go out as given.
				if (form.length() > 0) {
					form.append("&");
				}
				form.append(param.getKey()).append("=")
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			return new HttpConnectionHelper(url, "POST").GetResponseString(form.toString());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
