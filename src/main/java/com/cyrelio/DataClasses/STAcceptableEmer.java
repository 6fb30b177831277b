/*
 * Holds one ride request: the route ends, passenger details read from the nested "passinfo"
 * object, then distance, price, seat count and voice data. The fields have no initializers, so
 * anything not decoded stays null or zero.
 */
package com.cyrelio.DataClasses;

import org.json.JSONObject;

public class STAcceptableEmer{
    public long uid;
    public String startaddr;
    public String endaddr;
    public double startlat;
    public double startlng;
    public double endlat;
    public double endlng;
    public long pass_uid;
    public String pass_photo;
    public String pass_name;
    public int pass_gender;
    public int pass_age;
    public String pass_phone;

    /**
     * Kept as text, while price is read as a double.
     */
    public String dist;
    public double price;
    public int peoplecount;
    public String voicedata;
    public int voicelength;

    /**
     * All reads share one try block, so the first missing or mistyped key stops the rest. For
     * example, if "passinfo" is absent, the address and coordinates are already set but every
     * pass_ field and everything after it stays null or zero. Returns an object even on failure,
     * never null.
     */
    public static STAcceptableEmer decodeFromJSON(JSONObject jsonObj){
        STAcceptableEmer info=new STAcceptableEmer();

        try{
            info.uid=jsonObj.getLong("uid");
            info.startaddr=jsonObj.getString("startaddr");
            info.endaddr=jsonObj.getString("endaddr");
            info.startlat=jsonObj.getDouble("startlat");
            info.startlng=jsonObj.getDouble("startlng");
            info.endlat=jsonObj.getDouble("endlat");
            info.endlng=jsonObj.getDouble("endlng");

            // pass_uid comes from the nested object's "uid", not from the request's own uid.
            JSONObject passinfo=jsonObj.getJSONObject("passinfo");
            info.pass_uid=passinfo.getLong("uid");
            info.pass_photo=passinfo.getString("photo");
            info.pass_name=passinfo.getString("name");
            info.pass_gender=passinfo.getInt("gender");
            info.pass_age=passinfo.getInt("age");
            info.pass_phone=passinfo.getString("phone");

            info.dist=jsonObj.getString("dist");
            info.price=jsonObj.getDouble("price");
            info.peoplecount=jsonObj.getInt("peoplecount");
            info.voicedata=jsonObj.getString("voicedata");
            info.voicelength=jsonObj.getInt("voicelength");

        }catch (Exception ex) {
            ex.printStackTrace();
        }

        return info;
    }
}
