/*
 * Shows an incoming ride match for an order and gives the user about thirty seconds to accept or
 * decline it. onCreate reads the order's coordinates, addresses, distance, price and the other
 * party's JSON profile from the launching Intent, fills the profile views, draws start and end
 * markers, requests a driving route and starts the countdown. The counter runs on a Timer thread
 * and hands its text updates to the UI thread. Accepting cancels the countdown and, if the server
 * agrees, moves on to PairSuccessActivity. Declining, the back key via a confirmation dialog, or
 * the countdown reaching zero all send a decline and return to PairingActivity.
 */
package com.cyrelio.hzpinche;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.cyrelio.DataClasses.ConstData;
import com.cyrelio.DataClasses.STOppoInfo;
import com.cyrelio.HttpConn.AsyncHttpResponseHandler;
import com.cyrelio.Misc.CommManager;
import com.cyrelio.Misc.Global;
import com.cyrelio.Utils.ResolutionSet;
import com.cyrelio.Utils.image.SmartImageView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields hold the order copied from the Intent so that the reply handlers and
 * returnToPairingActivity can pass it on without reading the Intent again.
 */
public class PairingConfirmActivity extends SuperActivity {
	private MapView mapView = null;
	private BaiduMap baiduMap = null;
	private RoutePlanSearch routePlanSearch = null;
	STOppoInfo mOppoInfo;
	TextView txtCount = null;

	private double startlat = 0.0;
	private double startlng = 0.0;
	private double endlat = 0.0;
	private double endlng = 0.0;
	private double distance = 0.0;
	private double price = 0.0;
	
	private Overlay startOverlay = null;
	private Overlay endOverlay = null;
	private DrivingRouteOverlay routeOverlay = null;
	Timer countTimer = null;
	
	/**
	 * Starts one above the intended count because the first timer tick, fired at once, decrements
	 * before displaying: 31 becomes 30 on screen.
	 */
	private final int WAIT_LIMIT = 30+1;
	/**
	 * Written by the timer thread and read by the UI-thread runnable it posts.
	 */
	int wait_time = WAIT_LIMIT;

	long nOrderId = 0;
	String szStartAddr = "";
	String szEndAddr = "";
	String szStartCity = "";
	String szEndCity = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The SDK is initialised before setContentView because the inflated layout contains the
		// MapView.
		this.initBaidu();
		this.setContentView(R.layout.act_pairing_confirm);
		try {
			// A malformed "oppoinfo" string throws here, after the route listener is set, so the
			// profile, markers, route request and countdown are all skipped, and the screen stays
			// open with no timer.
			this.initControl();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.initResolution();
	}

	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}
	
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		routePlanSearch.destroy();
		// However the screen goes (e.g. recreated on rotation), its countdown stops with it.
		if(countTimer!=null){
			countTimer.cancel();
			countTimer = null;
		}
	}

	private void initBaidu() {
		SDKInitializer.initialize(getApplicationContext());
	}

	/**
	 * Besides wiring the buttons, this must fill every order field and create routePlanSearch
	 * before refreshOverlays, which uses both.
	 */
	private void initControl() throws JSONException {
		TextView confirm = (TextView) findViewById(R.id.btnConfirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				agreeOrder();
			}
		});
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				disagreeOrder();
			}
		});
		
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				onClickBack();
			}
		});
		
		txtCount = (TextView) findViewById(R.id.txtCount);
		
		mapView = (MapView) findViewById(R.id.viewMap);
		mapView.showScaleControl(false);
		mapView.showZoomControls(false);
		baiduMap = mapView.getMap();
		baiduMap.setMapStatus(MapStatusUpdateFactory
				.zoomTo(16.0f));

		nOrderId = getIntent().getLongExtra("orderid", 0);
		startlat = getIntent().getDoubleExtra("startlat", 0);
		startlng = getIntent().getDoubleExtra("startlng", 0);
		endlat = getIntent().getDoubleExtra("endlat", 0);
		endlng = getIntent().getDoubleExtra("endlng", 0);
		szStartAddr = getIntent().getStringExtra("startaddr");
		szEndAddr = getIntent().getStringExtra("endaddr");
		szStartCity = getIntent().getStringExtra("startcity");
		szEndCity = getIntent().getStringExtra("endcity");
		distance = getIntent().getDoubleExtra("distance", 0);
		price = getIntent().getDoubleExtra("price", 0);
		
		routePlanSearch = RoutePlanSearch.newInstance();
		routePlanSearch.setOnGetRoutePlanResultListener(new OnGetRoutePlanResultListener(){
			public void onGetWalkingRouteResult(WalkingRouteResult walkingRouteResult) {}
			public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {}
			// Any earlier route is always removed first. If no route lines come back, the start
			// and end markers stay as the only display; otherwise they are replaced by the first
			// route line, and the map zooms to that line's extent.
			public void onGetDrivingRouteResult(DrivingRouteResult drivingRouteResult) {
				if(routeOverlay!=null)
					routeOverlay.removeFromMap();
				if (drivingRouteResult.getRouteLines() == null
						|| drivingRouteResult.getRouteLines().size() == 0
						) {
				} else {
					if(startOverlay!=null)
						startOverlay.remove();
					if(endOverlay!=null)
						endOverlay.remove();

					routeOverlay = new DrivingRouteOverlay(baiduMap);
					routeOverlay.setData(drivingRouteResult.getRouteLines().get(0));
					routeOverlay.addToMap();
					routeOverlay.zoomToSpan();
				}				
			}
		});

		String strOppo = this.getIntent().getStringExtra("oppoinfo");
		JSONObject jsonObj = new JSONObject(strOppo);
		mOppoInfo = STOppoInfo.decodeFromJSON(jsonObj);
		this.updateUI();

		// The method parameters are passed through, but zoomForRegion reads the fields, which hold
		// the same values here.
		refreshOverlays(startlat, startlng, endlat, endlng);
		
		this.startCounting();
	}
	
	/**
	 * Re-applies resolution scaling to the whole layout on the first layout pass, when the
	 * inherited mScrSize is still (0,0), and again whenever the measured screen size changes;
	 * otherwise layout passes do nothing.
	 */
	private void initResolution(){
		RelativeLayout parent_layout = (RelativeLayout)findViewById(R.id.parent_layout);
        parent_layout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener(){  
                    public void onGlobalLayout() {
                    	Point ptTemp = getScreenSize();
                    	boolean bNeedUpdate = false;
                    	
                    	if(mScrSize.x==0 && mScrSize.y==0){
                    		mScrSize = ptTemp;
                    		bNeedUpdate = true;
                    	}else if(mScrSize.x!=ptTemp.x||mScrSize.y!=ptTemp.y){
                    		mScrSize = ptTemp;
                    		bNeedUpdate = true;
                    	}
                    	
                    	if(bNeedUpdate){
                    		runOnUiThread(new Runnable(){
                    			public void run(){
                    				ResolutionSet.instance.iterateChild
                    					(findViewById(R.id.parent_layout), mScrSize.x, mScrSize.y);
                    			}
                    		});
                    	}
                    }
                });
	}

	@SuppressWarnings("deprecation")
	private void refreshOverlays(double startlat, double startlng, double endlat,
			double endlng) {
		// Markers and framing are drawn straight away; the route search is asynchronous and its
		// result arrives later in the listener above.
		zoomForRegion();
		routePlanSearch.drivingSearch((new DrivingRoutePlanOption())
				.from(PlanNode.withLocation(new LatLng(startlat, startlng))).
				to(PlanNode.withLocation(new LatLng(endlat, endlng))));
	}

	/**
	 * Re-creating the markers removes old ones first so that repeated calls never stack
	 * duplicates.
	 */
	private void zoomForRegion() {
		if(startOverlay != null)
			startOverlay.remove();
		if(endOverlay != null)
			endOverlay.remove();

		OverlayOptions start_item = 
				new MarkerOptions().position(new LatLng(startlat, startlng))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.bk_startpos));
		startOverlay = baiduMap.addOverlay(start_item);
		OverlayOptions end_item = new MarkerOptions()
				.position(new LatLng(endlat, endlng))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.bk_endpos));
		endOverlay = baiduMap.addOverlay(end_item);
		
		double minLat = startlat;
		double maxLat = startlat;
		double minLng = startlng;
		double maxLng = startlng;
		if (minLat > endlat) {
			minLat = endlat;
		}
		if (maxLat < endlat) {
			maxLat = endlat;
		}
		if (minLng > endlng) {
			minLng = endlng;
		}
		if (maxLng < endlng) {
			maxLng = endlng;
		}

		// 创建一个LatLngBounds的构造器  
		LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();  
		// 放入构造器，可放入两个坐标，确定一个缩放级别   
		latLngBoundsBuilder.include(new LatLng(maxLat - (minLat - maxLat), maxLng - (minLng - maxLng)));  
		latLngBoundsBuilder.include(new LatLng(minLat - (maxLat - minLat), minLng - (maxLng - minLng)));  

		// 创建MapStatusUpdate对象。由于此特殊，须经过MapStatusUpdateFactory来获取对象   
		LatLngBounds latLngBounds = latLngBoundsBuilder.build();  
		MapStatusUpdate msu = MapStatusUpdateFactory.newLatLngBounds(latLngBounds);  
	
		// 设置地图缩放级别   
		baiduMap.setMapStatus(msu);  
	}
	
	/**
	 * Expects retcode and retmsg at the top level of the reply. On success, hands the order and
	 * the other party's id and phone to PairSuccessActivity and closes this screen; on a server
	 * error only its message is shown, and the countdown, already cancelled, does not restart.
	 */
	private AsyncHttpResponseHandler agree_handler = new AsyncHttpResponseHandler(){
		public void onSuccess(final String content) {
			super.onSuccess(content);
			stopProgress();
			try{
				JSONObject result = new JSONObject(content);
				int nRetcode = result.getInt("retcode");
				String szRetmsg = result.getString("retmsg");
				if(nRetcode == ConstData.ERR_CODE_NONE){
					Intent intent = new Intent(PairingConfirmActivity.this, PairSuccessActivity.class);
					intent.putExtra(Global.ANIM_DIRECTION(), Global.ANIM_COVER_FROM_RIGHT());
					intent.putExtra("orderid", nOrderId);
					intent.putExtra("startaddr", szStartAddr);
					intent.putExtra("endaddr", szEndAddr);
					intent.putExtra("startcity", szStartCity);
					intent.putExtra("endcity", szEndCity);
					intent.putExtra("oppoid", mOppoInfo.uid);
					intent.putExtra("oppophone", mOppoInfo.phone);
					intent.putExtra("state", PairSuccessActivity.PASS_STATE_BEFORE_UPLOAD);
					getIntent().putExtra(Global.ANIM_DIRECTION(), Global.ANIM_COVER_FROM_LEFT());
					startActivity(intent);
					finish();
				}else{
					Global.showAdvancedToast(PairingConfirmActivity.this, szRetmsg, Gravity.CENTER);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		public void onFailure(Throwable error, final String content) {
			super.onFailure(error, content);
			stopProgress();
			Global.showAdvancedToast(PairingConfirmActivity.this, content, Gravity.CENTER);
		}
	};
	
	/**
	 * Unlike agree_handler, this reads retcode and retmsg from a nested "result" object; a reply
	 * missing it is caught and only logged.
	 */
	private AsyncHttpResponseHandler disagree_handler = new AsyncHttpResponseHandler(){
		public void onSuccess(final String content) {
			super.onSuccess(content);
			stopProgress();
			try{
				JSONObject joRoot = new JSONObject(content);
				JSONObject result = joRoot.getJSONObject("result");
				int nRetcode = result.getInt("retcode");
				String szRetmsg = result.getString("retmsg");
				if(nRetcode == ConstData.ERR_CODE_NONE){
					finish();
				}else{
					Global.showAdvancedToast(PairingConfirmActivity.this, szRetmsg, Gravity.CENTER);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		public void onFailure(Throwable error, final String content) {
			super.onFailure(error, content);
			stopProgress();
			Global.showAdvancedToast(PairingConfirmActivity.this, content, Gravity.CENTER);
		}
	};
	
	private void agreeOrder(){
		// The countdown is stopped first so that it cannot send an automatic decline while the
		// accept request is in flight.
		if(countTimer!=null){
			countTimer.cancel();
			countTimer = null;
		}
		
		startProgress();

		CommManager.agreeOrder(
				Global.loadUserID(getApplicationContext()),
				nOrderId, agree_handler);
	}
	
	private void disagreeOrder(){
		if(countTimer!=null){
			countTimer.cancel();
			countTimer = null;
		}

		// This is also called from the timer thread, so the UI work is posted to the UI thread. The
		// reply goes to disagree_handler; it moves on to PairingActivity without waiting for the
		// server.
		runOnUiThread(new Runnable(){
			public void run() {
				startProgress();

				CommManager.disagreeOrder(
						Global.loadUserID(getApplicationContext()),
						nOrderId, disagree_handler);
				
				returnToPairingActivity();
			}
		});
	}
	
	/**
	 * Reached only from the back-confirmation dialog; it sends the same decline request and takes
	 * the same path as disagreeOrder.
	 */
	private void cancelOrder(){
		if(countTimer!=null){
			countTimer.cancel();
			countTimer = null;
		}

		runOnUiThread(new Runnable(){
			public void run() {
				startProgress();

				CommManager.disagreeOrder(
						Global.loadUserID(getApplicationContext()),
						nOrderId, disagree_handler);
				
				returnToPairingActivity();
			}
		});
	}
	
	private void startCounting(){
		if(countTimer!=null)
			countTimer.cancel();
		countTimer = new Timer();
		// countTask is a single field instance, and the first tick runs with no delay.
		countTimer.schedule(countTask, 0, 1000);
	}
	
	/**
	 * Runs once a second on the Timer thread. With WAIT_LIMIT 31, ticks 1 to 31 show 30 down to 0,
	 * and the 32nd tick, about 31 seconds in, stops the timer and declines the order.
	 */
	TimerTask countTask = new TimerTask(){
		@Override
		public void run() {
			if(wait_time>0){
				wait_time--;
				runOnUiThread(new Runnable(){
					public void run(){
						txtCount.setText("" + wait_time);
					}
				});
			}else if(wait_time<=0){
				countTimer.cancel();
				countTimer = null;
				disagreeOrder();
				finish();
			}
		}
	};
	
	private void updateUI(){
		/////////////////photo///////////////////
		SmartImageView photoView = (SmartImageView)findViewById(R.id.photo_view);
		photoView.setImageUrl(mOppoInfo.photo);
		
		/////////////////oppo info//////////////////
		String szOppoInfo = mOppoInfo.name;
		szOppoInfo += "   ";
		szOppoInfo += ((mOppoInfo.gender == ConstData.GENDER_MALE) ? getResources().getString(R.string.nan) : getResources().getString(R.string.nv));
		TextView txtOppoInfo = (TextView)findViewById(R.id.oppo_info);
		txtOppoInfo.setText(szOppoInfo);
		
		/////////////////car info//////////////////
		TextView txtCarNo = (TextView)findViewById(R.id.txt_carno);
		txtCarNo.setText(mOppoInfo.carno);
		
		TextView txtDist = (TextView)findViewById(R.id.txt_dist);
		// Truncates the distance to one decimal rather than rounding: 12.37 becomes 123.7, then
		// 123, then 12.3.
		txtDist.setText((int)(mOppoInfo.dist * 10) / 10d + getResources().getString(R.string.gongli));
	}
	
	/**
	 * Returns the same order so matching can continue. The total distance is sent under the key
	 * "dist", and FLAG_ACTIVITY_CLEAR_TOP reuses an existing PairingActivity in the task and
	 * clears the activities above it.
	 */
	private void returnToPairingActivity(){
		Intent intent = new Intent(this, PairingActivity.class);
		intent.putExtra("orderid", nOrderId);
		intent.putExtra("pass_count", 1);
		intent.putExtra("dist", distance);
		intent.putExtra("price", price);
		intent.putExtra("startlat", startlat);
		intent.putExtra("startlng", startlng);
		intent.putExtra("endlat", endlat);
		intent.putExtra("endlng", endlng);
		intent.putExtra("startaddr", szStartAddr);
		intent.putExtra("startcity", szStartCity);
		intent.putExtra("endaddr", szEndAddr);
		intent.putExtra("endcity", szEndCity);
		intent.addFlags
			(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	private void onClickBack(){
		CommonAlertDialog dialog = new CommonAlertDialog.Builder(this)
		.type(CommonAlertDialog.DIALOGTYPE_CONFIRM)
		.message("确定要取消该订单吗?")
		.positiveListener(new View.OnClickListener(){
			public void onClick(View v){
				cancelOrder();
			}
		}).build();
		dialog.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
          
        // Back is consumed and routed to the cancel dialog, so it never simply closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {  
        	this.onClickBack();
        	return true;
        }
          
        return super.onKeyDown(keyCode, event);  
    }
}
