/*
 * Holds one balance change entry, with amount, resulting balance, time, type, description and an
 * optional receiver. It is filled from JSON, and the receiver name is normalised to "" when
 * absent.
 */
package com.cyrelio.DataClasses;

import org.json.JSONObject;

//余额变动信息
public class STMoneyLogItem {
//uid  日志ID
  public long uid = 0;
  //oper_money  操作的金钱数,动用的金钱
  public double oper_money = 0;
  //cur_money 当前余额
  public double cur_money = 0;
  //oper_time 操作时间
  public String oper_time = "";
  //oper_type 操作类型
  public int oper_type = 0;
  //oper_desc 操作描述
  public String oper_desc = "";
  //receiver 收款人id
  public long receiver = 0;
  //receiver_name 收款人姓名,如果无收款人显示为空
  public String receiver_name = "";
  
//加入Json数据
  public static STMoneyLogItem decodeFromJSON(JSONObject jsonObj){
    STMoneyLogItem logItem = new STMoneyLogItem();
    
    try{
      logItem.uid = jsonObj.getLong("uid");
      logItem.oper_money = jsonObj.getDouble("oper_money");
      logItem.cur_money = jsonObj.getDouble("cur_money");
      logItem.oper_time = jsonObj.getString("oper_time");
      logItem.oper_type = jsonObj.getInt("oper_type");
      logItem.oper_desc = jsonObj.getString("oper_desc");
      logItem.receiver = jsonObj.getLong("receiver");
      logItem.receiver_name = jsonObj.getString("receiver_name");
      
      // org.json returns the text "null" from getString for a JSON null value, so that case is
      // turned into "" as well. This line is only reached if every read above succeeded.
      if(logItem.receiver_name == null || logItem.receiver_name.equals("null")){
        logItem.receiver_name = "";
      }
    }catch (Exception ex) {
      ex.printStackTrace();
    }
    
    return logItem;
  }
}
