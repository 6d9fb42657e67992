/*
 * Stand-in for the Baidu map SDK's BMapManager (stubs/). The real one checks the key with
 * Baidu's licence server; this one stands for that server and always refuses the key.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BMapManager {
	/** The answer the licence server gives: 300, the key check failed. */
	public static final int PERMISSION_DENIED = 300;

	public BMapManager(Context context) {
	}

	public boolean init(String strKey, final MKGeneralListener listener) {
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onGetPermissionState(PERMISSION_DENIED);
				}
			});
		}
		return false;
	}

	public boolean start() {
		return true;
	}

	public boolean stop() {
		return true;
	}

	public void destroy() {
	}
}
