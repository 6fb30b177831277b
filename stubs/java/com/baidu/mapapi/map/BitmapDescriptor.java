/*
 * Stand-in for the Baidu map SDK's BitmapDescriptor: the picture of a marker. One made from a
 * resource is decoded when the map first needs its size.
 */
package com.baidu.mapapi.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDescriptor {
	private Bitmap bitmap;
	private final int resId;

	BitmapDescriptor(Bitmap bitmap, int resId) {
		this.bitmap = bitmap;
		this.resId = resId;
	}

	Bitmap getBitmap(Resources res) {
		if (bitmap == null && resId != 0)
			bitmap = BitmapFactory.decodeResource(res, resId);
		return bitmap;
	}
}
