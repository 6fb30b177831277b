// Stands in for the navigation SDK's com.baidu.navisdk.util.jar.JarUtils. The SDK's resources are
// shipped in the app's own apk here, so they are the resources of the activity inflated for.
package com.baidu.navisdk.util.jar;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class JarUtils {

	private static Resources sResources;

	public static View inflate(Activity activity, int resource, ViewGroup root) {
		sResources = activity.getResources();
		return LayoutInflater.from(activity).inflate(resource, root);
	}

	public static Resources getResources() {
		return sResources;
	}
}
