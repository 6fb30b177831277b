/*
 * Shows a driver an urgent ride request and lets them accept or decline it within a countdown. On
 * create it reads the trip and passenger details from the launching intent, draws the start and
 * end markers and a driving route on the Baidu map, starts a 31-second decision timer and plays
 * the passenger's voice note. Accepting sends the answer to the server, then swaps the decision
 * timer for a second 31-second timer that polls for the passenger's reply. A passenger
 * confirmation leads to the pair-success screen. Declining, timing out or a passenger rejection
 * leads back to pairing or the main menu.
 */
package com.cyrelio.hzpinche;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.cyrelio.DataClasses.STAcceptableEmer;
import com.cyrelio.HttpConn.AsyncHttpResponseHandler;
import com.cyrelio.Misc.CommManager;
import com.cyrelio.Misc.Global;
import com.cyrelio.Utils.MediaPlayer.MediaManageListener;
import com.cyrelio.Utils.MediaPlayer.MediaManager;
import com.cyrelio.Utils.ResolutionSet;
import com.cyrelio.Utils.image.SmartImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class AcceptEmerOrderActivity extends SuperActivity {

	private MapView mapView = null;
	private BaiduMap baiduMap = null;
	private RoutePlanSearch routePlanSearch = null;
	
	TextView txtCount = null;
	private Button btnPlay = null;
	TextView confirm = null;
	Button btnCancel = null;
	
	/**
	 * Passenger details decoded from the "oppoinfo" JSON extra; its uid becomes nOrderId and its
	 * passenger fields feed updateUI and the pair-success screen.
	 */
	STAcceptableEmer emerOrderInfo = null;
	
	private double startlat = 0;
	private double startlng = 0;
	private double endlat = 0;
	private double endlng = 0;
	private double price = 0;
	private double distance = 0;
	private String startaddr = "";
	private String endaddr = "";
	/**
	 * Holds the voice-note URL. It is only downloaded when voicelength is non-zero.
	 */
	private String voicedata = "";
	private int voicelength = 0;

	/**
	 * Filled once by the download thread; while it stays null, every press of the play button
	 * starts a new download.
	 */
	private byte[] media_data = null;
	MediaManager mediaMgr = null;
	MediaManageListener mediaListener = null;
	/**
	 * The downloaded voice note is written here and read back by playMedia, so playback needs
	 * external storage to be writable.
	 */
	private final String tempFilePath = Environment.getExternalStorageDirectory() + "/hzpinche_temp.mp3";
	
	private Overlay startOverlay = null;
	private Overlay endOverlay = null;
	private DrivingRouteOverlay routeOverlay = null;
	
	Timer countTimer = null;
	/**
	 * Seconds given for each phase, shared by the decision countdown and the agreement polling;
	 * wait_time is reset to it when polling starts.
	 */
	private final int WAIT_TIME_LIMIT = 31; //等待31秒
	int wait_time = WAIT_TIME_LIMIT;
	
	/**
	 * Order id sent with the accept, decline and agreement-poll requests, and passed to the
	 * pair-success screen.
	 */
	long nOrderId = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Baidu SDK has to be initialized before the layout that holds the MapView is
        // inflated, so this runs before setContentView.
        initBaidu();
        setContentView(R.layout.act_accept_emerorder);
        // A malformed "oppoinfo" extra throws before updateUI, the route search, the countdown and
        // the voice playback, so the screen then shows no passenger data and has no timer running.
        try {
			initControl();
		} catch (JSONException e) {
			e.printStackTrace();
		}
        initResolution();
        
    }
	
	@Override 
	protected void onResume() { 
		super.onResume();
		// The MapView's lifecycle calls follow the activity's own, as the Baidu map requires.
		mapView.onResume();
	} 
	
	@Override
	protected void onPause() { 
	    super.onPause();
	    mapView.onPause();
	} 
	
	@Override
	protected void onDestroy() { 
	    super.onDestroy();
	    mapView.onDestroy();
	    routePlanSearch.destroy();
	    // However the screen goes (e.g. recreated on rotation), its countdown or polling stops,
	    // and so does a voice remark still playing.
	    if(countTimer != null) countTimer.cancel();
	    if(mediaMgr != null) mediaMgr.stopPlaying();
	}

	private void initBaidu() {
		SDKInitializer.initialize(getApplicationContext());
    }
	
	private void initControl() throws JSONException {
		btnPlay = (Button) this.findViewById(R.id.btn_play);
		btnPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				playVoiceRemark();
			}
		});
    	confirm = (TextView) this.findViewById(R.id.btnConfirm);
    	confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				acceptorder();
			}
		});
    	
    	btnCancel = (Button) this.findViewById(R.id.btnCancel);
    	btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				disagreeOrder();
			}
		});
    	
    	ImageButton btnBack = (ImageButton) this.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickBack();
			}
		});
		
		txtCount = (TextView) this.findViewById(R.id.txtCount);
    	
    	mapView = (MapView) this.findViewById(R.id.viewMap);
    	mapView.showScaleControl(false);
    	mapView.showZoomControls(false);
    	baiduMap = mapView.getMap();
		baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(16));
		
		// Missing numeric extras default to 0, which would place a marker at latitude 0, longitude
		// 0.
		startlat = getIntent().getDoubleExtra("startlat", 0);
		startlng = getIntent().getDoubleExtra("startlng", 0);
		endlat = getIntent().getDoubleExtra("endlat", 0);
		endlng = getIntent().getDoubleExtra("endlng", 0);
		price = getIntent().getDoubleExtra("price", 0);
		distance = getIntent().getDoubleExtra("distance", 0);
		
		startaddr = getIntent().getStringExtra("startaddr");
		endaddr = getIntent().getStringExtra("endaddr");
		
		voicedata = getIntent().getStringExtra("voicedata");
		voicelength = getIntent().getIntExtra("voicelength", 0);
		// A zero length means the request carries no voice note, so the play button is hidden and
		// playVoiceRemark returns at once.
		if(voicelength == 0) {
			btnPlay.setVisibility(View.GONE);
		}
		
		routePlanSearch = RoutePlanSearch.newInstance();
		// Only driving results are handled. The walking and transit callbacks are empty because
		// refreshOverlays only issues driving searches.
		routePlanSearch.setOnGetRoutePlanResultListener(new OnGetRoutePlanResultListener() {
			@Override public void onGetWalkingRouteResult(WalkingRouteResult walkingRouteResult) {}
			@Override public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {}
			@Override
			public void onGetDrivingRouteResult(DrivingRouteResult drivingRouteResult) {
				// The previous route is cleared before checking the result, so a search that finds
				// no route leaves only the two plain markers on the map.
				if(routeOverlay != null) {
					routeOverlay.removeFromMap();
				}
				if (drivingRouteResult.getRouteLines() == null || drivingRouteResult.getRouteLines().size() == 0) {
					return;
				}
				
				// Once a route is found the plain markers are removed, and the route overlay drawn
				// from the first route line takes their place.
				if(startOverlay != null) startOverlay.remove();
				if(endOverlay != null) endOverlay.remove();
				
				routeOverlay = new DrivingRouteOverlay(baiduMap);
				routeOverlay.setData(drivingRouteResult.getRouteLines().get(0));
				routeOverlay.addToMap();
				routeOverlay.zoomToSpan();
			}
		});
        
		String strOppo = getIntent().getStringExtra("oppoinfo");
		JSONObject jsonObj = new JSONObject(strOppo);
		emerOrderInfo = STAcceptableEmer.decodeFromJSON(jsonObj);
		nOrderId = emerOrderInfo.uid;
		updateUI();
        
        refreshOverlays(startlat, startlng, endlat, endlng);
        
        startCounting();
        
        playVoiceRemark();
	}
	
	/**
	 * Rescales every child of the root layout to the screen size the first time layout completes,
	 * and again each time the measured screen size changes.
	 */
	private void initResolution() {
		RelativeLayout parent_layout = (RelativeLayout)findViewById(R.id.parent_layout);
        ViewTreeObserver vto = parent_layout.getViewTreeObserver(); 
        vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() { 
                public void onGlobalLayout() { 
                	Point ptTemp = getScreenSize();
                	boolean bNeedUpdate = false;
                	
                	// The inherited mScrSize reads (0,0) until the first layout pass, and that
                	// case always triggers a rescale.
                	if(mScrSize.x == 0 && mScrSize.y == 0) {
                		mScrSize = ptTemp;
                		bNeedUpdate = true;
                	}
                	else {
	                	if(mScrSize.x != ptTemp.x || mScrSize.y != ptTemp.y) {
	        				mScrSize = ptTemp;
	        				bNeedUpdate = true;
	                	}
                	}
                	
                	if(bNeedUpdate) {
                		runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ResolutionSet.instance.iterateChild(findViewById(R.id.parent_layout), mScrSize.x, mScrSize.y); 
							}
						});
                	}
                }
          });
	}
	
	/**
	 * Markers and the framing zoom are applied at once, while the asynchronous route search later
	 * replaces the markers through the listener set in initControl.
	 */
	private void refreshOverlays(double startlat, double startlng, double endlat, double endlng) {
		zoomForRegion();
		
		routePlanSearch.drivingSearch(new DrivingRoutePlanOption()
		.from(PlanNode.withLocation(new LatLng(startlat, startlng)))
		.to(PlanNode.withLocation(new LatLng(endlat, endlng))));
	}

	/**
	 * Places start and end markers, then zooms the map to a box three times the trip's span in
	 * each direction, with the trip in the middle third.
	 */
	private void zoomForRegion() {
		if(startOverlay != null) startOverlay.remove();
		if(endOverlay != null) endOverlay.remove();
		
		OverlayOptions start_item = new MarkerOptions().position(new LatLng(startlat, startlng)).icon(BitmapDescriptorFactory.fromResource(R.drawable.bk_startpos));
        startOverlay = baiduMap.addOverlay(start_item);
		
		OverlayOptions end_item = new MarkerOptions().position(new LatLng(endlat, endlng)).icon(BitmapDescriptorFactory.fromResource(R.drawable.bk_endpos));
        endOverlay = baiduMap.addOverlay(end_item);
		
		double minLat = startlat;
		double maxLat = startlat;
		double minLng = startlng;
		double maxLng = startlng;
		
		if(minLat > endlat) minLat = endlat;
		if(maxLat < endlat) maxLat = endlat;
		if(minLng > endlng) minLng = endlng;
		if(maxLng < endlng) maxLng = endlng;
		
		// Each corner is pushed out by the full span. For example, start latitude 30.0 and end
		// latitude 30.2 give a span of 0.2 and bounds from 29.8 to 30.4. If start and end are the
		// same, the box shrinks to a single point.
		LatLngBounds bounds = new LatLngBounds.Builder()
			.include(new LatLng(maxLat + (maxLat - minLat), maxLng + (maxLng - minLng)))
			.include(new LatLng(minLat - (maxLat - minLat), minLng - (maxLng - minLng)))
			.build();
		
		MapStatusUpdate update = MapStatusUpdateFactory.newLatLngBounds(bounds);
		baiduMap.setMapStatus(update);  
	}
	
	/**
	 * The decision countdown is cancelled first so it cannot auto-decline while the accept request
	 * is in flight. Flag 1 is passed as the accept value.
	 */
	private void acceptorder() {
		
		if(countTimer != null) {
    		countTimer.cancel();
    		countTimer = null;
    	}
		
		startProgress();
		
		CommManager.acceptOrder(Global.loadUserID(getApplicationContext()), nOrderId, 1, accept_handler);
		
	}
	
	/**
	 * Reached from the decline button, the back dialog and the countdown's timer thread, so the
	 * work is posted to the UI thread. The screen navigates away right after sending, without
	 * waiting for disagree_handler.
	 */
	private void disagreeOrder() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startProgress();
        		CommManager.disagreeOrder(Global.loadUserID(getApplicationContext()), nOrderId, disagree_handler);
        		returnToPairingActivity();
			}
		});
	}
	
    /**
     * Schedules countTask with no delay, so the first tick fires at once and shows 30.
     */
    private void startCounting() {
    	if(countTimer != null) countTimer.cancel();
    	
    	countTimer = new Timer();
    	countTimer.schedule(countTask, 0, 1000);
    }
    
    private void updateUI() {
    	SmartImageView photoView = (SmartImageView)findViewById(R.id.photo_view);
		photoView.setImageUrl(emerOrderInfo.pass_photo);
		
		TextView txtOppoInfo = (TextView)findViewById(R.id.oppo_info);
		txtOppoInfo.setText(emerOrderInfo.pass_name + "   " + emerOrderInfo.pass_age + getResources().getString(R.string.sui));
		
		TextView txtGender = (TextView)findViewById(R.id.txt_carno);
		txtGender.setText(emerOrderInfo.pass_gender == ConstData.GENDER_MALE ? getResources().getString(R.string.nan) : getResources().getString(R.string.nv));
		
		TextView txtDist = (TextView)findViewById(R.id.txt_dist);
		txtDist.setText(emerOrderInfo.dist);
    }
    
    /**
     * Hides the decision and play buttons, resets wait_time to 31 and replaces the decision
     * countdown with wait_agreement_task, which runs on a new Timer.
     */
    private void startWaitingAgreement() {
    	confirm.setVisibility(View.GONE);
    	btnCancel.setVisibility(View.GONE);
    	btnPlay.setVisibility(View.GONE);
    	
    	wait_time = WAIT_TIME_LIMIT;
    	if(countTimer != null) countTimer.cancel();
    	if(countTask != null) countTask.cancel();
    	
    	countTimer = new Timer();
    	countTimer.schedule(wait_agreement_task, 0, 1000);
    }

    /**
     * Runs on the Timer thread. Ticks 0 to 30 bring wait_time from 31 down to 0 and show 30 down
     * to 0. The tick after that sees 0 and declines the order.
     */
    TimerTask countTask = new TimerTask() {
		@Override
		public void run() {
			// wait_time is changed here on the Timer thread, while the UI runnable reads it later
			// on the main thread.
			if(wait_time > 0) {
				wait_time--;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						txtCount.setText("" + wait_time);
					}
				});
			}
			else if(wait_time <= 0) {
				countTimer.cancel();
				countTimer = null;
				
				disagreeOrder();
			}
		}
    };
    
    /**
     * Same ticking as countTask, but it polls the server instead of declining. When time runs out
     * it returns to pairing, which cancels this task.
     */
    TimerTask wait_agreement_task = new TimerTask() {
		@Override
		public void run() {
			if(wait_time > 0) {
				wait_time--;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						txtCount.setText("" + wait_time);
					}
				});
				
				// poll the passenger's answer every 5 seconds
				if(wait_time % 5 == 0) {
					CommManager.checkOrderAgree(Global.loadUserID(getApplicationContext()), nOrderId, agree_handler);
				}
			}
			else if(wait_time <= 0) {
				AcceptEmerOrderActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						returnToPairingActivity();
					}
				});
			}
		}
	};
	
	/**
	 * Stops every timer and task so no tick fires after leaving. If the RT pair flag is off, it
	 * reopens pairing with this trip's route, price and city, an order id of 0 and a pass_count of
	 * -1. If the flag is on, it opens the main menu instead.
	 */
	private void returnToPairingActivity() {
		if(countTimer != null) countTimer.cancel();
    	if(countTask != null) countTask.cancel();
    	if(wait_agreement_task != null) wait_agreement_task.cancel();
		
		Intent intent;
		if (!Global.loadRTPairFlag(getApplicationContext())) {
			intent = new Intent(this, PairingActivity.class);
			intent.putExtra("orderid", 0);
			intent.putExtra("pass_count", -1);
			intent.putExtra("dist", distance);
			intent.putExtra("price", price);
			intent.putExtra("startlat", startlat);
			intent.putExtra("startlng", startlng);
			intent.putExtra("endlat", endlat);
			intent.putExtra("endlng", endlng);
			intent.putExtra("startaddr", startaddr);
			intent.putExtra("startcity", Global.loadCityName(this.getApplicationContext()));
			intent.putExtra("endaddr", endaddr);
			intent.putExtra("endcity", Global.loadCityName(this.getApplicationContext()));
		}
		else {
			intent = new Intent(this, MainMenuActivity.class);
		}
		// CLEAR_TOP brings the target back to the top of the task stack when it is already there,
		// rather than stacking a new copy above this screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	/**
	 * Asks for confirmation before declining, and the positive button runs disagreeOrder.
	 * Dismissing the dialog leaves the countdown running.
	 */
	private void onClickBack() {
		
		CommonAlertDialog dialog = (new CommonAlertDialog.Builder(this)).
				type(CommonAlertDialog.DIALOGTYPE_CONFIRM).
				message("确定要拒绝该订单吗?").
				positiveListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						disagreeOrder();
					}
				}).build();
		
		dialog.show();
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// The hardware back key goes through the same confirmation as the on-screen back button.
		// Returning true consumes the key, so the activity never finishes on back by itself.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			onClickBack();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Handles the accept request's response. A top-level retcode equal to ERR_CODE_NONE starts
	 * polling for the passenger's answer. Any other code shows retmsg and leaves the buttons in
	 * place with no countdown running.
	 */
	private AsyncHttpResponseHandler accept_handler = new AsyncHttpResponseHandler()
	{
		public void onSuccess(String content) 
		{
			super.onSuccess(content);
			stopProgress();
			
			try {
				JSONObject result = new JSONObject(content);
				int nRetcode = result.getInt("retcode");
				String szRetmsg = result.getString("retmsg");
				if(nRetcode == ConstData.ERR_CODE_NONE) {
					startWaitingAgreement();
				}
				else {
					Global.showAdvancedToast(AcceptEmerOrderActivity.this, szRetmsg, Gravity.CENTER);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
		}
		
		public void onFailure(Throwable error, String content) 
		{
			super.onFailure(error, content);
			stopProgress();
			
			Global.showAdvancedToast(AcceptEmerOrderActivity.this, content, Gravity.CENTER);
		}
	};
	
	/**
	 * Unlike the accept response, this one reads retcode and retmsg from a nested "result" object.
	 * By the time it arrives the screen has already navigated away, so only a non-success message
	 * is shown.
	 */
	private AsyncHttpResponseHandler disagree_handler = new AsyncHttpResponseHandler()
	{
		public void onSuccess(String content) 
		{
			super.onSuccess(content);
			stopProgress();
			
			try {
				JSONObject result = new JSONObject(content);
				result = result.getJSONObject("result");
				int nRetcode = result.getInt("retcode");
				String szRetmsg = result.getString("retmsg");
				if(nRetcode != ConstData.ERR_CODE_NONE) {
					Global.showAdvancedToast(AcceptEmerOrderActivity.this, szRetmsg, Gravity.CENTER);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
		}
		
		public void onFailure(Throwable error, String content) 
		{
			super.onFailure(error, content);
			stopProgress();
			
			Global.showAdvancedToast(AcceptEmerOrderActivity.this, content, Gravity.CENTER);
		}
	};
	
	/**
	 * Stops all timers, then opens the pair-success screen as the driver, passing the order,
	 * addresses, city and passenger uid and phone. This activity is finished, so back does not
	 * return here.
	 */
	private void moveToPairSuccessActivity() {
		if(countTimer != null) countTimer.cancel();
    	if(countTask != null) countTask.cancel();
    	if(wait_agreement_task != null) wait_agreement_task.cancel();
		
		Intent intent = new Intent(this, PairSuccessActivity.class);
		intent.putExtra(Global.ANIM_DIRECTION(), Global.ANIM_COVER_FROM_RIGHT());
		
		intent.putExtra("orderid", nOrderId);
		intent.putExtra("startaddr", startaddr);
		intent.putExtra("endaddr", endaddr);
		intent.putExtra("startcity", Global.loadCityName(this.getApplicationContext()));
		intent.putExtra("endcity", Global.loadCityName(this.getApplicationContext()));
		intent.putExtra("oppoid", emerOrderInfo.pass_uid);
		intent.putExtra("oppophone", emerOrderInfo.pass_phone);
		intent.putExtra("state", PairSuccessActivity.DRIVER_STATE);
		
		// Before finishing, this screen's own intent is marked with the cover-from-left direction,
		// while the new screen gets cover-from-right.
		getIntent().putExtra(Global.ANIM_DIRECTION(), Global.ANIM_COVER_FROM_LEFT());
		startActivity(intent);
		finish();
	}
	
	/**
	 * The first call downloads the note on a background thread, keeps it in media_data, writes it
	 * to tempFilePath and then plays it on the UI thread. Later calls skip the download and play
	 * the saved file.
	 */
	private void playVoiceRemark()
	{
		if(voicelength == 0)
			return;
		
		if(media_data == null) {
			startProgress();
			Thread thrDownload = new Thread(new Runnable() {
				@Override
				public void run() {
					try
					{
						String szUrl = voicedata;
						
						File destFile = new File(tempFilePath);
						// This only registers the file for deletion when the process exits; the
						// file is still written and reread while the screen is open.
						destFile.deleteOnExit();

						URL url = new URL(szUrl);
						URLConnection conn = url.openConnection();
						InputStream is = conn.getInputStream();
						BufferedInputStream bis = new BufferedInputStream(is);
				        ByteArrayBuffer baf = new ByteArrayBuffer(5000);
				        int current = 0;
				        try {
				        	// Reads one byte at a time into a buffer that starts at 5000 bytes and
				        	// grows as needed, until the stream ends.
				        	while ((current = bis.read()) != -1) {
				        		baf.append((byte) current);
				        	}
				        } finally {
				        	bis.close();
				        }
				        
				        media_data = baf.toByteArray();

						FileOutputStream fos = new FileOutputStream(destFile);
						try {
							fos.write(media_data);
						} finally {
							fos.close();
						}
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								stopProgress();
								playMedia();
							}
						});
					}
					catch(final Exception ex)
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								stopProgress();
							}
						});
						ex.printStackTrace();
					}
				}
			});
			
			thrDownload.start();
		}
		else {
			playMedia();
		}
	}
	
	/**
	 * Reads the whole temp file back into a fresh array sized by its length, and plays it after
	 * any current playback is stopped. If the file is missing it returns silently.
	 */
	private void playMedia()
	{
		try
		{
			File file = new File(tempFilePath);
			if(!file.exists()) 
				return;
		
			byte[] mediadata = new byte[(int)file.length()];
			FileInputStream iStream = new FileInputStream(file);
			iStream.read(mediadata);
			iStream.close();
			
			resetMediaPlayer();
			
			mediaMgr.playMediaBuffer(mediadata);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Creates the MediaManager on first use, stops a note that is still playing so a replay starts
	 * over, and sets both channels to full volume.
	 */
	private void resetMediaPlayer()
	{
		if(mediaMgr == null) {
			mediaMgr = new MediaManager(this, mediaListener);
		}
		if(mediaMgr.isPlaying())
			mediaMgr.stopPlaying();
		
		mediaMgr.setVolume(1, 1);
	}
	
	/**
	 * Handles each poll result. Status 1 means the passenger confirmed, and status 2 means they
	 * rejected. Any other status changes nothing, and the next poll, five seconds later, asks
	 * again.
	 */
	private AsyncHttpResponseHandler agree_handler = new AsyncHttpResponseHandler() 
	{
		public void onSuccess(String content) 
		{
			super.onSuccess(content);
			
			try {
				JSONObject result = new JSONObject(content);
				int nRetCode = result.getInt("retcode");
				String szRetMsg = result.getString("retmsg");
				if(nRetCode == ConstData.ERR_CODE_NONE) {
					JSONObject info = result.getJSONObject("retdata");
					int nStatus = info.getInt("status");
					
					if(nStatus == 1) {
						moveToPairSuccessActivity();
					}
					else if(nStatus == 2) {
						Global.showAdvancedToast(AcceptEmerOrderActivity.this, getResources().getString(R.string.chengkejujuelenindejiedan), Gravity.CENTER);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								returnToPairingActivity();
							}
						});
					}
				}
				else {
					Global.showAdvancedToast(AcceptEmerOrderActivity.this, szRetMsg, Gravity.CENTER);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
		}
		
		// A failed poll is ignored with no toast, and the next scheduled poll simply tries again.
		public void onFailure(Throwable error, String content) 
		{
			super.onFailure(error, content);
		}
		
	};
}
