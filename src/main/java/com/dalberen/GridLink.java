/*
 * Shows one fixed web page in a WebView with JavaScript turned on, and the back button closes the
 * screen.
 */
package com.dalberen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

public class GridLink extends Activity {
	WebView mWebView;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must precede setContentView, as in the other screens.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.grid_link);
        
        mWebView = (WebView) findViewById(R.id.linkspage);
        
        WebSettings webSettings = mWebView.getSettings();
        // WebView keeps JavaScript off unless enabled; it is set before loadUrl so the page's
        // scripts run on the first load.
        webSettings.setJavaScriptEnabled(true);
        mWebView.loadUrl("http://m.hao123.com/");
        
        Button backtoprev = (Button) findViewById(R.id.back);
        backtoprev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GridLink.this.finish();
			}
		});
	}
}
