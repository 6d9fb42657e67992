/*
 * Robolectric tests of sign-in, sign-out and registration, run against the test server and helpers
 * inherited from ScreenTest. They check what Login stores in the "account" preferences, which
 * activity starts next, and which toast, dialog or page callback appears. QQ tests compare intent
 * extras with TencentOpenAPI's OPENID, NICKNAME and FACE constants.
 */
package com.dalberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.tencent.tauth.TencentOpenAPI;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends ScreenTest {

	/**
	 * The same preferences file Login writes to and GridAccount reads.
	 */
	static SharedPreferences account() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE);
	}

	/**
	 * Returns right after the click; the request runs on Login's thread pool, so callers must wait
	 * for the toast or for finishing.
	 */
	static Login passwordLogin(String username, String password) throws Exception {
		Login login = start(Login.class, null);
		((EditText) login.findViewById(R.id.username)).setText(username);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.loginbtn).performClick();
		return login;
	}

	/**
	 * Peeking does not consume the record, so the start is only taken once it exists.
	 */
	static Intent waitForStart(final Activity activity) throws Exception {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void accountShowsSignInStateAndLogsOut() throws Exception {
		GridAccount screen = start(GridAccount.class, null);
		assertEquals("您还没有登录！", text(screen, R.id.myaccount));
		// Without a signed-in account, the account screen starts Login.
		assertEquals(Login.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		signIn("me");
		screen = start(GridAccount.class, null);
		assertEquals("账户：me", text(screen, R.id.myaccount));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.logout).getVisibility());
		screen.findViewById(R.id.logout).performClick();
		// Logging out removes every key, not only the username.
		assertTrue(account().getAll().isEmpty());
		assertEquals(Login.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void passwordLoginStoresTheAccountOrShowsTheServersMessage() throws Exception {
		String authkey = server.addUser("me", "secret", "张三", "13800000000", "");
		// A wrong password shows the server's message and stores no username.
		final Login wrong = passwordLogin("me", "guess");
		waitForToast("用户名或密码错误");
		assertEquals("", account().getString("username", ""));

		final Login login = passwordLogin("me", "secret");
		waitFor(() -> login.isFinishing());
		assertEquals(authkey, account().getString("authkey", ""));
		assertEquals("张三", account().getString("realname", ""));
		assertEquals("13800000000", account().getString("mobile", ""));

		wrong.findViewById(R.id.regbtn).performClick();
		// The earlier screen never signed in through QQ, so the openid extra is the empty string.
		Intent register = shadowOf(wrong).getNextStartedActivity();
		assertEquals(Register.class.getName(), register.getComponent().getClassName());
		assertEquals("", register.getStringExtra("openid"));
	}

	@Test
	public void qqSignInLogsInABoundAccount() throws Exception {
		// The account is bound to the QQ openid, so the openid login succeeds and Login finishes.
		server.addUser("qquser", "pw", "", "", TencentOpenAPI.OPENID);
		final Login login = start(Login.class, null);
		login.findViewById(R.id.qqlogin).performClick();
		waitFor(() -> login.isFinishing());
		assertEquals("qquser", account().getString("username", ""));
	}

	@Test
	public void qqRegisterBindsAnUnboundQQAccount() throws Exception {
		Login login = start(Login.class, null);
		login.findViewById(R.id.qqlogin).performClick();
		// No bound account exists, so the QQ login is refused and registerQQUser opens QQLoginReg
		// with the QQ profile.
		Intent intent = waitForStart(login);
		assertEquals(TencentOpenAPI.OPENID, intent.getStringExtra("openid"));
		assertEquals(TencentOpenAPI.NICKNAME, intent.getStringExtra("nickname"));
		assertEquals(TencentOpenAPI.FACE, intent.getStringExtra("face"));

		QQLoginReg reg = start(QQLoginReg.class, intent);
		WebView page = (WebView) reg.findViewById(R.id.regview);
		// Simulates the page finishing loading, which makes the screen call setUserInfo in the
		// page.
		shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/www/qqlogin_reg.html");
		String call = shadowOf(page).getLastLoadedUrl();
		// The generated nickname is "QQ用户_" plus digits and the password "Y" plus digits.
		assertTrue(call, call.matches("javascript:setUserInfo\\('" + TencentOpenAPI.OPENID + "','QQ用户_\\d+','"
				+ TencentOpenAPI.FACE + "','Y\\d+'\\)"));
		// Splitting on quotes gives the prefix, the openid, the comma, then the nickname at index
		// 3.
		String nickname = call.split("'")[3];
		callPage(reg, R.id.regview, "register", form("username", nickname, "password", "Y1", "realname", "",
				"mobile", "", "openid", TencentOpenAPI.OPENID, "nickname", nickname, "face", TencentOpenAPI.FACE));
		assertEquals("恭喜，注册成功！", shadowOf(waitForDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// The old network is kept so it can be restored after the offline attempt.
		android.net.NetworkInfo network = setNetwork(null);
		callPage(reg, R.id.regview, "register", form("username", "other", "password", "Y1"));
		waitFor(() -> "javascript:callback('注册失败，请检查网络')".equals(shadowOf(page).getLastLoadedUrl()));
		setNetwork(network);

		// The openid is now bound to the new user, so QQ sign-in logs in as the nickname.
		final Login again = start(Login.class, null);
		again.findViewById(R.id.qqlogin).performClick();
		waitFor(() -> again.isFinishing());
		assertEquals(nickname, account().getString("username", ""));
	}

	@Test
	public void qqMenuShowsUserInfoProfileAndShareAfterSignIn() throws Exception {
		Login login = start(Login.class, null);
		// Before sign-in there is no token or openid, so the first menu item only shows a toast.
		shadowOf(login).clickMenuItem(1);
		waitForToast("请先获取access token和open id");

		login.findViewById(R.id.qqlogin).performClick();
		waitForStart(login);
		String[] titles = { "用户信息", "用户真实信息", "同步发表动态到QQ空间返回数据" };
		// Items 1 to 3 are user info, profile and share; each must show a dialog with its own
		// title.
		for (int item = 1; item <= 3; item++) {
			shadowOf(login).clickMenuItem(item);
			final String title = titles[item - 1];
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		}
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("share_id: "));
	}

	@Test
	public void registerMakesAUserThatCanSignIn() throws Exception {
		final Register reg = start(Register.class, new Intent().putExtra("openid", ""));
		// An empty form is rejected before anything is sent.
		callPage(reg, R.id.regview, "register", "");
		waitForToast("请填写完整表单后提交");

		// The password with "&" and a space checks that form encoding survives the round trip to
		// login.
		String postr = form("username", "新用户", "password", "a&b c", "realname", "王五", "mobile", "13700000000", "openid", "");
		callPage(reg, R.id.regview, "register", postr);
		waitForDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> reg.isFinishing());
		final Login login = passwordLogin("新用户", "a&b c");
		waitFor(() -> login.isFinishing());
		assertEquals("王五", account().getString("realname", ""));

		Register taken = start(Register.class, new Intent().putExtra("openid", ""));
		callPage(taken, R.id.regview, "register", postr);
		final WebView page = (WebView) taken.findViewById(R.id.regview);
		// Registering the same username again gives the server's "taken" message through the page
		// callback.
		waitFor(() -> "javascript:callback(\"用户名已被注册\")".equals(shadowOf(page).getLastLoadedUrl()));

		setNetwork(null);
		callPage(taken, R.id.regview, "register", postr);
		waitFor(() -> "javascript:callback(\"注册失败，请检查网络\")".equals(shadowOf(page).getLastLoadedUrl()));
	}
}
