// Stands in for the navigation SDK's guidance view controller (com.baidu.navisdk.ui.routeguide.a.c):
// on returning to guidance l() shows the guidance panels again (counted) and m() puts the map back
// on the car.
package com.baidu.navisdk.ui.routeguide.a;

public class c {

	private static c sInstance;

	private int mShowPanelsCount;

	public static synchronized c a() {
		if (sInstance == null) {
			sInstance = new c();
		}
		return sInstance;
	}

	public void l() {
		mShowPanelsCount++;
	}

	/** The stand-in has no car to lock the map on. */
	public void m() {
	}

	public int getShowPanelsCount() {
		return mShowPanelsCount;
	}
}
