/*
 * Stand-in for the Baidu map SDK's LatLngBounds: the smallest box holding the points included
 * through its Builder.
 */
package com.baidu.mapapi.model;

/**
 * Builder tracks each coordinate's minimum and maximum; north-east takes the maxima, south-west
 * the minima.
 */
public class LatLngBounds {
	public final LatLng northeast;
	public final LatLng southwest;

	LatLngBounds(LatLng northeast, LatLng southwest) {
		this.northeast = northeast;
		this.southwest = southwest;
	}

	public static class Builder {
		private double minLat = Double.MAX_VALUE;
		private double maxLat = -Double.MAX_VALUE;
		private double minLng = Double.MAX_VALUE;
		private double maxLng = -Double.MAX_VALUE;

		public Builder include(LatLng point) {
			minLat = Math.min(minLat, point.latitude);
			maxLat = Math.max(maxLat, point.latitude);
			minLng = Math.min(minLng, point.longitude);
			maxLng = Math.max(maxLng, point.longitude);
			return this;
		}

		public LatLngBounds build() {
			return new LatLngBounds(new LatLng(maxLat, maxLng), new LatLng(minLat, minLng));
		}
	}
}
