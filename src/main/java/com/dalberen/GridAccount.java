/*
 * Account screen backed by the private "account" SharedPreferences file, where an empty or missing
 * username means nobody is logged in. onCreate sends a logged-out user to Login and wires the
 * buttons, and logout clears the whole file and opens Login. onResume rereads the file each time
 * the screen comes back, so the account text and which of login or logout is visible follow any
 * change made in Login.
 */
package com.dalberen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class GridAccount extends Activity {
	private SharedPreferences preferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, since Android throws once content
		// is set.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.grid_account);

		Button backtoprev = (Button) findViewById(R.id.back);
		backtoprev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GridAccount.this.finish();
			}
		});
		
		preferences = getSharedPreferences("account", MODE_PRIVATE);
		
		// The "" default makes a missing key and an empty name both count as logged out.
		if(preferences.getString("username", "").equals("")){
			Toast.makeText(GridAccount.this, "请先登录！", Toast.LENGTH_SHORT).show();
			Intent intent=new Intent(GridAccount.this,Login.class);
			startActivity(intent);
		}else{
			TextView myaccount = (TextView) findViewById(R.id.myaccount);
			myaccount.setText("账户："+preferences.getString("username", ""));
		}
		
		Button logout = (Button) findViewById(R.id.logout);
		logout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				final Editor editor = preferences.edit();
				// clear removes every key in the file, not only username, and commit writes it
				// synchronously before Login starts.
				editor.clear();
				editor.commit();
				
				Toast.makeText(GridAccount.this, "账户注销成功", Toast.LENGTH_SHORT).show();
				Intent intent=new Intent(GridAccount.this,Login.class);
				startActivity(intent);
			}
		});
		Button login = (Button) findViewById(R.id.login);
		login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(GridAccount.this,Login.class);
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onResume() {
		TextView myaccount = (TextView) findViewById(R.id.myaccount);
		preferences=getSharedPreferences("account",MODE_PRIVATE);
		String username=preferences.getString("username", "");
		
		Button logout = (Button) findViewById(R.id.logout);	
		Button login = (Button) findViewById(R.id.login);	
		
		// onResume also runs right after onCreate, so this text and visibility override what
		// onCreate set.
		if (username.equals("")){
			myaccount.setText("您还没有登录！");
			logout.setVisibility(View.INVISIBLE);
			login.setVisibility(View.VISIBLE);
	    }else{
	    	myaccount.setText("账户："+preferences.getString("username", ""));
			logout.setVisibility(View.VISIBLE);
			login.setVisibility(View.INVISIBLE);
	    }
		
		super.onResume();
	}
}
