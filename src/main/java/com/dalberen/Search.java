/*
 * Shows a search form page in a WebView and, when the page submits through the isearch bridge,
 * opens SearchResults with the five chosen values as extras. The bridge call is posted to the UI
 * thread before the intent starts, page alerts become native dialogs, and a loading dialog stays
 * up until the page finishes loading.
 */
package com.dalberen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class Search extends Activity {
	private Activity mActivity;
	/**
	 * Created on the UI thread, so bridge calls, which come in on a WebView thread, are posted
	 * through it before starting an activity.
	 */
	private Handler mHandler = new Handler();
	private WebView mWebView;
	private ProgressDialog progressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		mActivity = this;
		mWebView = (WebView) findViewById(R.id.searchwebview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new Object() {
        	// 和html定义interface名称
            public void getParameters(final String fromprovince, final String fromcity, final String toprovince, final String tocity, final String infotype) {
                mHandler.post(new Runnable() {
					public void run() {
						Intent intent = new Intent(Search.this, SearchResults.class);
						try {
							intent.putExtra("fromprovince", fromprovince);
							intent.putExtra("fromcity", fromcity);
							intent.putExtra("toprovince", toprovince);
							intent.putExtra("tocity", tocity);
							intent.putExtra("infotype", infotype);
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
                    }
                });
            }
        }, "isearch");
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                    final JsResult result) {
                // The dialog cannot be cancelled, so OK is the only way to confirm the JsResult
                // and let the page's script resume.
                new AlertDialog.Builder(Search.this).setTitle("系统提示")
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
        mWebView.loadUrl("file:///android_asset/www/search.html");
        progressDialog = new ProgressDialog(mActivity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在加载界面...");
		progressDialog.show();
        mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView webView, String url) {
				progressDialog.dismiss();
			}
		});
        Button reload = (Button) findViewById(R.id.clear_search_form);
		reload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clears the form by reloading the page.
				mWebView.reload();
	        }
		});
	}
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {  
	        // Reports every key as not handled and skips the Activity's own onKeyDown.
	        return false;
	 }
}
