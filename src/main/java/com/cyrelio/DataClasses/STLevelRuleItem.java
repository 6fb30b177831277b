/*
 * One level rule read from JSON: a level id, the minimum count of completed orders for it and its
 * description texts. The constructor sets "" and 0 so that a partly decoded item never holds null
 * strings.
 */
package com.cyrelio.DataClasses;

import org.json.JSONObject;

public class STLevelRuleItem {
	public String level_desc; //等级描述
	public String success_count; //完成的业务范围description
	public int level; //级别ID
	public int min_suc_count; //完成的订单数下限
	public String total_desc; //最终等级的描述
	
	public STLevelRuleItem(){
	  this.level_desc = "";
	  this.success_count = "";
	  this.level = 0;
	  this.min_suc_count = 0;
	  this.total_desc = "";
	}

	//加入Json数据
	public static STLevelRuleItem decodeFromJSON(JSONObject jsonObj){
	  STLevelRuleItem ruleItem = new STLevelRuleItem();
	  
	  // A single try: for example, a non-numeric "level" throws, which leaves level, min_suc_count
	  // and total_desc at their defaults while keeping level_desc and success_count.
	  try{
	    ruleItem.level_desc = jsonObj.getString("level_desc");
	    ruleItem.success_count = jsonObj.getString("success_count");
	    ruleItem.level = jsonObj.getInt("level");
	    ruleItem.min_suc_count = jsonObj.getInt("min_suc_count");
	    ruleItem.total_desc = jsonObj.getString("total_desc");
	  }catch (Exception ex) {
      ex.printStackTrace();
    }
	  
	  return ruleItem;
	}
	
}
