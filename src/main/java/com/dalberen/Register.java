/*
 * Hosts a registration form page in a WebView and posts what the page hands back to the server.
 * The page calls getParameters through the bridge named register; the call is moved onto the UI
 * thread, the string is stored in Postr, and a PostThread runs on a one-off pool. PostThread
 * leaves the parsed server answer in reply and sends an empty message, after which PostHandler
 * reads reply on the UI thread and either shows the success dialog or hands the error text to the
 * page's callback function. An openid extra, when present, is pushed into the page once it has
 * loaded.
 */
package com.dalberen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.dalberen.utils.MyHttpClient;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 用户注册
 *
 */
public class Register extends Activity {
	private static final String TAG = "REGISTER";
	private static final int THREADPOOL_SIZE = 4;
	private Activity mActivity;
	/**
	 * Created during construction on the UI thread, so it runs posted work there; bridge calls
	 * arrive on a WebView background thread and are posted through it before touching views.
	 */
	private Handler mHandler = new Handler();
	private WebView mWebView;
	private ProgressDialog progressDialog;
	private Handler handler;
	/**
	 * Written by PostThread on a pool thread and read by PostHandler only after the message is
	 * sent, so each post overwrites the previous answer before it is read.
	 */
	private JSONObject reply;
	private ExecutorService executorService = null;
	/**
	 * Form data from the page, kept between the bridge call and the pool thread that sends it.
	 */
	private String Postr = "";
	private String openid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.register);
		mActivity = this;
	
		handler = new PostHandler();
		try {
		     // Any exception here leaves openid as an empty string, which makes onPageFinished
		     // skip the setUserInfo call.
		     openid = getIntent().getStringExtra("openid");
		     Log.e("OPENID",openid);
		} catch (Exception e) {
			Log.e("OPENID",e.toString());
			openid="";
		}
		mWebView = (WebView) findViewById(R.id.regview);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new Object() {
        	// 和html定义interface名称
            public void getParameters(final String postr) {
                mHandler.post(new Runnable() {
					public void run() {
							if (postr.equals("")){
								Toast.makeText(mActivity, "请填写完整表单后提交", Toast.LENGTH_SHORT).show();
							} else {
								progressDialog = new ProgressDialog(mActivity);
								progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								progressDialog.setTitle("请稍等");
								progressDialog.setMessage("正在提交注册信息!");
								progressDialog.show();
								Postr = postr;
								// A new pool is made for each submission and shut down at once;
								// shutdown still lets the one submitted PostThread run to
								// completion.
								executorService = Executors.newFixedThreadPool(THREADPOOL_SIZE);
								executorService.submit(new PostThread());
								executorService.shutdown();
							}
                    }
                });
            }
        }, "register");
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                    final JsResult result) {
                // Replaces the page's alert with a native dialog that cannot be cancelled, so the
                // only way out is OK, which calls confirm and lets the page's script continue.
                // Returning true tells the WebView the alert was handled.
                new AlertDialog.Builder(Register.this).setTitle("系统提示")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                    	result.confirm();
                                    }
                                }).setCancelable(false).create().show();
                return true;
            }
        });
        mWebView.loadUrl("file:///android_asset/www/register.html");
        // Dismissed by onPageFinished once the page has loaded.
        progressDialog = new ProgressDialog(mActivity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在加载界面...");
		progressDialog.show();
        mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView webView, String url) {
				progressDialog.dismiss();
				if (!openid.equals("")) {
					// 转义后作为JS字符串传入
					String script = "javascript:setUserInfo(" + JSONObject.quote(openid) + ");";
					webView.loadUrl(script);
				}
			}
		});
        Button backtoprev = (Button) findViewById(R.id.back);
		backtoprev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
	        }
		});
	}
	
	protected void dialogSuccess(){
		new AlertDialog.Builder(this)
		.setTitle("恭喜，注册成功！")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		}).show();
	}

	class PostHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Closes the submitting dialog opened by the bridge call.
			progressDialog.dismiss();
			int _code = 0;
			String _msg = "";
			try {
				_code = reply.getInt("code");
				_msg = reply.getString("msg");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A code of 0 is success, and the dialog's button closes this screen. Any other code
			// passes msg to the page's callback, quoted as a JavaScript string literal so quotes
			// or newlines in it cannot break the script.
			if (_code == 0){
				dialogSuccess();
			} else {
				String url = "javascript:callback(" + JSONObject.quote(_msg) + ")";
				mWebView.loadUrl(url);
			}
		}
	}

	class PostThread implements Runnable {
		@Override
		public void run() {
			try {
				String requrl = getResources().getString(R.string.app_baseurl) + "register.php";
				MyHttpClient mhc = new MyHttpClient();
				mhc.CheckNetwork(mActivity);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("postr",URLEncoder.encode(Postr, "utf-8")));
				String result = mhc.httpPost(requrl, params, mActivity);
				// 只保留JSON部分
				result = result.substring(result.indexOf("{"), result.lastIndexOf("}") + 1);
				reply = new JSONObject(result);
			} catch (Exception e) {
				Log.e(TAG,e.toString());
				// A failed post is handled as an error reply, never as an earlier one.
				reply = MyHttpClient.failure("注册失败，请检查网络");
			}
			// The message carries nothing; the answer travels in reply.
			Message msg = handler.obtainMessage();
			handler.sendMessage(msg);
		}
	}
}
