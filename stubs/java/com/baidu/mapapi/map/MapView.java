/*
 * Stand-in for the Baidu map SDK's MapView: a view (usable from XML layouts) that holds its
 * BaiduMap. It draws no map; its only children are the info window the map shows, placed over its
 * position. A tap (down and up within the touch slop) goes to the map's markers.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final BaiduMap map = new BaiduMap(this);
	private float downX;
	private float downY;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	/** No zoom buttons are drawn. */
	public void showZoomControls(boolean show) {
	}

	/** No scale bar is drawn. */
	public void showScaleControl(boolean show) {
	}

	/** Nothing is rendered, so the lifecycle calls have nothing to pause, resume or free. */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		InfoWindow window = map.getInfoWindow();
		if (window != null && window.view.getParent() == this) {
			PointF p = map.toScreen(window.position);
			View view = window.view;
			int x = Math.round(p.x) - view.getMeasuredWidth() / 2;
			int y = Math.round(p.y) + window.yOffset - view.getMeasuredHeight();
			view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
		}
	}

	/**
	 * Every touch is consumed, but only a tap reaches the map. Unlike the SDK's MapView, dragging
	 * or pinching neither pans nor zooms, so the status changes only through setMapStatus.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop)
				map.tap(event.getX(), event.getY(), slop);
			break;
		}
		return true;
	}
}
