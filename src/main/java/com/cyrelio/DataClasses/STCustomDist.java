package com.cyrelio.DataClasses;

import org.json.JSONObject;

public class STCustomDist {
    public long uid = 0L;		//id
    public int route_type = 0;//路线类型
    public String title = "";	//标题
    public double lat = 0.0;	//纬度
    public double lng = 0.0;		//经度
    public String create_time = "";  //加入时间


    /**
     * Each key has its own try, so a bad uid does not block route_type, title, lat, lng or
     * create_time. Fields that fail keep their defaults.
     */
    public static STCustomDist decodeFromJSON(JSONObject jsonObj) {
        STCustomDist routeItem = new STCustomDist();

        try {
            routeItem.uid = jsonObj.getLong("uid");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            routeItem.route_type = jsonObj.getInt("route_type");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            routeItem.title = jsonObj.getString("title");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            routeItem.lat = jsonObj.getDouble("lat");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            routeItem.lng = jsonObj.getDouble("lng");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            routeItem.create_time = jsonObj.getString("create_time");
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        return routeItem;
    }
}
