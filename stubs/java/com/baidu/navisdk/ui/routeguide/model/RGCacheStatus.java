// Stands in for the navigation SDK's com.baidu.navisdk.ui.routeguide.model.RGCacheStatus: guidance
// state kept across views.
package com.baidu.navisdk.ui.routeguide.model;

public class RGCacheStatus {

	/** 选点类型: 1 途经点, 2 终点, 其他 普通选点 */
	public static int sPickPointType = 0;
}
