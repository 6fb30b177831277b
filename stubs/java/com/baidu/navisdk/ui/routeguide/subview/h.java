// Stands in for the navigation SDK's route guide sub view base (com.baidu.navisdk.ui.routeguide.subview.h):
// d() shows the sub view and e() hides it; the base keeps whether it is shown.
package com.baidu.navisdk.ui.routeguide.subview;

public class h {

	protected b pickPointListener;

	private boolean mShowing;

	protected void d() {
		mShowing = true;
	}

	protected void e() {
		mShowing = false;
	}

	public boolean isShowing() {
		return mShowing;
	}
}
