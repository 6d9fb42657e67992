/*
 * Application subclass that, when the process starts, creates the map manager and initializes it
 * with the key and a listener, and destroys it on termination. The static myApp lets the static
 * listener reach the app context and clear m_bKeyRight when the key is rejected.
 */
package com.dalberen;

import android.app.Application;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

public class BMapApiApp extends Application {
	static BMapApiApp myApp = null;
	BMapManager mBMapMan = null;
	// 百度地图SDK授权Key
	String mStrKey = "YOUR_BAIDU_MAP_KEY";
	boolean m_bKeyRight = true;

	static class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {
			Toast.makeText(
					BMapApiApp.myApp.getApplicationContext(),
					"您的网络出错啦！", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onGetPermissionState(int iError) {
			// 300：授权Key验证失败
			if (iError == 300) {

				Toast.makeText(
						BMapApiApp.myApp.getApplicationContext(),
						"请在BMapApiDemoApp.java文件输入正确的授权Key！",
						Toast.LENGTH_LONG).show();
				BMapApiApp.myApp.m_bKeyRight = false;
			}
		}
	}

	@Override
	public void onCreate() {
		// Assigned before init, so a listener callback that reads BMapApiApp.myApp finds it set.
		myApp = this;
		mBMapMan = new BMapManager(this);
		mBMapMan.init(this.mStrKey, new MyGeneralListener());
		super.onCreate();
	}

	@Override
	public void onTerminate() {
		if (mBMapMan != null) {
			mBMapMan.destroy();
			mBMapMan = null;
		}
		super.onTerminate();
	}
}
