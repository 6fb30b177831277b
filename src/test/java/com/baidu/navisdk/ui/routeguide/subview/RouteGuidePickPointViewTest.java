/*
 * Tests RouteGuidePickPointView under Robolectric inside a bare activity's FrameLayout. Taps go in
 * through BNMapController's observer notification, and the popup is read back from the container's
 * views. Committed points are checked in the shared RoutePlanModel. The plan, the FSM event list
 * and the panel count are process-wide, so each test takes their sizes in @Before and asserts only
 * the growth. sPickPointType chooses the pick: the assertions tie 0 to the plain pick text, 1 to a
 * via point and 2 to the end point.
 */
package com.baidu.navisdk.ui.routeguide.subview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.navisdk.R;
import com.baidu.navisdk.comapi.mapcontrol.BNMapController;
import com.baidu.navisdk.comapi.mapcontrol.BNMapObserver;
import com.baidu.navisdk.model.NaviDataEngine;
import com.baidu.navisdk.model.RoutePlanModel;
import com.baidu.navisdk.model.datastruct.RoutePlanNode;
import com.baidu.navisdk.ui.routeguide.a.a;
import com.baidu.navisdk.ui.routeguide.a.c;
import com.baidu.navisdk.ui.routeguide.fsm.RouteGuideFSM;
import com.baidu.navisdk.ui.routeguide.model.RGCacheStatus;
import com.baidu.nplatform.comapi.basestruct.GeoPoint;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The pick point view as the navigation SDK hosts it. The SDK's singletons outlive a test. */
@RunWith(RobolectricTestRunner.class)
public class RouteGuidePickPointViewTest {
	private Activity activity;
	private FrameLayout container;
	private RouteGuidePickPointView view;
	private final RoutePlanModel plan = (RoutePlanModel) NaviDataEngine.getInstance().getModel("RoutePlanModel");
	private final List<String> events = RouteGuideFSM.getInstance().getEvents();
	private int vias, fsmEvents, panels;
	private RoutePlanNode end;

	@Before
	public void createAsTheSdkDoes() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		container = new FrameLayout(activity);
		activity.setContentView(container);
		view = new RouteGuidePickPointView(activity, container, new b() {
		});
		vias = plan.getViaNodes().size();
		end = plan.getEndNode();
		fsmEvents = events.size();
		panels = c.a().getShowPanelsCount();
	}

	@After
	public void remove() {
		view.c();
		// Reset so the next test starts with type 0, the plain pick whose popup shows
		// nsdk_string_rg_pick_point.
		RGCacheStatus.sPickPointType = 0;
	}

	private static void tap(int x, int y) {
		// Down time and event time are both now. The ACTION_UP at x,y is sent to the map observers
		// as a single-tap gesture.
		long t = SystemClock.uptimeMillis();
		BNMapController.getInstance().notifyObservers(BNMapObserver.TYPE_GESTURE, BNMapObserver.EVENT_SINGLE_TAP,
				MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	private boolean popupShown() {
		return container.findViewById(R.id.pickpoint_pop_layout).getVisibility() == View.VISIBLE;
	}

	private String popupText() {
		return ((TextView) container.findViewById(R.id.pickpoint_pop_title_tv)).getText().toString();
	}

	/** Whether the view went back to guidance that many more times, and the FSM was told so. */
	private void assertReturned(int times) {
		// Each return to guidance adds exactly one FSM event and one shown panel. For example,
		// assertReturned(4) after a baseline of 10 events expects 14 events and the panel count up
		// by 4.
		assertEquals(fsmEvents + times, events.size());
		assertEquals(panels + times, c.a().getShowPanelsCount());
		// The label is checked only when something was added, because with 0 the last event may
		// predate the test.
		if (times > 0)
			assertEquals("[返回]按钮点击", events.get(events.size() - 1));
	}

	@Test
	public void picksAViaPointAndReturnsToGuidance() {
		View layout = container.getChildAt(0);
		// The test expects the view's layout at index 0 beside one other child. After c(), one
		// child is left.
		assertEquals(2, container.getChildCount());
		assertSame(layout, container.findViewById(R.id.pickpoint_title_layout).getParent());
		view.d();
		assertTrue(view.isShowing());
		assertEquals(4, a.b().a());
		assertEquals(View.VISIBLE, layout.getVisibility());

		// With type 1 the popup offers a via point. The confirm below appends one node at index
		// vias, at the map position of the tap.
		RGCacheStatus.sPickPointType = 1;
		tap(100, 200);
		assertTrue(popupShown());
		assertEquals(activity.getString(R.string.nsdk_string_rg_pick_via_point), popupText());
		container.findViewById(R.id.btn_confirm_pickpoint).performClick();
		assertFalse(popupShown());
		assertEquals(vias + 1, plan.getViaNodes().size());
		RoutePlanNode via = plan.getViaNodes().get(vias);
		GeoPoint at = BNMapController.getInstance().getGeoPosByScreenPos(100, 200);
		// Compared as one "lng,lat" string so a failure shows both coordinates at once.
		assertEquals(at.getLongitudeE6() + "," + at.getLatitudeE6(),
				via.getGeoPoint().getLongitudeE6() + "," + via.getGeoPoint().getLatitudeE6());
		assertEquals(4, via.getFrom());
		assertReturned(1);

		view.e();
		assertFalse(view.isShowing());
		assertEquals(3, a.b().a());
		assertEquals(View.INVISIBLE, layout.getVisibility());
		view.c();
		assertNull(layout.getParent());
		assertEquals(1, container.getChildCount());
		tap(100, 200);
		assertFalse("no taps after removal", popupShown());
	}

	@Test
	public void picksTheEndPointOrNothingAndGoesBack() {
		view.d();
		RGCacheStatus.sPickPointType = 2;
		tap(300, 100);
		assertEquals(activity.getString(R.string.nsdk_string_rg_pick_end_point), popupText());
		container.findViewById(R.id.btn_confirm_pickpoint).performClick();
		assertEquals(BNMapController.getInstance().getGeoPosByScreenPos(300, 100).getLatitudeE6(),
				plan.getEndNode().getGeoPoint().getLatitudeE6());
		assertEquals(vias, plan.getViaNodes().size());
		// Keeps the just-committed end node so the later assertSame shows nothing below replaced
		// it.
		end = plan.getEndNode();

		// A plain pick commits nothing; neither does back, nor confirm with no point tapped.
		RGCacheStatus.sPickPointType = 0;
		tap(50, 50);
		assertEquals(activity.getString(R.string.nsdk_string_rg_pick_point), popupText());
		// Returns so far: 1 from the end-point confirm and 2 after this plain confirm. Back and
		// the empty confirm below bring the total to 4.
		container.findViewById(R.id.btn_confirm_pickpoint).performClick();
		assertFalse(popupShown());
		RGCacheStatus.sPickPointType = 1;
		tap(60, 60);
		container.findViewById(R.id.btn_pickpoint_back).performClick();
		assertFalse(popupShown());
		// A confirm after back, with no new tap, must add no via node.
		container.findViewById(R.id.btn_confirm_pickpoint).performClick();
		assertEquals(vias, plan.getViaNodes().size());
		assertSame(end, plan.getEndNode());
		assertReturned(4);
	}
}
