/*
 * Menu screen with three choices. The goods and trucks buttons open PostInfo with the "infotype"
 * extra set to "goods" or "trucks". The posted button asks for a category in a dialog; it then
 * opens SearchResults with that infotype and the stored username as "userid", or opens Login if no
 * username is stored.
 */
package com.dalberen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class Post extends Activity {

	private Activity mActivity;
	private SharedPreferences preferences = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_select);
		mActivity = this;
		preferences = getSharedPreferences("account", MODE_PRIVATE);
		Button post_good = (Button)findViewById(R.id.post_good);
		post_good.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v){
				Intent intent = new Intent(Post.this, PostInfo.class);
				try{
					intent.putExtra("infotype", "goods");
				    startActivity(intent);
				}catch(Exception e){
						e.printStackTrace();
				}
			}
		});
		
		Button post_truck = (Button)findViewById(R.id.post_truck);
		post_truck.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v){
				Intent intent = new Intent(Post.this, PostInfo.class);
				try{
					intent.putExtra("infotype", "trucks");
				    startActivity(intent);
				}catch(Exception e){
						e.printStackTrace();
				}
			}
		});
		
		Button posted = (Button)findViewById(R.id.posted);
		posted.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v){
		        new AlertDialog.Builder(mActivity).setTitle("选择信息类别").setIcon(android.R.drawable.ic_dialog_info)
		                .setItems(new String[] {"货源信息", "车源信息"}, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                    	String infotype = "";
		                    	// which is the index of the chosen item, so 0 is the first entry
		                    	// (goods) and 1 the second (trucks).
		                    	if(which==0){
		                    		infotype = "goods";
		                    	}else if(which==1){
		                    		infotype = "trucks";
		                    	}
		        				// An empty stored username counts as not logged in.
		        				if(preferences.getString("username", "").equals("")){
		        					Toast.makeText(mActivity, "请登录后进行此操作！", Toast.LENGTH_SHORT).show();
		        					Intent intent = new Intent(mActivity, Login.class);
		        					startActivity(intent);
		        				}else{
		        					Intent intent = new Intent(mActivity, SearchResults.class);
		        					try{
		        						intent.putExtra("infotype", infotype);
		        						intent.putExtra("userid", preferences.getString("username", ""));
		        					    startActivity(intent);
		        					}catch(Exception e){
		        							e.printStackTrace();
		        					}	
		        				}
		                        // The dialog is dismissed in both branches, after the next screen
		                        // has been started.
		                        dialog.dismiss();
		                    }
		                }).setNegativeButton("取消", null).show();
			}
		});
		
	}

	/**
	 * Reports every key as unhandled and never calls the superclass handler, so the activity's
	 * default key handling is skipped.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
}
