/*
 * Stand-in for the Baidu map SDK's PolylineOptions: the points of a line.
 */
package com.baidu.mapapi.map;

import java.util.List;

import com.baidu.mapapi.model.LatLng;

public class PolylineOptions extends OverlayOptions {
	private List<LatLng> points;

	public PolylineOptions points(List<LatLng> points) {
		this.points = points;
		return this;
	}

	Overlay createOverlay(BaiduMap map) {
		return new Polyline(map, points);
	}
}
