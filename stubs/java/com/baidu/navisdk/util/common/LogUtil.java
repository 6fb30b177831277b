// Stands in for the navigation SDK's com.baidu.navisdk.util.common.LogUtil: writes to the Android log.
package com.baidu.navisdk.util.common;

import android.util.Log;

public class LogUtil {

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
