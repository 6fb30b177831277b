/*
 * Tests PaySuccessActivity, the evaluation screen, on paid order 1011 with user 2 as the other
 * side. The rating is sent when btn_evaluate is clicked. The server then either marks the order
 * evaluated, at status 9, or refuses a zero rating with its own message. Where the screen was
 * opened from decides what confirm and back do. From the matched screen, confirm opens
 * MainMenuActivity with FLAG_ACTIVITY_CLEAR_TOP. From the order detail, confirm only finishes.
 */
package com.cyrelio.hzpinche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RatingBar;

import com.cyrelio.Misc.Global;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PaySuccessActivityTest extends AppHarness {
	@Before
	public void passenger() {
		signIn(1, "张三", Global.IDENTIFY_PASSENGER(), 1, "");
	}

	/** Order 1011 (paid, lisi has rated zhangsan) as the matched screen or the order detail opens it. */
	private PaySuccessActivity open(boolean fromDetail) {
		Intent intent = new Intent(app(), PaySuccessActivity.class).putExtra("oppoid", 2L).putExtra("orderid", 1011L);
		// The from_detail_activity extra is added only for the detail case; the other case leaves
		// it out entirely.
		if (fromDetail)
			intent.putExtra("from_detail_activity", true);
		return Robolectric.buildActivity(PaySuccessActivity.class, intent).setup().get();
	}

	private static void rate(PaySuccessActivity a, float stars) {
		((RatingBar) a.findViewById(R.id.ratingBar)).setRating(stars);
		a.findViewById(R.id.btn_evaluate).performClick();
	}

	/** The rating goes to the server in whole stars; confirm opens the main menu. */
	@Test
	public void ratingSentThenConfirmOpensMainMenu() throws JSONException {
		PaySuccessActivity a = open(false);
		rate(a, 3);
		// Success is shown as a toast after the server replies, so it is awaited.
		await("rated", () -> app().getString(R.string.STR_SUCCESS).equals(toastText()));
		JSONObject order = post("getOrderDetail", "userid", 1, "orderid", 1011).getJSONObject("retdata");
		assertEquals(1, order.getInt("evaluated"));
		// After the rating the order reads evaluated 1 and status 9.
		assertEquals(9, order.getInt("status"));
		a.findViewById(R.id.btn_confirm).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void refusedRatingShareBackAndConfirmFromDetail() {
		PaySuccessActivity a = open(true);
		rate(a, 0);
		// Zero stars is still sent, and the server's refusal text is what the toast shows.
		await("server's message", () -> "请选择1到5星".equals(toastText()));
		a.findViewById(R.id.btn_share).performClick();
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		// Sharing wraps an ACTION_SEND intent inside a chooser, so the inner intent is read from
		// EXTRA_INTENT.
		assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		pressBack(a);
		// Back does not close this screen; only btn_confirm leaves it, and from the detail it
		// starts nothing.
		assertFalse(a.isFinishing());
		a.findViewById(R.id.btn_confirm).performClick();
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
