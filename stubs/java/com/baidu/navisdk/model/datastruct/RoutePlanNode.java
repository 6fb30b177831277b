// Stands in for the navigation SDK's com.baidu.navisdk.model.datastruct.RoutePlanNode: a point of the
// route plan and where it was chosen from.
package com.baidu.navisdk.model.datastruct;

import com.baidu.nplatform.comapi.basestruct.GeoPoint;

public class RoutePlanNode {

	private GeoPoint mGeoPoint;
	/** 4: 地图选点 */
	private int mFrom;

	public RoutePlanNode() {
	}

	public RoutePlanNode(GeoPoint geoPoint, int from) {
		mGeoPoint = geoPoint;
		mFrom = from;
	}

	public GeoPoint getGeoPoint() {
		return mGeoPoint;
	}

	public int getFrom() {
		return mFrom;
	}

	public void setFrom(int from) {
		mFrom = from;
	}
}
