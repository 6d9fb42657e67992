/* Stand-in for the Baidu map SDK (stubs/): receives route search results. */
package com.baidu.mapapi;

public interface MKSearchListener {
	void onGetDrivingRouteResult(MKDrivingRouteResult result, int iError);
}
