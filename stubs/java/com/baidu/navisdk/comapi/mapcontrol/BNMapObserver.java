// Stands in for the navigation SDK's com.baidu.navisdk.comapi.mapcontrol.BNMapObserver: what the map
// controller tells its observers (gestures on the map).
package com.baidu.navisdk.comapi.mapcontrol;

public interface BNMapObserver {

	/** type: 手势 */
	int TYPE_GESTURE = 2;

	/** event of TYPE_GESTURE: 单击, arg is the MotionEvent */
	int EVENT_SINGLE_TAP = 1;

	void update(int type, int event, Object arg);
}
