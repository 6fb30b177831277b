/*
 * Keeps the signed-in user's profile and the last known position in a private SharedPreferences
 * file, with a load/save pair per key, and hosts small UI helpers. Every preference access goes
 * through prefs, which also records the application context that getIconPath later depends on, so
 * getIconPath only works after some other call here has received a Context. startLocationUpdate
 * runs one location client whose listener writes each fix back through the same save methods and
 * reports it with CommManager.updateLocation. clearUserInfo removes the user keys but leaves city,
 * address and coordinates in place.
 */
package com.cyrelio.Misc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.cyrelio.HttpConn.AsyncHttpResponseHandler;
import com.cyrelio.hzpinche.R;

/**
 * App-wide settings and helpers. The signed-in user and the last position are kept in
 * SharedPreferences; a missing value reads as 0, "" or false.
 */
public class Global {
	/**
	 * The file name on disk; renaming it would make existing installs read every value as its
	 * default.
	 */
	private static final String PREF_NAME = "hzpinche";

	/**
	 * These strings are the stored key names; renaming one leaves the old value unread and its
	 * load method returns the default.
	 */
	private static final String KEY_USERID = "userid";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_USERPHOTO = "userphoto";
	private static final String KEY_VERIFYFLAG = "verifyflag";
	private static final String KEY_IDENTIFY = "identify";
	private static final String KEY_CARNO = "carno";
	private static final String KEY_RTPAIRFLAG = "rtpairflag";
	private static final String KEY_CITYNAME = "cityname";
	private static final String KEY_DETADDRESS = "detaddress";
	private static final String KEY_LATITUDE = "latitude";
	private static final String KEY_LONGITUDE = "longitude";

	/** The application context of the last call that passed one; getIconPath writes through it. */
	private static Context mAppContext = null;
	/** The client started by startLocationUpdate, one per application, and its application. */
	private static LocationClient mLocClient = null;
	/**
	 * Compared by identity with the caller's application context to decide whether the running
	 * client can be kept.
	 */
	private static Context mLocContext = null;

	public static String SHARESDK_KEY() { return "hzpinche"; }

	/** Role codes, as selectUserProfile sends them. */
	public static int IDENTIFY_DRIVER() { return 1; }
	public static int IDENTIFY_PASSENGER() { return 2; }

	/** Intent extra telling SuperActivity which slide to play. */
	public static String ANIM_DIRECTION() { return "anim_direction"; }
	public static int ANIM_COVER_FROM_LEFT() { return 1; }
	public static int ANIM_COVER_FROM_RIGHT() { return 2; }

	private static SharedPreferences prefs(Context context) {
		// The application context is stored rather than the caller's, so this static field never
		// keeps an Activity alive.
		mAppContext = context.getApplicationContext();
		return mAppContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static long loadUserID(Context context) {
		return prefs(context).getLong(KEY_USERID, 0);
	}

	public static void saveUserID(Context context, long userid) {
		// commit() writes to disk synchronously on the calling thread, so each save costs one disk
		// write; saveCoordinates batches its two keys into one commit.
		prefs(context).edit().putLong(KEY_USERID, userid).commit();
	}

	public static String loadUserName(Context context) {
		return prefs(context).getString(KEY_USERNAME, "");
	}

	public static void saveUserName(Context context, String name) {
		prefs(context).edit().putString(KEY_USERNAME, name).commit();
	}

	public static String loadUserPhoto(Context context) {
		return prefs(context).getString(KEY_USERPHOTO, "");
	}

	public static void saveUserPhoto(Context context, String photo_url) {
		prefs(context).edit().putString(KEY_USERPHOTO, photo_url).commit();
	}

	/** 0 unverified, 1 verified, any other value in review. */
	public static int loadVerifyFlag(Context context) {
		return prefs(context).getInt(KEY_VERIFYFLAG, 0);
	}

	public static void saveVerifyFlag(Context context, int flag) {
		prefs(context).edit().putInt(KEY_VERIFYFLAG, flag).commit();
	}

	/** IDENTIFY_DRIVER(), IDENTIFY_PASSENGER(), or 0 when no role was chosen. */
	public static int loadIdentify(Context context) {
		return prefs(context).getInt(KEY_IDENTIFY, 0);
	}

	public static void saveIdentify(Context context, int identify) {
		prefs(context).edit().putInt(KEY_IDENTIFY, identify).commit();
	}

	public static String loadCarno(Context context) {
		return prefs(context).getString(KEY_CARNO, "");
	}

	public static void saveCarno(Context context, String carno) {
		prefs(context).edit().putString(KEY_CARNO, carno).commit();
	}

	public static boolean loadRTPairFlag(Context context) {
		return prefs(context).getBoolean(KEY_RTPAIRFLAG, false);
	}

	public static void saveRTPairFlag(Context context, boolean flag) {
		prefs(context).edit().putBoolean(KEY_RTPAIRFLAG, flag).commit();
	}

	public static String loadCityName(Context context) {
		return prefs(context).getString(KEY_CITYNAME, "");
	}

	public static void saveCityName(Context context, String city) {
		prefs(context).edit().putString(KEY_CITYNAME, city).commit();
	}

	public static String loadDetAddress(Context context) {
		return prefs(context).getString(KEY_DETADDRESS, "");
	}

	public static void saveDetAddress(Context context, String address) {
		prefs(context).edit().putString(KEY_DETADDRESS, address).commit();
	}

	/** Doubles are kept as their long bits, so nothing is lost. */
	public static void saveCoordinates(Context context, double lat, double lng) {
		prefs(context).edit()
			.putLong(KEY_LATITUDE, Double.doubleToLongBits(lat))
			.putLong(KEY_LONGITUDE, Double.doubleToLongBits(lng))
			.commit();
	}

	public static double loadLatitude(Context context) {
		// The default is the bit pattern of 0.0, so a missing coordinate reads as 0.0, the same as
		// a stored 0; the values are stored as longs and must be read back through these methods,
		// since getFloat on these keys would throw ClassCastException.
		return Double.longBitsToDouble(prefs(context).getLong(KEY_LATITUDE, Double.doubleToLongBits(0)));
	}

	public static double loadLongitude(Context context) {
		return Double.longBitsToDouble(prefs(context).getLong(KEY_LONGITUDE, Double.doubleToLongBits(0)));
	}

	/** Forgets the signed-in user (id, name, photo, verify flag, role, plate, pairing flag). */
	public static void clearUserInfo(Context context) {
		// City, detailed address and coordinates stay, so after sign-out the next user still sees
		// the last position.
		prefs(context).edit()
			.remove(KEY_USERID)
			.remove(KEY_USERNAME)
			.remove(KEY_USERPHOTO)
			.remove(KEY_VERIFYFLAG)
			.remove(KEY_IDENTIFY)
			.remove(KEY_CARNO)
			.remove(KEY_RTPAIRFLAG)
			.commit();
	}

	/** A toast with the custom_toast layout, placed by gravity. */
	public static void showAdvancedToast(Context context, String msg, int gravity) {
		View view = LayoutInflater.from(context).inflate(R.layout.custom_toast, null);
		TextView txtMessage = (TextView) view.findViewById(R.id.txt_message);
		txtMessage.setText(msg);

		Toast toast = new Toast(context.getApplicationContext());
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_SHORT);
		// Zero offsets leave the placement to gravity alone, e.g. Gravity.CENTER puts the toast in
		// the middle of the screen.
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}

	/** A province character, a letter, then five letters or digits, e.g. 粤L12345. */
	public static boolean isValidCarNo(String carno) {
		// matches() needs the whole string to fit, so 粤L12345 passes, 粤L123456 (one character too
		// many) and 粤112345 (digit in second place) fail; lowercase letters pass, and a null carno
		// throws NullPointerException.
		return carno.matches("[京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼][A-Za-z][A-Za-z0-9]{5}");
	}

	public static void callPhone(String phone, Activity activity) {
		// ACTION_CALL dials at once instead of opening the dialer; without the CALL_PHONE
		// permission startActivity throws SecurityException.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
		activity.startActivity(intent);
	}

	/** The launcher icon, written once to the app's files, for sharing. Returns its path. */
	public static String getIconPath() {
		// mAppContext is null until prefs or startLocationUpdate has run once, and then this line
		// throws NullPointerException.
		File file = new File(mAppContext.getFilesDir(), "ic_launcher.png");
		// The copy happens only when the file is absent; later calls just return the path.
		if (!file.exists()) {
			try {
				InputStream is = mAppContext.getResources().openRawResource(R.drawable.ic_launcher);
				FileOutputStream fos = new FileOutputStream(file);
				byte[] buf = new byte[4096];
				int nRead;
				// read returns -1 at the end of the stream; each chunk is written with its real
				// length nRead, so a final partial chunk adds no leftover bytes from buf.
				while ((nRead = is.read(buf)) != -1) {
					fos.write(buf, 0, nRead);
				}
				fos.close();
				is.close();
			} catch (Exception ex) {
				// On any failure the stack trace is printed and the path is still returned.
				ex.printStackTrace();
			}
		}
		return file.getAbsolutePath();
	}

	/**
	 * Starts the location client of the application (once; later calls do nothing). Each fix with an
	 * address is stored (coordinates, city, address); every fix is sent to the server for the
	 * signed-in user.
	 */
	public static void startLocationUpdate(Context context) {
		final Context appContext = context.getApplicationContext();
		mAppContext = appContext;
		// A second call from the same application returns here, so the listener is never
		// registered twice and the server gets a single stream of updates.
		if (mLocClient != null && mLocContext == appContext)
			return;
		// A client bound to a different context is stopped before being replaced.
		if (mLocClient != null)
			mLocClient.stop();

		mLocContext = appContext;
		mLocClient = new LocationClient(appContext);
		mLocClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location == null)
					return;

				// As in MainMenuActivity, only a fix with an address is stored; the server gets
				// every fix.
				if (location.getAddrStr() != null) {
					// The city is saved before loadCityName below reads it, so a fix with an
					// address sends its own city; a fix without one sends the last stored city.
					saveCoordinates(appContext, location.getLatitude(), location.getLongitude());
					saveCityName(appContext, location.getCity());
					saveDetAddress(appContext, location.getAddrStr());
				}

				// The handler has no overrides, so the reply is ignored; with nobody signed in
				// loadUserID gives 0 and the fix is still sent with userid 0.
				CommManager.updateLocation(loadUserID(appContext),
						location.getLatitude(), location.getLongitude(),
						loadCityName(appContext), new AsyncHttpResponseHandler());
			}
		});

		LocationClientOption option = new LocationClientOption();
		// Stored and sent coordinates are in this coordinate type.
		option.setCoorType("bd09ll");
		// 10 × 1000 ms, so roughly every 10 s the listener runs and each run makes one POST, plus
		// up to four disk commits when the fix has an address.
		option.setScanSpan(1000 * 10); // request interval: 10s
		option.setIsNeedAddress(true);
		option.setOpenGps(true);
		mLocClient.setLocOption(option);
		mLocClient.start();
	}
}
