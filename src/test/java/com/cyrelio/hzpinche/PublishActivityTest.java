/*
 * Tests PublishActivity, where a passenger enters seats and price for a route given as extras and
 * publishes the order. openAsPassenger signs in user 1 and opens the screen before each test, and
 * publish fills both fields and clicks publish. A valid order is created on the server at status
 * 1, and the screen hands route, seats, price and distance to PairingActivity, then finishes. Each
 * invalid input is refused with a toast and starts no screen.
 */
package com.cyrelio.hzpinche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrelio.Misc.Global;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PublishActivityTest extends AppHarness {
	/**
	 * Rebuilt by openAsPassenger before each test.
	 */
	private PublishActivity a;

	@Before
	public void openAsPassenger() {
		signIn(1, "张三", Global.IDENTIFY_PASSENGER(), 1, "");
		Intent intent = new Intent(app(), PublishActivity.class).putExtra("startaddr", "武林广场")
				.putExtra("startlat", 30.2741).putExtra("startlng", 120.1619).putExtra("endaddr", "杭州东站")
				.putExtra("endlat", 30.2906).putExtra("endlng", 120.2127);
		a = Robolectric.buildActivity(PublishActivity.class, intent).setup().get();
	}

	private void publish(String seats, String price) {
		((EditText) a.findViewById(R.id.txtCount)).setText(seats);
		((EditText) a.findViewById(R.id.txtPrice)).setText(price);
		a.findViewById(R.id.btn_publish).performClick();
	}

	/** The order is published and the waiting screen gets its extras. */
	@Test
	public void publishOpensWaitingScreen() throws Exception {
		assertEquals("杭州东站", ((TextView) a.findViewById(R.id.txt_endaddr)).getText().toString());
		publish("2", "30");
		await("waiting screen", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(PairingActivity.class.getName(), next.getComponent().getClassName());
		long id = next.getLongExtra("orderid", 0);
		assertEquals(2, next.getIntExtra("pass_count", 0));
		assertEquals(30.0, next.getDoubleExtra("price", 0), 0);
		// dist is not among the extras given to this screen, so it is checked only to within 0.1
		// of 5.2.
		assertEquals(5.2, next.getDoubleExtra("dist", 0), 0.1);
		assertEquals("武林广场", next.getStringExtra("startaddr"));
		assertEquals(30.2906, next.getDoubleExtra("endlat", 0), 0);
		assertEquals("杭州", next.getStringExtra("endcity"));
		// The screen closes once the waiting screen is started.
		assertTrue(a.isFinishing());
		JSONObject order = post("getOrderDetail", "userid", 1, "orderid", id).getJSONObject("retdata");
		// Status 1 marks a freshly published order, and peoplecount holds the 2 seats entered.
		assertEquals(1, order.getInt("status"));
		assertEquals(2, order.getInt("peoplecount"));
		assertEquals("杭州东站", order.getString("endaddr"));
	}

	@Test
	public void seatCountAndPriceAreChecked() {
		// Six inputs are checked in turn: empty seats, empty price, zero seats, non-numeric seats,
		// a negative price and a NaN price.
		publish("", "30");
		assertEquals(app().getString(R.string.STR_INSERT_SEATCNT), toastText());
		publish("2", "");
		assertEquals(app().getString(R.string.STR_INSERT_PRICE), toastText());
		publish("0", "30");
		assertEquals(app().getString(R.string.STR_SEATS_FORMATERROR), toastText());
		publish("two", "30");
		assertEquals(app().getString(R.string.STR_SEATS_FORMATERROR), toastText());
		publish("2", "-1");
		assertEquals(app().getString(R.string.STR_PRICE_FORMATERROR), toastText());
		// Double.parseDouble accepts both -1 and NaN, yet both are refused here as price format
		// errors.
		publish("2", "NaN");
		assertEquals(app().getString(R.string.STR_PRICE_FORMATERROR), toastText());
		// None of the six attempts starts the waiting screen.
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
