/*
 * Stand-in for ShareSDK's ShareSDK. Sharing goes through Android's own share chooser
 * (see OnekeyShare), so there is no account or app key to set up.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	public static void initSDK(Context context, String appKey) {
	}
}
