package com.cyrelio.hzpinche;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrelio.Misc.Global;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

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
		server = StubServer.start(0);
		System.setProperty("hzpinche.server", "http://127.0.0.1:" + server.port() + "/");
		FixedGeocoder.address = "浙江省杭州市下城区武林广场1号";
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds (replies arrive on other threads). */
	protected static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Stores a signed-in user as LoginActivity does. */
	protected static void signIn(long id, String name, int identity, int verify, String carno) {
		Context c = app();
		Global.saveUserID(c, id);
		Global.saveUserName(c, name);
		Global.saveIdentify(c, identity);
		Global.saveVerifyFlag(c, verify);
		Global.saveCarno(c, carno);
		Global.saveCityName(c, "杭州");
	}

	/** Text of the latest toast shown through Global.showAdvancedToast, or null. */
	protected static String toastText() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null || toast.getView() == null)
			return null;
		return ((TextView) toast.getView().findViewById(R.id.txt_message)).getText().toString();
	}

	protected static CommonAlertDialog dialog() {
		return (CommonAlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static String dialogMessage() {
		CommonAlertDialog d = dialog();
		return d == null ? null : ((TextView) d.findViewById(R.id.txt_message)).getText().toString();
	}

	/** Clicks the latest dialog's positive (OK) or negative (cancel) button. */
	protected static void answerDialog(boolean positive) {
		((Button) dialog().findViewById(positive ? R.id.btnOk : R.id.btnCancel)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends a GPS fix through Android's LocationManager, where the location stand-in takes it. */
	protected static void sendFix(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The host's geocoder: every position is in 杭州市 at {@link #address}; null gives no address. */
	@Implements(Geocoder.class)
	public static class FixedGeocoder {
		static String address;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			List<Address> list = new ArrayList<Address>();
			Address result = new Address(Locale.CHINA);
			result.setLatitude(latitude);
			result.setLongitude(longitude);
			result.setLocality("杭州市");
			if (address != null)
				result.setAddressLine(0, address);
			list.add(result);
			return list;
		}
	}
}
