/*
 * Holds one withdrawal log entry decoded from an org.json object.
 */
package com.cyrelio.DataClasses;

import org.json.JSONObject;

public class STWithdrawLog {
	public long uid = 0;
	public String time="";
	public int money = 0;
	public int status = 0;
	public String status_desc = "";
	
	public static STWithdrawLog decodeFromJSON(JSONObject jsonObj) {
		STWithdrawLog logItem = new STWithdrawLog();
		// One try block covers all reads. A failure at money leaves money, status and status_desc
		// at their defaults.
		try {
			logItem.uid = jsonObj.getLong("uid");
			logItem.time = jsonObj.getString("time");
			logItem.money = jsonObj.getInt("money");
			logItem.status = jsonObj.getInt("status");
			logItem.status_desc = jsonObj.getString("status_desc");
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return logItem;
	}
}
