/*
 * Stand-in for the Baidu map SDK's Overlay: something placed on a BaiduMap (kept in its overlay
 * list) until it is removed or the map is cleared.
 */
package com.baidu.mapapi.map;

public abstract class Overlay {
	final BaiduMap map;

	Overlay(BaiduMap map) {
		this.map = map;
	}

	public void remove() {
		map.removeOverlay(this);
	}
}
