/* Stand-in for the Baidu map SDK (stubs/): one route of a route plan. */
package com.baidu.mapapi;

public class MKRoute {
}
