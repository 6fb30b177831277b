/*
 * Wraps each server operation in a static method that packs its arguments into form fields and
 * passes them to one shared loopj client through post. Every public method funnels through post,
 * which builds the URL fresh on each call by appending the endpoint name to the configured base
 * address, so a changed system property takes effect on the very next request. Calls return at
 * once; the reply or failure later reaches the handler the caller passed in, and nothing here
 * keeps any per-request state.
 */
package com.cyrelio.Misc;

import com.cyrelio.HttpConn.AsyncHttpResponseHandler;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

/**
 * The server calls. Each one is a form POST to the server address plus the method's name as the
 * endpoint; the reply goes to the handler. The address is read on every call from the system
 * property "hzpinche.server" (default http://127.0.0.1:8808/), so tests can point it at their own
 * server.
 */
public class CommManager {
	/**
	 * A single client serves every call, so all requests share its settings and run through it
	 * side by side.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	private static void post(String endpoint, RequestParams params, AsyncHttpResponseHandler handler) {
		// The base address must end in a slash, because the endpoint is appended with no
		// separator: a base ending in "/api" plus "login" would give "/apilogin".
		client.post(System.getProperty("hzpinche.server", "http://127.0.0.1:8808/") + endpoint, params, handler);
	}

	public static void login(String username, String password, AsyncHttpResponseHandler handler) {
		// RequestParams takes alternating keys and values, so each key string must sit directly
		// before its value; the values travel as form text, e.g. a userid of 42 is sent as "42".
		post("login", new RequestParams("username", username, "password", password), handler);
	}

	public static void publishOrder(long userid, String city, String startaddr, double startlat, double startlng,
			String endaddr, double endlat, double endlng, int seats, double price, AsyncHttpResponseHandler handler) {
		// Ten pairs go out here; the doubles are sent as their decimal text, so coordinates and
		// price keep whatever precision String conversion gives them.
		post("publishOrder", new RequestParams("userid", userid, "city", city, "startaddr", startaddr,
				"startlat", startlat, "startlng", startlng, "endaddr", endaddr, "endlat", endlat, "endlng", endlng,
				"seats", seats, "price", price), handler);
	}

	public static void setPayPassword(long userid, String paypwd, AsyncHttpResponseHandler handler) {
		post("setPayPassword", new RequestParams("userid", userid, "paypwd", paypwd), handler);
	}

	public static void getPayPassword(long userid, AsyncHttpResponseHandler handler) {
		post("getPayPassword", new RequestParams("userid", userid), handler);
	}

	public static void updateLocation(long userid, double lat, double lng, String city, AsyncHttpResponseHandler handler) {
		post("updateLocation", new RequestParams("userid", userid, "lat", lat, "lng", lng, "city", city), handler);
	}

	public static void getDriverList(long userid, double lat, double lng, AsyncHttpResponseHandler handler) {
		post("getDriverList", new RequestParams("userid", userid, "lat", lat, "lng", lng), handler);
	}

	/**
	 * role carries Global.IDENTIFY_DRIVER() or IDENTIFY_PASSENGER(); carno is sent as given, with
	 * no Global.isValidCarNo check here.
	 */
	public static void selectUserProfile(long userid, int role, String carno, AsyncHttpResponseHandler handler) {
		post("selectUserProfile", new RequestParams("userid", userid, "role", role, "carno", carno), handler);
	}

	public static void resetPassword(long userid, String oldpwd, String newpwd, AsyncHttpResponseHandler handler) {
		post("resetPassword", new RequestParams("userid", userid, "oldpwd", oldpwd, "newpwd", newpwd), handler);
	}

	public static void hasNewAnnouncement(long userid, AsyncHttpResponseHandler handler) {
		post("hasNewAnnouncement", new RequestParams("userid", userid), handler);
	}

	/**
	 * The pairing flag travels as an int here, whereas Global keeps its local copy as a boolean.
	 */
	public static void realtimePairing(long userid, int flag, AsyncHttpResponseHandler handler) {
		post("realtimePairing", new RequestParams("userid", userid, "flag", flag), handler);
	}

	public static void getAcceptableEmerOrder(long userid, String city, AsyncHttpResponseHandler handler) {
		post("getAcceptableEmerOrder", new RequestParams("userid", userid, "city", city), handler);
	}

	public static void acceptOrder(long userid, long orderid, int count, AsyncHttpResponseHandler handler) {
		post("acceptOrder", new RequestParams("userid", userid, "orderid", orderid, "count", count), handler);
	}

	public static void checkOrderAcceptance(long userid, long orderid, AsyncHttpResponseHandler handler) {
		post("checkOrderAcceptance", new RequestParams("userid", userid, "orderid", orderid), handler);
	}

	public static void agreeOrder(long userid, long orderid, AsyncHttpResponseHandler handler) {
		post("agreeOrder", new RequestParams("userid", userid, "orderid", orderid), handler);
	}

	public static void disagreeOrder(long userid, long orderid, AsyncHttpResponseHandler handler) {
		post("disagreeOrder", new RequestParams("userid", userid, "orderid", orderid), handler);
	}

	public static void checkOrderAgree(long userid, long orderid, AsyncHttpResponseHandler handler) {
		post("checkOrderAgree", new RequestParams("userid", userid, "orderid", orderid), handler);
	}

	public static void cancelOrder(long userid, long orderid, AsyncHttpResponseHandler handler) {
		post("cancelOrder", new RequestParams("userid", userid, "orderid", orderid), handler);
	}

	public static void confirmUpload(long userid, long orderid, AsyncHttpResponseHandler handler) {
		post("confirmUpload", new RequestParams("userid", userid, "orderid", orderid), handler);
	}

	public static void confirmDownload(long userid, long orderid, AsyncHttpResponseHandler handler) {
		post("confirmDownload", new RequestParams("userid", userid, "orderid", orderid), handler);
	}

	/**
	 * payOrder_Account and payOrder_Cash send identical fields; only the endpoint name tells the
	 * two payment ways apart.
	 */
	public static void payOrder_Account(long userid, long orderid, AsyncHttpResponseHandler handler) {
		post("payOrder_Account", new RequestParams("userid", userid, "orderid", orderid), handler);
	}

	public static void payOrder_Cash(long userid, long orderid, AsyncHttpResponseHandler handler) {
		post("payOrder_Cash", new RequestParams("userid", userid, "orderid", orderid), handler);
	}

	public static void evaluateOppoUser(long userid, long oppoid, long orderid, int score, String content,
			AsyncHttpResponseHandler handler) {
		post("evaluateOppoUser", new RequestParams("userid", userid, "oppoid", oppoid, "orderid", orderid,
				"score", score, "content", content), handler);
	}

	public static void getOrderDetail(long userid, long orderid, AsyncHttpResponseHandler handler) {
		post("getOrderDetail", new RequestParams("userid", userid, "orderid", orderid), handler);
	}

	/**
	 * pageno is passed through unchecked, as in getOrderHistory and getWithdrawLogs.
	 */
	public static void getUserOrderList(long userid, int pageno, AsyncHttpResponseHandler handler) {
		post("getUserOrderList", new RequestParams("userid", userid, "pageno", pageno), handler);
	}

	public static void getOrderHistory(long userid, int pageno, AsyncHttpResponseHandler handler) {
		post("getOrderHistory", new RequestParams("userid", userid, "pageno", pageno), handler);
	}

	public static void getDailyRoutes(long userid, int type, AsyncHttpResponseHandler handler) {
		post("getDailyRoutes", new RequestParams("userid", userid, "type", type), handler);
	}

	public static void addDailyRoute(long userid, String title, double lat, double lng, int type,
			AsyncHttpResponseHandler handler) {
		post("addDailyRoute", new RequestParams("userid", userid, "title", title, "lat", lat, "lng", lng,
				"type", type), handler);
	}

	public static void updateDailyRoute(long userid, long routeid, String title, double lat, double lng, int type,
			AsyncHttpResponseHandler handler) {
		// The whole route is resent with its routeid, not just the changed fields, so callers must
		// supply every value again.
		post("updateDailyRoute", new RequestParams("userid", userid, "routeid", routeid, "title", title,
				"lat", lat, "lng", lng, "type", type), handler);
	}

	public static void deleteDailyRoute(long userid, long routeid, AsyncHttpResponseHandler handler) {
		post("deleteDailyRoute", new RequestParams("userid", userid, "routeid", routeid), handler);
	}

	public static void getWithdrawLogs(long userid, int pageno, AsyncHttpResponseHandler handler) {
		post("getWithdrawLogs", new RequestParams("userid", userid, "pageno", pageno), handler);
	}

	public static void cancelWithdraw(long userid, long withdrawid, AsyncHttpResponseHandler handler) {
		post("cancelWithdraw", new RequestParams("userid", userid, "withdrawid", withdrawid), handler);
	}
}
