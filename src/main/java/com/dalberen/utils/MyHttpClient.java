/*
 * Sends GET and POST requests over HttpURLConnection and returns the response body decoded as
 * UTF-8. getData and httpPost both go through request, which posts when given a body and uses GET
 * otherwise. request throws IOException for any status other than 200 and disconnects in every
 * case. CheckNetwork is called separately, before a request, to fail early when offline. failure
 * builds an error object in the shape of the server's error replies.
 */
package com.dalberen.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与服务器通讯：GET/POST，UTF-8，返回应答正文。连接失败或应答不是200时抛出异常，由调用者的catch给出提示。
 */
public class MyHttpClient {
	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 15000;
	private static final String CHARSET = "UTF-8";

	/**
	 * 检查网络，没有已连接的网络时抛出异常
	 */
	public void CheckNetwork(Context context) throws IOException {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			throw new IOException("网络不可用");
		}
	}

	/**
	 * 请求失败时的应答，同服务器的错误应答：{"code":-1,"msg":msg}。调用者用它代替上一次的应答
	 */
	public static JSONObject failure(String msg) {
		try {
			return new JSONObject().put("code", -1).put("msg", msg);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getData(String url, Context context) throws Exception {
		return request(url, null);
	}

	public String httpPost(String url, List<NameValuePair> params, Context context) throws Exception {
		StringBuilder body = new StringBuilder();
		// Each name and value is URL-encoded and pairs are joined with "&"; for example the
		// password "a&b c" becomes "password=a%26b+c". An empty list gives an empty body, which is
		// still sent as a POST.
		for (NameValuePair param : params) {
			if (body.length() > 0)
				body.append('&');
			body.append(URLEncoder.encode(param.getName(), CHARSET)).append('=')
					.append(URLEncoder.encode(param.getValue(), CHARSET));
		}
		return request(url, body.toString());
	}

	private String request(String url, String body) throws Exception {
		// 地址中的中文等字符按UTF-8转义
		HttpURLConnection conn = (HttpURLConnection) new URL(new URI(url).toASCIIString())
				.openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (body != null) {
				byte[] data = body.getBytes(CHARSET);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=" + CHARSET);
				// Declares the exact byte count up front, so the body is streamed with a
				// Content-Length header instead of being buffered.
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.close();
			}
			int status = conn.getResponseCode();
			// Any other status, including other 2xx codes, is treated as a failure.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + status + ": " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Bytes are collected whole before decoding, so a multi-byte character split across
			// two reads is still decoded correctly.
			for (int n; (n = in.read(buffer)) != -1;) {
				result.write(buffer, 0, n);
			}
			in.close();
			return result.toString(CHARSET);
		} finally {
			conn.disconnect();
		}
	}
}
