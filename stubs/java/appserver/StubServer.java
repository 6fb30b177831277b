// Stands in for the app's server: a small HTTP server on loopback with one endpoint per
// CommManager call (form POSTs, JSON replies), its state in memory, seeded from
// appserver/seed.json on the class path. It also serves the voice remarks under /voice/.
package appserver;

import static com.cyrelio.DataClasses.ConstData.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
	/** Drivers within this many kilometres of a position count as near it. */
	private static final double NEAR_KM = 5;
	private static final String[] ORDER_DESC = {"已取消", "已发布", "已有人接单", "已成交", "已上车", "已下车", "已支付", "", "", "已完成"};
	private static final String[] WITHDRAW_DESC = {"等待处理", "提现成功", "提现失败", "已取消", "审核中"};

	private final HttpServer http;
	private final Map<Long, JSONObject> users = new LinkedHashMap<>();
	private final Map<Long, JSONObject> orders = new LinkedHashMap<>();
	private final Map<Long, JSONObject> routes = new LinkedHashMap<>();
	private final Map<Long, JSONObject> withdraws = new LinkedHashMap<>();
	private final JSONArray announcements;

	/** A refused call: its retcode and Chinese retmsg. */
	private static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	private StubServer(int port) throws Exception {
		InputStream in = StubServer.class.getResourceAsStream("/appserver/seed.json");
		JSONObject seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		in.close();
		load(seed.getJSONArray("users"), "userid", users);
		load(seed.getJSONArray("orders"), "uid", orders);
		load(seed.getJSONArray("routes"), "uid", routes);
		load(seed.getJSONArray("withdraws"), "uid", withdraws);
		announcements = seed.getJSONArray("announcements");
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
	}

	/** Starts a server on the port (0 = a free one) with the seed state. */
	public static StubServer start(int port) throws Exception {
		StubServer server = new StubServer(port);
		server.http.start();
		return server;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Port from the first argument, default 8808. */
	public static void main(String[] args) throws Exception {
		StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8808);
		System.out.println("app server stand-in on http://127.0.0.1:" + server.port() + "/");
	}

	private static void load(JSONArray arr, String key, Map<Long, JSONObject> into) throws Exception {
		for (int i = 0; i < arr.length(); i++)
			into.put(arr.getJSONObject(i).getLong(key), arr.getJSONObject(i));
	}

	private void handle(HttpExchange ex) throws java.io.IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		byte[] body;
		int status = HttpURLConnection.HTTP_OK;
		String type = "application/json; charset=utf-8";
		if (path.startsWith("voice/")) {
			InputStream in = StubServer.class.getResourceAsStream("/appserver/" + path.substring(6));
			body = in == null ? new byte[0] : in.readAllBytes();
			status = in == null ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_OK;
			type = "audio/amr";
		} else {
			String query = ex.getRequestURI().getRawQuery();
			String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> p = new HashMap<>();
			for (String pair : ((query == null ? "" : query + "&") + form).split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					p.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
			body = reply(path, p).toString().getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** {"retcode","retmsg","retdata"}, nested as the two handlers that read "result" expect. */
	private JSONObject reply(String endpoint, Map<String, String> p) {
		JSONObject r = new JSONObject();
		try {
			int code = ERR_CODE_NONE;
			String msg = "";
			Object data = null;
			try {
				data = call(endpoint, p);
			} catch (Fail f) {
				code = f.code;
				msg = f.getMessage();
			} catch (NumberFormatException e) {
				code = ERR_CODE_PARAMS;
				msg = "参数错误";
			} catch (Exception e) {
				e.printStackTrace();
				code = ERR_CODE_EXCEPTION;
				msg = "服务器异常";
			}
			r.put("retcode", code).put("retmsg", msg).put("retdata", data);
			if (endpoint.equals("disagreeOrder"))
				r.put("result", new JSONObject().put("retcode", code).put("retmsg", msg));
			if (endpoint.equals("getDriverList"))
				r = new JSONObject().put("result", r);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return r;
	}

	private synchronized Object call(String endpoint, Map<String, String> p) throws Exception {
		if (endpoint.equals("login")) {
			for (JSONObject u : users.values()) {
				if (u.getString("login").equals(str(p, "username")) && u.getString("password").equals(str(p, "password"))) {
					JSONObject info = new JSONObject(u.toString());
					info.remove("password");
					info.remove("paypwd");
					return info;
				}
			}
			throw new Fail(ERR_CODE_NORMAL, "用户名或密码错误");
		}
		JSONObject u = users.get(Long.parseLong(str(p, "userid")));
		if (u == null)
			throw new Fail(ERR_CODE_NORMAL, "用户不存在");
		long uid = u.getLong("userid");
		JSONObject none = new JSONObject();
		switch (endpoint) {
		case "publishOrder": {
			int seats = Integer.parseInt(str(p, "seats"));
			double price = Double.parseDouble(str(p, "price"));
			if (seats < 1 || price < 0)
				throw new Fail(ERR_CODE_PARAMS, "座位数或价格无效");
			JSONObject o = new JSONObject().put("uid", next(orders)).put("publisher", uid).put("driver", 0)
					.put("startcity", str(p, "city")).put("endcity", str(p, "city"))
					.put("startaddr", str(p, "startaddr")).put("endaddr", str(p, "endaddr"))
					.put("startlat", dbl(p, "startlat")).put("startlng", dbl(p, "startlng"))
					.put("endlat", dbl(p, "endlat")).put("endlng", dbl(p, "endlng"))
					.put("starttime", now()).put("close_time", "").put("price", price).put("peoplecount", seats)
					.put("seats_count", 0).put("voice", "").put("voicelength", 0).put("status", ORDERSTATE_PUBLISHED)
					.put("refused", new JSONArray()).put("eval_pub", 0).put("eval_drv", 0)
					.put("eval_pub_content", "").put("eval_drv_content", "");
			orders.put(o.getLong("uid"), o);
			return new JSONObject().put("orderid", o.getLong("uid")).put("dist", km(o, "start", o, "end"));
		}
		case "getAcceptableEmerOrder": {
			// the newest published order in the city that this user did not publish or decline;
			// 杭州 and 杭州市 (as the location SDK names it) are the same city
			String city = (str(p, "city").isEmpty() ? u.getString("city") : str(p, "city")).replaceFirst("市$", "");
			JSONObject offer = null;
			for (JSONObject o : orders.values())
				if (o.getInt("status") == ORDERSTATE_PUBLISHED && o.getString("startcity").replaceFirst("市$", "").equals(city)
						&& o.getLong("publisher") != uid && !refused(o, uid))
					offer = o;
			if (offer == null)
				return new JSONObject().put("status", 0);
			JSONObject pass = users.get(offer.getLong("publisher"));
			JSONObject info = new JSONObject();
			for (String k : new String[] {"uid", "startcity", "endcity", "startaddr", "endaddr", "startlat", "startlng",
					"endlat", "endlng", "price", "peoplecount", "voicelength"})
				info.put(k, offer.get(k));
			info.put("voicedata", voiceUrl(offer)).put("dist_val", km(offer, "start", offer, "end"))
					.put("dist", String.format(Locale.US, "%.1f公里", km(u, "", offer, "start")))
					.put("passinfo", new JSONObject().put("uid", pass.getLong("userid")).put("photo", pass.getString("photo"))
							.put("name", pass.getString("name")).put("gender", pass.getInt("gender"))
							.put("age", pass.getInt("age")).put("phone", pass.getString("mobile")));
			return new JSONObject().put("status", 1).put("orderinfo", info);
		}
		case "acceptOrder": {
			JSONObject o = order(p);
			if (o.getLong("publisher") == uid)
				throw new Fail(ERR_CODE_NORMAL, "不能接自己发布的订单");
			need(o, ORDERSTATE_PUBLISHED);
			if (Integer.parseInt(str(p, "count")) < 1)
				throw new Fail(ERR_CODE_PARAMS, "人数无效");
			o.put("driver", uid).put("seats_count", Integer.parseInt(str(p, "count"))).put("status", ORDERSTATE_ACCEPTED);
			return none;
		}
		case "checkOrderAcceptance": {
			JSONObject o = own(p, uid);
			if (o.getInt("status") == ORDERSTATE_CANCELLED)
				throw new Fail(ERR_CODE_NORMAL, "订单已取消");
			if (o.getInt("status") == ORDERSTATE_PUBLISHED)
				return new JSONObject().put("status", 2);
			return new JSONObject().put("status", 1).put("oppoinfo", oppo(o.getLong("driver"), o));
		}
		case "agreeOrder":
			need(own(p, uid), ORDERSTATE_ACCEPTED).put("status", ORDERSTATE_AGREED);
			return none;
		case "disagreeOrder": {
			// the passenger refuses the driver, or a driver declines; either way the order goes
			// back to published and is not offered to that driver again
			JSONObject o = order(p);
			long driver = o.getLong("driver");
			boolean party = o.getLong("publisher") == uid || driver == uid;
			if (party)
				need(o, ORDERSTATE_ACCEPTED).put("driver", 0).put("seats_count", 0).put("status", ORDERSTATE_PUBLISHED);
			o.getJSONArray("refused").put(o.getLong("publisher") == uid ? driver : uid);
			return none;
		}
		case "checkOrderAgree": {
			// for the driver who accepted: 0 waiting, 1 agreed; 2 when refused, cancelled or taken by another
			JSONObject o = order(p);
			int s = o.getInt("status");
			boolean mine = o.getLong("driver") == uid && s != ORDERSTATE_CANCELLED;
			return new JSONObject().put("status", !mine ? 2 : s == ORDERSTATE_ACCEPTED ? 0 : 1);
		}
		case "cancelOrder": {
			JSONObject o = own(p, uid);
			int s = o.getInt("status");
			if (s == ORDERSTATE_CANCELLED || s > ORDERSTATE_AGREED)
				throw new Fail(ERR_CODE_NORMAL, "订单" + ORDER_DESC[s] + "，不能取消");
			o.put("status", ORDERSTATE_CANCELLED).put("close_time", now());
			return none;
		}
		case "confirmUpload":
			need(own(p, uid), ORDERSTATE_AGREED).put("status", ORDERSTATE_UPLOAD);
			return none;
		case "confirmDownload": {
			// Confirming again after alighting changes nothing: the app reopens its pay panel so.
			JSONObject o = own(p, uid);
			if (o.getInt("status") != ORDERSTATE_DOWNLOAD)
				need(o, ORDERSTATE_UPLOAD).put("status", ORDERSTATE_DOWNLOAD);
			return none;
		}
		case "payOrder_Account":
		case "payOrder_Cash": {
			JSONObject o = need(own(p, uid), ORDERSTATE_DOWNLOAD);
			if (endpoint.equals("payOrder_Account")) {
				double price = o.getDouble("price");
				if (u.getDouble("balance") < price)
					throw new Fail(ERR_CODE_MONEYNOTENOUGH, "余额不足");
				JSONObject driver = users.get(o.getLong("driver"));
				u.put("balance", u.getDouble("balance") - price);
				driver.put("balance", driver.getDouble("balance") + price);
			}
			o.put("status", ORDERSTATE_PAID).put("close_time", now());
			closeIfDone(o);
			return none;
		}
		case "evaluateOppoUser": {
			JSONObject o = order(p);
			String who = party(o, uid);
			long other = uid == o.getLong("publisher") ? o.getLong("driver") : o.getLong("publisher");
			int score = Integer.parseInt(str(p, "score"));
			if (who == null || Long.parseLong(str(p, "oppoid")) != other)
				throw new Fail(ERR_CODE_PARAMS, "您不是该订单的乘车人");
			if (o.getInt("status") < ORDERSTATE_AGREED)
				throw new Fail(ERR_CODE_NORMAL, "订单未成交，不能评价");
			if (score < 1 || score > 5)
				throw new Fail(ERR_CODE_PARAMS, "请选择1到5星");
			if (o.getInt("eval_" + who) > 0)
				throw new Fail(ERR_CODE_NORMAL, "您已评价过该订单");
			o.put("eval_" + who, score).put("eval_" + who + "_content", str(p, "content"));
			closeIfDone(o);
			return none;
		}
		case "getOrderDetail":
			return orderInfo(order(p), uid);
		case "getUserOrderList":
		case "getOrderHistory": {
			// in progress: published to alighted; finished: cancelled, paid, closed; newest first
			boolean finished = endpoint.equals("getOrderHistory");
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject o : orders.values()) {
				int s = o.getInt("status");
				if (party(o, uid) != null && (s == ORDERSTATE_CANCELLED || s >= ORDERSTATE_PAID) == finished)
					list.add(0, o);
			}
			JSONArray arr = new JSONArray();
			for (JSONObject o : page(list, p))
				arr.put(orderInfo(o, uid));
			return arr;
		}
		case "getDailyRoutes": {
			int type = Integer.parseInt(str(p, "type"));
			JSONArray arr = new JSONArray();
			for (JSONObject r : routes.values())
				if (r.getLong("userid") == uid && (type == -1 || r.getInt("route_type") == type))
					arr.put(r);
			return arr;
		}
		case "addDailyRoute":
		case "updateDailyRoute": {
			int type = Integer.parseInt(str(p, "type"));
			if (type < 0 || type > 2 || str(p, "title").isEmpty())
				throw new Fail(ERR_CODE_PARAMS, "地址或类型无效");
			JSONObject r = endpoint.equals("addDailyRoute")
					? new JSONObject().put("uid", next(routes)).put("userid", uid).put("create_time", now())
					: route(p, uid);
			r.put("route_type", type).put("title", str(p, "title")).put("lat", dbl(p, "lat")).put("lng", dbl(p, "lng"));
			routes.put(r.getLong("uid"), r);
			return new JSONObject().put("uid", r.getLong("uid"));
		}
		case "deleteDailyRoute":
			routes.remove(route(p, uid).getLong("uid"));
			return none;
		case "getWithdrawLogs": {
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject w : withdraws.values())
				if (w.getLong("userid") == uid)
					list.add(0, w.put("status_desc", WITHDRAW_DESC[w.getInt("status")]));
			return new JSONArray(page(list, p));
		}
		case "cancelWithdraw": {
			JSONObject w = withdraws.get(Long.parseLong(str(p, "withdrawid")));
			if (w == null || w.getLong("userid") != uid)
				throw new Fail(ERR_CODE_NORMAL, "提现记录不存在");
			if (w.getInt("status") != WITHDRAW_STATUS_WAIT)
				throw new Fail(ERR_CODE_NORMAL, "只能取消等待处理的提现");
			w.put("status", WITHDRAW_STATUS_CLOSED);
			u.put("balance", u.getDouble("balance") + w.getInt("money"));
			return new JSONObject().put("status_desc", WITHDRAW_DESC[WITHDRAW_STATUS_CLOSED]);
		}
		case "hasNewAnnouncement": {
			long newest = 0;
			for (int i = 0; i < announcements.length(); i++)
				newest = Math.max(newest, announcements.getJSONObject(i).getLong("uid"));
			return new JSONObject().put("status", newest > u.getLong("announce_read") ? 1 : 0);
		}
		case "getPayPassword":
			return new JSONObject().put("result", u.getString("paypwd"));
		case "setPayPassword":
			if (str(p, "paypwd").isEmpty())
				throw new Fail(ERR_CODE_PARAMS, "支付密码不能为空");
			u.put("paypwd", str(p, "paypwd"));
			return none;
		case "resetPassword":
			if (!u.getString("password").equals(str(p, "oldpwd")))
				throw new Fail(ERR_CODE_NORMAL, "原密码错误");
			if (str(p, "newpwd").isEmpty())
				throw new Fail(ERR_CODE_PARAMS, "新密码不能为空");
			u.put("password", str(p, "newpwd"));
			return none;
		case "realtimePairing": {
			int flag = Integer.parseInt(str(p, "flag"));
			if (flag != 0 && flag != 1)
				throw new Fail(ERR_CODE_PARAMS, "参数错误");
			if (flag == 1 && u.getInt("verified") != VERIFYSTATE_SUC)
				throw new Fail(ERR_CODE_NORMAL, "请先通过身份认证");
			u.put("rtpair", flag);
			return none;
		}
		case "selectUserProfile": {
			int role = Integer.parseInt(str(p, "role"));
			if (role != 1 && role != 2 || role == 1 && str(p, "carno").isEmpty())
				throw new Fail(ERR_CODE_PARAMS, role == 1 ? "请输入车牌号" : "身份无效");
			if (role == 1)
				u.put("carno", str(p, "carno"));
			u.put("cur_login_mode", role);
			return none;
		}
		case "updateLocation":
			u.put("lat", dbl(p, "lat")).put("lng", dbl(p, "lng"));
			if (!str(p, "city").isEmpty())
				u.put("city", str(p, "city"));
			return none;
		case "getDriverList": {
			JSONObject at = new JSONObject().put("lat", dbl(p, "lat")).put("lng", dbl(p, "lng"));
			JSONArray arr = new JSONArray();
			for (JSONObject d : users.values())
				if (d.getInt("cur_login_mode") == 1 && d.getLong("userid") != uid && km(d, "", at, "") <= NEAR_KM)
					arr.put(new JSONObject().put("driverid", d.getLong("userid")).put("lat", d.getDouble("lat"))
							.put("lng", d.getDouble("lng")));
			return arr;
		}
		default:
			throw new Fail(ERR_CODE_NORMAL, "接口不存在");
		}
	}

	private static String str(Map<String, String> p, String key) {
		if (p.get(key) == null)
			throw new Fail(ERR_CODE_PARAMS, "缺少参数" + key);
		return p.get(key);
	}

	private static double dbl(Map<String, String> p, String key) {
		return Double.parseDouble(str(p, key));
	}

	private static long next(Map<Long, JSONObject> map) {
		return map.isEmpty() ? 1 : Collections.max(map.keySet()) + 1;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** Kilometres, to 0.1, between a's "<pa>lat/<pa>lng" and b's "<pb>lat/<pb>lng" (haversine). */
	private static double km(JSONObject a, String pa, JSONObject b, String pb) throws Exception {
		double lat1 = Math.toRadians(a.getDouble(pa + "lat")), lat2 = Math.toRadians(b.getDouble(pb + "lat"));
		double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2)
				* Math.pow(Math.sin(Math.toRadians(b.getDouble(pb + "lng") - a.getDouble(pa + "lng")) / 2), 2);
		return Math.round(2 * 6371 * Math.asin(Math.sqrt(h)) * 10) / 10.0;
	}

	private JSONObject order(Map<String, String> p) {
		JSONObject o = orders.get(Long.parseLong(str(p, "orderid")));
		if (o == null)
			throw new Fail(ERR_CODE_NORMAL, "订单不存在");
		return o;
	}

	/** The order, which this user must have published. */
	private JSONObject own(Map<String, String> p, long uid) throws Exception {
		JSONObject o = order(p);
		if (o.getLong("publisher") != uid)
			throw new Fail(ERR_CODE_NORMAL, "这不是您发布的订单");
		return o;
	}

	private static JSONObject need(JSONObject o, int status) throws Exception {
		if (o.getInt("status") != status)
			throw new Fail(ERR_CODE_NORMAL, "订单当前状态为" + ORDER_DESC[o.getInt("status")] + "，不能进行此操作");
		return o;
	}

	/** "pub" for the publisher, "drv" for the accepting driver, else null. */
	private static String party(JSONObject o, long uid) throws Exception {
		return o.getLong("publisher") == uid ? "pub" : o.getLong("driver") == uid ? "drv" : null;
	}

	private static boolean refused(JSONObject o, long uid) throws Exception {
		JSONArray arr = o.getJSONArray("refused");
		for (int i = 0; i < arr.length(); i++)
			if (arr.getLong(i) == uid)
				return true;
		return false;
	}

	/** A paid order that both have rated is closed. */
	private static void closeIfDone(JSONObject o) throws Exception {
		if (o.getInt("status") == ORDERSTATE_PAID && o.getInt("eval_pub") > 0 && o.getInt("eval_drv") > 0)
			o.put("status", ORDERSTATE_CLOSED);
	}

	private JSONObject route(Map<String, String> p, long uid) throws Exception {
		JSONObject r = routes.get(Long.parseLong(str(p, "routeid")));
		if (r == null || r.getLong("userid") != uid)
			throw new Fail(ERR_CODE_NORMAL, "路线不存在");
		return r;
	}

	private static List<JSONObject> page(List<JSONObject> list, Map<String, String> p) {
		int from = Integer.parseInt(str(p, "pageno")) * DEFAULT_PAGE_COUNT;
		if (from < 0)
			throw new Fail(ERR_CODE_PARAMS, "页码无效");
		return list.subList(Math.min(from, list.size()), Math.min(from + DEFAULT_PAGE_COUNT, list.size()));
	}

	private String voiceUrl(JSONObject o) throws Exception {
		return o.getString("voice").isEmpty() ? "" : "http://127.0.0.1:" + port() + "/voice/" + o.getString("voice");
	}

	/** STOppoInfo keys of user id (empty when none); dist is theirs to the order's start. */
	private JSONObject oppo(long id, JSONObject o) throws Exception {
		JSONObject u = users.get(id);
		if (u == null)
			return new JSONObject();
		return new JSONObject().put("uid", id).put("photo", u.getString("photo")).put("name", u.getString("name"))
				.put("gender", u.getInt("gender")).put("age", u.getInt("age")).put("phone", u.getString("mobile"))
				.put("carno", u.getString("carno")).put("lat", u.getDouble("lat")).put("lng", u.getDouble("lng"))
				.put("addr", u.getString("address")).put("seats_count", o.getInt("seats_count"))
				.put("dist", km(u, "", o, "start"));
	}

	/** STOrderInfo keys as the viewer sees them: oppoinfo is the other party, evaluated their own rating. */
	private JSONObject orderInfo(JSONObject o, long viewer) throws Exception {
		JSONObject r = new JSONObject();
		for (String k : new String[] {"uid", "publisher", "startcity", "endcity", "startaddr", "endaddr", "startlat",
				"startlng", "endlat", "endlng", "starttime", "close_time", "price", "peoplecount", "voicelength", "status"})
			r.put(k, o.get(k));
		String who = party(o, viewer);
		r.put("voicedata", voiceUrl(o)).put("status_desc", ORDER_DESC[o.getInt("status")])
				.put("oppoinfo", oppo(viewer == o.getLong("publisher") ? o.getLong("driver") : o.getLong("publisher"), o))
				.put("evaluated", who != null && o.getInt("eval_" + who) > 0 ? 1 : 0)
				.put("eval_content", who == null ? "" : o.getString("eval_" + who + "_content"));
		return r;
	}
}
