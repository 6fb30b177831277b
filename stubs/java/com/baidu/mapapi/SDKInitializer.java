/*
 * Stand-in for the Baidu map SDK's SDKInitializer. The real one loads the map's native libraries
 * and checks the app key; the stand-in draws no map, so there is nothing to set up.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	public static void initialize(Context context) {
	}
}
