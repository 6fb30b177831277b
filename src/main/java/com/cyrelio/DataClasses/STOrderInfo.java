/*
 * Holds a full order: route ends and coordinates, times, the other user as an STOppoInfo, price,
 * seat count, voice data, status and evaluation. decodeFromJSON reads every key in its own try, so
 * the result is usable even from a partial payload.
 */
package com.cyrelio.DataClasses;

import org.json.JSONObject;

public class STOrderInfo {


	public long uid;    //订单ID
	public long publisher;   //发布者ID
	public String startcity = "";    //开始位置城市名称
	public String endcity = "";  //结束位置的城市名称
	public String startaddr = "";    //开始位置名称
	public String endaddr = "";  //结束位置名称
	public double startlat;     //开始位置的纬度
	public double startlng;     //开始位置的经度

	public double endlat;        //结束位置的纬度
	public double endlng;        //结束位置的经度

	public String close_time = "";       //订单完成的时间
	public String starttime = "";        //预期订单开始的时间
	/**
	 * Starts as a fresh object, so oppoinfo is non-null even when the payload has no "oppoinfo"
	 * key.
	 */
	public STOppoInfo oppoinfo = new STOppoInfo();      //接单用户信息

	public double price;        //成交的价格
	public int peoplecount;     //乘坐人数
	public String voicedata = "";          //语音数据
	public int voicelength;		//语音长度
	public int status;	//订单的状态
	public String status_desc = "";//状态描述
	public int evaluated;	//是否已经评价
	public String eval_content = ""; //评价内容

	//加入Json数据
	public static STOrderInfo decodeFromJSON(JSONObject jsonObj){
		STOrderInfo orderinfo = new STOrderInfo();
		
		// Each key fails on its own: a payload holding only "uid" and "status" gives those two
		// values, "" for every string field and 0 for the other numbers.
		try{
      orderinfo.uid = jsonObj.getLong("uid");
		}catch(Exception ex){
      ex.printStackTrace();
		}
		try{
      orderinfo.publisher = jsonObj.getLong("publisher");
		}catch(Exception ex){
      ex.printStackTrace();
		}
		
		try{
      orderinfo.startcity = jsonObj.getString("startcity");
		}catch(Exception ex){
      ex.printStackTrace();
		}
		
		try{
      orderinfo.endcity = jsonObj.getString("endcity");
		}catch(Exception ex){
      ex.printStackTrace();
		}
		
		try{
      orderinfo.startaddr = jsonObj.getString("startaddr");
		}catch(Exception ex){
      ex.printStackTrace();
		}
		
		try{
      orderinfo.endaddr = jsonObj.getString("endaddr");
		}catch(Exception ex){
      ex.printStackTrace();
		}
		
		try{
      orderinfo.startlat = jsonObj.getDouble("startlat");
		}catch(Exception ex){
      ex.printStackTrace();
		}
		
		try{
      orderinfo.startlng = jsonObj.getDouble("startlng");
		}catch(Exception ex){
      ex.printStackTrace();
		}
		
		try{
      orderinfo.endlat = jsonObj.getDouble("endlat");
		}catch(Exception ex){
      ex.printStackTrace();
		}
		
		try{
      orderinfo.endlng = jsonObj.getDouble("endlng");
		}catch(Exception ex){
      ex.printStackTrace();
		}
		
		try{
      orderinfo.close_time = jsonObj.getString("close_time");
		}catch(Exception ex){
      ex.printStackTrace();
		}
		
		try{
      orderinfo.starttime = jsonObj.getString("starttime");
		}catch(Exception ex){
      ex.printStackTrace();
		}

		// If getJSONObject throws, the assignment is skipped and the default STOppoInfo stays. If
		// the key is present, its inner fields are decoded independently.
		try{
			orderinfo.oppoinfo = STOppoInfo.decodeFromJSON(jsonObj.getJSONObject("oppoinfo"));
		}catch(Exception ex){
      ex.printStackTrace();
		}
		
		try{
      orderinfo.price = jsonObj.getDouble("price");
		}catch(Exception ex){
      ex.printStackTrace();
		}
		
		try{
      orderinfo.peoplecount = jsonObj.getInt("peoplecount");
		}catch(Exception ex){
      ex.printStackTrace();
		}
		
		try{
      orderinfo.voicedata = jsonObj.getString("voicedata");
		}catch(Exception ex){
      ex.printStackTrace();
		}
		
		try{
      orderinfo.voicelength = jsonObj.getInt("voicelength");
		}catch(Exception ex){
      ex.printStackTrace();
		}
		
		try{
      orderinfo.status = jsonObj.getInt("status");
		}catch(Exception ex){
      ex.printStackTrace();
		}
		
		try{
      orderinfo.status_desc = jsonObj.getString("status_desc");
		}catch(Exception ex){
      ex.printStackTrace();
		}

		// getInt accepts a JSON number or a numeric string; a JSON boolean throws, which leaves
		// evaluated at 0.
		try{
			orderinfo.evaluated = jsonObj.getInt("evaluated");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		try{
			orderinfo.eval_content = jsonObj.getString("eval_content");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		// Always returns an object, never null.
		return orderinfo;
	}
}
