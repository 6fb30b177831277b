/*
 * Tests PairingActivity, the screen that waits after an order is published and polls the server
 * until something changes. A passenger's screen watches its own order and opens
 * PairingConfirmActivity once a driver accepts. A driver's screen, opened with order id 0, polls
 * for offered orders and opens AcceptEmerOrderActivity. Other tests cover the three-minute
 * countdown, cancelling through back, and a destroyed screen that must poll no more; server status
 * 0 marks a cancelled order. publish creates the order directly on the server and intent supplies
 * the extras, so most tests skip PublishActivity.
 */
package com.cyrelio.hzpinche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrelio.Misc.Global;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PairingActivityTest extends AppHarness {
	/** An order zhangsan publishes in 杭州, as the publish screen does. */
	private long publish() throws Exception {
		// Posts the same fields for user 1 with one seat at 25, and returns the new order's id
		// from retdata.
		return post("publishOrder", "userid", 1, "city", "杭州", "startaddr", "武林广场", "startlat", 30.2741,
				"startlng", 120.1619, "endaddr", "杭州东站", "endlat", 30.2906, "endlng", 120.2127, "seats", 1,
				"price", 25).getJSONObject("retdata").getLong("orderid");
	}

	/** The waiting screen with the extras the publish screen gives it. */
	private PairingActivity open(long orderid) {
		return Robolectric.buildActivity(PairingActivity.class, intent(orderid)).setup().get();
	}

	private static Intent intent(long orderid) {
		return new Intent(app(), PairingActivity.class).putExtra("orderid", orderid).putExtra("pass_count", 1)
				.putExtra("dist", 5.2).putExtra("price", 25.0).putExtra("startaddr", "武林广场")
				.putExtra("startlat", 30.2741).putExtra("startlng", 120.1619).putExtra("endaddr", "杭州东站")
				.putExtra("endlat", 30.2906).putExtra("endlng", 120.2127).putExtra("startcity", "杭州")
				.putExtra("endcity", "杭州");
	}

	private static String text(PairingActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Published on the publish screen; the polling sees a driver accept and opens the confirm screen. */
	@Test
	public void acceptingDriverOpensConfirmScreen() throws Exception {
		signIn(1, "张三", Global.IDENTIFY_PASSENGER(), 1, "");
		// This test goes through PublishActivity itself, so the extras reaching PairingActivity
		// are the ones that screen really sends, not those built by intent.
		PublishActivity p = Robolectric.buildActivity(PublishActivity.class, new Intent(app(), PublishActivity.class)
				.putExtra("startaddr", "武林广场").putExtra("startlat", 30.2741).putExtra("startlng", 120.1619)
				.putExtra("endaddr", "杭州东站").putExtra("endlat", 30.2906).putExtra("endlng", 120.2127)).setup().get();
		((EditText) p.findViewById(R.id.txtCount)).setText("1");
		((EditText) p.findViewById(R.id.txtPrice)).setText("25");
		p.findViewById(R.id.btn_publish).performClick();
		await("published", () -> shadowOf(p).peekNextStartedActivity() != null);
		// Robolectric only records started activities, so the intent PublishActivity started is
		// replayed here to build PairingActivity.
		PairingActivity a = Robolectric.buildActivity(PairingActivity.class, shadowOf(p).getNextStartedActivity()).setup().get();
		long id = a.getIntent().getLongExtra("orderid", 0);
		assertEquals("车主", text(a, R.id.lblHint3));
		// The price extra 25.0 is shown with the 元 suffix. lblHint3 names the other side: 车主 for a
		// passenger.
		assertEquals("25.0元", text(a, R.id.lblCost));
		// The acceptance happens on the server directly, so the screen has to notice it by its own
		// poll; hence the await.
		assertEquals(0, post("acceptOrder", "userid", 2, "orderid", id, "count", 1).getInt("retcode"));
		await("confirm screen", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(PairingConfirmActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(id, next.getLongExtra("orderid", 0));
		// oppoinfo travels as a JSON string, so it is parsed back to check the driver's uid 2 and
		// plate.
		JSONObject oppo = new JSONObject(next.getStringExtra("oppoinfo"));
		assertEquals(2, oppo.getLong("uid"));
		assertEquals("浙A12345", oppo.getString("carno"));
		assertEquals(25.0, next.getDoubleExtra("price", 0), 0);
		assertEquals("杭州东站", next.getStringExtra("endaddr"));
	}

	@Test
	public void countdownOfThreeMinutesEndsByCancelling() throws Exception {
		signIn(1, "张三", Global.IDENTIFY_PASSENGER(), 1, "");
		long id = publish();
		PairingActivity a = open(id);
		// 180 s on the first tick; ticks may arrive together on a slow machine
		await("first tick", () -> text(a, R.id.lblRealTime).endsWith("秒"));
		// The seconds are read by stripping the 秒 suffix. Any value from 176 to 180 passes, which
		// allows for a few ticks having passed.
		int shown = Integer.parseInt(text(a, R.id.lblRealTime).replace("秒", ""));
		assertTrue(shown + " s", shown <= 180 && shown > 175);
		// nCountDown is private, so reflection sets it to 1. The next tick then ends the countdown
		// instead of the test waiting three minutes.
		Field count = PairingActivity.class.getDeclaredField("nCountDown");
		count.setAccessible(true);
		count.setInt(a, 1);
		await("timeout", () -> a.isFinishing());
		assertEquals(app().getString(R.string.STR_TIMEOUT), toastText());
		// The cancel reaches the server after the screen has finished, so status 0 is awaited
		// separately.
		await("cancelled", () -> orderStatus(id) == 0);
	}

	@Test
	public void destroyedScreenPollsNoMore() throws Exception {
		signIn(1, "张三", Global.IDENTIFY_PASSENGER(), 1, "");
		long id = publish();
		ActivityController<PairingActivity> c = Robolectric.buildActivity(PairingActivity.class, intent(id)).setup();
		// The order is accepted before the destroy. A poll still running would therefore find the
		// acceptance and start the confirm screen.
		assertEquals(0, post("acceptOrder", "userid", 2, "orderid", id, "count", 1).getInt("retcode"));
		// gone before its first poll (e.g. recreated on rotation): the acceptance opens nothing
		c.pause().stop().destroy();
		// The wait uses real time, not the Robolectric clock, so a timer thread left running would
		// have had time to fire.
		waitReal(2500);
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}

	@Test
	public void backAsksThenCancels() throws Exception {
		signIn(1, "张三", Global.IDENTIFY_PASSENGER(), 1, "");
		long id = publish();
		PairingActivity a = open(id);
		a.findViewById(R.id.btn_back).performClick();
		assertEquals("确定要取消该订单吗?", dialogMessage());
		// Declining leaves both the screen and the order as they were. btn_back and the system
		// back key then lead to the same question.
		answerDialog(false);
		assertFalse(a.isFinishing());
		pressBack(a);
		assertEquals("确定要取消该订单吗?", dialogMessage());
		answerDialog(true);
		assertTrue(a.isFinishing());
		// Accepting cancels the order on the server, to status 0, and starts no other screen.
		await("cancelled", () -> orderStatus(id) == 0);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void driverPollsOfferedOrders() throws Exception {
		signIn(2, "李四", Global.IDENTIFY_DRIVER(), 1, "浙A12345");
		long id = publish();
		// Order id 0 opens the driver's waiting screen, which has no order of its own.
		PairingActivity a = open(0);
		// For a driver lblHint3 shows 乘客 instead of 车主.
		assertEquals("乘客", text(a, R.id.lblHint3));
		await("offered order", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(AcceptEmerOrderActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(id, new JSONObject(next.getStringExtra("oppoinfo")).getLong("uid"));
		assertEquals("", next.getStringExtra("voicedata"));
	}
}
