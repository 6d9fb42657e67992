/*
 * Stand-in for the Tencent QQ SDK's open API (stubs/), a sign-in service that can't be had here.
 * It signs in one stand-in QQ account and answers for it; it calls no server. Like the real SDK,
 * it answers on another thread.
 */
package com.tencent.tauth;

import com.tencent.tauth.http.Callback;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TencentOpenAPI {
	public static final String OPENID = "5A1E0C7B9D3F4E2A8B6C1D0E9F7A3B2C";
	public static final String NICKNAME = "QQ用户";
	public static final String FACE = "qq_face_100.png";
	private static final int ERROR_NO_TOKEN = 100016;

	/** Signs in the stand-in account: answers a JSONObject with access_token and openid. */
	public static void login(String appid, final Callback callback) {
		answer(callback, new JSONObject(), "access_token", UUID.randomUUID().toString(), "openid", OPENID);
	}

	/** Answers a JSONObject with nickname and figureurl (the face). */
	public static void userInfo(String accessToken, String appid, String openid, Callback callback) {
		if (check(accessToken, openid, callback))
			answer(callback, new JSONObject(), "ret", 0, "nickname", NICKNAME, "figureurl", FACE);
	}

	/** Answers a JSONObject with the account's profile. */
	public static void userProfile(String accessToken, String appid, String openid, Callback callback) {
		if (check(accessToken, openid, callback))
			answer(callback, new JSONObject(), "ret", 0, "nickname", NICKNAME, "gender", "男");
	}

	/** Answers the share id of the new share. */
	public static void addShare(String accessToken, String appid, String openid,
			android.os.Bundle share, Callback callback) {
		if (check(accessToken, openid, callback))
			answer(callback, UUID.randomUUID().toString().replace("-", ""));
	}

	private static boolean check(String accessToken, String openid, final Callback callback) {
		if (accessToken != null && !accessToken.equals("") && openid != null && !openid.equals(""))
			return true;
		new Thread() {
			public void run() {
				callback.onFail(ERROR_NO_TOKEN, "access token或open id为空");
			}
		}.start();
		return false;
	}

	private static void answer(final Callback callback, final Object result, Object... keyValues) {
		try {
			for (int i = 0; i < keyValues.length; i += 2)
				((JSONObject) result).put((String) keyValues[i], keyValues[i + 1]);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		new Thread() {
			public void run() {
				callback.onSuccess(result);
			}
		}.start();
	}
}
