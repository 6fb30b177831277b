/*
 * Checks each data class's decodeFromJSON against hand-written server-style JSON, and STUserInfo's
 * encodeToJSON by a round trip. Each object's fields are joined with spaces into one string and
 * compared in a single assert. That string also shows how each value prints, such as an order
 * price of 20 printing as 20.0. The second test pins behavior on missing, mistyped, JSON-null and
 * null input. The classes fall into two groups: those that stop at the first bad key and those
 * that skip only that key.
 */
package com.cyrelio.DataClasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The data classes decoding the server's JSON (Android's org.json, as on the host). */
@RunWith(RobolectricTestRunner.class)
public class DataClassesTest {
	/**
	 * Swaps every single quote for a double quote so JSON can be written inside Java strings
	 * without escapes. Values therefore cannot contain an apostrophe.
	 */
	private static JSONObject json(String s) throws Exception {
		return new JSONObject(s.replace('\'', '"'));
	}

	/**
	 * Nested passenger object, spliced into the STAcceptableEmer JSON below.
	 */
	private static final String PASS = "{'uid':1,'photo':'p.jpg','name':'张三','gender':2,'age':30,'phone':'138'}";

	@Test
	public void decodesFullJson() throws Exception {
		// The nested passinfo object is flattened into the pass_ fields, which sit mid-way through
		// the expected string.
		STAcceptableEmer e = STAcceptableEmer.decodeFromJSON(json("{'uid':7,'startaddr':'武林广场','endaddr':'西湖',"
				+ "'startlat':30.1,'startlng':120.1,'endlat':30.2,'endlng':120.2,'passinfo':" + PASS
				+ ",'dist':'1.5','price':12.5,'peoplecount':2,'voicedata':'v.amr','voicelength':3}"));
		assertEquals("7 武林广场 西湖 30.1 120.1 30.2 120.2 1 p.jpg 张三 2 30 138 1.5 12.5 2 v.amr 3",
				e.uid + " " + e.startaddr + " " + e.endaddr + " " + e.startlat + " " + e.startlng + " " + e.endlat
						+ " " + e.endlng + " " + e.pass_uid + " " + e.pass_photo + " " + e.pass_name + " "
						+ e.pass_gender + " " + e.pass_age + " " + e.pass_phone + " " + e.dist + " " + e.price + " "
						+ e.peoplecount + " " + e.voicedata + " " + e.voicelength);
		STAnnouncement an = STAnnouncement.decodeFromJSON(json("{'uid':3,'title':'t','contents':'c','pub_date':'d'}"));
		assertEquals("3 t c d", an.uid + " " + an.title + " " + an.contents + " " + an.pub_date);
		// oppouser lands in the oppouser_ fields. price is sent as the string '20.00' and prints
		// unchanged, so this class keeps it as text.
		STCarpoolItem c = STCarpoolItem.decodeFromJSON(json("{'uid':5,'startaddr':'a','endaddr':'b','startcity':'杭州',"
				+ "'endcity':'上海','oppouser':{'uid':2,'name':'李四','carno':'浙A12345','photo':'q','gender':1,'age':40},"
				+ "'close_time':'ct','price':'20.00','eval':4,'eval_contents':'好'}"));
		assertEquals("5 a b 杭州 上海 2 李四 浙A12345 q 1 40 ct 20.00 4 好", c.uid + " " + c.startaddr + " " + c.endaddr
				+ " " + c.startcity + " " + c.endcity + " " + c.oppouser_uid + " " + c.oppouser_name + " "
				+ c.oppouser_carno + " " + c.oppouser_photo + " " + c.oppouser_gender + " " + c.oppouser_age + " "
				+ c.close_time + " " + c.price + " " + c.eval + " " + c.eval_contents);
		STCustomDist d = STCustomDist.decodeFromJSON(json("{'uid':4,'route_type':2,'title':'东站','lat':30.29,'lng':120.21}"));
		assertEquals("4 2 东站 30.29 120.21", d.uid + " " + d.route_type + " " + d.title + " " + d.lat + " " + d.lng);
		STLevelRuleItem r = STLevelRuleItem.decodeFromJSON(json("{'level_desc':'l','success_count':'s','level':2,"
				+ "'min_suc_count':10,'total_desc':'t'}"));
		assertEquals("l s 2 10 t", r.level_desc + " " + r.success_count + " " + r.level + " " + r.min_suc_count + " " + r.total_desc);
		STMoneyLogItem m = STMoneyLogItem.decodeFromJSON(json("{'uid':9,'oper_money':-20.5,'cur_money':179.5,"
				+ "'oper_time':'t','oper_type':2,'oper_desc':'转账','receiver':2,'receiver_name':'李四'}"));
		assertEquals("9 -20.5 179.5 t 2 转账 2 李四", m.uid + " " + m.oper_money + " " + m.cur_money + " " + m.oper_time
				+ " " + m.oper_type + " " + m.oper_desc + " " + m.receiver + " " + m.receiver_name);
		// Here price is the number 20 and prints as 20.0, so this class holds it as a floating
		// value. oppoinfo is decoded into its own STOppoInfo rather than flattened.
		STOrderInfo o = STOrderInfo.decodeFromJSON(json("{'uid':1001,'publisher':1,'startcity':'杭州','endcity':'杭州',"
				+ "'startaddr':'a','endaddr':'b','startlat':30.1,'startlng':120.1,'endlat':30.2,'endlng':120.2,"
				+ "'close_time':'ct','starttime':'st','oppoinfo':{'uid':2,'photo':'q','name':'李四','gender':1,"
				+ "'carno':'浙A12345','dist':2.5,'lat':30.3,'lng':120.3,'addr':'ad','phone':'139','seats_count':4,"
				+ "'age':40},'price':20,'peoplecount':1,'voicedata':'v','voicelength':5,'status':9,"
				+ "'status_desc':'已完成','evaluated':1,'eval_content':'好'}"));
		STOppoInfo p = o.oppoinfo;
		assertEquals("1001 1 杭州 杭州 a b 30.1 120.1 30.2 120.2 ct st 20.0 1 v 5 9 已完成 1 好", o.uid + " " + o.publisher
				+ " " + o.startcity + " " + o.endcity + " " + o.startaddr + " " + o.endaddr + " " + o.startlat + " "
				+ o.startlng + " " + o.endlat + " " + o.endlng + " " + o.close_time + " " + o.starttime + " " + o.price
				+ " " + o.peoplecount + " " + o.voicedata + " " + o.voicelength + " " + o.status + " "
				+ o.status_desc + " " + o.evaluated + " " + o.eval_content);
		assertEquals("2 q 李四 1 浙A12345 2.5 30.3 120.3 ad 139 4 40", p.uid + " " + p.photo + " " + p.name + " "
				+ p.gender + " " + p.carno + " " + p.dist + " " + p.lat + " " + p.lng + " " + p.addr + " " + p.phone
				+ " " + p.seats_count + " " + p.age);
		STRecommendedUser ru = STRecommendedUser.decodeFromJSON(json("{'uid':6,'name':'n','photo':'p','gender':2,"
				+ "'age':22,'reg_time':'rt'}"));
		assertEquals("6 n p 2 22 rt", ru.uid + " " + ru.name + " " + ru.photo + " " + ru.gender + " " + ru.age + " " + ru.reg_time);
		STUserIntegralItem ii = STUserIntegralItem.decodeFromJSON(json("{'uid':8,'log_time':'lt','remark':'r','integral':5}"));
		assertEquals("8 lt r 5", ii.uid + " " + ii.log_time + " " + ii.remark + " " + ii.integral);
		STUserLevelInfo l = STUserLevelInfo.decodeFromJSON(json("{'photourl':'p','username':'u','curlevel':3,"
				+ "'total_count':40,'left_integeral':5,'today_integeral':2,'curlevel_count':30,'nextlevel_count':50}"));
		assertEquals("p u 3 40 5 2 30 50", l.photourl + " " + l.username + " " + l.curlevel + " " + l.total_count
				+ " " + l.left_integeral + " " + l.today_integeral + " " + l.curlevel_count + " " + l.nextlevel_count);
		STWithdrawLog w = STWithdrawLog.decodeFromJSON(json("{'uid':12,'time':'t','money':120,'status':0,'status_desc':'等待处理'}"));
		assertEquals("12 t 120 0 等待处理", w.uid + " " + w.time + " " + w.money + " " + w.status + " " + w.status_desc);

		String user = "{'userid':1,'name':'张三','photo':'p','mobile':'138','email':'e','gender':1,'qqnum':'q',"
				+ "'address':'ad','idnum':'id','carno':'浙A1','verified':1,'invitecode':'ic','sale_account':1,'cur_login_mode':1}";
		// All 14 keys are read, including verified 1 and cur_login_mode 1.
		STUserInfo u = STUserInfo.decodeFromJSON(json(user));
		assertEquals("1 张三 p 138 e 1 q ad id 浙A1 1 ic 1 1", fields(u));
		// Written with the same keys, but without the name, sale account and login mode.
		JSONObject encoded = u.encodeToJSON();
		// Fourteen keys go in and eleven come out. Decoding the encoded object gives an empty
		// name, sale_account 0 and cur_login_mode 2, the same defaults a null input yields below.
		assertEquals(11, encoded.length());
		assertEquals("1  p 138 e 1 q ad id 浙A1 1 ic 0 2", fields(STUserInfo.decodeFromJSON(encoded)));
	}

	private static String fields(STUserInfo u) {
		return u.userid + " " + u.name + " " + u.photo_url + " " + u.mobile + " " + u.email + " " + u.gender + " "
				+ u.qqnum + " " + u.address + " " + u.idnum + " " + u.carno + " " + u.verified + " " + u.invitecode
				+ " " + u.sale_account + " " + u.cur_login_mode;
	}

	@Test
	public void decodesPartialJsonByItsRules() throws Exception {
		// One try for all keys: the first missing key ends decoding, later fields keep defaults.
		STAcceptableEmer e = STAcceptableEmer.decodeFromJSON(json("{'uid':7,'startaddr':'a','endaddr':'b','startlat':1,"
				+ "'startlng':2,'endlat':3,'endlng':4,'dist':'1.5','price':12}"));
		// passinfo is the missing key here. endlng 4.0 was read, but dist and price, though
		// present, stay null and 0.0, and pass_name is null rather than empty.
		assertEquals("7 4.0 0 null null 0.0", e.uid + " " + e.endlng + " " + e.pass_uid + " " + e.pass_name + " " + e.dist + " " + e.price);
		// A null object still yields an instance, with uid 0.
		assertEquals(0, STAcceptableEmer.decodeFromJSON(null).uid);
		STAnnouncement an = STAnnouncement.decodeFromJSON(json("{'uid':3,'title':'t','pub_date':'d'}"));
		// contents is missing, so pub_date stays empty even though it is given.
		assertEquals("3 t  ", an.uid + " " + an.title + " " + an.contents + " " + an.pub_date);
		STCarpoolItem c = STCarpoolItem.decodeFromJSON(json("{'uid':5,'startaddr':'a','endaddr':'b','startcity':'杭州',"
				+ "'endcity':'上海','close_time':'ct','price':'20.00','eval':4}"));
		// The missing oppouser stops decoding before close_time, price and eval. They stay empty,
		// empty and 0.
		assertEquals("5 上海 0   0", c.uid + " " + c.endcity + " " + c.oppouser_uid + " " + c.close_time + " " + c.price + " " + c.eval);
		STLevelRuleItem r = STLevelRuleItem.decodeFromJSON(json("{'level_desc':'l','level':2,'total_desc':'t'}"));
		// success_count is missing, so level is 0 and total_desc is empty although both were
		// given.
		assertEquals("l  0 ", r.level_desc + " " + r.success_count + " " + r.level + " " + r.total_desc);
		STRecommendedUser ru = STRecommendedUser.decodeFromJSON(json("{'uid':6,'name':'n','gender':2,'age':22}"));
		// photo is missing, so gender keeps its default of 1, not the given 2, and age is 0.
		assertEquals("6 n  1 0 ", ru.uid + " " + ru.name + " " + ru.photo + " " + ru.gender + " " + ru.age + " " + ru.reg_time);
		STUserIntegralItem ii = STUserIntegralItem.decodeFromJSON(json("{'uid':8,'log_time':'lt','integral':5}"));
		// remark is missing, so integral drops to 0.
		assertEquals("8 lt  0", ii.uid + " " + ii.log_time + " " + ii.remark + " " + ii.integral);
		STUserLevelInfo l = STUserLevelInfo.decodeFromJSON(json("{'photourl':'p','username':'u','total_count':40}"));
		// curlevel is missing, so total_count is 0 although 40 was sent.
		assertEquals("p u 0 0", l.photourl + " " + l.username + " " + l.curlevel + " " + l.total_count);
		STWithdrawLog w = STWithdrawLog.decodeFromJSON(json("{'uid':12,'time':'t','money':120,'status_desc':'x'}"));
		// status is missing, so status is 0 and status_desc is empty.
		assertEquals("12 t 120 0 ", w.uid + " " + w.time + " " + w.money + " " + w.status + " " + w.status_desc);
		// A JSON null receiver name, or none after a missing receiver, reads as "".
		STMoneyLogItem m = STMoneyLogItem.decodeFromJSON(json("{'uid':9,'oper_money':1,'cur_money':2,'oper_time':'t',"
				+ "'oper_type':1,'oper_desc':'d','receiver':0,'receiver_name':null}"));
		// receiver 0 is read, and the JSON null name comes out empty.
		assertEquals("0 ", m.receiver + " " + m.receiver_name);
		m = STMoneyLogItem.decodeFromJSON(json("{'uid':9,'oper_money':1,'cur_money':2,'oper_time':'t','oper_type':1,"
				+ "'oper_desc':'d','receiver_name':'李四'}"));
		// receiver is absent, so the given name is not read. oper_desc, which comes before it, is.
		assertEquals("d ", m.oper_desc + " " + m.receiver_name);

		// One try per key: a bad or missing key leaves only its own field at the default.
		STCustomDist d = STCustomDist.decodeFromJSON(json("{'uid':'x','route_type':1,'lat':30.29,'lng':'120.21'}"));
		// uid 'x' falls back to 0 and title is empty. route_type, lat, and the string '120.21' for
		// lng are still read.
		assertEquals("0 1  30.29 120.21", d.uid + " " + d.route_type + " " + d.title + " " + d.lat + " " + d.lng);
		STOppoInfo p = STOppoInfo.decodeFromJSON(json("{'name':'李四','dist':'2.5','age':'x','seats_count':3}"));
		// Only name, dist and seats_count survive. The string '2.5' reads as 2.5 and age 'x' gives
		// 0. gender defaults to 1, carno and addr stay null, and photo and phone are empty.
		assertEquals("0  李四  1 null 2.5 null 3 0", p.uid + " " + p.photo + " " + p.name + " " + p.phone + " "
				+ p.gender + " " + p.carno + " " + p.dist + " " + p.addr + " " + p.seats_count + " " + p.age);
		STOrderInfo o = STOrderInfo.decodeFromJSON(json("{'uid':1014,'price':'abc','status':1,'eval_content':'e'}"));
		// price 'abc' becomes 0.0, yet status and eval_content are still read. With no oppoinfo
		// key, oppoinfo is still an object with uid 0.
		assertEquals("1014  0.0 1 e 0", o.uid + " " + o.startaddr + " " + o.price + " " + o.status + " "
				+ o.eval_content + " " + o.oppoinfo.uid);
		STUserInfo u = STUserInfo.decodeFromJSON(json("{'userid':'abc','name':'张三','verified':1}"));
		// userid 'abc' gives 0, but name and verified are read. cur_login_mode defaults to 2.
		assertEquals("0 张三  1 2", u.userid + " " + u.name + " " + u.photo_url + " " + u.verified + " " + u.cur_login_mode);
		// A null object gives 0 for every number except cur_login_mode, which is 2, and an empty
		// string for every text field.
		assertEquals("0     0     0  0 2", fields(STUserInfo.decodeFromJSON(null)));
		// Even an empty object yields a non-null oppoinfo, whose carno is null.
		assertNull(STOrderInfo.decodeFromJSON(json("{}")).oppoinfo.carno);
	}
}
