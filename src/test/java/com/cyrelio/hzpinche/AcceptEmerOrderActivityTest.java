/*
 * Runs the driver's offered-order screen against the stub server, opens it with the extras the
 * offer carries, and follows the screens it starts next. Setup signs a driver in and then replaces
 * the city that signIn stores. It also fetches the current offer from the server, so the intent
 * carries real order data. The test posts the passenger's answers as another client, once the
 * driver's acceptance has reached the server. Paths driven by timers are sped up by setting the
 * screen's wait_time to 1.
 */
package com.cyrelio.hzpinche;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Polyline;
import com.cyrelio.Misc.Global;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The driver zhouba (上海) is offered sunqi's order 1014, which has a voice remark. */
public class AcceptEmerOrderActivityTest extends AppHarness {
	private AcceptEmerOrderActivity a;
	private JSONObject o;
	private ActivityController<AcceptEmerOrderActivity> controller;

	@Before
	public void driver() throws Exception {
		signIn(6, "周八", Global.IDENTIFY_DRIVER(), 1, "沪B88888");
		// Must follow signIn, which always stores its own city; the offer is looked up in this
		// one.
		Global.saveCityName(app(), "上海");
		// Every data source for the voice remark is treated as a 1000 ms clip, so the screen's
		// media manager can start playing it.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The offer's orderinfo supplies every extra that open() puts into the intent.
		o = post("getAcceptableEmerOrder", "userid", 6, "city", "上海").getJSONObject("retdata").getJSONObject("orderinfo");
	}

	@After
	public void stopTimers() {
		// Cancelled so the countdown cannot fire into the next test after this screen is gone.
		if (a != null && a.countTimer != null)
			a.countTimer.cancel();
	}

	/** Opens the screen with the extras MainMenuActivity gives it for the order offered now. */
	private AcceptEmerOrderActivity open() throws Exception {
		Intent intent = new Intent(app(), AcceptEmerOrderActivity.class).putExtra("oppoinfo", o.toString())
				.putExtra("startlat", o.getDouble("startlat")).putExtra("startlng", o.getDouble("startlng"))
				.putExtra("endlat", o.getDouble("endlat")).putExtra("endlng", o.getDouble("endlng"))
				.putExtra("price", o.getDouble("price")).putExtra("distance", o.getDouble("dist_val"))
				.putExtra("startaddr", o.getString("startaddr")).putExtra("endaddr", o.getString("endaddr"))
				.putExtra("voicedata", o.getString("voicedata")).putExtra("voicelength", o.getInt("voicelength"));
		controller = Robolectric.buildActivity(AcceptEmerOrderActivity.class, intent).setup();
		return a = controller.get();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The screen started last, or null. */
	private String next() {
		// Peeks without consuming, so repeated checks inside await see the same intent until a
		// test takes it.
		Intent i = shadowOf(a).peekNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	/** The driver is no longer offered 1014: it was declined. */
	private boolean declined() {
		try {
			// A status of 0 means the server offers this driver nothing now, which after a decline
			// shows it took effect.
			return post("getAcceptableEmerOrder", "userid", 6, "city", "上海").getJSONObject("retdata").getInt("status") == 0;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Passes the passenger's answer as soon as the acceptance has reached the server. */
	private void passengerAnswers(String endpoint) throws Exception {
		// A nonzero retcode means the server has not yet recorded the driver's acceptance, which
		// the screen sends from another thread; the loop retries for at most 5 s.
		long end = System.currentTimeMillis() + 5000;
		// User 5 is the passenger who owns order 1014, so only that user's answer counts.
		while (post(endpoint, "userid", 5, "orderid", 1014).getInt("retcode") != 0)
			assertTrue("the acceptance never reached the server", System.currentTimeMillis() < end);
	}

	@Test
	public void acceptedOrderAgreedOpensMatchedScreen() throws Exception {
		open();
		await("the countdown", () -> !text(R.id.txtCount).isEmpty());
		// A countdown above 25 shows that it started from a longer value and has only just begun.
		assertTrue(Integer.parseInt(text(R.id.txtCount)) > 25);
		assertEquals("孙七   31岁", text(R.id.oppo_info));
		assertEquals("女", text(R.id.txt_carno));
		assertEquals("2.7公里", text(R.id.txt_dist));
		MapView map = a.findViewById(R.id.viewMap);
		await("the route", () -> map.getMap().getOverlays().stream().anyMatch(v -> v instanceof Polyline));
		// The remark plays once the screen has created its media manager, so the null check guards
		// the moments before that.
		await("the voice remark", () -> a.mediaMgr != null && a.mediaMgr.isPlaying());

		a.findViewById(R.id.btnConfirm).performClick();
		passengerAnswers("agreeOrder");
		await("the matched screen", () -> PairSuccessActivity.class.getName().equals(next()));
		// Takes the start that next() only peeked at, consuming it, so its extras can be read.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(1014, i.getLongExtra("orderid", 0));
		assertEquals(5, i.getLongExtra("oppoid", 0));
		assertEquals("13900000005", i.getStringExtra("oppophone"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void refusedAfterAcceptGoesBackToPairing() throws Exception {
		open();
		a.findViewById(R.id.btnConfirm).performClick();
		passengerAnswers("disagreeOrder");
		await("going back", () -> PairingActivity.class.getName().equals(next()));
		assertEquals("乘客拒绝了您的接单", toastText());
	}

	@Test
	public void noAnswerGoesBackToPairing() throws Exception {
		open().findViewById(R.id.btnConfirm).performClick();
		// A hidden confirm button marks that the acceptance was sent and the screen now waits for
		// the passenger; only then is the wait shortened.
		await("waiting for the passenger", () -> a.confirm.getVisibility() == View.GONE);
		// Set after the wait has begun, so the passenger's answer cannot arrive within it.
		a.wait_time = 1;
		await("going back", () -> PairingActivity.class.getName().equals(next()));
	}

	@Test
	public void countdownEndDeclinesAndReturnsToMenuWhilePairing() throws Exception {
		Global.saveRTPairFlag(app(), true);
		open();
		// With the pairing flag saved as on, the countdown's end goes to the main menu rather than
		// to the pairing screen.
		a.wait_time = 1;
		await("the automatic decline", () -> MainMenuActivity.class.getName().equals(next()));
		assertEquals("0", text(R.id.txtCount));
		await("the decline", this::declined);
	}

	@Test
	public void destroyedScreenDeclinesNothing() throws Exception {
		open();
		a.wait_time = 1;
		// gone before the countdown's end (e.g. recreated on rotation): the order is not declined
		controller.pause().stop().destroy();
		// Three seconds of real time pass wait_time by far, so any decline still scheduled would
		// have run before the checks.
		waitReal(3000);
		assertFalse(declined());
		assertNull(next());
	}

	@Test
	public void declineButtonAndBackAskedDecline() throws Exception {
		open().findViewById(R.id.btnCancel).performClick();
		await("going back", () -> PairingActivity.class.getName().equals(next()));
		await("the decline", this::declined);
		// Started activities are recorded for the whole application, so this one is consumed;
		// otherwise next() on the reopened screen would still return it.
		shadowOf(a).getNextStartedActivity();

		pressBack(open());
		// Back first asks before declining; answering no leaves the screen open and starts
		// nothing.
		assertEquals("确定要拒绝该订单吗?", dialogMessage());
		answerDialog(false);
		assertNull(next());
		assertFalse(a.isFinishing());
		// The screen's own back button asks the same question, and yes declines and returns to
		// pairing.
		a.findViewById(R.id.btn_back).performClick();
		answerDialog(true);
		await("going back", () -> PairingActivity.class.getName().equals(next()));
	}
}
