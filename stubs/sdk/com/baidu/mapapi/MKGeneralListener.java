/* Stand-in for the Baidu map SDK (stubs/): the manager's network and key-check listener. */
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
