/*
 * Publishing form for goods or truck information. It loads a local HTML form from the app's
 * assets, chosen by the infotype extra. The page's script calls postinfo.getParameters with the
 * form data as one string. On the main thread that call checks for an authkey, rejects an empty
 * string, shows a spinner and submits PostThread. PostThread sends the form and account fields to
 * publish.php, stores the parsed JSON in reply and messages PostHandler. PostHandler closes the
 * spinner and acts on the reply's code. Postr, reply and progressDialog are shared between these
 * steps.
 */
package com.dalberen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.TextView;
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

public class PostInfo extends Activity {

	private Activity mActivity;
	WebView mWebView;   
	private ProgressDialog progressDialog;
	/**
	 * Created on the main thread; getParameters uses it to move work from the WebView's bridge
	 * thread onto the UI thread before it touches dialogs or starts activities.
	 */
	private Handler mHandler=new Handler();
	private Handler handler;
	private ExecutorService executorService = null;
	/**
	 * Latest form string from the page; it is set before PostThread is submitted, so the thread
	 * reads the value for this submit.
	 */
	private String Postr = "";
	/**
	 * Overwritten from the intent extra in onCreate; it picks the page and title and is sent to
	 * the server as "infotype".
	 */
	private String InfoType = "goods";
	private JSONObject reply = null;
	
	private static final int THREADPOOL_SIZE = 4; //线程池大小
	SharedPreferences preferences = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.post_info);
		mActivity = this;
		handler = new PostHandler();
		preferences = getSharedPreferences("account", MODE_PRIVATE);
		InfoType = getIntent().getStringExtra("infotype");
		mWebView = (WebView) findViewById(R.id.postview);   
        WebSettings webSettings = mWebView.getSettings();//初始化webview       
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true); 
        // Exposes this object to page scripts under the name "postinfo", so the form calls
        // postinfo.getParameters(str).
        mWebView.addJavascriptInterface(new Object() {    //注入js类
			public void getParameters(final String postr) {
				mHandler.post(new Runnable(){
					public void run() {
						//以下判断用户是否登录，如果没有登录，则跳转到登录界面
						if(preferences.getString("authkey", "").equals("")){
							Toast.makeText(mActivity, "请登录后进行此操作！", Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(mActivity, Login.class);
							startActivity(intent);
						}else{
							if(postr.equals("")){
								Toast.makeText(mActivity, "请填写完整表单后提交", Toast.LENGTH_SHORT).show();
							}else{
								progressDialog = new ProgressDialog(mActivity);
								progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								progressDialog.setTitle("请稍等");
								progressDialog.setMessage("正在发布信息!");
								progressDialog.show();
								Postr = postr;
								//提交发布信息到后台
								executorService = Executors.newFixedThreadPool(THREADPOOL_SIZE);
								executorService.submit(new PostThread());
								executorService.shutdown();
							}
						}
					}
				});
			}
		}, "postinfo");
        // Replaces JavaScript alert() with a native dialog. result.confirm() on OK lets the page
        // script continue. The dialog cannot be cancelled, so OK is the only way out. Returning
        // true tells the WebView the alert was handled.
        mWebView.setWebChromeClient(new WebChromeClient() {                   //设置JSAlert
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                    final JsResult result) {
                new AlertDialog.Builder(PostInfo.this)
                 .setTitle("系统提示")
                 .setMessage(message)
                 .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         result.confirm();
                     }
                 })
                 .setCancelable(false)
                 .create()
                 .show();
                 return true;
             }
        });
        String layouturl = "";
        String title = "";
        // An infotype other than "goods" or "trucks" leaves both the URL and the title empty.
        if(InfoType.equals("goods")){
            layouturl = "file:///android_asset/www/publish_good_info.html";
            title = "货源信息发布";
        }else if(InfoType.equals("trucks")){
            layouturl = "file:///android_asset/www/publish_truck_info.html";
        	title = "车源信息发布";
        }
        mWebView.loadUrl(layouturl); 
		// This spinner covers page loading and is closed in onPageFinished; the same field later
		// holds the posting spinner.
		progressDialog = new ProgressDialog(mActivity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在加载界面...");
		progressDialog.show();
        mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView webView,String url) { 
		        progressDialog.dismiss();
			}
        });
		TextView maintitle = (TextView)findViewById(R.id.maintitle);
        maintitle.setText(title);
        Button backtoprev = (Button)findViewById(R.id.back);
		backtoprev.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v){
				finish();
			}
		});
	}
	
	/**
	 * If reply has no "code", code stays 0 and the success path runs. Code 0 opens SearchResults
	 * for the same infotype and shows msg. Codes -1 and -11 show msg. Code -10 shows a fixed login
	 * prompt and opens Login.
	 */
	class PostHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Closes whichever dialog the field holds at this point, which is the posting spinner
			// created in getParameters.
			progressDialog.dismiss();
			int code = 0;
			String _msg = "";
			try {
				code = reply.getInt("code");
	            _msg = reply.getString("msg");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			switch (code) {
			case 0:
				Intent intent = new Intent(PostInfo.this, SearchResults.class);
				try{
					intent.putExtra("infotype", InfoType);
				    startActivity(intent);
				}catch(Exception e){
						e.printStackTrace();
				}
	            Toast.makeText(mActivity, _msg, Toast.LENGTH_SHORT).show();
				break;
			case -1:
				Toast.makeText(mActivity, _msg, Toast.LENGTH_SHORT).show();
				break;
			case -10:
	            Toast.makeText(mActivity, "请登录后进行此操作！", Toast.LENGTH_SHORT).show();
	            Intent logintent = new Intent(mActivity, Login.class);
	            startActivity(logintent);
				break;
			case -11:
	            Toast.makeText(mActivity, _msg, Toast.LENGTH_SHORT).show();
				break;
			}			
		}
	}
	
	class PostThread implements Runnable {
		@Override
		public void run() {
	        try {
		    	// Form data goes by POST to publish.php under app_baseurl, with action "save".
		    	String requrl = getResources().getString(R.string.app_baseurl) + "publish.php";
	        	MyHttpClient mhc = new MyHttpClient();
	        	mhc.CheckNetwork(mActivity);
	            List<NameValuePair> params = new ArrayList<NameValuePair>();
	            params.add(new BasicNameValuePair("action", "save"));
	            params.add(new BasicNameValuePair("infotype", InfoType));
	            // The authkey and mobile are sent as stored. realname is URL-encoded with the
	            // platform's default charset, while the form string is encoded as UTF-8.
	            params.add(new BasicNameValuePair("authkey", preferences.getString("authkey", "")));
	            params.add(new BasicNameValuePair("linkman", URLEncoder.encode(preferences.getString("realname", ""))));
	            params.add(new BasicNameValuePair("phone", preferences.getString("mobile", "")));
	            params.add(new BasicNameValuePair("postr", URLEncoder.encode(Postr,"utf-8")));
	    		String result = mhc.httpPost(requrl, params, mActivity);
	    		// Keeps the text from the first "{" to the last "}", as in MyTrace; with no
	    		// braces, substring throws and the catch sets the failure reply.
	    		result = result.substring(result.indexOf("{"),result.lastIndexOf("}")+1);
	    		reply = new JSONObject(result);
    			Log.e("DEBUG",result);
	    		} catch (Exception e) {
        			Log.e("DEBUG",e.toString());
        			// A failed post is handled as an error reply, never as an earlier one.
        			reply = MyHttpClient.failure("发布失败，请检查网络");
	    		}
				// Sent even when the post failed, so the spinner is always dismissed.
				Message msg = handler.obtainMessage();
				handler.sendMessage(msg);
		}
	}
	
}
