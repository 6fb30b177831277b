/*
 * Holds one user's profile fields and converts them from and to org.json objects. decodeFromJSON
 * builds a fresh instance and copies each known key into its field. encodeToJSON writes a subset
 * of the fields back out. Both use the same key names, including "photo" for photo_url.
 */
package com.cyrelio.DataClasses;

import org.json.JSONObject;

public class STUserInfo {
	public String name = "";				//用户名
	public long userid = 0;
	public String photo_url="";
	public String mobile = "";
	public String email = "";
	public int gender = 0;
	public String qqnum = "";
	public String address= "";
	public String idnum = "";
	public String carno = "";
	public int verified = 0;
	public String invitecode = "";    //邀请码
	public int sale_account = 0;    //登陆账号是否是销售
	/**
	 * The default of 2 stays when the decoded JSON has no usable cur_login_mode value.
	 */
	public int cur_login_mode = 2;  //当前用户登陆模式
	
	/**
	 * Each key is read in its own try block, so a missing or mistyped key leaves only that field
	 * at its initializer value while the rest are still decoded. Failures are printed, never
	 * thrown, so callers always get a non-null object.
	 */
	public static STUserInfo decodeFromJSON(JSONObject jsonObj) {
		STUserInfo userinfo = new STUserInfo();
		
		try {
			userinfo.userid = jsonObj.getLong("userid");
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			userinfo.name = jsonObj.getString("name");
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			userinfo.photo_url = jsonObj.getString("photo");
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			userinfo.mobile = jsonObj.getString("mobile");
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			userinfo.email = jsonObj.getString("email");
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			userinfo.gender = jsonObj.getInt("gender");
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			userinfo.qqnum = jsonObj.getString("qqnum");
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			userinfo.address = jsonObj.getString("address");
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			userinfo.idnum = jsonObj.getString("idnum");
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			userinfo.carno = jsonObj.getString("carno");
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			userinfo.verified = jsonObj.getInt("verified");
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			userinfo.invitecode = jsonObj.getString("invitecode");
		}
		catch(Exception ex){
			ex.printStackTrace();
		}

		try {
			userinfo.sale_account = jsonObj.getInt("sale_account");
		}
		catch(Exception ex){
            ex.printStackTrace();
        }
		try {
			userinfo.cur_login_mode = jsonObj.getInt("cur_login_mode");
		}
		catch(Exception ex){
            ex.printStackTrace();
        }
		return userinfo;
	}
	
	/**
	 * Writes userid through invitecode, but not name, sale_account or cur_login_mode, so decoding
	 * this output keeps those three at their defaults. A failed put skips the puts after it, but
	 * the partly filled object is still returned.
	 */
	public JSONObject encodeToJSON() {
		JSONObject obj = new JSONObject();

		try {
			obj.put("userid", userid);
			obj.put("photo", photo_url);
			obj.put("mobile", mobile);
			obj.put("email", email);
			obj.put("gender", gender);
			obj.put("qqnum", qqnum);
			obj.put("address", address);
			obj.put("idnum", idnum);
			obj.put("carno", carno);
			obj.put("verified", verified);
			obj.put("invitecode",invitecode);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}

		return obj;
	}
}
