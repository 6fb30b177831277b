/*
 * Drives PairSuccessActivity, the matched-trip screen, through its passenger and driver paths
 * against the server that post reaches. Each test signs in, opens the screen with the extras
 * earlier screens pass, clicks its buttons, and then checks two things: the next started activity
 * and the order's server status. That status goes from 4 on boarding to 5 on alighting to 6 once
 * paid. boardedTrip builds a fresh order already at the boarded stage, so a test can start at
 * alighting. Both passenger tests share alight, because the pay panel shows only after the
 * alighting dialog is accepted.
 */
package com.cyrelio.hzpinche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.cyrelio.Misc.Global;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PairSuccessActivityTest extends AppHarness {
	/** The matched screen as the confirm screen (passenger) or the offered-order screen (driver) opens it. */
	private PairSuccessActivity open(long orderid, long oppoid, String phone, int state) {
		// The state extra picks the stage the screen starts in, as the first btn_confirm text in
		// each test shows: PASS_STATE_BEFORE_UPLOAD starts at boarding, PASS_STATE_BEFORE_DOWNLOAD
		// at alighting, and DRIVER_STATE shows the driver's buttons.
		Intent intent = new Intent(app(), PairSuccessActivity.class).putExtra("orderid", orderid)
				.putExtra("startaddr", "武林广场").putExtra("endaddr", "杭州东站").putExtra("startcity", "杭州")
				.putExtra("endcity", "杭州").putExtra("oppoid", oppoid).putExtra("oppophone", phone)
				.putExtra("state", state);
		return Robolectric.buildActivity(PairSuccessActivity.class, intent).setup().get();
	}

	/** A trip of the passenger with lisi at 20 yuan, agreed and boarded on the server. */
	private long boardedTrip(long passenger) throws JSONException {
		// The steps run in this order: publish at 20, user 2 accepts one seat, the passenger
		// agrees, then boarding is confirmed. Each server step acts on the state the previous one
		// left. Only the last retcode is checked.
		long id = post("publishOrder", "userid", passenger, "city", "杭州", "startaddr", "武林广场", "startlat", 30.2741,
				"startlng", 120.1619, "endaddr", "杭州东站", "endlat", 30.2906, "endlng", 120.2127, "seats", 1,
				"price", 20).getJSONObject("retdata").getLong("orderid");
		post("acceptOrder", "userid", 2, "orderid", id, "count", 1);
		post("agreeOrder", "userid", passenger, "orderid", id);
		assertEquals(0, post("confirmUpload", "userid", passenger, "orderid", id).getInt("retcode"));
		return id;
	}

	private double balance(String login) throws JSONException {
		return post("login", "username", login, "password", "123456").getJSONObject("retdata").getDouble("balance");
	}

	private static String text(PairSuccessActivity a, int id) {
		return ((Button) a.findViewById(id)).getText().toString();
	}

	/** Confirms alighting and accepts its dialog: the pay panel shows. */
	private void alight(PairSuccessActivity a, long id) {
		assertEquals("确认下车", text(a, R.id.btn_confirm));
		a.findViewById(R.id.btn_confirm).performClick();
		// The server's answer arrives off the main thread, so the test waits for the success
		// dialog rather than checking right after the click.
		await("alighted", () -> "确认下车成功".equals(dialogMessage()));
		assertEquals(5, orderStatus(id));
		// Status 5 is already set on the server before the dialog is answered; accepting the
		// dialog is what opens the pay panel.
		answerDialog(true);
		assertEquals(View.VISIBLE, a.findViewById(R.id.pay_layout).getVisibility());
	}

	private static Intent awaitNext(PairSuccessActivity a, Class<?> screen) {
		// peek leaves the intent queued while waiting. Only then does getNextStartedActivity take
		// it, so the class check sees that same intent.
		await(screen.getSimpleName(), () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	/** The passenger boards, alights and pays by account; then the evaluation screen. */
	@Test
	public void passengerBoardsAlightsAndPaysByAccount() throws JSONException {
		signIn(1, "张三", Global.IDENTIFY_PASSENGER(), 1, "");
		PairSuccessActivity a = open(1012, 2, "13900000002", PairSuccessActivity.PASS_STATE_BEFORE_UPLOAD);
		assertEquals("确认上车", text(a, R.id.btn_confirm));
		a.findViewById(R.id.btn_confirm).performClick();
		await("boarded", () -> "确认上车成功".equals(dialogMessage()));
		assertEquals(4, orderStatus(1012));
		answerDialog(true);
		alight(a, 1012);
		a.findViewById(R.id.btn_yinlian).performClick();
		Intent next = awaitNext(a, PaySuccessActivity.class);
		assertEquals(1012, next.getLongExtra("orderid", 0));
		assertEquals(2, next.getLongExtra("oppoid", 0));
		assertEquals("支付成功", toastText());
		assertEquals(6, orderStatus(1012));
		// Paying with btn_yinlian moves money between the two accounts on the server, so both
		// balances change, unlike the cash path in the next test.
		assertEquals(165.0, balance("zhangsan"), 0);
		assertEquals(85.0, balance("lisi"), 0);
	}

	@Test
	public void shortBalanceOffersTheAccountScreenThenCash() throws JSONException {
		signIn(3, "王芳", Global.IDENTIFY_PASSENGER(), 1, "");
		long id = boardedTrip(3);
		PairSuccessActivity a = open(id, 2, "13900000002", PairSuccessActivity.PASS_STATE_BEFORE_DOWNLOAD);
		alight(a, id);
		a.findViewById(R.id.btn_yinlian).performClick();
		await("short balance", () -> "金额不足，请进入账户充值".equals(dialogMessage()));
		assertEquals("账户", ((Button) dialog().findViewById(R.id.btnOk)).getText().toString());
		answerDialog(true);
		awaitNext(a, AccountActivity.class);
		// The refused payment leaves the order at 5 and the balance untouched at 5.0.
		assertEquals(5, orderStatus(id));
		assertEquals(5.0, balance("wangfang"), 0);
		// the panel closed; confirming alighting again reopens it, and the passenger pays in cash
		assertEquals(View.GONE, a.findViewById(R.id.pay_layout).getVisibility());
		alight(a, id);
		a.findViewById(R.id.btn_xianjin).performClick();
		awaitNext(a, PaySuccessActivity.class);
		assertEquals(6, orderStatus(id));
		// Cash moves the order to 6 yet leaves the account balance at 5.0.
		assertEquals(5.0, balance("wangfang"), 0);
	}

	@Test
	public void driverCallsLocatesAndConfirmsToEvaluation() {
		signIn(2, "李四", Global.IDENTIFY_DRIVER(), 1, "浙A12345");
		// As driver the screen gets the passenger's id 1 and phone, and btn_confirm shows 确定
		// instead of a boarding step.
		PairSuccessActivity a = open(1012, 1, "13900000001", PairSuccessActivity.DRIVER_STATE);
		assertEquals("确定", text(a, R.id.btn_confirm));
		a.findViewById(R.id.btn_phone).performClick();
		assertEquals("确定要呼叫吗?", dialogMessage());
		answerDialog(true);
		// The call intent is taken without waiting, so it has already been started by the time
		// answerDialog returns.
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900000001", call.getDataString());
		a.findViewById(R.id.btn_place).performClick();
		assertEquals(1, awaitNext(a, RealTimePosActivity.class).getLongExtra("oppoid", 0));
		a.findViewById(R.id.btn_confirm).performClick();
		Intent next = awaitNext(a, PaySuccessActivity.class);
		assertEquals(1012, next.getLongExtra("orderid", 0));
		assertEquals(1, next.getLongExtra("oppoid", 0));
		// The driver's confirm starts PaySuccessActivity without finishing this screen.
		assertFalse(a.isFinishing());
	}
}
