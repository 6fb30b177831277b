// Stands in for the navigation SDK's route change controller (com.baidu.navisdk.ui.routeguide.a.b):
// a picked point becomes a via point or the end point of the route plan model, keeping where it was
// chosen from (the route plan model's point select node).
package com.baidu.navisdk.ui.routeguide.a;

import com.baidu.navisdk.model.NaviDataEngine;
import com.baidu.navisdk.model.RoutePlanModel;
import com.baidu.navisdk.model.datastruct.RoutePlanNode;
import com.baidu.nplatform.comapi.basestruct.GeoPoint;

public class b {

	private static b sInstance;

	public static synchronized b a() {
		if (sInstance == null) {
			sInstance = new b();
		}
		return sInstance;
	}

	/** 加途经点 */
	public void a(GeoPoint pt) {
		RoutePlanModel rpm = (RoutePlanModel) NaviDataEngine.getInstance().getModel("RoutePlanModel");
		rpm.addViaNode(new RoutePlanNode(pt, rpm.getPointSelectNode().getFrom()));
	}

	/** 改终点 */
	public void b(GeoPoint pt) {
		RoutePlanModel rpm = (RoutePlanModel) NaviDataEngine.getInstance().getModel("RoutePlanModel");
		rpm.setEndNode(new RoutePlanNode(pt, rpm.getPointSelectNode().getFrom()));
	}
}
