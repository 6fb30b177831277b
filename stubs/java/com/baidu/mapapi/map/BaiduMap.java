/*
 * Stand-in for the Baidu map SDK's BaiduMap, the map a MapView holds. Nothing is drawn: it keeps
 * the overlays in the order added, the info window (shown as a child view of the MapView), the
 * location layer's data and the map status (centre and zoom; the map starts on Beijing at zoom 12).
 * Positions map to the view's pixels by Web Mercator, 256 * 2^zoom pixels around the world. Like
 * the SDK, a status change reaches the status-change listener (start with the old status, change
 * and finish with the new one) on the main thread after the call; animateMapStatus jumps straight
 * to the end. A tap on the MapView goes to the topmost marker under it.
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;

public class BaiduMap {
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	private static final float MIN_ZOOM = 3;
	private static final float MAX_ZOOM = 21;

	private final MapView mapView;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12);
	private InfoWindow infoWindow;
	private OnMarkerClickListener markerClickListener;
	private OnMapStatusChangeListener statusChangeListener;

	BaiduMap(MapView mapView) {
		this.mapView = mapView;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.createOverlay(this);
		overlays.add(overlay);
		return overlay;
	}

	void removeOverlay(Overlay overlay) {
		overlays.remove(overlay);
	}

	/** The overlays on the map, in the order they were added. */
	public List<Overlay> getOverlays() {
		return new ArrayList<Overlay>(overlays);
	}

	/** Removes every overlay and the info window. */
	public void clear() {
		overlays.clear();
		hideInfoWindow();
	}

	public void showInfoWindow(InfoWindow window) {
		hideInfoWindow();
		infoWindow = window;
		ViewGroup.LayoutParams params = window.view.getLayoutParams();
		mapView.addView(window.view, params != null ? params
				: new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void hideInfoWindow() {
		if (infoWindow != null) {
			mapView.removeView(infoWindow.view);
			infoWindow = null;
		}
	}

	InfoWindow getInfoWindow() {
		return infoWindow;
	}

	/** The stand-in draws no location layer, so neither call keeps anything. */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setMyLocationData(MyLocationData data) {
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusChangeListener = listener;
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public void setMapStatus(MapStatusUpdate update) {
		final MapStatus from = status;
		LatLng target = update.target != null ? update.target : status.target;
		float zoom = Float.isNaN(update.zoom) ? status.zoom : update.zoom;
		if (update.bounds != null) {
			target = new LatLng((update.bounds.northeast.latitude + update.bounds.southwest.latitude) / 2,
					(update.bounds.northeast.longitude + update.bounds.southwest.longitude) / 2);
			zoom = zoomToFit(update.bounds.northeast, update.bounds.southwest, zoom);
		}
		final MapStatus to = new MapStatus(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
		status = to;
		mapView.requestLayout();
		handler.post(new Runnable() {
			public void run() {
				if (statusChangeListener != null) {
					statusChangeListener.onMapStatusChangeStart(from);
					statusChangeListener.onMapStatusChange(to);
					statusChangeListener.onMapStatusChangeFinish(to);
				}
			}
		});
	}

	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	/** The largest zoom at which the box fits into the view; the given zoom while the view has no size. */
	private float zoomToFit(LatLng ne, LatLng sw, float zoom) {
		if (mapView.getWidth() == 0 || mapView.getHeight() == 0)
			return zoom;
		double dx = worldX(ne.longitude, 0) - worldX(sw.longitude, 0);
		double dy = worldY(sw.latitude, 0) - worldY(ne.latitude, 0);
		double scale = Math.min(mapView.getWidth() / dx, mapView.getHeight() / dy);
		return (float) (Math.log(scale) / Math.log(2));
	}

	private static double worldX(double lng, double zoom) {
		return (lng + 180) / 360 * 256 * Math.pow(2, zoom);
	}

	private static double worldY(double lat, double zoom) {
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 256 * Math.pow(2, zoom);
	}

	/** Where a position is in the MapView, in pixels. */
	PointF toScreen(LatLng point) {
		return new PointF(
				(float) (mapView.getWidth() / 2.0 + worldX(point.longitude, status.zoom) - worldX(status.target.longitude, status.zoom)),
				(float) (mapView.getHeight() / 2.0 + worldY(point.latitude, status.zoom) - worldY(status.target.latitude, status.zoom)));
	}

	/** A tap at (x, y) clicks the topmost marker whose picture, widened by slop pixels, holds it. */
	boolean tap(float x, float y, int slop) {
		Marker hit = null;
		for (Overlay overlay : overlays) {
			if (!(overlay instanceof Marker))
				continue;
			Marker marker = (Marker) overlay;
			Bitmap icon = marker.icon.getBitmap(mapView.getResources());
			float w = icon == null ? 0 : icon.getWidth();
			float h = icon == null ? 0 : icon.getHeight();
			PointF p = toScreen(marker.getPosition());
			if (x >= p.x - w / 2 - slop && x <= p.x + w / 2 + slop && y >= p.y - h - slop && y <= p.y + slop
					&& (hit == null || marker.getZIndex() >= hit.getZIndex()))
				hit = marker;
		}
		return hit != null && markerClickListener != null && markerClickListener.onMarkerClick(hit);
	}
}
