/*
 * Application class that, after BMapApiApp's own setup, turns on JPush debug logging and starts
 * JPush.
 */
package com.dalberen;

import android.util.Log;

import cn.jpush.android.api.JPushInterface;

public class PHBApplication extends BMapApiApp {

	private static final String TAG = "DALBEREN";

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		super.onCreate();
		JPushInterface.setDebugMode(true); 	// 设置开启日志,发布时请关闭日志
		JPushInterface.init(this);     		// 初始化 JPush
	}		
}
