/* Stand-in for the Baidu map SDK (stubs/): the overlay that draws a route on a MapView. */
package com.baidu.mapapi;

import android.app.Activity;

public class RouteOverlay extends Overlay {
	MKRoute route;

	public RouteOverlay(Activity activity, MapView mapView) {
	}

	public void setData(MKRoute route) {
		this.route = route;
	}
}
