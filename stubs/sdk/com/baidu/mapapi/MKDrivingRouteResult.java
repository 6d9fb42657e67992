/* Stand-in for the Baidu map SDK (stubs/): the result of a driving-route search. */
package com.baidu.mapapi;

import java.util.ArrayList;
import java.util.List;

public class MKDrivingRouteResult {
	final List<MKRoutePlan> plans = new ArrayList<MKRoutePlan>();

	public MKRoutePlan getPlan(int index) {
		return plans.get(index);
	}
}
