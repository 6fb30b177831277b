/*
 * Tests SearchPairingActivity, the driver's search screen, as user 6 in 上海. There, user 5's order
 * 1014 is the one offered and is shown in rlResult. searchTimer is non-null while the screen
 * searches and null once it closes. chkagreeTimer is set after btnConfirm while the screen waits
 * for the passenger's answer. A refusal, an order taken by someone else or the countdown's end
 * send the screen back to searching. An agreement opens MainMenuActivity, and back closes the
 * screen only once the server agrees.
 */
package com.cyrelio.hzpinche;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cyrelio.Misc.Global;

import java.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The driver zhouba (上海) searches; sunqi's order 1014 is the one on offer. */
public class SearchPairingActivityTest extends AppHarness {
	private SearchPairingActivity a;
	private ActivityController<SearchPairingActivity> controller;

	@Before
	public void open() {
		signIn(6, "周八", Global.IDENTIFY_DRIVER(), 1, "沪B88888");
		// The stored city decides where the screen searches, so the order offered is 1014.
		Global.saveCityName(app(), "上海");
		controller = Robolectric.buildActivity(SearchPairingActivity.class).setup();
		a = controller.get();
	}

	@After
	public void stopTimers() {
		// Each java.util.Timer runs its own thread, so leftovers are cancelled to stop them
		// polling the server into the next test.
		for (Timer t : new Timer[] {a.searchTimer, a.countTimer, a.chkagreeTimer})
			if (t != null)
				t.cancel();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private boolean shown() {
		return a.rlResult.getVisibility() == View.VISIBLE;
	}

	/** Confirms the order shown and passes the passenger's answer once the acceptance is on the server. */
	private void acceptAndAnswer(String endpoint) throws Exception {
		await("an order", this::shown);
		a.findViewById(R.id.btnConfirm).performClick();
		// The accept reaches the server off the main thread. The passenger's answer is therefore
		// retried until its retcode is 0, failing after 5 s.
		long end = System.currentTimeMillis() + 5000;
		while (post(endpoint, "userid", 5, "orderid", 1014).getInt("retcode") != 0)
			assertTrue("the acceptance never reached the server", System.currentTimeMillis() < end);
	}

	@Test
	public void offeredOrderConfirmedAndAgreedGoesToMainMenu() throws Exception {
		await("an order", this::shown);
		assertEquals("孙七", text(R.id.lblName));
		assertEquals("女", text(R.id.lblSex));
		assertEquals("31", text(R.id.lblAge));
		assertEquals("2.7公里", text(R.id.lblDist));
		// The price is shown with one decimal and 元, the distance with 公里 and the count with 人.
		assertEquals("60.0元", text(R.id.lblPrice));
		assertEquals("2人", text(R.id.lblPeopleCnt));
		acceptAndAnswer("agreeOrder");
		await("the main menu", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(MainMenuActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("对方已同意订单", toastText());
	}

	@Test
	public void refusedSearchesAgain() throws Exception {
		acceptAndAnswer("disagreeOrder");
		await("the refusal", () -> "对方没有同意订单，继续为您匹配".equals(toastText()));
		assertFalse(shown());
		// A non-null searchTimer after the refusal shows that searching resumed.
		assertNotNull(a.searchTimer);
	}

	@Test
	public void refusedAcceptSearchesAgain() throws Exception {
		await("an order", this::shown);
		// another driver takes it first
		assertEquals(0, post("acceptOrder", "userid", 2, "orderid", 1014, "count", 1).getInt("retcode"));
		a.findViewById(R.id.btnConfirm).performClick();
		await("the order dropped", () -> !shown());
		assertNotNull(a.searchTimer);
	}

	@Test
	public void backWhileAwaitingAgreementStopsTheWait() throws Exception {
		await("an order", this::shown);
		a.findViewById(R.id.btnConfirm).performClick();
		await("the agreement poll", () -> a.chkagreeTimer != null);
		a.findViewById(R.id.btn_back).performClick();
		await("closing", a::isFinishing);
		// The passenger agrees only after the screen has closed. No main menu must follow, which
		// shows the agreement poll stopped.
		assertEquals(0, post("agreeOrder", "userid", 5, "orderid", 1014).getInt("retcode"));
		waitReal(3000);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNull(a.searchTimer);
	}

	@Test
	public void systemBackKeyStopsSearching() throws Exception {
		// nothing is on offer in 北京 until the screen is gone
		Global.saveCityName(app(), "北京");
		// Back comes while no order is shown. After the destroy the city is set back to 上海, so a
		// search still running would show 1014 within the wait.
		pressBack(a);
		assertTrue(a.isFinishing());
		controller.pause().stop().destroy();
		Global.saveCityName(app(), "上海");
		waitReal(2500);
		assertFalse(shown());
	}

	@Test
	public void countdownEndSearchesAgain() {
		await("an order", this::shown);
		// Setting wait_time to 1 ends the offer on the next tick. txtCount then reads 0 and the
		// next search offers the same order again.
		a.wait_time = 1;
		await("the countdown's end", () -> !shown());
		assertEquals("0", text(R.id.txtCount));
		await("the order offered again", this::shown);
	}

	@Test
	public void backStopsPairingOnlyWhenTheServerAgrees() {
		await("an order", this::shown);
		// The server does not know user 99 and answers 用户不存在, so back is refused and the screen
		// stays open.
		Global.saveUserID(app(), 99);
		a.findViewById(R.id.btn_back).performClick();
		await("the refusal", () -> "用户不存在".equals(toastText()));
		assertFalse(a.isFinishing());
		// the countdown stopped for the request: searching goes on
		Global.saveUserID(app(), 6);
		await("searching again", () -> !shown());
		await("the order offered again", this::shown);

		// With the real id restored, the server agrees to back, and the screen closes with
		// searchTimer cleared.
		a.findViewById(R.id.btn_back).performClick();
		await("closing", a::isFinishing);
		assertNull(a.searchTimer);
	}
}
