// Stands in for the navigation SDK's guidance view controller (com.baidu.navisdk.ui.routeguide.a.c):
// on returning to guidance l() shows the guidance panels again and m() puts the map back on the car;
// it counts how often each was done.
package com.baidu.navisdk.ui.routeguide.a;

public class c {

	private static c sInstance;

	private int mShowPanelsCount;
	private int mLockCarCount;

	public static synchronized c a() {
		if (sInstance == null) {
			sInstance = new c();
		}
		return sInstance;
	}

	public void l() {
		mShowPanelsCount++;
	}

	public void m() {
		mLockCarCount++;
	}

	public int getShowPanelsCount() {
		return mShowPanelsCount;
	}

	public int getLockCarCount() {
		return mLockCarCount;
	}
}
