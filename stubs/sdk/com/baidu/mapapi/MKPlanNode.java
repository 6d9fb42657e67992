/* Stand-in for the Baidu map SDK (stubs/): a start or end point of a route search, by name. */
package com.baidu.mapapi;

public class MKPlanNode {
	public String name;
}
