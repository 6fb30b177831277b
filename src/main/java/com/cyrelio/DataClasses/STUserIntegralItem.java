/*
 * Holds one user integral log entry and decodes it from an org.json object.
 */
package com.cyrelio.DataClasses;

import org.json.JSONObject;

public class STUserIntegralItem {
	public long uid = 0;
	public String log_time="";
	public String remark = "";
	public int integral = 0;
	
	public static STUserIntegralItem decodeFromJSON(JSONObject jsonObj) {
		STUserIntegralItem integralItem = new STUserIntegralItem();
		
		// All four reads share one try block, so the first missing key stops the rest. For
		// example, with no "remark", both remark and integral stay at their defaults.
		try {
			integralItem.uid = jsonObj.getLong("uid");
			integralItem.log_time = jsonObj.getString("log_time");
			integralItem.remark = jsonObj.getString("remark");
			integralItem.integral = jsonObj.getInt("integral");
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return integralItem;
	}
	
}
