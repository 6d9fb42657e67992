/*
 * Stand-in for the Baidu map SDK's route search (stubs/). Searches go through Baidu's servers
 * under the licence key, which the stand-in licence server refuses, so every search answers
 * with that error and no result.
 */
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

public class MKSearch {
	private MKSearchListener listener;

	public boolean init(BMapManager bmapMan, MKSearchListener listener) {
		this.listener = listener;
		return bmapMan != null;
	}

	public int drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onGetDrivingRouteResult(null, BMapManager.PERMISSION_DENIED);
			}
		});
		return 0;
	}
}
