/*
 * Shows the notice page from the server (app_baseurl plus "www/notice.html") in a full-screen
 * WebView with JavaScript enabled; the back button closes the screen.
 */
package com.dalberen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

public class Notice extends Activity {
	WebView mWebView;
	@Override   
	protected void onCreate(Bundle savedInstanceState) {   
		super.onCreate(savedInstanceState);
        // The title bar has to be removed before setContentView.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notice);
		mWebView = (WebView) findViewById(R.id.notice_page);    
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
		mWebView.loadUrl(getResources().getString(R.string.app_baseurl) + "www/notice.html");    
        Button backtoprev = (Button)findViewById(R.id.back);
		backtoprev.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v){
				finish();
			}
		});
	}

}
