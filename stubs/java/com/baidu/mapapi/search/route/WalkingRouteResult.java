/*
 * Stand-in for the Baidu map SDK's WalkingRouteResult. The app searches driving routes only, so
 * none is ever made.
 */
package com.baidu.mapapi.search.route;

public class WalkingRouteResult {
	private WalkingRouteResult() {
	}
}
