/*
 * Covers the main menu screen from end to end. This takes in location fixes through the shadow
 * location manager and the fixed geocoder, the map and its markers, and the identity fan. It also
 * covers the side menu, the publish and reserve entries, transfer, JPush tags, and the pairing
 * switch that polls the stub server for orders. Most steps click a view and then idle the main
 * looper, while server replies are awaited as real time passes. Started screens are consumed as
 * they are checked, so each later wait sees only the next one.
 */
package com.cyrelio.hzpinche;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.cyrelio.Misc.Global;
import com.sun.net.httpserver.HttpServer;

import cn.jpush.android.api.TagAliasCallback;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** What the main menu does, and the rules it rests on. */
public class MainMenuActivityTest extends AppHarness {
	/**
	 * Identity codes as Global stores them; the server's cur_login_mode uses the same 1 and 2.
	 */
	private static final int DRIVER = 1, PASSENGER = 2;

	private static ActivityController<MainMenuActivity> build() {
		// setup() brings the screen to resumed. build() keeps the controller for tests that pause
		// and resume the screen.
		return Robolectric.buildActivity(MainMenuActivity.class, new Intent(app(), MainMenuActivity.class)).setup();
	}

	private static MainMenuActivity open() {
		return build().get();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idles so that work the click posted to the main thread runs before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The message of the CommonAlertDialog showing now, or null (the progress dialog is no alert). */
	private static String alert() {
		// dialog() looks only at the latest dialog, so an alert covered by a later progress dialog
		// reads as null.
		return dialog() != null && dialog().isShowing() ? dialogMessage() : null;
	}

	private static Intent awaitStarted(Activity a, Class<?> cls) {
		// Waits for any start, then consumes it and checks its class, so a wrong screen fails at
		// once rather than timing out.
		await(cls.getSimpleName() + " started", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return next;
	}

	/** The server's record of a user (seed password 123456). */
	private JSONObject user(String login) {
		// optJSONObject gives null when the login is refused and retdata is absent.
		return post("login", "username", login, "password", "123456").optJSONObject("retdata");
	}

	/** wangfang publishes an order in 杭州, which drivers there are offered. */
	private void publishOrderInHangzhou() {
		// User 3 publishes the order; drivers in this city are offered it when they poll.
		assertEquals(0, post("publishOrder", "userid", "3", "city", "杭州", "startaddr", "钱江新城", "startlat", "30.2456",
				"startlng", "120.2108", "endaddr", "杭州东站", "endlat", "30.2906", "endlng", "120.2127", "seats", "1",
				"price", "15").optInt("retcode"));
	}

	private static BaiduMap map(Activity a) {
		return ((MapView) a.findViewById(R.id.viewMap)).getMap();
	}

	/** Markers on the map with the z-index: 5 the user's own, 1 the drivers'. */
	private static List<Marker> markers(BaiduMap map, int zIndex) {
		// Overlays of other kinds, such as routes or popups, are skipped.
		List<Marker> list = new ArrayList<Marker>();
		for (Overlay o : map.getOverlays())
			if (o instanceof Marker && ((Marker) o).getZIndex() == zIndex)
				list.add((Marker) o);
		return list;
	}

	private static int backgroundRes(Activity a, int id) {
		// The resource a background was created from tells switch_on apart from switch_off.
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** The fan items (animations ended) stand where they rest. */
	private static void assertAtRest(Activity a, int... ids) {
		// 500 ms of looper time lets the fan animations finish before translations are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		for (int id : ids) {
			assertEquals(0, a.findViewById(id).getTranslationX(), 0);
			assertEquals(0, a.findViewById(id).getTranslationY(), 0);
		}
	}

	// ---- one test per feature ----

	@Test
	public void fixMovesMapDropsMarkerWithAddressPopupAndIsStored() {
		signIn(1, "张三", PASSENGER, 1, "");
		MainMenuActivity a = open();
		// The fix replaces the city that signIn stored with the geocoder's locality, and the
		// stored address with its address line.
		sendFix(30.2741, 120.1619);

		BaiduMap map = map(a);
		assertEquals(30.2741, map.getMapStatus().target.latitude, 1e-9);
		assertEquals(120.1619, map.getMapStatus().target.longitude, 1e-9);
		// 16 is the zoom level the screen moves to on a fix.
		assertEquals(16, map.getMapStatus().zoom, 0);
		assertEquals(30.2741, Global.loadLatitude(app()), 1e-9);
		assertEquals(120.1619, Global.loadLongitude(app()), 1e-9);
		assertEquals("杭州市", Global.loadCityName(app()));
		assertEquals(FixedGeocoder.address, Global.loadDetAddress(app()));
		assertEquals(1, markers(map, 5).size());
		assertEquals(30.2741, markers(map, 5).get(0).getPosition().latitude, 1e-9);

		// the map is centred on the fix, so the user's marker stands at the middle of the map view
		MapView mapView = (MapView) a.findViewById(R.id.viewMap);
		// One pixel above the centre of the map view, where the own marker stands because the map
		// follows the fix.
		float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f - 1;
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		TextView tips = (TextView) mapView.findViewById(R.id.location_tips);
		assertNotNull("address popup shown", tips);
		assertEquals(View.VISIBLE, tips.getVisibility());
		assertEquals(FixedGeocoder.address, tips.getText().toString());
		// Tapping the marker swaps it for the popup, so no own marker remains.
		assertTrue(markers(map, 5).isEmpty());
	}

	@Test
	public void identityGoesToServerIsStoredAndShown() {
		// Identity 0 means none is chosen yet, which shows the hint.
		signIn(1, "张三", 0, 1, "");
		MainMenuActivity a = open();
		assertEquals(View.VISIBLE, a.findViewById(R.id.hint_layout).getVisibility());
		// Opens the identity fan; the driver item then asks for a plate, because none is stored.
		click(a, R.id.imgIdentity);
		click(a, R.id.imgDriver);
		assertEquals(View.VISIBLE, a.findViewById(R.id.carno_layout).getVisibility());
		((EditText) a.findViewById(R.id.edt_carno)).setText("浙A88888");
		click(a, R.id.btn_inputcarno);

		assertEquals(View.GONE, a.findViewById(R.id.carno_layout).getVisibility());
		assertEquals(DRIVER, Global.loadIdentify(app()));
		assertEquals("浙A88888", Global.loadCarno(app()));
		assertEquals(View.VISIBLE, a.findViewById(R.id.driver_search).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.hint_layout).getVisibility());
		// The role is sent in the background, so the server is asked until it shows driver mode.
		await("driver role on the server", () -> user("zhangsan").optInt("cur_login_mode") == 1);
		assertEquals("浙A88888", user("zhangsan").optString("carno"));

		click(a, R.id.imgIdentity);
		click(a, R.id.imgPassenger);
		assertEquals(PASSENGER, Global.loadIdentify(app()));
		// Choosing an item folds the fan back; once the animations end, both items rest
		// untranslated.
		assertAtRest(a, R.id.imgDriver, R.id.imgPassenger);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.driver_search).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.operation_layout).getVisibility());
		await("passenger role on the server", () -> user("zhangsan").optInt("cur_login_mode") == 2);
	}

	@Test
	public void sideMenuShowsUserOpensEntriesAndLogsOut() {
		signIn(1, "张三", PASSENGER, 1, "");
		MainMenuActivity a = open();
		// The badge depends on the server's announcements, so it is awaited.
		await("new-announcement badge", () -> a.findViewById(R.id.img_new_announcement).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, a.findViewById(R.id.img_news_menu).getVisibility());
		assertEquals("张三(已认证)", text(a, R.id.txt_username));

		View main = a.findViewById(R.id.main_layout), drag = a.findViewById(R.id.txt_drag_view);
		click(a, R.id.btnSubMenu);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// The side menu slides the main layout left by the menu's width; 300 ms of looper time
		// ends the slide.
		assertEquals(-a.findViewById(R.id.menu_layout).getWidth(), main.getTranslationX(), 0.5);
		assertEquals(View.VISIBLE, drag.getVisibility());
		// A touch on the drag view closes the menu again.
		drag.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(0, main.getTranslationX(), 0);
		assertEquals(View.INVISIBLE, drag.getVisibility());

		int[] entries = {R.id.btn_user_info, R.id.btn_announce, R.id.btn_reserveorder, R.id.btn_myorders, R.id.btn_comm_addr};
		Class<?>[] screens = {MyInfoActivity.class, AnnouncementActivity.class, ReserveOrdersActivity.class,
				MyOrdersActivity.class, CommAddrActivity.class};
		for (int i = 0; i < entries.length; i++) {
			click(a, entries[i]);
			Intent next = awaitStarted(a, screens[i]);
			// Each entry asks its screen to cover the menu from the right.
			assertEquals(Global.ANIM_COVER_FROM_RIGHT(), next.getIntExtra(Global.ANIM_DIRECTION(), 0));
		}
		click(a, R.id.btn_verify);
		// With verify flag 1, the verification entry starts nothing.
		assertNull("a verified user is not sent to verification", shadowOf(a).getNextStartedActivity());

		click(a, R.id.btn_logout);
		assertEquals(a.getString(R.string.STR_CONFIRM_LOGOUT), alert());
		answerDialog(true);
		// Logout clears the stored user, leaving id 0 and an empty name.
		assertEquals(0, Global.loadUserID(app()));
		assertEquals("", Global.loadUserName(app()));
		Intent login = awaitStarted(a, LoginActivity.class);
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		// Masking keeps only the two flags, so other flags on the intent do not matter.
		assertEquals(flags, login.getFlags() & flags);
	}

	@Test
	public void publishNowSearchesDestinationThenOpensPublishWithCurrentPosition() {
		signIn(1, "张三", PASSENGER, 1, "");
		MainMenuActivity a = open();
		sendFix(30.2741, 120.1619);
		click(a, R.id.btnPubPass);
		Intent search = awaitStarted(a, TextAddrSearchActivity.class);
		// The region is the city the fix stored, "杭州市", not the "杭州" that signIn saved.
		assertEquals("杭州市", search.getStringExtra(TextAddrSearchActivity.IN_EXTRA_REGION));

		Intent place = new Intent().putExtra(TextAddrSearchActivity.OUT_EXTRA_PLACENAME, "杭州东站")
				.putExtra(TextAddrSearchActivity.OUT_EXTRA_LATITUDE, 30.2906)
				.putExtra(TextAddrSearchActivity.OUT_EXTRA_LONGITUDE, 120.2127);
		// The search's answer is fed back; the start point comes from the fix and its geocoded
		// address.
		shadowOf(a).receiveResult(search, Activity.RESULT_OK, place);
		Intent publish = awaitStarted(a, PublishActivity.class);
		assertEquals(FixedGeocoder.address, publish.getStringExtra("startaddr"));
		assertEquals(30.2741, publish.getDoubleExtra("startlat", 0), 1e-9);
		assertEquals(120.1619, publish.getDoubleExtra("startlng", 0), 1e-9);
		assertEquals("杭州东站", publish.getStringExtra("endaddr"));
		assertEquals(30.2906, publish.getDoubleExtra("endlat", 0), 1e-9);
		assertEquals(120.2127, publish.getDoubleExtra("endlng", 0), 1e-9);
	}

	@Test
	public void dailyRoutesAskServerPerTypeAndOpenPublishOrOfferToSetThem() {
		signIn(1, "张三", PASSENGER, 1, "");
		// A stored position with no fix: publishing from a daily route starts from it.
		Global.saveCoordinates(app(), 30.2741, 120.1619);
		Global.saveDetAddress(app(), "武林广场");
		MainMenuActivity a = open();
		// Opens the fan of daily route items.
		click(a, R.id.imgPlus);

		click(a, R.id.rlGoHome);
		// The click folds the fan, so the items rest before the route reply starts the next
		// screen.
		assertAtRest(a, R.id.rlGoHome, R.id.rlCommute, R.id.rlCommon);
		Intent home = awaitStarted(a, PublishActivity.class);
		assertEquals("西溪湿地", home.getStringExtra("endaddr"));
		assertEquals(30.2706, home.getDoubleExtra("endlat", 0), 1e-9);
		assertEquals(120.0624, home.getDoubleExtra("endlng", 0), 1e-9);
		assertEquals("武林广场", home.getStringExtra("startaddr"));
		assertEquals(30.2741, home.getDoubleExtra("startlat", 0), 1e-9);

		click(a, R.id.rlCommute);
		assertEquals("浙江大学紫金港校区", awaitStarted(a, PublishActivity.class).getStringExtra("endaddr"));

		// This user has no common route, so the screen offers to set one, and OK opens the saved
		// places screen.
		click(a, R.id.rlCommon);
		String none = a.getString(R.string.baoqianhaimeiyoushezhiguobendizhi);
		await("no common route saved", () -> none.equals(alert()));
		answerDialog(true);
		awaitStarted(a, CommAddrActivity.class);
	}

	@Test
	public void reserveOpensReserveScreen() {
		signIn(1, "张三", PASSENGER, 1, "");
		MainMenuActivity a = open();
		click(a, R.id.btnPrecPass);
		awaitStarted(a, ReserveActivity.class);
	}

	@Test
	public void transferWithoutPayPasswordSetsOneFirst() {
		// User 2 has no pay password on the stub, so transfer asks for one first.
		signIn(2, "李四", DRIVER, 1, "浙A12345");
		MainMenuActivity a = open();
		click(a, R.id.btn_transfer);
		Intent setPwd = awaitStarted(a, ChangePayPwdActivity.class);
		// RESULT_OK from setting the password leads on to the transfer screen.
		shadowOf(a).receiveResult(setPwd, Activity.RESULT_OK, null);
		awaitStarted(a, TransferActivity.class);
	}

	@Test
	public void pairingSwitchesOnWithServerPollsAndOffersAnOrder() throws Exception {
		signIn(2, "李四", DRIVER, 1, "浙A12345");
		MainMenuActivity a = open();
		click(a, R.id.btnPair);
		String on = a.getString(R.string.suijipipeikaishile);
		await("pairing started", () -> on.equals(alert()));
		assertTrue(Global.loadRTPairFlag(app()));
		// The server now records the driver as pairing, and the switch shows on.
		assertEquals(1, user("lisi").optInt("rtpair"));
		assertEquals(R.drawable.switch_on, backgroundRes(a, R.id.btnPair));
		answerDialog(true);

		// the first poll (at once) finds nothing; the order appears for a later one, 5 s on
		Thread.sleep(1000);
		// Published a second after pairing began, so the immediate poll has found nothing and a
		// later one must offer it.
		publishOrderInHangzhou();
		Intent accept = awaitStarted(a, AcceptEmerOrderActivity.class);
		assertEquals("钱江新城", accept.getStringExtra("startaddr"));
		assertEquals("杭州东站", accept.getStringExtra("endaddr"));
		assertEquals(15.0, accept.getDoubleExtra("price", 0), 0);
		assertEquals(30.2456, accept.getDoubleExtra("startlat", 0), 1e-9);
		// The app works out the distance, so only its sign is checked.
		assertTrue(accept.getDoubleExtra("distance", 0) > 0);
		// oppoinfo carries the order's JSON, and the passenger's name comes from its passinfo.
		assertEquals("王芳", new JSONObject(accept.getStringExtra("oppoinfo")).getJSONObject("passinfo").getString("name"));

		click(a, R.id.btnPair);
		String off = a.getString(R.string.suijipipeizhongzhile);
		await("pairing stopped", () -> off.equals(alert()));
		assertFalse(Global.loadRTPairFlag(app()));
		assertEquals(0, user("lisi").optInt("rtpair"));
		assertEquals(R.drawable.switch_off, backgroundRes(a, R.id.btnPair));
	}

	@Test
	public void nearbyDriversDrawnAfterFixAndRedrawnWhenMapMoves() {
		signIn(1, "张三", PASSENGER, 1, "");
		MainMenuActivity a = open();
		BaiduMap map = map(a);
		// Markers with z-index 1 are drivers; those near the fix are drawn, and one out of range
		// is not.
		sendFix(30.2741, 120.1619);
		// lisi and zhaoliu drive within 5 km; zhouba is in 上海
		await("drivers drawn", () -> markers(map, 1).size() == 2);
		List<Double> lats = new ArrayList<Double>();
		for (Marker m : markers(map, 1))
			lats.add(m.getPosition().latitude);
		Collections.sort(lats);
		// Sorted, because the markers' order is not fixed.
		assertEquals(List.of(30.278, 30.2806), lats);

		// Moving the map redraws the drivers: the counts stay the same and the own marker remains.
		map.setMapStatus(MapStatusUpdateFactory.zoomTo(14));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, markers(map, 1).size());
		assertEquals(1, markers(map, 5).size());
	}

	@Test
	public void userIdIsPushTagAnd6002RetriesAfter60s() throws Exception {
		signIn(1, "张三", PASSENGER, 1, "");
		MainMenuActivity a = open();
		SharedPreferences push = app().getSharedPreferences("jpush", 0);
		// Tags are read from the shared preferences named jpush; the user id is the only tag.
		assertEquals(Set.of("1"), push.getStringSet("tags", null));

		// JPush answers through the activity's callback
		Field f = MainMenuActivity.class.getDeclaredField("mTagsCallback");
		// The callback is private, so it is read reflectively.
		f.setAccessible(true);
		TagAliasCallback callback = (TagAliasCallback) f.get(a);
		// Cleared so that a retry shows up as the tags being written again.
		push.edit().clear().commit();
		// Code 6001 gets no retry, even after 61 s.
		callback.gotResult(6001, null, Set.of("1"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertNull("other errors are not retried", push.getStringSet("tags", null));

		callback.gotResult(6002, null, Set.of("1"));
		// Code 6002 schedules a retry at 60 s: nothing at 59 s, and the tags are back at 60 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertNull(push.getStringSet("tags", null));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Set.of("1"), push.getStringSet("tags", null));
	}

	// ---- rules, branches and error paths ----

	@Test
	public void plateCheck_emptyAndBadRefused_storedPlateSkipsInput() {
		signIn(1, "张三", PASSENGER, 1, "");
		MainMenuActivity a = open();
		click(a, R.id.imgIdentity);
		click(a, R.id.imgDriver);
		EditText plate = (EditText) a.findViewById(R.id.edt_carno);
		click(a, R.id.btn_inputcarno);
		// An empty plate is refused with the input prompt.
		assertEquals(a.getString(R.string.input_carno), toastText());
		// A plate in the wrong form is refused with its own message, and the input stays open.
		plate.setText("12345AB");
		click(a, R.id.btn_inputcarno);
		assertEquals(a.getString(R.string.chepaihaogeshibuzhengque), toastText());
		assertEquals(View.VISIBLE, a.findViewById(R.id.carno_layout).getVisibility());
		assertEquals(PASSENGER, Global.loadIdentify(app()));
		// Nothing is stored while the plate is refused.
		assertEquals("", Global.loadCarno(app()));
		click(a, R.id.btn_cancelinput);
		assertEquals(View.GONE, a.findViewById(R.id.carno_layout).getVisibility());
		assertEquals(PASSENGER, Global.loadIdentify(app()));

		// a stored plate is sent straight away
		Global.saveCarno(app(), "浙A11111");
		// With a plate already stored, choosing driver skips the input and sends the plate.
		click(a, R.id.imgIdentity);
		click(a, R.id.imgDriver);
		assertEquals(View.GONE, a.findViewById(R.id.carno_layout).getVisibility());
		assertEquals(DRIVER, Global.loadIdentify(app()));
		await("stored plate on the server", () -> "浙A11111".equals(user("zhangsan").optString("carno")));
		assertEquals(1, user("zhangsan").optInt("cur_login_mode"));
	}

	@Test
	public void verifyFlag_decidesPublishReservePairingAndVerificationEntry() {
		// One alert text serves every refusal for lack of verification.
		String must = app().getString(R.string.shenfenrenzheng);
		// unverified driver: refused with the alert, may go to verification
		signIn(4, "赵六", DRIVER, 0, "浙A54321");
		MainMenuActivity a = open();
		// Verify flag 0 shows as unverified after the name.
		assertEquals("赵六(未认证)", text(a, R.id.txt_username));
		// Each of the three entries is refused the same way and starts nothing once the alert is
		// answered.
		for (int id : new int[] {R.id.btnPubPass, R.id.btnPrecPass, R.id.btnPair}) {
			click(a, id);
			assertEquals(must, alert());
			answerDialog(true);
			assertNull(shadowOf(a).getNextStartedActivity());
		}
		assertFalse(Global.loadRTPairFlag(app()));
		click(a, R.id.btn_verify);
		awaitStarted(a, VerifyPersonActivity.class);

		// in review: still refused, no way to verification; no new announcement for sunqi
		signIn(5, "孙七", DRIVER, 2, "沪C00000");
		a = open();
		// Verify flag 2 shows as in review and keeps the verification entry closed.
		assertEquals("孙七(审核中)", text(a, R.id.txt_username));
		click(a, R.id.btnPubPass);
		assertEquals(must, alert());
		answerDialog(true);
		click(a, R.id.btn_verify);
		assertNull(shadowOf(a).getNextStartedActivity());
		// b is effectively final for the lambda, because a is reassigned.
		MainMenuActivity b = a;
		// For this user the server reports no new announcement, so the badge turns invisible.
		await("announcement reply", () -> b.findViewById(R.id.img_new_announcement).getVisibility() == View.INVISIBLE);

		// an unverified passenger may publish and reserve, but not pair
		signIn(3, "王芳", PASSENGER, 0, "");
		// For a passenger, verification limits only pairing.
		a = open();
		click(a, R.id.btnPubPass);
		awaitStarted(a, TextAddrSearchActivity.class);
		click(a, R.id.btnPrecPass);
		awaitStarted(a, ReserveActivity.class);
		click(a, R.id.btnPair);
		assertEquals(must, alert());
		// Refused locally, so the server's flag stays 0.
		assertEquals(0, user("wangfang").optInt("rtpair"));
	}

	@Test
	public void publishSource_storedPositionWithoutFix_noPositionAtAllRefused() {
		signIn(1, "张三", PASSENGER, 1, "");
		Intent place = new Intent().putExtra(TextAddrSearchActivity.OUT_EXTRA_PLACENAME, "杭州东站")
				.putExtra(TextAddrSearchActivity.OUT_EXTRA_LATITUDE, 30.2906)
				.putExtra(TextAddrSearchActivity.OUT_EXTRA_LONGITUDE, 120.2127);
		MainMenuActivity a = open();
		click(a, R.id.btnPubPass);
		Intent search = awaitStarted(a, TextAddrSearchActivity.class);
		// A cancelled search starts nothing.
		shadowOf(a).receiveResult(search, Activity.RESULT_CANCELED, null);
		assertNull("a cancelled search publishes nothing", shadowOf(a).getNextStartedActivity());
		// With no fix and no stored position, the place is refused with a location error.
		shadowOf(a).receiveResult(search, Activity.RESULT_OK, place);
		assertEquals(a.getString(R.string.STR_LOCATION_ERROR), toastText());
		assertNull(shadowOf(a).getNextStartedActivity());

		// A stored position is enough even without a fix.
		Global.saveCoordinates(app(), 30.27, 120.16);
		Global.saveDetAddress(app(), "武林广场");
		// The same search intent is answered again.
		shadowOf(a).receiveResult(search, Activity.RESULT_OK, place);
		Intent publish = awaitStarted(a, PublishActivity.class);
		assertEquals("武林广场", publish.getStringExtra("startaddr"));
		assertEquals(30.27, publish.getDoubleExtra("startlat", 0), 1e-9);
		assertEquals(120.16, publish.getDoubleExtra("startlng", 0), 1e-9);
	}

	@Test
	public void fixWithoutAddressIsDropped() {
		signIn(1, "张三", PASSENGER, 1, "");
		// With no address line, the fix is ignored.
		FixedGeocoder.address = null;
		MainMenuActivity a = open();
		sendFix(30.2741, 120.1619);
		BaiduMap map = map(a);
		assertTrue(map.getOverlays().isEmpty());
		// The map stays where it was.
		assertNotEquals(30.2741, map.getMapStatus().target.latitude, 1e-6);
		assertEquals("", Global.loadDetAddress(app()));
		// Nothing is stored, and the latitude keeps its default of 0.
		assertEquals(0, Global.loadLatitude(app()), 0);
	}

	@Test
	public void transfer_withPayPasswordStraightOn_cancelledSetupGoesNowhere() {
		signIn(2, "李四", DRIVER, 1, "浙A12345");
		MainMenuActivity a = open();
		click(a, R.id.btn_transfer);
		Intent setPwd = awaitStarted(a, ChangePayPwdActivity.class);
		// Cancelling the password setup leads nowhere.
		shadowOf(a).receiveResult(setPwd, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(a).getNextStartedActivity());

		// User 1 already has a pay password, so transfer opens directly.
		signIn(1, "张三", PASSENGER, 1, "");
		a = open();
		click(a, R.id.btn_transfer);
		awaitStarted(a, TransferActivity.class);
	}

	@Test
	public void pairingFlagRestoredWhenTheReplyFailsIsUnparsableOrRefused() throws Exception {
		signIn(2, "李四", DRIVER, 1, "浙A12345");
		MainMenuActivity a = open();
		String real = System.getProperty("hzpinche.server");
		// An array, so the handler lambda sees the status that the test changes.
		int[] status = {500};
		HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		broken.createContext("/", ex -> {
			// A one-byte body "x": with 500 it is a failed request, and with 200 an unparsable
			// reply.
			ex.sendResponseHeaders(status[0], 1);
			ex.getResponseBody().write('x');
			ex.close();
		});
		broken.start();
		try {
			// Points the app at the broken server; post() still reaches the stub.
			System.setProperty("hzpinche.server", "http://127.0.0.1:" + broken.getAddress().getPort() + "/");
			// the flag is saved on the click; the reply comes on the next turn of the main looper
			View pair = a.findViewById(R.id.btnPair);
			pair.performClick();
			assertTrue(Global.loadRTPairFlag(app()));
			await("flag restored after a failure", () -> !Global.loadRTPairFlag(app()));

			// Same body with status 200: the reply arrives but cannot be parsed.
			status[0] = 200;
			pair.performClick();
			assertTrue(Global.loadRTPairFlag(app()));
			await("flag restored after an unparsable reply", () -> !Global.loadRTPairFlag(app()));

			// The flag is on, so this click stops pairing, and the failure turns it back on.
			Global.saveRTPairFlag(app(), true);
			pair.performClick();
			assertFalse(Global.loadRTPairFlag(app()));
			await("stopping restored too", () -> Global.loadRTPairFlag(app()));
			// No failure showed any alert.
			assertNull(alert());
		} finally {
			broken.stop(0);
			// Restored, so the rest of the test talks to the stub.
			System.setProperty("hzpinche.server", real);
		}

		// zhaoliu is verified here but not on the server, which refuses
		signIn(4, "赵六", DRIVER, 1, "浙A54321");
		// Reset from the failed stop above, so this click starts pairing.
		Global.saveRTPairFlag(app(), false);
		a = open();
		click(a, R.id.btnPair);
		await("server's refusal shown", () -> "请先通过身份认证".equals(toastText()));
		assertFalse(Global.loadRTPairFlag(app()));
	}

	@Test
	public void pollingResumesOnReturnOnlyWhenFlagOnAndVerified() throws Exception {
		// Published first, so any poll at all would offer the order.
		publishOrderInHangzhou();
		signIn(2, "李四", DRIVER, 1, "浙A12345");
		ActivityController<MainMenuActivity> c = build();
		MainMenuActivity a = c.get();
		// The flag is off by default, so the switch shows off.
		assertEquals(R.drawable.switch_off, backgroundRes(a, R.id.btnPair));

		Global.saveRTPairFlag(app(), true);
		Global.saveVerifyFlag(app(), 2);
		// The flag is on but the driver is in review, so returning does not resume polling.
		c.pause().resume();
		assertEquals(R.drawable.switch_off, backgroundRes(a, R.id.btnPair));

		Global.saveVerifyFlag(app(), 1);
		// left again within the 3 s before polling resumes: nothing polls while away
		c.pause().resume().pause();
		// Polling resumes 3 s after a return; leaving again within that time cancels it, and 4.5 s
		// of real time shows that nothing started.
		waitReal(4500);
		assertNull(shadowOf(a).peekNextStartedActivity());
		c.resume();
		// Back on the screen with the flag on and verification done, the switch shows on and
		// polling finds the order.
		assertEquals(R.drawable.switch_on, backgroundRes(a, R.id.btnPair));
		assertEquals("钱江新城", awaitStarted(a, AcceptEmerOrderActivity.class).getStringExtra("startaddr"));

		// switched off within those 3 s: polling does not start either
		c.pause().resume();
		// Switching off within the 3 s delay cancels the pending start too.
		click(a, R.id.btnPair);
		String off = a.getString(R.string.suijipipeizhongzhile);
		await("pairing stopped", () -> off.equals(alert()));
		waitReal(4500);
		assertNull(shadowOf(a).peekNextStartedActivity());
	}

	@Test
	public void pairingConfirmedAfterAReturnLeavesOneTimerPolling() throws Exception {
		signIn(2, "李四", DRIVER, 1, "浙A12345");
		ActivityController<MainMenuActivity> c = build();
		MainMenuActivity a = c.get();
		click(a, R.id.btnPair);
		String on = a.getString(R.string.suijipipeikaishile);
		await("pairing started", () -> on.equals(alert()));
		CommonAlertDialog started = dialog();
		// back on the screen before the dialog is answered: the return's delayed start and the OK
		// both start polling, and stopping must stop all of it
		c.pause().resume();
		// OK here comes after the return has scheduled its own delayed start.
		started.findViewById(R.id.btnOk).performClick();
		// 3.5 s passes the 3 s delay, so both starts have run.
		waitReal(3500);
		click(a, R.id.btnPair);
		String off = a.getString(R.string.suijipipeizhongzhile);
		await("pairing stopped", () -> off.equals(alert()));
		answerDialog(true);
		// Published after stopping, so any timer left polling would offer it.
		publishOrderInHangzhou();
		waitReal(2500);
		assertNull(shadowOf(a).peekNextStartedActivity());
	}
}
