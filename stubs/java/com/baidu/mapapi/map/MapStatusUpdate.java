/*
 * Stand-in for the Baidu map SDK's MapStatusUpdate: a change of the map status, applied by
 * BaiduMap.setMapStatus/animateMapStatus. A part left null (NaN for the zoom) keeps the current
 * value; bounds set both the centre and the zoom that fits them into the view.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdate {
	final LatLng target;
	final float zoom;
	final LatLngBounds bounds;

	MapStatusUpdate(LatLng target, float zoom, LatLngBounds bounds) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
	}
}
