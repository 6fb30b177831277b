/*
 * Holds one announcement with empty-string and zero defaults, filled from JSON by decodeFromJSON.
 */
package com.cyrelio.DataClasses;

import org.json.JSONObject;

public class STAnnouncement {
  //uid 公告id
  public long uid = 0;
  //title 公告标题
  public String title = "";
  //contents  公告内容
  public String contents = "";
  //pub_date  发布时间
  public String pub_date = "";
  
  //加入Json数据
  public static STAnnouncement decodeFromJSON(JSONObject jsonObj){
    STAnnouncement announcement = new STAnnouncement();
    
    // One try covers all four keys: if "title" fails, uid keeps its decoded value and title,
    // contents and pub_date stay "".
    try{
      announcement.uid = jsonObj.getLong("uid");
      announcement.title = jsonObj.getString("title");
      announcement.contents = jsonObj.getString("contents");
      announcement.pub_date = jsonObj.getString("pub_date");
    }catch (Exception ex) {
      ex.printStackTrace();
    }
    return announcement;
  }
   
}
