/*
 * Holds the other user's profile and position. Each key is read in its own try, so a missing or
 * mistyped key resets only that field. STOrderInfo decodes its nested "oppoinfo" object through
 * this class.
 */
package com.cyrelio.DataClasses;

import org.json.JSONObject;

public class STOppoInfo {
	public String photo = "";
	public String name = "";
	public String phone = "";
	/**
	 * carno and addr have no initializer and stay null if their keys fail, unlike photo, name and
	 * phone, which default to "".
	 */
	public int gender = ConstData.GENDER_MALE;
	public String carno;
	public int age;
	//dist 距离
	public double dist;
	public double lat;
	public double lng;
	public String addr;
	public long uid;
	public int seats_count;

	//加入Json数据
	public static STOppoInfo decodeFromJSON(JSONObject jsonObj){
		STOppoInfo oppoinfo = new STOppoInfo();
		
		try {
			oppoinfo.uid = jsonObj.getLong("uid");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			oppoinfo.photo = jsonObj.getString("photo");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			oppoinfo.name = jsonObj.getString("name");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			// If "gender" is missing or not an int, the default GENDER_MALE stays rather than 0.
			oppoinfo.gender = jsonObj.getInt("gender");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			oppoinfo.carno = jsonObj.getString("carno");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			// Read as a double here, while STAcceptableEmer keeps dist as a string.
			oppoinfo.dist = jsonObj.getDouble("dist");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			oppoinfo.lat = jsonObj.getDouble("lat");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			oppoinfo.lng = jsonObj.getDouble("lng");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			oppoinfo.addr = jsonObj.getString("addr");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			oppoinfo.phone = jsonObj.getString("phone");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			oppoinfo.seats_count = jsonObj.getInt("seats_count");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			oppoinfo.age = jsonObj.getInt("age");
		}
		catch(Exception ex){
			ex.printStackTrace();
		}

		return oppoinfo;
	}
	
}
