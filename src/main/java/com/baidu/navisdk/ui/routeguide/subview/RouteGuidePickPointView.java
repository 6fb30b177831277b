/*
 * Manages the point-picking overlay shown during route guidance. The constructor inflates a layout
 * and a map pop-up widget into the given container and wires a back button and a confirm button.
 * d() shows the layout and registers mapObserver with the map controller, e() hides it, and c()
 * removes the layout and unregisters the observer. A map tap handled by handleSingleClick turns
 * screen coordinates into a GeoPoint, shows the pop-up with a label chosen by
 * RGCacheStatus.sPickPointType and sets pickPending. commitPickPoint forwards the pop-up's point
 * for type 1 or type 2, and f() sends the back event to the guidance state machine.
 */
package com.baidu.navisdk.ui.routeguide.subview;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.navisdk.comapi.mapcontrol.BNMapController;
import com.baidu.navisdk.comapi.mapcontrol.BNMapObserver;
import com.baidu.navisdk.model.NaviDataEngine;
import com.baidu.navisdk.model.RoutePlanModel;
import com.baidu.navisdk.ui.routeguide.fsm.RouteGuideFSM;
import com.baidu.navisdk.ui.routeguide.model.RGCacheStatus;
import com.baidu.navisdk.util.common.LogUtil;
import com.baidu.navisdk.util.jar.JarUtils;
import com.baidu.nplatform.comapi.basestruct.GeoPoint;

/**
 * 描述：选点页面（地图没有显示部分）
 */
public class RouteGuidePickPointView extends h implements
		View.OnClickListener {

	private Activity activity;

	/**
	 * 选点的视图布局
	 */
	private View pickPointView;
	/**
	 * 放置选点界面的父级容器
	 */
	private ViewGroup container;

	/**
	 * 界面标题和标志
	 */
	private TextView titleText;
	private RelativeLayout titleLayout;

	/**
	 * 确认、返回按钮
	 */
	private ImageButton confirmButton;
	private ImageButton backButton;

	/**
	 * commitPickPoint reads the picked GeoPoint from this widget, and its view sits in the same
	 * container, above the pick-point layout.
	 */
	private com.baidu.navisdk.ui.routeguide.subview.widget.b pickWidget;

	/**
	 * true: 已在地图上点选了位置
	 */
	private boolean pickPending = false;

	/**
	 * Views are added to the container in a fixed order, the layout first and then the widget's
	 * view, so the widget is drawn on top. The button lookups after that search the whole
	 * container, so these ids must be unique within it.
	 */
	public RouteGuidePickPointView(Activity activity, ViewGroup container,
			b pickPointListener) {
		this.activity = activity;
		this.pickPointListener = pickPointListener;
		this.container = container;

		pickPointView = JarUtils.inflate(activity,
				com.baidu.navisdk.R.layout.nsdk_layout_rg_selectpt_view, null);
		// Must come before the findViewById calls below, because they search the container and
		// would find nothing, so setOnClickListener would throw on null.
		this.container.addView(pickPointView);

		pickWidget = new com.baidu.navisdk.ui.routeguide.subview.widget.b(
				activity);
		pickWidget.a(false);
		pickWidget.a(BNMapController.getInstance().getMapController());
		container.addView(pickWidget.d());


		// A missing title view is tolerated here, but applyStyle returns early if any of these
		// four views is null.
		titleLayout = (RelativeLayout) this.container
				.findViewById(com.baidu.navisdk.R.id.pickpoint_title_layout);
		titleText = (TextView) this.container
				.findViewById(com.baidu.navisdk.R.id.pickpoint_title_tv);

		backButton = (ImageButton) this.container
				.findViewById(com.baidu.navisdk.R.id.btn_pickpoint_back);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				f();
			}
		});

		confirmButton = (ImageButton) this.container
				.findViewById(com.baidu.navisdk.R.id.btn_confirm_pickpoint);

		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Order matters: f() may call pickWidget.c(), and commitPickPoint only reads the
				// point while pickWidget.b() is true, so committing first reads the widget before
				// f() acts on it.
				commitPickPoint();
				f();
			}
		});

	}

	/**
	 * The observer stays registered after e() hides the view, and only c() removes it.
	 */
	@Override
	protected void d() {
		super.d();

		// 监听地图手势
		BNMapController.getInstance().addObserver(mapObserver);

		if (pickPointView != null) {
			pickPointView.setVisibility(View.VISIBLE);
		}
		com.baidu.navisdk.ui.routeguide.a.a.b().b(4);

	}

	@Override
	protected void e() {
		super.e();
		if (pickPointView != null) {
			pickPointView.setVisibility(View.INVISIBLE);
		}
		com.baidu.navisdk.ui.routeguide.a.a.b().b(3);
	}

	/**
	 * Tear-down: nulling pickPointView makes any later d() or e() skip the visibility change
	 * instead of touching a detached view.
	 */
	public void c() {
		if (container != null && pickPointView != null) {
			container.removeView(pickPointView);
			pickPointView = null;
		}
		BNMapController.getInstance().deleteObserver(mapObserver);
	}

	/**
	 * 根据日夜显示设置不同的样式
	 * 
	 * @param dayOrNight
	 */
	public void applyStyle(boolean dayOrNight) {
		// Returns without styling if any of the four views was not found, so the style is never
		// partly applied.
		if (backButton == null || confirmButton == null || titleLayout == null
				|| titleText == null) {
			return;
		}
		// 选点标题区域颜色
		titleText.setTextColor(dayOrNight ? 0xFF333333 : 0xFFB2BDC1);
		/**
		 * 返回按钮的样式
		 */
		backButton
				.setBackgroundDrawable(JarUtils
						.getResources()
						.getDrawable(
								dayOrNight ? com.baidu.navisdk.R.drawable.nsdk_drawable_common_bg_prj_card_selector
										: com.baidu.navisdk.R.drawable.nsdk_drawable_common_bg_prj_card_night));
		backButton
				.setImageDrawable(JarUtils
						.getResources()
						.getDrawable(
								dayOrNight ? com.baidu.navisdk.R.drawable.nsdk_drawable_common_ic_map_back
										: com.baidu.navisdk.R.drawable.nsdk_drawable_common_ic_map_back_night));

		/**
		 * 确认按钮样式
		 */
		confirmButton
				.setBackgroundDrawable(JarUtils
						.getResources()
						.getDrawable(
								dayOrNight ? com.baidu.navisdk.R.drawable.nsdk_drawable_common_bg_prj_card_selector
										: com.baidu.navisdk.R.drawable.nsdk_drawable_common_bg_prj_card_night));
		/**
		 * 标题背景
		 */
		titleLayout
				.setBackgroundDrawable(JarUtils
						.getResources()
						.getDrawable(
								dayOrNight ? com.baidu.navisdk.R.drawable.nsdk_drawable_common_bg_prj_card_selector
										: com.baidu.navisdk.R.drawable.nsdk_drawable_common_bg_prj_card_night));

	}

	/**
	 * 选点界面回退到引导界面
	 */
	public void f() {
		// Leaves the pick screen by sending the back-button event label to the state machine,
		// whichever button led here.
		RouteGuideFSM.getInstance().run("[返回]按钮点击");
		com.baidu.navisdk.ui.routeguide.a.c.a().l();
		com.baidu.navisdk.ui.routeguide.a.c.a().m();
		
		// pickWidget.c() is called only when pickWidget.b() returns true.
		if (pickWidget != null) {
			if (pickWidget.b()) {
				pickWidget.c();
			}
		}
	}

	/**
	 * Does nothing; both buttons use their own anonymous listeners set in the constructor.
	 */
	@Override
	public void onClick(View v) {

	}

	/**
	 * 地图手势监听
	 */
	private BNMapObserver mapObserver = new x(
			this);

	/**
	 * Screen coordinates are cut to int before conversion, so a tap at 120.7 uses pixel 120.
	 */
	void handleSingleClick(MotionEvent e) {
		LogUtil.e("RouteGuide", "handleSingleClick START");

		// 根据点击的屏幕位置得到GeoPoint
		GeoPoint p = BNMapController.getInstance().getGeoPosByScreenPos(
				(int) e.getX(), (int) e.getY());

		RoutePlanModel rpm = (RoutePlanModel) NaviDataEngine
				.getInstance().getModel("RoutePlanModel");

		rpm.getPointSelectNode().setFrom(4);
		String popText = JarUtils.getResources().getString(
				com.baidu.navisdk.R.string.nsdk_string_rg_pick_point);

		// Type 1 gets the via-point label and type 2 the end-point label; any other value keeps
		// the generic pick label read just above.
		if (RGCacheStatus.sPickPointType == 1) {
			popText = JarUtils.getResources().getString(
					com.baidu.navisdk.R.string.nsdk_string_rg_pick_via_point);
		} else if (RGCacheStatus.sPickPointType == 2) {
			popText = JarUtils.getResources().getString(
					com.baidu.navisdk.R.string.nsdk_string_rg_pick_end_point);
		}

		// 显示弹窗
		if (pickWidget != null) {
			pickWidget.a(p, popText, null,
					0, true, null);
		}

		// Set even when pickWidget is null and never cleared in this class, so after the first tap
		// every commitPendingPick call goes on to commitPickPoint.
		pickPending = true;
	}

	/**
	 * Does nothing unless the widget exists and pickWidget.b() is true. For example, with
	 * sPickPointType 2 the point goes to the b(pt) call; for types other than 1 or 2 the point is
	 * read and then dropped.
	 */
	final void commitPickPoint() {

		LogUtil.e("RouteGuide", "BNPoiSearcherObserver");

		if (pickWidget != null) {
			if (pickWidget.b()) {
				pickWidget.c();
				GeoPoint pt = pickWidget.a();
				switch (RGCacheStatus.sPickPointType) {
				case 1:
					com.baidu.navisdk.ui.routeguide.a.b.a().a(pt);
					LogUtil.e("RouteGuide", "PICK_VIA_POINT");
					break;

				case 2:
					com.baidu.navisdk.ui.routeguide.a.b.a().b(pt);
					LogUtil.e("RouteGuide", "PICK_END_POINT ");
					break;

				default:
					break;
				}
			}
		}

	}

	/**
	 * Guard for callers outside the buttons: before any tap there is no point to commit, so
	 * nothing happens.
	 */
	final void commitPendingPick() {

		if (pickPending) {
			commitPickPoint();
		}
	}

}
