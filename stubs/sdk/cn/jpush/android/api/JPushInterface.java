/*
 * Stand-in for the JPush SDK (stubs/). The real one connects to the push service; this one only
 * logs and remembers that push was started.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
	private static final String TAG = "JPush";
	private static boolean debugMode = false;
	private static boolean started = false;

	public static void setDebugMode(boolean enable) {
		debugMode = enable;
		Log.d(TAG, "debug mode " + enable);
	}

	public static void init(Context context) {
		started = true;
		if (debugMode)
			Log.d(TAG, "push started for " + context.getPackageName());
	}

	public static boolean isPushStarted() {
		return started;
	}
}
