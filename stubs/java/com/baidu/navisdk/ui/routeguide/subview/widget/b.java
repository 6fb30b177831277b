// Stands in for the navigation SDK's map pop-up widget (com.baidu.navisdk.ui.routeguide.subview.widget.b):
// a layer over the map with a pop-up placed above a point of the map, showing a text (and a second
// line if given); it keeps the point it was last given.
package com.baidu.navisdk.ui.routeguide.subview.widget;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.baidu.navisdk.util.jar.JarUtils;
import com.baidu.nplatform.comapi.basestruct.GeoPoint;
import com.baidu.nplatform.comapi.map.MapController;

public class b {

	private View mRootView;
	private View mPopView;
	private TextView mTitleText;
	private TextView mSubTitleText;

	private boolean mClickable;
	private MapController mMapController;
	private GeoPoint mPoint;

	public b(Activity activity) {
		mRootView = JarUtils.inflate(activity,
				com.baidu.navisdk.R.layout.nsdk_layout_rg_pickpoint_pop, null);
		mPopView = mRootView.findViewById(com.baidu.navisdk.R.id.pickpoint_pop_layout);
		mTitleText = (TextView) mRootView.findViewById(com.baidu.navisdk.R.id.pickpoint_pop_title_tv);
		mSubTitleText = (TextView) mRootView.findViewById(com.baidu.navisdk.R.id.pickpoint_pop_subtitle_tv);
	}

	/** Whether the pop-up takes clicks. */
	public void a(boolean clickable) {
		mClickable = clickable;
		mPopView.setClickable(clickable);
	}

	/** The map the pop-up's points are placed on. */
	public void a(MapController mapController) {
		mMapController = mapController;
	}

	public View d() {
		return mRootView;
	}

	/**
	 * Keeps point; if show, shows the pop-up with text (and subText when not null) offsetY pixels above
	 * the point's place on the screen; listener (may be null) gets clicks on the pop-up.
	 */
	public void a(GeoPoint point, String text, String subText, int offsetY, boolean show,
			View.OnClickListener listener) {
		mPoint = point;
		mTitleText.setText(text);
		mSubTitleText.setText(subText);
		mSubTitleText.setVisibility(subText == null ? View.GONE : View.VISIBLE);
		mPopView.setOnClickListener(listener);
		mPopView.setClickable(mClickable);
		if (show) {
			Point sp = mMapController.getScreenPosByGeoPos(point);
			mPopView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			mPopView.setTranslationX(sp.x - mPopView.getMeasuredWidth() / 2);
			mPopView.setTranslationY(sp.y - mPopView.getMeasuredHeight() - offsetY);
			mPopView.setVisibility(View.VISIBLE);
		}
	}

	/** true while the pop-up is shown. */
	public boolean b() {
		return mPopView.getVisibility() == View.VISIBLE;
	}

	/** Hides the pop-up; the point is kept. */
	public void c() {
		mPopView.setVisibility(View.GONE);
	}

	public GeoPoint a() {
		return mPoint;
	}
}
