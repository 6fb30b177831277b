/*
 * Holds a user's level and integral summary decoded from an org.json object. Every field defaults
 * to empty or zero.
 */
package com.cyrelio.DataClasses;

import org.json.JSONObject;

public class STUserLevelInfo {
	public String photourl = "";
	public String username = "";
	public int curlevel = 0;
	public int total_count= 0;
	public int left_integeral = 0;
	public int today_integeral = 0;
	public int curlevel_count = 0;
	public int nextlevel_count = 0;
	
	public static STUserLevelInfo decodeFromJSON(JSONObject jsonObj) {
		STUserLevelInfo levelinfo = new STUserLevelInfo();
		
		// Reads run in order inside one try block, so a missing or non-numeric key stops decoding
		// there. For example, a bad curlevel leaves it and the five counts after it at 0, while
		// photourl and username are set.
		try {
			levelinfo.photourl = jsonObj.getString("photourl");
			levelinfo.username = jsonObj.getString("username");
			levelinfo.curlevel = jsonObj.getInt("curlevel");
			levelinfo.total_count = jsonObj.getInt("total_count");
			levelinfo.left_integeral = jsonObj.getInt("left_integeral");
			levelinfo.today_integeral = jsonObj.getInt("today_integeral");
			levelinfo.curlevel_count = jsonObj.getInt("curlevel_count");
			levelinfo.nextlevel_count = jsonObj.getInt("nextlevel_count");
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return levelinfo;
	}
}
