/*
 * Sends one HTTP request per GetResponseString call to the URL and method given to the
 * constructor, and returns the whole response body as a string. POST sends the request string as a
 * form-encoded body; other methods put it after "?" in the URL. The current connection is held in
 * a field so close can disconnect it, and every call replaces it with a new one.
 */
package com.dratevex.lucky;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnectionHelper {
	private static final String TAG = "HttpConnectionHelper";

	URL url;

	int length = -1;
	String urlParam;
	String methodParam;

	private HttpURLConnection http;

	public HttpConnectionHelper(String UrlParam, String methodParam) {
		try {
			this.urlParam = UrlParam;
			this.methodParam = methodParam;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Constructor MalformedURLException ERROR :"
					+ e.getStackTrace());
		}
	}

	public void close() {
		if (http != null) {
			http.disconnect();
		}
	}

	/**
	 * Returns null if anything throws, such as a malformed URL, a connection failure or an error
	 * status that makes getInputStream throw.
	 */
	public String GetResponseString(String requestString) {
		String response = null;
		try {
			if (methodParam.equals("POST")) {
				url = new URL(urlParam);
				http = (HttpURLConnection) url.openConnection();
				http.setRequestMethod(methodParam);
				http.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				http.setRequestProperty("Accept-Language",
						"zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
				http.setRequestProperty("Connection", "keep-alive");
				http.setRequestProperty("User-Agent",
						"Mozilla/5.0 (Windows NT 5.1; rv:11.0) Gecko/20100101 Firefox/11.0");
				http.setDoOutput(true);
				http.setDoInput(true);
				
				// A null request string means no body is written, and the POST is sent empty.
				if (requestString != null) {
					OutputStream outputStream = http.getOutputStream();
					DataOutputStream dataOutputStream = new DataOutputStream(
							outputStream);
					dataOutputStream.write(requestString.getBytes());
					dataOutputStream.flush();
					dataOutputStream.close();
				}
			} else {
				url = new URL(requestString == null ? urlParam : urlParam + "?" + requestString);
				http = (HttpURLConnection) url.openConnection();
				http.setRequestMethod(methodParam);
				http.setRequestProperty("Content-Type",
						"text/plian");
				http.setRequestProperty("Accept-Language",
						"zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
				http.setRequestProperty("Connection", "keep-alive");
				http.setRequestProperty("User-Agent",
						"Mozilla/5.0 (Windows NT 5.1; rv:11.0) Gecko/20100101 Firefox/11.0");
				http.setDoInput(true);
			}
			InputStreamReader inputStreamReader = new InputStreamReader(
					http.getInputStream(), "UTF-8");
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader,
					81920);
			StringBuffer content = new StringBuffer(204800);
			String line = null;
			// Line terminators are removed by readLine, so all lines are concatenated with no
			// separators.
			while ((line = bufferedReader.readLine()) != null) {
				content.append(line);
			}
			response = content.toString();
			inputStreamReader.close();
			bufferedReader.close();
			http.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "GetResponseString MalformedURLException ERROR :"
					+ e.getStackTrace());
			// Disconnects the connection opened by the failed attempt so it is not left open.
			close();
		}
		return response;
	}

}
