/*
 * Holds one finished carpool order with its route, the other party's details from the nested
 * "oppouser" object, close time, price and evaluation. decodeFromJSON fills it, and fields that
 * are not read keep their "" or 0 defaults.
 */
package com.cyrelio.DataClasses;

import org.json.JSONObject;

public class STCarpoolItem {

    public long uid = 0L;		//订单id
    public String startaddr = "";//起点地址
    public String endaddr = "";	//终点地址
    public String startcity = "";	//起点所在城市
    public String endcity = "";	//目标所在城市
    public long oppouser_uid = 0L;	   //意向人id
    public String oppouser_name = "";   //意向人姓名
    public String oppouser_carno = "";  //意向人车牌
    public String oppouser_photo = "";  //意向人头像
    public int oppouser_gender = 0; //意向人性别
    public int oppouser_age = 0;    //意向人年龄
    public String close_time = "";  //订单完成时间
    /**
     * Stored as a string here, while STOrderInfo and STAcceptableEmer read price as a double.
     */
    public String price = "";  //成交价格
    public int eval = 0;	    //评价级别
    public String eval_contents = "";

    public static STCarpoolItem decodeFromJSON(JSONObject jsonObj) {
        STCarpoolItem carpoolItem = new STCarpoolItem();

        try {
            carpoolItem.uid = jsonObj.getLong("uid");
            carpoolItem.startaddr = jsonObj.getString("startaddr");
            carpoolItem.endaddr = jsonObj.getString("endaddr");
            carpoolItem.startcity = jsonObj.getString("startcity");
            carpoolItem.endcity = jsonObj.getString("endcity");

            // This nested read sits in the same try as everything else, so if "oppouser" is
            // missing, the top-level close_time, price, eval and eval_contents also stay at their
            // defaults.
            JSONObject opponent = jsonObj.getJSONObject("oppouser");

            carpoolItem.oppouser_uid = opponent.getLong("uid");
            carpoolItem.oppouser_name = opponent.getString("name");
            carpoolItem.oppouser_carno = opponent.getString("carno");
            carpoolItem.oppouser_photo = opponent.getString("photo");
            carpoolItem.oppouser_gender = opponent.getInt("gender");
            carpoolItem.oppouser_age = opponent.getInt("age");
            carpoolItem.close_time = jsonObj.getString("close_time");
            carpoolItem.price = jsonObj.getString("price");
            carpoolItem.eval = jsonObj.getInt("eval");
            carpoolItem.eval_contents = jsonObj.getString("eval_contents");

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return carpoolItem;
    }
   
    
}
