/*
 * Takes the start and end addresses and their coordinates from the launching intent, shows the
 * addresses, and lets the user enter the seat count and price. onClickPublish checks both, stores
 * them in nSeats and fPrice, and sends them with the stored user id and city to
 * CommManager.publishOrder. publish_handler passes the returned order id and distance to
 * gotoPairing, which combines them with the fields stored here. So nSeats and fPrice must still
 * hold the values that were sent when the reply arrives.
 */
package com.cyrelio.hzpinche;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrelio.DataClasses.ConstData;
import com.cyrelio.HttpConn.AsyncHttpResponseHandler;
import com.cyrelio.Misc.CommManager;
import com.cyrelio.Misc.Global;
import com.cyrelio.Utils.ResolutionSet;

import org.json.JSONObject;

/**
 * Publishes an order from the start to the end the caller passes, with the seat count and price
 * typed here, then waits for a driver on the pairing screen.
 */
public class PublishActivity extends SuperActivity {
	private TextView txtStartAddr = null;
	private TextView txtEndAddr = null;
	private EditText txtCount = null;
	private EditText txtPrice = null;
	private Button btnPublish = null;
	
	/**
	 * Filled from the intent in initControl; an address missing from the intent stays null.
	 */
	private String szStartAddr;
	private String szEndAddr;
	/**
	 * A coordinate missing from the intent defaults to 0.
	 */
	private double startlat = 0;
	private double startlng = 0;
	private double endlat = 0;
	private double endlng = 0;
	/**
	 * Set by onClickPublish just before sending and read again by gotoPairing, so they always
	 * describe the last order sent.
	 */
	private int nSeats = 0;
	private double fPrice = 0;
	
	/**
	 * A published order opens the pairing screen with the order id and distance the server
	 * returns; this screen then closes.
	 */
	private AsyncHttpResponseHandler publish_handler = new AsyncHttpResponseHandler() {
		public void onSuccess(String content) {
			super.onSuccess(content);
			stopProgress();
			
			// A reply that is not JSON, or that lacks retdata, orderid or dist, ends in the catch
			// with only a stack trace, and the form stays open.
			try {
				JSONObject result = new JSONObject(content);
				int nRetCode = result.getInt("retcode");
				String szRetMsg = result.getString("retmsg");
				if(nRetCode == ConstData.ERR_CODE_NONE) {
					JSONObject retdata = result.getJSONObject("retdata");
					gotoPairing(retdata.getLong("orderid"), retdata.getDouble("dist"));
				}
				else {
					Global.showAdvancedToast(PublishActivity.this, szRetMsg, Gravity.CENTER);
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		
		// A failed request leaves the entered seats and price in place so the order can be sent
		// again.
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			stopProgress();
			
			Global.showAdvancedToast(PublishActivity.this, getResources().getString(R.string.STR_CONN_ERROR), Gravity.CENTER);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_publish);
		
		initControl();
		initResolution();
	}
	
	private void initControl()
	{
		ImageButton btnBack = (ImageButton)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// The intent extras are read here, before the views are filled, so the address text views
		// can show them right away.
		szStartAddr = getIntent().getStringExtra("startaddr");
		szEndAddr = getIntent().getStringExtra("endaddr");
		startlat = getIntent().getDoubleExtra("startlat", 0);
		startlng = getIntent().getDoubleExtra("startlng", 0);
		endlat = getIntent().getDoubleExtra("endlat", 0);
		endlng = getIntent().getDoubleExtra("endlng", 0);
		
		txtStartAddr = (TextView)findViewById(R.id.txt_startaddr);
		txtEndAddr = (TextView)findViewById(R.id.txt_endaddr);
		txtStartAddr.setText(szStartAddr);
		txtEndAddr.setText(szEndAddr);
		
		txtCount = (EditText)findViewById(R.id.txtCount);
		txtPrice = (EditText)findViewById(R.id.txtPrice);
		
		btnPublish = (Button)findViewById(R.id.btn_publish);
		btnPublish.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onClickPublish();
			}
		});
	}
	
	private void initResolution()
	{
		final RelativeLayout parent_layout = (RelativeLayout)findViewById(R.id.parent_layout);
		parent_layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Point ptTemp = getScreenSize();
				
				boolean bNeedUpdate = false;
				// 0 by 0 means no size has been stored yet, and that case always rescales. For
				// example, 0x0 then 1080x1920 rescales, and a repeated 1080x1920 is skipped.
				if(mScrSize.x == 0 && mScrSize.y == 0){
					mScrSize = ptTemp;
					bNeedUpdate = true;
				} else if(mScrSize.x != ptTemp.x || mScrSize.y != ptTemp.y) {
					mScrSize = ptTemp;
					bNeedUpdate = true;
				}
				
				if(bNeedUpdate) {
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							ResolutionSet.instance.iterateChild(findViewById(R.id.parent_layout), mScrSize.x, mScrSize.y);
						}
					});
				}
			}
		});
	}
	
	private void onClickPublish()
	{
		String szSeats = txtCount.getText().toString();
		String szPrice = txtPrice.getText().toString();
		
		// Checks run in order and stop at the first failure.
		if(szSeats.equals("")) {
			Global.showAdvancedToast(PublishActivity.this, getResources().getString(R.string.STR_INSERT_SEATCNT), Gravity.CENTER);
			txtCount.requestFocus();
			return;
		}
		else if(szPrice.equals("")) {
			Global.showAdvancedToast(PublishActivity.this, getResources().getString(R.string.STR_INSERT_PRICE), Gravity.CENTER);
			txtPrice.requestFocus();
			return;
		}
		
		try {
			// "3" parses to 3 and passes. "0" and "-2" parse but are refused below. Text such as
			// "2.5", or a number beyond the int range, throws and falls back to 0, which is also
			// refused.
			nSeats = Integer.parseInt(szSeats);
		}
		catch(NumberFormatException ex) {
			nSeats = 0;
		}
		if(nSeats <= 0) {
			Global.showAdvancedToast(PublishActivity.this, getResources().getString(R.string.STR_SEATS_FORMATERROR), Gravity.CENTER);
			txtCount.requestFocus();
			txtCount.selectAll();
			return;
		}
		
		try {
			// "12.5" gives 12.5 and "0" is accepted. Text that does not parse falls back to -1 so
			// the check below refuses it.
			fPrice = Double.parseDouble(szPrice);
		}
		catch(NumberFormatException ex) {
			fPrice = -1;
		}
		// Also refuses NaN, which compares false.
		if(!(fPrice >= 0)) {
			Global.showAdvancedToast(PublishActivity.this, getResources().getString(R.string.STR_PRICE_FORMATERROR), Gravity.CENTER);
			txtPrice.requestFocus();
			txtPrice.selectAll();
			return;
		}
		
		// Progress starts only after every check passes; publish_handler stops it on each reply.
		startProgress();
		CommManager.publishOrder(Global.loadUserID(getApplicationContext()), Global.loadCityName(getApplicationContext()),
				szStartAddr, startlat, startlng, szEndAddr, endlat, endlng, nSeats, fPrice, publish_handler);
	}
	
	private void gotoPairing(long nOrderId, double dist)
	{
		// Both startcity and endcity get this one stored city, the same city sent to publishOrder.
		String szCity = Global.loadCityName(getApplicationContext());
		
		Intent intent = new Intent(PublishActivity.this, PairingActivity.class);
		intent.putExtra("orderid", nOrderId);
		// pass_count and price come from the fields set in onClickPublish, not from the server's
		// reply.
		intent.putExtra("pass_count", nSeats);
		intent.putExtra("dist", dist);
		intent.putExtra("price", fPrice);
		intent.putExtra("startlat", startlat);
		intent.putExtra("startlng", startlng);
		intent.putExtra("endlat", endlat);
		intent.putExtra("endlng", endlng);
		intent.putExtra("startaddr", szStartAddr);
		intent.putExtra("endaddr", szEndAddr);
		intent.putExtra("startcity", szCity);
		intent.putExtra("endcity", szCity);
		intent.putExtra(Global.ANIM_DIRECTION(), Global.ANIM_COVER_FROM_RIGHT());
		startActivity(intent);
		// Finishing here means back from the pairing screen skips the publish form.
		finish();
	}
}
