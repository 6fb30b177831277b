// Stands in for the navigation SDK's route guide map-mode holder (com.baidu.navisdk.ui.routeguide.a.a):
// the mode the guidance map is in (3 guidance, 4 picking a point).
package com.baidu.navisdk.ui.routeguide.a;

public class a {

	private static a sInstance;

	private int mMode;

	public static synchronized a b() {
		if (sInstance == null) {
			sInstance = new a();
		}
		return sInstance;
	}

	public void b(int mode) {
		mMode = mode;
	}

	public int a() {
		return mMode;
	}
}
