// Stands in for the navigation SDK's map engine controller com.baidu.nplatform.comapi.map.MapController.
// The map fills the screen; its centre and scale stay where they start (nothing in the app moves
// them), and screen and geo positions are converted between with them.
package com.baidu.nplatform.comapi.map;

import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.baidu.nplatform.comapi.basestruct.GeoPoint;

public class MapController {

	/** 地图中心（杭州） */
	private int centerLongitudeE6 = 120155070;
	private int centerLatitudeE6 = 30274084;

	/** 每像素的百万分之一度数 */
	private int unitsPerPixel = 10;

	public GeoPoint getGeoPosByScreenPos(int x, int y) {
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		return new GeoPoint(centerLongitudeE6 + (x - dm.widthPixels / 2) * unitsPerPixel,
				centerLatitudeE6 - (y - dm.heightPixels / 2) * unitsPerPixel);
	}

	public Point getScreenPosByGeoPos(GeoPoint p) {
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		return new Point(dm.widthPixels / 2 + (p.getLongitudeE6() - centerLongitudeE6) / unitsPerPixel,
				dm.heightPixels / 2 - (p.getLatitudeE6() - centerLatitudeE6) / unitsPerPixel);
	}
}
