/*
 * Shows a registration form from a bundled HTML page in a WebView, prefilled from the intent's
 * openid, nickname and face, and posts the page's form data to the server. Once the page loads,
 * onCreate's client calls the page's setUserInfo. The page then calls the "register" JavaScript
 * interface with a post string, which starts a PostThread. PostThread stores the parsed reply in
 * the shared reply field and sends an empty message to PostHandler, which shows a success dialog
 * or hands the server message back to the page. The progressDialog field is shared and replaced:
 * first the loading spinner, then the submission spinner.
 */
package com.dalberen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

public class QQLoginReg extends Activity {

	private static final String TAG = "QQLOGINREG";
	private String openid;
	private String nickname;	
	private String face;
	private Activity mActivity;
	private Handler handler;
	/**
	 * Written by PostThread on a worker thread and read by PostHandler only after the message that
	 * follows the write.
	 */
	private JSONObject reply;
	private ProgressDialog progressDialog;
	private static final int THREADPOOL_SIZE = 4;
	private ExecutorService executorService = null;
	/**
	 * Set on the main thread just before PostThread is submitted, which then reads it.
	 */
	private String Postr = "";
	WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.qqlogin_reg);

		mActivity = this;
		// Created on the main thread, so handleMessage runs there and may touch dialogs and the
		// WebView.
		handler = new PostHandler();

		Intent intent = getIntent();
		openid = intent.getStringExtra("openid");
		nickname = intent.getStringExtra("nickname");
		face = intent.getStringExtra("face");
		// Math.random() is in [0,1), so randnum is 10000 to 109999; for example, 0.5 gives 60000
		// and a nickname like "name_60000".
		int randnum = (int) (Math.random()*100000+10000);
		nickname += "_" + randnum;
		
		mWebView = (WebView) findViewById(R.id.regview);
		WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        
        // Add javascript interface
        mWebView.addJavascriptInterface(new Object()
        {
        	@SuppressWarnings("unused")
			public void getParameters(final String postr) {       		
        		// The bridge method is not called on the UI thread, so the UI work is posted to
        		// mHandler, which is created on the main thread.
        		mHandler.post(new Runnable() {
                    public void run() { 
                    	if(postr.equals("")) {
                    		Toast.makeText(mActivity, "请填写完整表单后提交", Toast.LENGTH_SHORT).show();
                    	} else {
                    		progressDialog = new ProgressDialog(mActivity);
                    		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    		progressDialog.setTitle("请稍等");
                    		progressDialog.setMessage("正在提交注册信息!");
                    		progressDialog.show();                    		
                    		Postr = postr;
                    		// Each submission gets its own pool; shutdown right after submit lets
                    		// the one task finish and the pool then ends.
                    		executorService = Executors.newFixedThreadPool(THREADPOOL_SIZE);
                    	    executorService.submit(new PostThread());  
                    	    executorService.shutdown();
                    	}
                    }
                });
        	}
        },"register");
        
        mWebView.setWebChromeClient(new WebChromeClient() {
	    	  @Override
	    	  public boolean onJsAlert(WebView view, String url,String message,
	    	    final JsResult result)
	    	  {
	    	    // The native dialog replaces the page's alert, and result.confirm() on OK lets the
	    	    // page's script continue. Returning true stops the WebView from showing its own
	    	    // dialog.
	    	    new AlertDialog.Builder(QQLoginReg.this).setTitle("系统提示").setMessage(message).setPositiveButton(android.R.string.ok,
	    	      new AlertDialog.OnClickListener()
	    	      {
	    	        public void onClick(DialogInterface dialog,int which)
	    	        {
	    	          result.confirm();
	    	        }
	    	      })
	    	      .setCancelable(false)
	    	      .create()
	    	      .show();
	    	    return true;
	    	  }
	    	});
		
		Button backtoprev = (Button) findViewById(R.id.back);
		backtoprev.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		mWebView.loadUrl("file:///android_asset/www/qqlogin_reg.html");
		
		// This spinner is dismissed in onPageFinished below.
		progressDialog = new ProgressDialog(mActivity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在加载界面...");
		progressDialog.show();
		       
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView webView, String url) {
				progressDialog.dismiss();
				// Values are escaped because they sit inside single quotes in the script. The last
				// argument is "Y" plus the current time in whole seconds; for example, 12345678 ms
				// gives 'Y12345'.
				String script = "javascript:setUserInfo('" + escapeJs(openid) + "','" + escapeJs(nickname) + "','" + escapeJs(face) + "','Y" + System.currentTimeMillis()/1000 +"')";
				webView.loadUrl(script);
			}
		});		
	}

	private Handler mHandler = new Handler();

	// Escape a value for use inside a single-quoted JavaScript string literal
	private static String escapeJs(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first, so the backslashes added for quotes and newlines are not
		// doubled again; for example, a'b becomes a\'b.
		return value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	// Show success dialog
	protected void dialogSuccess() {
		new AlertDialog.Builder(this)
		.setTitle("恭喜，注册成功！")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Finish current activity
				mActivity.finish();
			}
		} )
		.show();
	}

	// Handles the server response after the registration post
	class PostHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dismisses the submission spinner created in getParameters.
			progressDialog.dismiss();					
			// If reading "code" throws, _code keeps 0 and the reply is treated as success.
			int _code = 0;
			String _msg = "";		

			try {
				_code = reply.getInt("code");
				_msg = reply.getString("msg");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if(_code == 0) { // Succeeded!
				dialogSuccess();
			} else {
				// Any code other than 0 sends the server's msg to the page's callback function,
				// escaped for the quoted literal.
				String url = "javascript:callback('" + escapeJs(_msg) + "')";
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
				params.add(new BasicNameValuePair("regtype","qq"));
				// The form string is URL-encoded as UTF-8 before being sent as the postr
				// parameter.
				params.add(new BasicNameValuePair("postr",URLEncoder.encode(Postr,"utf-8")));
				String result = mhc.httpPost(requrl, params, mActivity);
				// Keeps only the text from the first { to the last }. For example, xx{"code":0}yy
				// becomes {"code":0}. If there is no brace, this throws and the catch answers an error.
				result = result.substring(result.indexOf("{"), result.lastIndexOf("}") + 1);
				reply = new JSONObject(result);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				// A failed post is handled as an error reply, never as an earlier one.
				reply = MyHttpClient.failure("注册失败，请检查网络");
			}	
			// The message carries no data, because PostHandler reads the reply field instead.
			Message msg = handler.obtainMessage();
			handler.sendMessage(msg);
		}
	}
}
