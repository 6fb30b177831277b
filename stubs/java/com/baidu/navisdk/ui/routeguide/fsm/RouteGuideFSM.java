// Stands in for the navigation SDK's route guide state machine com.baidu.navisdk.ui.routeguide.fsm.RouteGuideFSM:
// it records the events it is run with, in order.
package com.baidu.navisdk.ui.routeguide.fsm;

import java.util.ArrayList;
import java.util.List;

public class RouteGuideFSM {

	private static RouteGuideFSM sInstance;

	private List<String> mEvents = new ArrayList<String>();

	public static synchronized RouteGuideFSM getInstance() {
		if (sInstance == null) {
			sInstance = new RouteGuideFSM();
		}
		return sInstance;
	}

	public void run(String event) {
		mEvents.add(event);
	}

	public List<String> getEvents() {
		return mEvents;
	}
}
