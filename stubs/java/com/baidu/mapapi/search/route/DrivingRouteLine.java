/*
 * Stand-in for the Baidu map SDK's DrivingRouteLine. There is no road network here: a route is the
 * straight line from start to end, its distance the great-circle (haversine) distance in metres.
 */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteNode;

public class DrivingRouteLine {
	private static final double EARTH_RADIUS = 6371000;

	private final RouteNode starting;
	private final RouteNode terminal;
	private final int distance;

	DrivingRouteLine(LatLng from, LatLng to) {
		starting = RouteNode.location(from);
		terminal = RouteNode.location(to);
		double dLat = Math.toRadians(to.latitude - from.latitude);
		double dLng = Math.toRadians(to.longitude - from.longitude);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(from.latitude))
				* Math.cos(Math.toRadians(to.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
		distance = (int) Math.round(2 * EARTH_RADIUS * Math.asin(Math.sqrt(h)));
	}

	public RouteNode getStarting() {
		return starting;
	}

	public RouteNode getTerminal() {
		return terminal;
	}

	/** Metres. */
	public int getDistance() {
		return distance;
	}
}
