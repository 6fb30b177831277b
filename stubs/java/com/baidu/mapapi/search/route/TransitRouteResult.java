/*
 * Stand-in for the Baidu map SDK's TransitRouteResult. The app searches driving routes only, so
 * none is ever made.
 */
package com.baidu.mapapi.search.route;

public class TransitRouteResult {
	private TransitRouteResult() {
	}
}
