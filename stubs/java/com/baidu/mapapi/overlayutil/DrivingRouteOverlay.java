/*
 * Stand-in for the Baidu map SDK's DrivingRouteOverlay (overlay utility): draws a driving route on
 * the BaiduMap it was made with, as the route's line and a start and an end marker (a green and a
 * red square); zoomToSpan fits the map to the two markers.
 */
package com.baidu.mapapi.overlayutil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.route.DrivingRouteLine;

public class DrivingRouteOverlay {
	private final BaiduMap baiduMap;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private DrivingRouteLine routeLine;

	public DrivingRouteOverlay(BaiduMap baiduMap) {
		this.baiduMap = baiduMap;
	}

	public void setData(DrivingRouteLine routeLine) {
		this.routeLine = routeLine;
	}

	/** Replaces what this overlay drew before with the route set by setData. */
	public void addToMap() {
		removeFromMap();
		if (routeLine == null)
			return;
		LatLng start = routeLine.getStarting().getLocation();
		LatLng end = routeLine.getTerminal().getLocation();
		overlays.add(baiduMap.addOverlay(new PolylineOptions().points(Arrays.asList(start, end))));
		overlays.add(baiduMap.addOverlay(new MarkerOptions().position(start).icon(square(Color.GREEN))));
		overlays.add(baiduMap.addOverlay(new MarkerOptions().position(end).icon(square(Color.RED))));
	}

	public void removeFromMap() {
		for (Overlay overlay : overlays)
			overlay.remove();
		overlays.clear();
	}

	public void zoomToSpan() {
		if (routeLine == null || overlays.isEmpty())
			return;
		LatLngBounds bounds = new LatLngBounds.Builder().include(routeLine.getStarting().getLocation())
				.include(routeLine.getTerminal().getLocation()).build();
		baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds));
	}

	private static BitmapDescriptor square(int color) {
		Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return BitmapDescriptorFactory.fromBitmap(bitmap);
	}
}
