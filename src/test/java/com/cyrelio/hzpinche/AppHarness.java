/*
 * Shared base for the screen tests. Before each test it starts a fresh StubServer on a free port,
 * points the app at it through a system property and resets the geocoder's address; after the test
 * it stops the server. Tests drive screens on Robolectric's main looper while the app's network
 * replies arrive from other threads, so the wait helpers alternate idling the looper with real
 * sleeps. Other helpers store a signed-in user in Global, read toasts and alert dialogs, post
 * forms to the stub, and deliver back keys and GPS fixes. The nested shadow replaces the host's
 * Geocoder.
 */
package com.cyrelio.hzpinche;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrelio.Misc.Global;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import appserver.StubServer;

/**
 * Base of the app's tests: a fresh server stand-in on a free port for every test, the app pointed
 * at it, and the waits and look-ups that the screens' asynchronous replies need.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.FixedGeocoder.class)
public abstract class AppHarness {
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, so each test gets its own server without
		// clashes.
		server = StubServer.start(0);
		// The app takes its base URL from this property; a test that repoints it must restore it
		// afterwards.
		System.setProperty("hzpinche.server", "http://127.0.0.1:" + server.port() + "/");
		// The address is static and a test may set it to null, so it is reset before every test.
		FixedGeocoder.address = "浙江省杭州市下城区武林广场1号";
	}

	@After
	public void stopServer() {
		// Pairs with startServer: one server per test.
		server.stop();
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds (replies arrive on other threads). */
	protected static void await(String what, BooleanSupplier condition) {
		// A 10 s deadline in real time, because the replies travel over real sockets.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Idles first, so replies already posted to the main thread are handled before the
			// condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				// Gives the app's background threads time to make progress between rounds.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Reached only after the deadline; the condition was false at its last check.
		fail("timed out waiting for " + what);
	}

	/** Lets real time pass for the app's timers, running the main looper meanwhile. */
	protected static void waitReal(long millis) throws InterruptedException {
		// Works in 250 ms steps and rounds up: 4500 gives 18 steps, and 100 still sleeps one full
		// step of 250 ms.
		for (long t = 0; t < millis; t += 250) {
			Thread.sleep(250);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Stores a signed-in user as LoginActivity does. */
	protected static void signIn(long id, String name, int identity, int verify, String carno) {
		Context c = app();
		Global.saveUserID(c, id);
		Global.saveUserName(c, name);
		Global.saveIdentify(c, identity);
		Global.saveVerifyFlag(c, verify);
		Global.saveCarno(c, carno);
		// Always stores this city; a test that needs another one must save it after signing in.
		Global.saveCityName(c, "杭州");
	}

	/** Text of the latest toast shown through Global.showAdvancedToast, or null. */
	protected static String toastText() {
		Toast toast = ShadowToast.getLatestToast();
		// Only toasts built with a custom view carry the message; a toast without a view yields
		// null.
		if (toast == null || toast.getView() == null)
			return null;
		return ((TextView) toast.getView().findViewById(R.id.txt_message)).getText().toString();
	}

	/** The latest dialog if it is a CommonAlertDialog (not e.g. the progress dialog), else null. */
	protected static CommonAlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// The latest dialog may be the progress dialog, which is not a CommonAlertDialog and so
		// gives null.
		return d instanceof CommonAlertDialog ? (CommonAlertDialog) d : null;
	}

	protected static String dialogMessage() {
		CommonAlertDialog d = dialog();
		return d == null ? null : ((TextView) d.findViewById(R.id.txt_message)).getText().toString();
	}

	/** Clicks the latest dialog's positive (OK) or negative (cancel) button. */
	protected static void answerDialog(boolean positive) {
		((Button) dialog().findViewById(positive ? R.id.btnOk : R.id.btnCancel)).performClick();
		// Precondition: dialog() is not null. The idle runs what the click posted, such as a
		// dismissal or a started screen, before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Posts a form to the server stand-in as another client (e.g. the other party) would; its reply. */
	protected JSONObject post(String endpoint, Object... keyValues) {
		// Keys and values alternate: post("login", "username", "a", "password", "b") sends
		// username=a&password=b. Values are URL-encoded as UTF-8, keys are sent as written, and an
		// odd count throws.
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2)
			form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
					.append(URLEncoder.encode(String.valueOf(keyValues[i + 1]), StandardCharsets.UTF_8));
		try {
			// Uses the stub's port directly, not the system property, so the request reaches the
			// stub even while a test points the app elsewhere.
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/" + endpoint).openConnection();
			// With doOutput set, HttpURLConnection sends a POST whose body is the form.
			c.setDoOutput(true);
			c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
			try (InputStream in = c.getInputStream()) {
				return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			// Checked failures are rethrown unchecked, so callers can use post inside lambdas.
			throw new RuntimeException(e);
		}
	}

	/** The order's state on the server (ConstData.ORDERSTATE_*). */
	protected int orderStatus(long orderid) {
		try {
			// Asks as user 1 and reads the status field from retdata.
			return post("getOrderDetail", "userid", 1, "orderid", orderid).getJSONObject("retdata").getInt("status");
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** Presses and releases the back key on the screen, as the host delivers it. */
	protected static void pressBack(Activity activity) {
		// Activities act on back when the key comes up after a tracked down, so both events are
		// sent.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends a GPS fix through Android's LocationManager, where the location stand-in takes it. */
	protected static void sendFix(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		// Accuracy, time and elapsed realtime make the Location complete, as a real provider's fix
		// would be.
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		// Idles so the app's location listener runs before the caller looks at the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The host's geocoder: every position is in 杭州市 at {@link #address}; null gives no address. */
	@Implements(Geocoder.class)
	public static class FixedGeocoder {
		static String address;

		/**
		 * maxResults is not read: exactly one address always comes back, carrying the given
		 * position and the fixed locality.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			List<Address> list = new ArrayList<Address>();
			Address result = new Address(Locale.CHINA);
			result.setLatitude(latitude);
			result.setLongitude(longitude);
			result.setLocality("杭州市");
			// With address null the result has no address line, which tests use for a fix the app
			// cannot name.
			if (address != null)
				result.setAddressLine(0, address);
			list.add(result);
			return list;
		}
	}
}
