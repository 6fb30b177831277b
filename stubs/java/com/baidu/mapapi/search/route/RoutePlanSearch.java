/*
 * Stand-in for the Baidu map SDK's RoutePlanSearch. A driving search yields one route, the straight
 * line between the two points (see DrivingRouteLine), delivered to the listener on the main thread
 * after the call returns. After destroy() no result is delivered.
 */
package com.baidu.mapapi.search.route;

import java.util.ArrayList;
import java.util.List;

import android.os.Handler;
import android.os.Looper;

public class RoutePlanSearch {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetRoutePlanResultListener listener;

	private RoutePlanSearch() {
	}

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		this.listener = listener;
	}

	/**
	 * Always returns true here, whereas in the SDK the return value tells whether the search
	 * request could be sent.
	 */
	public boolean drivingSearch(DrivingRoutePlanOption option) {
		List<DrivingRouteLine> lines = new ArrayList<DrivingRouteLine>();
		lines.add(new DrivingRouteLine(option.from.location, option.to.location));
		final DrivingRouteResult result = new DrivingRouteResult(lines);
		handler.post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onGetDrivingRouteResult(result);
			}
		});
		return true;
	}

	public void destroy() {
		listener = null;
	}
}
