/*
 * Signs a user in to the site with a typed username and password or through QQ, then saves the
 * returned account in the "account" preferences and closes the screen. Both paths build form
 * parameters and give them to a LoginThread on a four-thread pool. The thread posts them to
 * login.php and sends the parsed JSON, or null on any failure, to LoginHandler on the UI thread,
 * with arg1 marking a QQ request. The QQ path first gets an access token and openid from
 * TencentOpenAPI and logs in with the openid. If the server refuses that login, registerQQUser
 * fetches the QQ nickname and avatar and opens QQLoginReg.
 */
package com.dalberen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalberen.utils.MyHttpClient;
import com.dalberen.utils.QQAddShare;
import com.dalberen.utils.QQGetUserInfo;
import com.dalberen.utils.QQGetUserProfile;
import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.http.Callback;
import com.tencent.tauth.http.TDebug;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 用户登录：用户名和密码登录，或QQ登录。登录成功后账户保存在"account"中
 */
public class Login extends Activity {
	private static final String TAG = "LOGIN";
	private static final int THREADPOOL_SIZE = 4;
	private static final int MENU_USERINFO = Menu.FIRST;
	private static final int MENU_USERPROFILE = Menu.FIRST + 1;
	private static final int MENU_ADDSHARE = Menu.FIRST + 2;
	// QQ互联分配的应用ID
	public String mAppid = "YOUR_QQ_APPID";
	/**
	 * Set only by a successful QQ sign-in and null until then; public so that code holding this
	 * activity can read them.
	 */
	public String mAccessToken;
	public String mOpenId;
	private Activity mActivity;
	private Handler handler;
	/**
	 * Created in onCreate and shut down in onDestroy, so requests can only be submitted while the
	 * screen exists.
	 */
	private ExecutorService executorService = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		mActivity = this;
		// Built in onCreate on the main thread, so handleMessage runs there and may touch dialogs
		// and preferences.
		handler = new LoginHandler();
		executorService = Executors.newFixedThreadPool(THREADPOOL_SIZE);
		final EditText username = (EditText) findViewById(R.id.username);
		final EditText password = (EditText) findViewById(R.id.password);
		Button loginbtn = (Button) findViewById(R.id.loginbtn);
		loginbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("username", username.getText().toString()));
				params.add(new BasicNameValuePair("password", password.getText().toString()));
				// The progress dialog is shown before the request is queued; LoginHandler
				// dismisses it when the single result message arrives.
				showDialog(0);
				executorService.submit(new LoginThread(params, false));
			}
		});
		Button regbtn = (Button) findViewById(R.id.regbtn);
		regbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, Register.class);
				// Without a prior QQ sign-in, Register receives an empty string rather than null,
				// which AccountTest checks.
				intent.putExtra("openid", mOpenId == null ? "" : mOpenId);
				startActivity(intent);
			}
		});
		Button qqlogin = (Button) findViewById(R.id.qqlogin);
		qqlogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(0);
				TencentOpenAPI.login(mAppid, new Callback() {
					public void onSuccess(Object obj) {
						JSONObject json = (JSONObject) obj;
						mAccessToken = json.optString("access_token");
						mOpenId = json.optString("openid");
						// 用QQ的openid登录本站账户
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("openid", mOpenId));
						// The flag true makes LoginHandler send a refused login to registerQQUser
						// instead of showing the server's message.
						executorService.submit(new LoginThread(params, true));
					}

					public void onFail(final int ret, final String msg) {
						runOnUiThread(new Runnable() {
							public void run() {
								// No LoginThread runs on this path, so the progress dialog must be
								// closed here.
								dismissDialog(0);
								TDebug.msg(ret + ": " + msg, mActivity);
							}
						});
					}
				});
			}
		});
	}

	/**
	 * True only after a QQ sign-in returned both fields non-empty; optString yields "" for a
	 * missing key, so a reply lacking either still fails this check.
	 */
	public boolean satisfyConditions() {
		return mAccessToken != null && !mAccessToken.equals("") && mOpenId != null
				&& !mOpenId.equals("");
	}

	public void showMessage(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton("确定", null).show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 0 is the only dialog this activity builds: the waiting spinner used by both login
		// paths.
		if (id == 0) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage("请稍等...");
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_USERINFO, 0, "QQ用户信息");
		menu.add(0, MENU_USERPROFILE, 1, "QQ用户资料");
		menu.add(0, MENU_ADDSHARE, 2, "分享到QQ空间");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each selection builds a fresh helper and passes it this activity.
		switch (item.getItemId()) {
		case MENU_USERINFO:
			new QQGetUserInfo(this).getUserInfo();
			return true;
		case MENU_USERPROFILE:
			new QQGetUserProfile(this).getUserProfile();
			return true;
		case MENU_ADDSHARE:
			new QQAddShare(this).addShare();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** QQ账户尚未绑定：取QQ昵称和头像，转到QQ用户注册 */
	private void registerQQUser() {
		// Uses the token and openid stored by the latest QQ sign-in; both callbacks post back to
		// the UI thread before showing anything.
		TencentOpenAPI.userInfo(mAccessToken, mAppid, mOpenId, new Callback() {
			public void onSuccess(final Object obj) {
				runOnUiThread(new Runnable() {
					public void run() {
						JSONObject info = (JSONObject) obj;
						Intent intent = new Intent(mActivity, QQLoginReg.class);
						intent.putExtra("openid", mOpenId);
						intent.putExtra("nickname", info.optString("nickname"));
						intent.putExtra("face", info.optString("figureurl"));
						startActivity(intent);
					}
				});
			}

			public void onFail(final int ret, final String msg) {
				runOnUiThread(new Runnable() {
					public void run() {
						TDebug.msg(ret + ": " + msg, mActivity);
					}
				});
			}
		});
	}

	class LoginHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Each LoginThread sends exactly one message, so every request closes exactly one
			// shown dialog.
			dismissDialog(0);
			JSONObject result = (JSONObject) msg.obj;
			// Null means the network check failed, the HTTP status was not 200, or the body held
			// no JSON object.
			if (result == null) {
				Toast.makeText(mActivity, "登录失败，请检查网络", Toast.LENGTH_SHORT).show();
			} else if (result.optInt("code", -1) == 0) {
				SharedPreferences.Editor editor = getSharedPreferences("account", MODE_PRIVATE).edit();
				editor.putString("username", result.optString("username"));
				editor.putString("authkey", result.optString("authkey"));
				editor.putString("realname", result.optString("realname"));
				editor.putString("mobile", result.optString("mobile"));
				// commit writes the account synchronously, before finish closes the screen.
				editor.commit();
				Toast.makeText(mActivity, result.optString("msg"), Toast.LENGTH_SHORT).show();
				finish();
			} else if (msg.arg1 == 1) {
				registerQQUser();
			} else {
				Toast.makeText(mActivity, result.optString("msg"), Toast.LENGTH_SHORT).show();
			}
		}
	}

	class LoginThread implements Runnable {
		private List<NameValuePair> params;
		private boolean qq;

		LoginThread(List<NameValuePair> params, boolean qq) {
			this.params = params;
			this.qq = qq;
		}

		@Override
		public void run() {
			JSONObject result = null;
			try {
				String requrl = getResources().getString(R.string.app_baseurl) + "login.php";
				MyHttpClient mhc = new MyHttpClient();
				// Throws when there is no connected network, so the catch leaves result null and
				// no request is made.
				mhc.CheckNetwork(mActivity);
				String response = mhc.httpPost(requrl, params, mActivity);
				// 只保留JSON部分
				result = new JSONObject(response.substring(response.indexOf("{"),
						response.lastIndexOf("}") + 1));
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
			// Sent even after an exception, so the handler always runs and dismisses the dialog.
			Message msg = handler.obtainMessage();
			msg.obj = result;
			msg.arg1 = qq ? 1 : 0;
			handler.sendMessage(msg);
		}
	}

	@Override
	protected void onDestroy() {
		// The pool lives as long as the screen; a load already running still finishes.
		executorService.shutdown();
		super.onDestroy();
	}
}
