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

/** Job 18: the driver zhouba (上海) searches; sunqi's order 1014 is the one on offer. */
public class SearchPairingActivityTest extends AppHarness {
	private SearchPairingActivity a;

	@Before
	public void open() {
		signIn(6, "周八", Global.IDENTIFY_DRIVER(), 1, "沪B88888");
		Global.saveCityName(app(), "上海");
		a = Robolectric.buildActivity(SearchPairingActivity.class).setup().get();
	}

	@After
	public void stopTimers() {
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
		assertNotNull(a.searchTimer);
	}

	@Test
	public void countdownEndSearchesAgain() {
		await("an order", this::shown);
		a.wait_time = 1;
		await("the countdown's end", () -> !shown());
		assertEquals("0", text(R.id.txtCount));
		await("the order offered again", this::shown);
	}

	@Test
	public void backStopsPairingOnlyWhenTheServerAgrees() {
		Global.saveUserID(app(), 99);
		a.findViewById(R.id.btn_back).performClick();
		await("the refusal", () -> "用户不存在".equals(toastText()));
		assertFalse(a.isFinishing());

		Global.saveUserID(app(), 6);
		a.findViewById(R.id.btn_back).performClick();
		await("closing", a::isFinishing);
		assertNull(a.searchTimer);
	}
}
