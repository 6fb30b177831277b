/*
 * Shows a pending order's passenger count, distance and price with a seconds countdown, while a
 * one-second timer polls the server about every five seconds. A passenger polls whether the order
 * was accepted; any other identity polls for an emergency order in the stored city. A positive
 * poll opens the confirm or accept screen and forwards the route data read from the launching
 * intent. Running out the countdown, or confirming the back dialog, cancels the order and closes
 * the screen. Every exit path calls stopCurTimer first, so no tick or poll outlives the screen's
 * decision.
 */
package com.cyrelio.hzpinche;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrelio.DataClasses.ConstData;
import com.cyrelio.HttpConn.AsyncHttpResponseHandler;
import com.cyrelio.Misc.CommManager;
import com.cyrelio.Misc.Global;
import com.cyrelio.Utils.ResolutionSet;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Both timer tasks and the three response handlers run against the same fields, so nCountDown and
 * the timer references are shared state.
 */
public class PairingActivity extends SuperActivity {
	private final static int STATUS_ACCEPT = 1;
	private final static int STATUS_NOT_ACCEPT = 2;

	private TextView lblCount = null;
	private TextView lblRealTime = null;
	private TextView lblDist = null;
	private TextView lblCost = null;
	private TextView lblPair = null;
	private RelativeLayout passCntLayout = null;

	private Timer checkOrderTimer = null;    
	private TimerTask checkAcceptanceTask = null;
	private TimerTask checkEmerOrderTask = null;
	/**
	 * Period of the polling timer in milliseconds, so each tick takes one second off nCountDown.
	 */
	private int timer_delay = 1000;
	/**
	 * Starts one above 180 because each tick decrements before drawing, so the first label shown
	 * reads 180 and the countdown lasts about three minutes.
	 */
	private int nCountDown = 181;
	/**
	 * Stays 0 when the intent carries no "orderid"; it is still sent as-is to the acceptance check
	 * and the cancel call.
	 */
	private long nOrderId = 0;

	private double dist;
	private double price;
	private double startlat = 0;
	private double startlng = 0;
	private double endlat = 0;
	private double endlng = 0;
	private String szStartAddr;
	private String szEndAddr;
	private String szStartCity;
	private String szEndCity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_pairing);
		initControl();
		initResolution();
	}

	private void initControl() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { onClickBack(); }
		});

		passCntLayout = (RelativeLayout) findViewById(R.id.rlLayout1);
		lblCount = (TextView) findViewById(R.id.lblCount);
		lblRealTime = (TextView) findViewById(R.id.lblRealTime);
		lblDist = (TextView) findViewById(R.id.lblDist);
		lblCost = (TextView) findViewById(R.id.lblCost);
		lblPair = (TextView) findViewById(R.id.lblHint3);
		// The driver sees one hint string; every other identity, passenger included, sees the
		// other.
		if(Global.loadIdentify(getApplicationContext()) == Global.IDENTIFY_DRIVER()){
			lblPair.setText(getResources().getString(R.string.chengke));
		}else{
			lblPair.setText(getResources().getString(R.string.chezhu));
		}

		nOrderId = getIntent().getLongExtra("orderid", 0);		
		int pass_count = getIntent().getIntExtra("pass_count", 0);
		// A negative count hides only the passenger-count row; the label is still filled below.
		if(pass_count < 0)
			passCntLayout.setVisibility(View.GONE);
		dist = getIntent().getDoubleExtra("dist", 0);
		price = getIntent().getDoubleExtra("price", 0);
		startlat = getIntent().getDoubleExtra("startlat", 0);
		startlng = getIntent().getDoubleExtra("startlng", 0);
		endlat = getIntent().getDoubleExtra("endlat", 0);
		endlng = getIntent().getDoubleExtra("endlng", 0);
		szStartAddr = getIntent().getStringExtra("startaddr");
		szEndAddr = getIntent().getStringExtra("endaddr");
		szStartCity = getIntent().getStringExtra("startcity");
		szEndCity = getIntent().getStringExtra("endcity");

		lblCount.setText(pass_count + getString(R.string.ren));
		lblDist.setText(dist + getString(R.string.gongli));
		lblCost.setText(price + getString(R.string.yuan));

		checkOrderTimer = new Timer();
		// Any identity other than passenger falls into the driver branch.
		if(Global.loadIdentify(getApplicationContext()) == Global.IDENTIFY_PASSENGER()){  // passenger
			checkAcceptanceTask = new TimerTask() {
				@Override
				public void run() {
					if(nCountDown <= 0){ // over than 3 minutes
						callCancelService();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Global.showAdvancedToast(PairingActivity.this, getString(R.string.STR_TIMEOUT), Gravity.CENTER);
								stopCurTimer();
								finish();
							}
						});
					}else{
						// Polls on multiples of 5 before the decrement: 180, 175, … 5, so 36
						// requests at most over the countdown.
						if(nCountDown % 5 == 0){
							callChkAcceptService();
						}
					}

					nCountDown--;
					// Clamps so the label never shows a negative value after the timeout tick.
					if(nCountDown < 0) nCountDown = 0;

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							lblRealTime.setText(nCountDown + getString(R.string.miao));
						}
					});
				}
			};
			// First tick comes one second after setup, then once per timer_delay.
			checkOrderTimer.schedule(checkAcceptanceTask, 1000, timer_delay);			
		}else{ // driver
			// call cmd to check the emergency order
			checkEmerOrderTask = new TimerTask() {
				@Override
				public void run() {
					if(nCountDown <= 0){ // over than 3 minutes
						callCancelService();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Global.showAdvancedToast(PairingActivity.this, getString(R.string.STR_TIMEOUT), Gravity.CENTER);
								stopCurTimer();
								finish();
							}
						});
					}else{
						if(nCountDown % 5 == 0){
							callChkEmerOrderService();
						}
					}

					// There is no clamp here, unlike the passenger task.
					nCountDown--;

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							lblRealTime.setText(nCountDown + getString(R.string.miao));
						}
					});
				}
			};
			checkOrderTimer.schedule(checkEmerOrderTask, 1000, timer_delay);
		}
	}

	private void initResolution(){
		// Initialize Resolution
		RelativeLayout parent_layout = (RelativeLayout) findViewById(R.id.parent_layout);
		parent_layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			@Override
			public void onGlobalLayout() { 
				Point ptTemp = getScreenSize();
				boolean bNeedUpdate = false;
				// mScrSize is inherited; an all-zero size means no layout has been measured yet,
				// so the first pass always rescales.
				if(mScrSize.x == 0 && mScrSize.y == 0){
					mScrSize = ptTemp; bNeedUpdate = true;
				}else if(mScrSize.x != ptTemp.x || mScrSize.y != ptTemp.y){
					mScrSize = ptTemp; bNeedUpdate = true;
				}
				// Global layout fires on every layout pass, and rescaling only on a real size
				// change keeps it from re-running on its own relayouts.
				if(!bNeedUpdate) return;

				// onGlobalLayout already runs on the UI thread, so this Runnable runs at once.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ResolutionSet.instance.iterateChild(findViewById(R.id.parent_layout), mScrSize.x, mScrSize.y);
					}
				});
			} 
		});   
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// However the screen goes (e.g. recreated on rotation), its polling stops with it.
		stopCurTimer();
	}

	/**
	 * Repeat calls are harmless: cancel on an already-cancelled Timer or TimerTask has no effect,
	 * and the null check skips the timer once it is cleared.
	 */
	private void stopCurTimer(){
		if(checkOrderTimer != null){
			// Cancelling the Timer stops future ticks; a tick already inside run() still finishes
			// its body.
			checkOrderTimer.cancel();
		}
		if(checkAcceptanceTask != null){
			checkAcceptanceTask.cancel();
		}
		if(checkEmerOrderTask != null){
			checkEmerOrderTask.cancel();
		}
		checkOrderTimer = null;
	}

	/**
	 * Stops polling first so a later tick cannot fire another acceptance check or the timeout
	 * cancel after the order has been matched.
	 */
	private void gotoConfirm(String info){
		stopCurTimer();
		Intent intent = new Intent(this, PairingConfirmActivity.class);
		intent.putExtra("orderid", nOrderId);
		intent.putExtra("oppoinfo", info);
		intent.putExtra("startlat", startlat);
		intent.putExtra("startlng", startlng);
		intent.putExtra("endlat", endlat);
		intent.putExtra("endlng", endlng);
		intent.putExtra("startaddr", szStartAddr);
		intent.putExtra("endaddr", szEndAddr);
		intent.putExtra("startcity", szStartCity);
		intent.putExtra("endcity", szEndCity);
		intent.putExtra("distance", dist);
		intent.putExtra("price", price);
		stopCurTimer();

		intent.putExtra(Global.ANIM_DIRECTION(), Global.ANIM_COVER_FROM_RIGHT());
		// The new screen gets the forward animation, and this screen's own intent gets the reverse
		// direction.
		getIntent().putExtra(Global.ANIM_DIRECTION(), Global.ANIM_COVER_FROM_LEFT());

		startActivity(intent);
	}

	private AsyncHttpResponseHandler acceptance_handler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess( String content ) {
			super.onSuccess(content);

			try{
				JSONObject jsonObj = new JSONObject(content);		
				int nRetcode = jsonObj.getInt("retcode");
				String retmsg = jsonObj.getString("retmsg");		
				if(nRetcode == ConstData.ERR_CODE_NONE){
					JSONObject retdata = jsonObj.getJSONObject("retdata");
					int status = retdata.getInt("status");
					// Any other status, such as not yet accepted, is ignored and polling continues
					// on the next fifth tick.
					if(status == STATUS_ACCEPT){
						// Order Accept
						String strOpp = retdata.getString("oppoinfo");
						gotoConfirm(strOpp);
					}
				}else{
					// A non-zero retcode raises a toast on every poll that returns it, while the
					// countdown keeps running.
					Global.showAdvancedToast(PairingActivity.this, retmsg, Gravity.CENTER);
				}
			}catch(Exception ex){ ex.printStackTrace(); }
		}
		
		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
		}
	};

	private AsyncHttpResponseHandler emerorder_handler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess( String content ) {
			super.onSuccess(content);

			try{
				JSONObject jsonObj = new JSONObject(content);				
				int nRetCode = jsonObj.getInt("retcode");
				String szRetMsg = jsonObj.getString("retmsg");
				if(nRetCode == ConstData.ERR_CODE_NONE){
					JSONObject retdata = jsonObj.getJSONObject("retdata");
					int npollstatus = retdata.getInt("status");
					// Only status 1 opens an order; the whole "orderinfo" string is handed on and
					// parsed again there for its voice fields.
					if(npollstatus == 1){
						// open the emergency order
						String strOrderInfo = retdata.getString("orderinfo");
						gotoAcceptEmerOrder(strOrderInfo);
					}
				}else{
					Global.showAdvancedToast(PairingActivity.this, szRetMsg, Gravity.CENTER);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
		}		
	};
	
	private AsyncHttpResponseHandler cancel_handler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess( String content ) {
			super.onSuccess(content);

			try{
				JSONObject jsonObj = new JSONObject(content);		
				int nRetcode = jsonObj.getInt("retcode");
				String retmsg = jsonObj.getString("retmsg");		
				// A successful cancel is silent; only a server-side error is shown to the user.
				if(nRetcode != ConstData.ERR_CODE_NONE){
					Global.showAdvancedToast(PairingActivity.this, retmsg, Gravity.CENTER);
				}
			}catch(Exception ex){ ex.printStackTrace(); }
		}
		
		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			// stopProgress is called on a network failure even though no code here starts a
			// progress indicator.
			stopProgress();
		}
	};

	private void callChkAcceptService(){
		CommManager.checkOrderAcceptance(Global.loadUserID(getApplicationContext()), nOrderId, acceptance_handler);
	}
	private void callChkEmerOrderService(){
		CommManager.getAcceptableEmerOrder(Global.loadUserID(getApplicationContext()),
				Global.loadCityName(getApplicationContext()), emerorder_handler);
	}
	/**
	 * Stops the timer before sending, so the timeout path cannot issue a second cancel on a later
	 * tick while this request is in flight.
	 */
	private void callCancelService(){
		stopCurTimer();
		CommManager.cancelOrder(Global.loadUserID(getApplicationContext()), nOrderId, cancel_handler);
	}
	
	private void gotoAcceptEmerOrder(String info){
		stopCurTimer();
		Intent intent = new Intent(this, AcceptEmerOrderActivity.class);
		intent.putExtra("oppoinfo", info);
		intent.putExtra("startlat", startlat);
		intent.putExtra("startlng", startlng);
		intent.putExtra("endlat", endlat);
		intent.putExtra("endlng", endlng);
		intent.putExtra("price", price);
		intent.putExtra("distance", dist);
		intent.putExtra("startaddr", szStartAddr);
		intent.putExtra("endaddr", szEndAddr);
		// Defaults keep the extras present, as an empty string and 0, when "orderinfo" lacks the
		// voice fields or is not valid JSON.
		String voicedata = "";
		int voicelength = 0;
		
		// A failure on "voicelength" leaves the "voicedata" already read in place.
		try{
			JSONObject orderinfo = new JSONObject(info);
			voicedata = orderinfo.getString("voicedata");
			voicelength = orderinfo.getInt("voicelength");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		intent.putExtra("voicedata", voicedata);
		intent.putExtra("voicelength", voicelength);
		stopCurTimer();

		intent.putExtra(Global.ANIM_DIRECTION(), Global.ANIM_COVER_FROM_RIGHT());
		getIntent().putExtra(Global.ANIM_DIRECTION(), Global.ANIM_COVER_FROM_LEFT());

		startActivity(intent);
	}

	private void onClickBack(){
		// The message asks the user to confirm cancelling the order; dismissing the dialog leaves
		// the countdown and polling running.
		CommonAlertDialog dialog = new CommonAlertDialog.Builder(this)
		.type(CommonAlertDialog.DIALOGTYPE_CONFIRM)
		.message("确定要取消该订单吗?")
		.positiveListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// callCancelService stops the timer again, so this call only makes sure no tick
				// runs before finish.
				stopCurTimer();
				callCancelService();
				finish();
			}
		})
		.build();
		dialog.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bProc = false;
		// The back key is consumed and routed through the confirm dialog, so the screen cannot
		// close without the cancel prompt.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			onClickBack();
			bProc = true;
		}

		// Keys other than back fall through to the default handling.
		if(bProc == false) bProc = super.onKeyDown(keyCode, event);
		return bProc;
	}
}
