/*
 * Tests PairingConfirmActivity, where the passenger sees the accepting driver and agrees or
 * refuses within a 30-second countdown. acceptedOrder publishes a fresh order before each test.
 * open then has user 2 accept it and builds the screen with the oppoinfo the server returns from
 * checkOrderAcceptance. Agreeing moves the order to status 3 and opens PairSuccessActivity.
 * Declining, back or the countdown's end refuse the driver instead: the order returns to status 1
 * and the passenger goes back to PairingActivity for the same order.
 */
package com.cyrelio.hzpinche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Polyline;
import com.cyrelio.Misc.Global;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PairingConfirmActivityTest extends AppHarness {
	/**
	 * The order published in acceptedOrder, shared by open and the assertions.
	 */
	private long id;
	/**
	 * Kept so a test can pause, stop and destroy the screen and then check that nothing follows.
	 */
	private ActivityController<PairingConfirmActivity> controller;

	/** zhangsan has published an order that lisi has accepted. */
	@Before
	public void acceptedOrder() throws JSONException {
		signIn(1, "张三", Global.IDENTIFY_PASSENGER(), 1, "");
		id = post("publishOrder", "userid", 1, "city", "杭州", "startaddr", "武林广场", "startlat", 30.2741,
				"startlng", 120.1619, "endaddr", "杭州东站", "endlat", 30.2906, "endlng", 120.2127, "seats", 1,
				"price", 25).getJSONObject("retdata").getLong("orderid");
	}

	/** lisi accepts; the confirm screen opened as the waiting screen opens it. */
	private PairingConfirmActivity open() throws JSONException {
		// The accept is sent here rather than in acceptedOrder, so one test can have the driver
		// accept the same order again after a refusal has put it back at status 1.
		post("acceptOrder", "userid", 2, "orderid", id, "count", 1);
		String oppo = post("checkOrderAcceptance", "userid", 1, "orderid", id).getJSONObject("retdata")
				.getJSONObject("oppoinfo").toString();
		Intent intent = new Intent(app(), PairingConfirmActivity.class).putExtra("orderid", id)
				.putExtra("oppoinfo", oppo).putExtra("startlat", 30.2741).putExtra("startlng", 120.1619)
				.putExtra("endlat", 30.2906).putExtra("endlng", 120.2127).putExtra("startaddr", "武林广场")
				.putExtra("endaddr", "杭州东站").putExtra("startcity", "杭州").putExtra("endcity", "杭州")
				.putExtra("distance", 5.2).putExtra("price", 25.0);
		controller = Robolectric.buildActivity(PairingConfirmActivity.class, intent).setup();
		return controller.get();
	}

	private static String text(PairingConfirmActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Back on the waiting screen for the same order, the driver refused on the server. */
	private void assertReturnedToWaiting(PairingConfirmActivity a) {
		// Both conditions are awaited together, so the test does not depend on whether the refusal
		// or the finish comes first.
		await("refused", () -> orderStatus(id) == 1 && a.isFinishing());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(PairingActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(id, next.getLongExtra("orderid", 0));
		// The price travels back with the order so the waiting screen can show it again.
		assertEquals(25.0, next.getDoubleExtra("price", 0), 0);
	}

	/** The driver is shown with the route; agree opens the matched screen. */
	@Test
	public void agreeOpensMatchedScreen() throws JSONException {
		PairingConfirmActivity a = open();
		assertEquals("李四   男", text(a, R.id.oppo_info));
		assertEquals("浙A12345", text(a, R.id.txt_carno));
		// 0.5公里 differs from the 5.2 passed as the distance extra, so this field does not show
		// that extra.
		assertEquals("0.5公里", text(a, R.id.txt_dist));
		MapView map = a.findViewById(R.id.viewMap);
		// The route appears later than setup, so the test waits for a Polyline among the map's
		// overlays.
		await("route", () -> map.getMap().getOverlays().stream().anyMatch(o -> o instanceof Polyline));
		a.findViewById(R.id.btnConfirm).performClick();
		await("matched screen", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(PairSuccessActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(id, next.getLongExtra("orderid", 0));
		assertEquals(2, next.getLongExtra("oppoid", 0));
		assertEquals("13900000002", next.getStringExtra("oppophone"));
		// The matched screen starts at the boarding stage, and the order is at status 3 on the
		// server.
		assertEquals(PairSuccessActivity.PASS_STATE_BEFORE_UPLOAD, next.getIntExtra("state", -1));
		assertEquals(3, orderStatus(id));
		assertTrue(a.isFinishing());
	}

	@Test
	public void declineOrBackRefusesTheDriver() throws JSONException {
		PairingConfirmActivity a = open();
		a.findViewById(R.id.btnCancel).performClick();
		assertReturnedToWaiting(a);
		PairingConfirmActivity b = open();
		pressBack(b);
		assertEquals("确定要取消该订单吗?", dialogMessage());
		answerDialog(true);
		assertReturnedToWaiting(b);
	}

	@Test
	public void countdownEndRefusesTheDriver() throws JSONException {
		PairingConfirmActivity a = open();
		// the first ticks may arrive together on a slow machine
		await("countdown shown", () -> !text(a, R.id.txtCount).isEmpty());
		int shown = Integer.parseInt(text(a, R.id.txtCount));
		// The countdown starts at 30. Any value from 26 to 30 passes, which allows for ticks that
		// arrived together.
		assertTrue(shown + " s", shown <= 30 && shown > 25);
		// Setting wait_time to 1 makes the next tick end the countdown.
		a.wait_time = 1;
		assertReturnedToWaiting(a);
	}

	@Test
	public void destroyedScreenRefusesNobody() throws Exception {
		PairingConfirmActivity a = open();
		a.wait_time = 1;
		// gone before the countdown's end (e.g. recreated on rotation): the driver stays accepted
		controller.pause().stop().destroy();
		// The wait uses real time, long enough for a leftover timer to fire.
		waitReal(3000);
		assertEquals(2, orderStatus(id));
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
