/*
 * Robolectric tests of the order detail screen, opened with an order id, seen by the publishing
 * passenger or by a driver. open() builds the screen and waits until the state label is filled in,
 * which marks the order as loaded. The tests read the offered operations through ops() and change
 * the order on the server directly with post(). They then press refresh and wait with click()
 * until the buttons match, so each step depends on the state the one before left. status() reads
 * the stored status back to confirm what the screen did.
 */
package com.cyrelio.hzpinche;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.cyrelio.Misc.Global;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The detail of one order, as its passenger (publisher) or its driver sees it. */
public class OrderDetailActivityTest extends AppHarness {
	private OrderDetailActivity a;

	private OrderDetailActivity open(long orderid) {
		a = Robolectric.buildActivity(OrderDetailActivity.class,
				new Intent(app(), OrderDetailActivity.class).putExtra("orderid", orderid)).setup().get();
		// The state label stays empty until the reply arrives, so non-empty text is the load
		// signal.
		await("order " + orderid, () -> !text(R.id.txtState).isEmpty());
		return a;
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The operations offered: the visible buttons' titles, "" for none. */
	private String ops() {
		// When the whole operation layout is hidden, no operations are reported, whatever the
		// buttons' own visibility.
		if (a.findViewById(R.id.operation_layout).getVisibility() != View.VISIBLE)
			return "";
		String s = "";
		for (int id : new int[] {R.id.btn_oper1, R.id.btn_oper2}) {
			Button b = a.findViewById(id);
			if (b.getVisibility() == View.VISIBLE)
				s += (s.isEmpty() ? "" : "/") + b.getText();
		}
		return s;
	}

	private String opsOf(long orderid) {
		open(orderid);
		return ops();
	}

	/** Clicks the view and waits until the screen offers the operations given. */
	private void click(int id, String then) {
		a.findViewById(id).performClick();
		// The match is exact, so an expected "" waits until the layout is hidden or shows no
		// buttons.
		await("the operations " + then, () -> then.equals(ops()));
	}

	private String started() {
		Intent i = shadowOf(a).getNextStartedActivity();
		// A dial intent has no component, so its data URI is returned instead, such as
		// "tel:13900000002".
		return i == null ? null : i.getComponent() == null ? i.getData().toString() : i.getComponent().getClassName();
	}

	private int status(long orderid) throws Exception {
		// The order is always read as user 1, whoever is signed in.
		return post("getOrderDetail", "userid", 1, "orderid", orderid).getJSONObject("retdata").getInt("status");
	}

	private long publish(long userid) throws Exception {
		return post("publishOrder", "userid", userid, "city", "杭州", "startaddr", "武林广场", "startlat", 30.2741,
				"startlng", 120.1619, "endaddr", "杭州东站", "endlat", 30.2906, "endlng", 120.2127, "seats", 1, "price", 20)
				.getJSONObject("retdata").getLong("orderid");
	}

	@Test
	public void passengerSeesOrderCallsPlaysBoardsAndPaysByAccount() throws Exception {
		signIn(1, "张三", Global.IDENTIFY_PASSENGER(), 1, "");
		// Gives every media source a 1000 ms length, so the shadow player can prepare and play the
		// voice remark.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		open(1012);
		assertEquals("已成交", text(R.id.txtState));
		assertEquals("李四", text(R.id.txt_name));
		assertEquals("男", text(R.id.txt_gender));
		assertEquals("35岁", text(R.id.txt_age));
		assertEquals("杭州-武林广场", text(R.id.txtStartPos));
		assertEquals("杭州-浙江大学紫金港校区", text(R.id.txtEndPos));
		MapView map = a.findViewById(R.id.viewMap);
		assertEquals(2, map.getMap().getOverlays().size());

		a.findViewById(R.id.btn_call).performClick();
		assertEquals("确定要呼叫对方吗？", dialogMessage());
		answerDialog(true);
		// Only a positive answer to the confirm dialog starts the call.
		assertEquals("tel:13900000002", started());

		a.findViewById(R.id.btn_playremark).performClick();
		// mediaMgr is null until the remark is played, hence the null check in the wait.
		await("the voice remark", () -> a.mediaMgr != null && a.mediaMgr.isPlaying());

		assertEquals("确认上车", ops());
		click(R.id.btn_oper1, "确认下车");
		assertEquals("操作成功", toastText());
		// Drop-off is confirmed on the server, and the screen only learns of it through the
		// refresh button.
		post("confirmDownload", "userid", 1, "orderid", 1012);
		click(R.id.btn_refresh, "支付订单");
		assertEquals("已下车", text(R.id.txtState));
		// Still two overlays after the refresh, so reloading replaces the map's overlays and does
		// not add to them.
		assertEquals(2, map.getMap().getOverlays().size());

		a.findViewById(R.id.btn_oper1).performClick();
		assertEquals("请选择支付方式", dialogMessage());
		// The positive answer takes the account payment path.
		answerDialog(true);
		await("the evaluation screen", () -> "支付成功".equals(toastText()));
		// Peeking leaves the intent queued, so it can then be taken and its extras checked.
		assertEquals(PaySuccessActivity.class.getName(), shadowOf(a).peekNextStartedActivity().getComponent().getClassName());
		Intent i = shadowOf(a).getNextStartedActivity();
		// The opposite party is user 2, the driver of order 1012.
		assertEquals(2, i.getLongExtra("oppoid", 0));
		assertEquals(1012, i.getLongExtra("orderid", 0));
		assertTrue(i.getBooleanExtra("from_detail_activity", false));
		// Paying by account stores status 6.
		assertEquals(6, status(1012));
	}

	@Test
	public void shortBalanceOffersAccountThenCashPays() throws Exception {
		signIn(3, "王芳", Global.IDENTIFY_PASSENGER(), 1, "");
		// User 3 pays for order 1013 by account, and the short balance leads to a prompt whose
		// positive answer opens the account screen.
		open(1013).findViewById(R.id.btn_oper1).performClick();
		answerDialog(true);
		await("the short balance", () -> "金额不足，请进入账户充值".equals(dialogMessage()));
		answerDialog(true);
		assertEquals(AccountActivity.class.getName(), started());

		a.findViewById(R.id.btn_oper1).performClick();
		// The negative answer pays in cash, which also ends in status 6.
		answerDialog(false);
		await("the evaluation screen", () -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(PaySuccessActivity.class.getName(), started());
		assertEquals(6, post("getOrderDetail", "userid", 3, "orderid", 1013).getJSONObject("retdata").getInt("status"));
	}

	@Test
	public void publisherCancelsRefusesAndAgreesAndSeesTheDriver() throws Exception {
		signIn(1, "张三", Global.IDENTIFY_PASSENGER(), 1, "");
		long id = publish(1);
		open(id);
		assertEquals("取消", ops());
		// Before anyone accepts, the other party's panel stays hidden.
		assertEquals(View.GONE, a.findViewById(R.id.oppoinfo_layout).getVisibility());

		// User 2 accepts on the server; the publisher sees the request only after refreshing.
		post("acceptOrder", "userid", 2, "orderid", id, "count", 1);
		click(R.id.btn_refresh, "拒绝/同意");
		assertEquals(View.VISIBLE, a.findViewById(R.id.oppoinfo_layout).getVisibility());
		assertEquals("李四", text(R.id.txt_name));
		// Refusing puts the order back to cancel only; it is accepted again and then agreed, which
		// leads to boarding.
		click(R.id.btn_oper1, "取消");
		post("acceptOrder", "userid", 2, "orderid", id, "count", 1);
		click(R.id.btn_refresh, "拒绝/同意");
		click(R.id.btn_oper2, "确认上车");

		long other = publish(1);
		open(other);
		// Cancelling leaves no operations and stores status 0.
		click(R.id.btn_oper1, "");
		assertEquals("已取消", text(R.id.txtState));
		assertEquals(0, status(other));

		// a finished and evaluated order, a cancelled one: nothing; paid, not yet evaluated: evaluate
		assertEquals("", opsOf(1001));
		assertEquals("", opsOf(1002));
		assertEquals("评价", opsOf(1011));
		// Evaluating opens the same screen that follows payment.
		a.findViewById(R.id.btn_oper1).performClick();
		assertEquals(PaySuccessActivity.class.getName(), started());
	}

	@Test
	public void driverAcceptsCancelsOwnAndEvaluatesOnly() throws Exception {
		signIn(2, "李四", Global.IDENTIFY_DRIVER(), 1, "浙A12345");
		// The driver is offered nothing on these existing orders.
		for (long id : new long[] {1012, 1013, 1001, 1011})
			assertEquals("order " + id, "", opsOf(id));

		long offered = publish(1);
		// A new order from another user offers accepting; after accepting it, status 2 is stored.
		assertEquals("接单", opsOf(offered));
		click(R.id.btn_oper1, "");
		assertEquals(2, status(offered));

		long own = publish(2);
		// On an order the driver published, only cancelling is offered.
		assertEquals("取消", opsOf(own));
		click(R.id.btn_oper1, "");
		assertEquals("已取消", text(R.id.txtState));

		// Order 1012 is moved through boarding, drop-off and cash payment as user 1, after which
		// its driver may evaluate.
		post("confirmUpload", "userid", 1, "orderid", 1012);
		post("confirmDownload", "userid", 1, "orderid", 1012);
		post("payOrder_Cash", "userid", 1, "orderid", 1012);
		assertEquals("评价", opsOf(1012));
		a.findViewById(R.id.btn_oper1).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(PaySuccessActivity.class.getName(), i.getComponent().getClassName());
		// For the driver, the opposite party is passenger user 1.
		assertEquals(1, i.getLongExtra("oppoid", 0));
	}
}
