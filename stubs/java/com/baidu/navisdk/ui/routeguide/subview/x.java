// Stands in for the navigation SDK's map observer of the pick point view
// (com.baidu.navisdk.ui.routeguide.subview.x): a single tap on the map goes to the view's handleSingleClick.
package com.baidu.navisdk.ui.routeguide.subview;

import android.view.MotionEvent;

import com.baidu.navisdk.comapi.mapcontrol.BNMapObserver;

public class x implements BNMapObserver {

	private RouteGuidePickPointView view;

	public x(RouteGuidePickPointView view) {
		this.view = view;
	}

	@Override
	public void update(int type, int event, Object arg) {
		if (type == TYPE_GESTURE && event == EVENT_SINGLE_TAP) {
			view.handleSingleClick((MotionEvent) arg);
		}
	}
}
