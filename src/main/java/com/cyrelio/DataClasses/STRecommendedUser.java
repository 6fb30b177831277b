/*
 * Holds one user registered through a recommendation: id, name, photo, gender, age and
 * registration time. The constructor gives defaults, with gender set to GENDER_MALE, before
 * decodeFromJSON overwrites them.
 */
package com.cyrelio.DataClasses;

import org.json.JSONObject;

//推荐注册用户
public class STRecommendedUser {
  public long uid;
  public String name;
  public String photo;
  public int gender;
  public int age;
  public String reg_time;

  public STRecommendedUser(){
    this.uid = 0;
    this.name = "";
    this.photo = "";
    this.gender = ConstData.GENDER_MALE;
    this.age = 0;
    this.reg_time = "";
  }
  
  //加入Json数据
  public static STRecommendedUser decodeFromJSON(JSONObject jsonObj){
    STRecommendedUser userItem = new STRecommendedUser();
    
    // One try covers all keys, so a failure on "gender" keeps uid, name and photo but leaves
    // gender as GENDER_MALE and age and reg_time at their defaults.
    try{
      userItem.uid = jsonObj.getLong("uid");
      userItem.name = jsonObj.getString("name");
      userItem.photo = jsonObj.getString("photo");
      userItem.gender = jsonObj.getInt("gender");
      userItem.age = jsonObj.getInt("age");
      userItem.reg_time = jsonObj.getString("reg_time");
      
    }catch (Exception ex) {
      ex.printStackTrace();
    }
    
    return userItem;
  }
  
}
