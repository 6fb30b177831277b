/*
 * Integer codes shared by the data classes: page size, verification, order, gender, withdrawal and
 * error states. The groups reuse the same small numbers, so a value only has meaning together with
 * the field it came from. STOppoInfo and STRecommendedUser use GENDER_MALE as their default
 * gender.
 */
package com.cyrelio.DataClasses;

//整型信息
public class ConstData {

    //默认分页条数
    public static final int DEFAULT_PAGE_COUNT=10;

    //验证信息
    public static final int VERIFYSTATE_NOT=0;  //未验证
    public static final int VERIFYSTATE_SUC=1;  //验证成功
    public static final int VERIFYSTATE_REVIEW=2;  //待审核

    //订单状态
    public static final int ORDERSTATE_CANCELLED=0; 	//已取消
    public static final int ORDERSTATE_PUBLISHED=1;  //已发布
    public static final int ORDERSTATE_ACCEPTED=2;  //已有人接单
    public static final int ORDERSTATE_AGREED=3;  //已成交
    public static final int ORDERSTATE_UPLOAD=4;  //司机上传路程中
    public static final int ORDERSTATE_DOWNLOAD=5;  //司机下载路程中
    public static final int ORDERSTATE_PAID=6;  //已支付，等待评价
    /**
     * Order states jump from 6 to 9, so a range check such as status >= ORDERSTATE_PAID also
     * counts CLOSED.
     */
    public static final int ORDERSTATE_CLOSED=9;  //已结账，订单结束


    //用户性别
    public static final int GENDER_MALE=1;  //男
    public static final int GENDER_FEMALE=2;  //女


    //提现状态
    public static final int WITHDRAW_STATUS_WAIT = 0;
    /**
     * Withdrawal states run from 0 to 4 in declaration order, except that INREVIEW is 4 and comes
     * after CLOSED.
     */
    public static final int WITHDRAW_STATUS_SUCCESS = 1;
    public static final int WITHDRAW_STATUS_FAILURE = 2;
    public static final int WITHDRAW_STATUS_CLOSED = 3;
    public static final int WITHDRAW_STATUS_INREVIEW = 4;


    //错误代码
    public static final int ERR_CODE_NONE=0;    //没有错误
    /**
     * Zero means success and every failure code is negative, so callers can test for code < 0.
     */
    public static final int ERR_CODE_NORMAL=-1;  //常规错误
    public static final int ERR_CODE_PARAMS=-2;  //参数错误
    public static final int ERR_CODE_EXCEPTION=-3;   //未知异常
    public static final int ERR_CODE_MONEYNOTENOUGH=-4;   //余额不足

}
