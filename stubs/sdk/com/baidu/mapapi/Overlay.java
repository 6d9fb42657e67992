/* Stand-in for the Baidu map SDK (stubs/): something drawn over the map. */
package com.baidu.mapapi;

public class Overlay {
}
