/*
 * Manages three saved places for the user: home, work and one other common address, each stored on
 * the server as a daily route with a type code. On start, getRoutes loads them, and routes_handler
 * fills both the labels and the place_* records. A tap opens the address search screen, and
 * onActivityResult then adds or updates that slot on the server. addupdate_handler reloads the
 * list afterwards, so the screen shows what the server holds. A long press asks for confirmation
 * and deletes the slot's route through its own handler, which clears only that slot.
 */
package com.cyrelio.hzpinche;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrelio.DataClasses.ConstData;
import com.cyrelio.DataClasses.STCustomDist;
import com.cyrelio.HttpConn.AsyncHttpResponseHandler;
import com.cyrelio.Misc.CommManager;
import com.cyrelio.Misc.Global;
import com.cyrelio.Utils.ResolutionSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommAddrActivity extends SuperActivity {
	/**
	 * Request codes passed to the search screen. onActivityResult uses them to tell which slot the
	 * chosen place belongs to.
	 */
	private final int SELECT_HOME_ADDR = 1;
	private final int SELECT_WORK_ADDR = 2;
	private final int SELECT_COMM_ADDR = 3;
	
	private ImageButton btnBack = null;
	private TextView txtHomeAddr = null;
	private TextView txtWorkAddr = null;
	private TextView txtCommAddr = null;
	private ImageView btnHomeAddr = null;	// ImageView
	private ImageView btnWorkAddr = null;	// ImageView
	private ImageView btnCommAddr = null;	// ImageView
	
	/**
	 * The server record behind each slot, or null when none is stored. Its uid is what update and
	 * delete send. A non-null value is also what makes a new pick an update instead of an add.
	 */
	private STCustomDist place_home = null;
	private STCustomDist place_work = null;
	private STCustomDist place_comm = null;
	
	/**
	 * Handles deletion of the home route. On success it clears only the home slot and label,
	 * without reloading the list. A server error shows retmsg and leaves the slot as it was.
	 */
	private AsyncHttpResponseHandler delete_home_handler = new AsyncHttpResponseHandler() {
		public void onSuccess(String content) {
			super.onSuccess(content);
			stopProgress();
			try {
				JSONObject result = new JSONObject(content);
				int nRetCode = result.getInt("retcode");
				String szRetMsg = result.getString("retmsg");
				if(nRetCode == ConstData.ERR_CODE_NONE) {
					// success
					Global.showAdvancedToast(CommAddrActivity.this, getResources().getString(R.string.STR_SUCCESS), Gravity.CENTER);
					
					place_home = null;
					txtHomeAddr.setText("");
				}
				else {
					Global.showAdvancedToast(CommAddrActivity.this, szRetMsg, Gravity.CENTER);
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			stopProgress();
			
			Global.showAdvancedToast(CommAddrActivity.this, getResources().getString(R.string.STR_CONN_ERROR), Gravity.CENTER);
		}
	};
	
	private AsyncHttpResponseHandler delete_work_handler = new AsyncHttpResponseHandler() {
		public void onSuccess(String content) {
			super.onSuccess(content);
			stopProgress();
			
			try {
				JSONObject result = new JSONObject(content);
				int nRetCode = result.getInt("retcode");
				String szRetMsg = result.getString("retmsg");
				if(nRetCode == ConstData.ERR_CODE_NONE) {
					// success
					Global.showAdvancedToast(CommAddrActivity.this, getResources().getString(R.string.STR_SUCCESS), Gravity.CENTER);
					
					place_work = null;
					txtWorkAddr.setText("");
				} else {
					Global.showAdvancedToast(CommAddrActivity.this, szRetMsg, Gravity.CENTER);
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			stopProgress();
			
			Global.showAdvancedToast(CommAddrActivity.this, getResources().getString(R.string.STR_CONN_ERROR), Gravity.CENTER);
		}
	};
	
	private AsyncHttpResponseHandler delete_comm_handler = new AsyncHttpResponseHandler() {
		public void onSuccess(String content) {
			super.onSuccess(content);
			stopProgress();
			
			try {
				JSONObject result = new JSONObject(content);
				int nRetCode = result.getInt("retcode");
				String szRetMsg = result.getString("retmsg");
				if(nRetCode == ConstData.ERR_CODE_NONE) {
					// success
					Global.showAdvancedToast(CommAddrActivity.this, getResources().getString(R.string.STR_SUCCESS), Gravity.CENTER);
					
					place_comm = null;
					txtCommAddr.setText("");
				} else {
					Global.showAdvancedToast(CommAddrActivity.this, szRetMsg, Gravity.CENTER);
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			stopProgress();
			
			Global.showAdvancedToast(CommAddrActivity.this, getResources().getString(R.string.STR_CONN_ERROR), Gravity.CENTER);
		}
	};
	
	/**
	 * Handles the add and update replies. It does not read the retcode. Instead it reloads the
	 * whole list, so an add the server refused is not shown as saved. The progress indicator stays
	 * up through the reload and is hidden by routes_handler.
	 */
	private AsyncHttpResponseHandler addupdate_handler = new AsyncHttpResponseHandler() {
		public void onSuccess(String content) {
			super.onSuccess(content);
			// success!!!
			
			try{
				// If issuing the reload throws, routes_handler will never run, so the indicator is
				// hidden here instead.
				getRoutes();
			}
			catch(Exception ex) {
				ex.printStackTrace();
				stopProgress();
			}
		}
		
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			stopProgress();
		}
	};
	
	/**
	 * Rebuilds all three slots from the server's route list. The place_* fields were already
	 * nulled by getRoutes, so slots absent from retdata stay empty.
	 */
	private AsyncHttpResponseHandler routes_handler = new AsyncHttpResponseHandler() {
		public void onSuccess(String content) {
			super.onSuccess(content);
			stopProgress();
			try{
				JSONObject result = new JSONObject(content);
				int nRetCode = result.getInt("retcode");
				String szRetMsg = result.getString("retmsg");
				if(nRetCode == ConstData.ERR_CODE_NONE) {
					// A slot missing from the reply shows nothing, so a place the server refused
					// is not left on screen.
					txtHomeAddr.setText("");
					txtWorkAddr.setText("");
					txtCommAddr.setText("");
					JSONArray retdata = result.getJSONArray("retdata");
					int i, cnt = retdata.length();
					// If the list has two routes of the same type, the later one wins. For
					// example, with [type 1 "A", type 0 "B", type 1 "C"] home shows "C" and work
					// shows "B".
					for(i = 0; i < cnt; ++i) {
						JSONObject jsonObj = retdata.getJSONObject(i);
						STCustomDist dist = STCustomDist.decodeFromJSON(jsonObj);
						// Code 0 is work and code 1 is home. Any other value, including the 2 sent
						// for the common address, fills the common slot.
						if(dist.route_type == 0) {
							place_work = dist;
							txtWorkAddr.setText(dist.title);
						} else if(dist.route_type == 1) {
							place_home = dist;
							txtHomeAddr.setText(dist.title);
						} else {
							place_comm = dist;
							txtCommAddr.setText(dist.title);
						}
					}
				}
				else {
					Global.showAdvancedToast(CommAddrActivity.this, szRetMsg, Gravity.CENTER);
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			stopProgress();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_comm_addr);
		initControls();
		initResolution();
	}
	
	/**
	 * Wires the back button, taps (which pick a place) and long presses (which delete), then
	 * starts the first load.
	 */
	private void initControls() {
		btnBack = (ImageButton)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				finishWithAnimation();
			}
		});
		
		txtHomeAddr = (TextView)findViewById(R.id.txt_home_addr);
		txtWorkAddr = (TextView)findViewById(R.id.txt_workshop_addr);
		txtCommAddr = (TextView)findViewById(R.id.txt_comm_addr);
		
		btnHomeAddr = (ImageView)findViewById(R.id.btn_home);
		btnWorkAddr = (ImageView)findViewById(R.id.btn_workshop);
		btnCommAddr = (ImageView)findViewById(R.id.btn_comm_addr);
		btnHomeAddr.setOnClickListener(new OnClickListener(){
			public void onClick(View v)
			{
				onSelectAddr(SELECT_HOME_ADDR);
			}
		});
		btnWorkAddr.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				onSelectAddr(SELECT_WORK_ADDR);
			}
		});
		btnCommAddr.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				onSelectAddr(SELECT_COMM_ADDR);
			}
		});
		
		btnHomeAddr.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view)
			{
				// Deletion goes ahead only from the dialog's positive button. The long press is
				// consumed, so it does not also open the place search.
				CommonAlertDialog dialog = new CommonAlertDialog.Builder(CommAddrActivity.this)
				.message("确定要删除地址码？")
				.type(CommonAlertDialog.DIALOGTYPE_CONFIRM)
				.positiveListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						deleteHomeAddr();
					}
				}).build();
				
				dialog.show();
				return true;
			}
		});
		
		btnWorkAddr.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view)
			{
				CommonAlertDialog dialog = new CommonAlertDialog.Builder(CommAddrActivity.this)
				.message("确定要删除地址码？")
				.type(CommonAlertDialog.DIALOGTYPE_CONFIRM)
				.positiveListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						deleteWorkAddr();
					}
				}).build();
				
				dialog.show();
				return true;
			}
		});
		
		btnCommAddr.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view)
			{
				CommonAlertDialog dialog = new CommonAlertDialog.Builder(CommAddrActivity.this)
				.message("确定要删除地址码？")
				.type(CommonAlertDialog.DIALOGTYPE_CONFIRM)
				.positiveListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						deleteCommAddr();
					}
				}).build();
				
				dialog.show();
				return true;
			}
		});
		
		// Runs last, after the labels are bound, because routes_handler writes to them.
		getRoutes();
	}
	
	private void getRoutes()
	{
		// Cleared first, so a slot missing from the reply stays null and a later pick adds rather
		// than updates. Labels are cleared when the reply comes, then filled for the slots present
		// in it.
		place_home = null;
		place_comm = null;
		place_work = null;
		
		startProgress();
		CommManager.getDailyRoutes(Global.loadUserID(getApplicationContext()), -1, routes_handler);
	}
	
	private void deleteHomeAddr()
	{
		// With no stored route for the slot there is nothing to delete, so no request is sent and
		// no progress indicator is shown.
		if(place_home != null) {
			startProgress();
			CommManager.deleteDailyRoute(Global.loadUserID(getApplicationContext()), place_home.uid, delete_home_handler);
		}
	}
	
	private void deleteWorkAddr()
	{
		if(place_work != null) {
			startProgress();
			CommManager.deleteDailyRoute(Global.loadUserID(getApplicationContext()), place_work.uid, delete_work_handler);
		}
	}
	
	private void deleteCommAddr()
	{
		if(place_comm != null) {
			startProgress();
			CommManager.deleteDailyRoute(Global.loadUserID(getApplicationContext()), place_comm.uid, delete_comm_handler);
		}
	}
	
	/**
	 * The same one-time-or-on-change rescale as the other screens. A layout pass with an unchanged
	 * screen size does nothing.
	 */
	private void initResolution() {
		final RelativeLayout parent_layout = (RelativeLayout)findViewById(R.id.parent_layout);
		parent_layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
               @Override
               public void onGlobalLayout() {
            	   Point ptTemp = getScreenSize();
            	   
            	   boolean bNeedUpdate = false;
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
	
	/**
	 * Opens the search for the user's saved city. The request code carries the slot, so one
	 * handler in onActivityResult serves all three buttons.
	 */
	private void onSelectAddr(int requestCode) {
		Intent intent = new Intent(CommAddrActivity.this, TextAddrSearchActivity.class);
		intent.putExtra(TextAddrSearchActivity.IN_EXTRA_REGION, Global.loadCityName(getApplicationContext()));
		intent.putExtra(TextAddrSearchActivity.IN_EXTRA_SEARCHMODE, 0);
		intent.putExtra(TextAddrSearchActivity.IN_EXTRA_CURPOS, "");
		intent.putExtra(Global.ANIM_DIRECTION(), Global.ANIM_COVER_FROM_RIGHT());
		// The new screen gets one animation direction, and this screen's own intent is given the
		// opposite direction.
		getIntent().putExtra(Global.ANIM_DIRECTION(), Global.ANIM_COVER_FROM_LEFT());
		startActivityForResult(intent, requestCode);
	}
	
	/**
	 * A cancelled search (any result but RESULT_OK) changes nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK) {
			String szPlaceName = data.getStringExtra(TextAddrSearchActivity.OUT_EXTRA_PLACENAME);
			// A missing coordinate extra reads as 0.
			double fSrcLng = data.getDoubleExtra(TextAddrSearchActivity.OUT_EXTRA_LONGITUDE, 0);
			double fSrcLat = data.getDoubleExtra(TextAddrSearchActivity.OUT_EXTRA_LATITUDE, 0);
			startProgress();
			
			if(requestCode == SELECT_HOME_ADDR){
				// The label shows the pick at once, before the server answers. The reload
				// triggered by addupdate_handler then overwrites it with what was actually saved.
				txtHomeAddr.setText(szPlaceName);
				if(place_home == null) {
					// Type codes sent are 1 for home, 0 for work and 2 for the common address,
					// matching how routes_handler sorts the loaded list.
					CommManager.addDailyRoute(Global.loadUserID(getApplicationContext()), szPlaceName, fSrcLat, fSrcLng, 1, addupdate_handler);
				} else {
					CommManager.updateDailyRoute(Global.loadUserID(getApplicationContext()), place_home.uid, szPlaceName, fSrcLat, fSrcLng, 1, addupdate_handler);
				}
			} else if(requestCode == SELECT_WORK_ADDR) {
				txtWorkAddr.setText(szPlaceName);
				if(place_work == null) {
					CommManager.addDailyRoute(Global.loadUserID(getApplicationContext()), szPlaceName, fSrcLat, fSrcLng, 0, addupdate_handler);
				} else {
					CommManager.updateDailyRoute(Global.loadUserID(getApplicationContext()), place_work.uid, szPlaceName, fSrcLat, fSrcLng, 0, addupdate_handler);
				}
			} else if(requestCode == SELECT_COMM_ADDR) {
				txtCommAddr.setText(szPlaceName);
				if(place_comm == null) {
					CommManager.addDailyRoute(Global.loadUserID(getApplicationContext()), szPlaceName, fSrcLat, fSrcLng, 2, addupdate_handler);
				} else {
					CommManager.updateDailyRoute(Global.loadUserID(getApplicationContext()), place_comm.uid, szPlaceName, fSrcLat, fSrcLng, 2, addupdate_handler);
				}
			}
		}
	}
}
