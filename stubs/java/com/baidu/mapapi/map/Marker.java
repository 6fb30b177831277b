/*
 * Stand-in for the Baidu map SDK's Marker: a picture pinned with its bottom centre to a position.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
	private final LatLng position;
	private final int zIndex;
	final BitmapDescriptor icon;

	Marker(BaiduMap map, LatLng position, int zIndex, BitmapDescriptor icon) {
		super(map);
		this.position = position;
		this.zIndex = zIndex;
		this.icon = icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public int getZIndex() {
		return zIndex;
	}
}
