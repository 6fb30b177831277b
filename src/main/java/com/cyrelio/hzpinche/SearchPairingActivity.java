/*
 * Searches the server for an acceptable order, shows it on screen during a short countdown, and
 * once the user accepts, polls until the order is agreed, then opens the main menu. Three
 * java.util.Timer fields drive the phases: searchTimer polls for an order, countTimer counts the
 * offer down, and chkagreeTimer polls for agreement. startSearch, startCounting and
 * startCheckAgree each cancel whichever timers are set before arming their own, so only one phase
 * runs at a time. Server replies arrive in the AsyncHttpResponseHandler fields, which choose the
 * next phase from retcode and status; wait_time and mAcceptEmer are shared between phases.
 */
package com.cyrelio.hzpinche;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrelio.DataClasses.ConstData;
import com.cyrelio.DataClasses.STAcceptableEmer;
import com.cyrelio.HttpConn.AsyncHttpResponseHandler;
import com.cyrelio.Misc.CommManager;
import com.cyrelio.Misc.Global;
import com.cyrelio.Utils.ResolutionSet;
import com.cyrelio.Utils.image.SmartImageView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchPairingActivity extends SuperActivity {
	
	/**
	 * Panel showing the offered order; it is hidden while searching and filled in by
	 * startCounting.
	 */
	RelativeLayout rlResult = null;
	TextView lblName = null;
	TextView lblSex = null;
	TextView lblAge = null;
	TextView lblDist = null;
	TextView lblPrice = null;
	TextView lblPeopleCnt = null;
	SmartImageView imgPhoto = null;
	TextView txtCount = null;
	
	/**
	 * Each timer is non-null only while its phase runs and is set back to null on cancel, so the
	 * null checks tell which phase is active.
	 */
	Timer searchTimer = null;
	Timer chkagreeTimer = null;
	Timer countTimer = null;	
	/**
	 * Seconds left, shared by the offer countdown (11, minus 1 per tick) and the agreement poll
	 * (12, minus 2 per poll). Sharing works only because each start method cancels the other phase
	 * first.
	 */
	int wait_time = 11;
	/**
	 * Last offered order, replaced by decodeFromJSON on each offer; its uid is sent as the order
	 * id both to accept it and to poll for agreement.
	 */
	STAcceptableEmer mAcceptEmer = new STAcceptableEmer();	
	/**
	 * Created with the activity and used so that the end of the countdown runs startSearch through
	 * this handler instead of on the timer thread.
	 */
	Handler mHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_searchpairing);
		
		try {			
			initControl();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		initResolution();
	}
	
	/**
	 * Views are bound and the panel hidden before startSearch is called, because the search phase
	 * and its replies write to these views.
	 */
	private void initControl() throws JSONException {
		TextView  confirm = (TextView) findViewById(R.id.btnConfirm);
		confirm.setOnClickListener(onClickListener);
		
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Back asks the server to stop pairing instead of finishing directly;
				// stoppairing_handler closes the screen.
				stopPairing();
			}
		});
        
        txtCount = (TextView) findViewById(R.id.txtCount);
        
        rlResult = (RelativeLayout) findViewById(R.id.rlResult);
        rlResult.setVisibility(View.GONE);
        	
        lblName = (TextView) findViewById(R.id.lblName);
        lblSex = (TextView) findViewById(R.id.lblSex);
        lblAge = (TextView) findViewById(R.id.lblAge);
        lblDist = (TextView) findViewById(R.id.lblDist);
        lblPrice = (TextView) findViewById(R.id.lblPrice);
        lblPeopleCnt = (TextView) findViewById(R.id.lblPeopleCnt);
        
        imgPhoto = (SmartImageView) findViewById(R.id.imgPhoto);
            
        startSearch();
	}
	
	OnClickListener onClickListener = new OnClickListener() {
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.btnConfirm:
				// Accepts whatever order mAcceptEmer holds at the moment of the click.
				acceptOrder(mAcceptEmer.uid, mAcceptEmer.peoplecount);
				break;
			}
		}
	};
	
	private void initResolution() {
		final RelativeLayout parent_layout = (RelativeLayout) findViewById(R.id.parent_layout);
		// The listener stays registered and fires on every layout pass; children are rescaled only
		// on the first pass (mScrSize still 0,0) or when getScreenSize reports a different size.
		parent_layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				Point ptTemp = getScreenSize();
				boolean bNeedUpdate = false;
				if(mScrSize.x == 0 && mScrSize.y == 0) {
					mScrSize = ptTemp;
					bNeedUpdate = true;
				} else if(mScrSize.x != ptTemp.x || mScrSize.y != ptTemp.y) {
					mScrSize = ptTemp;
					bNeedUpdate = true;
				}	
				if(bNeedUpdate) {
					runOnUiThread(new Runnable() {
						public void run() {
							ResolutionSet.instance.iterateChild(findViewById(R.id.parent_layout), mScrSize.x, mScrSize.y);
						}
					});
				}
			}});
	}
	
	/**
	 * The countdown is stopped first; otherwise, reaching zero while the accept request is out
	 * would restart the search underneath it.
	 */
	private void acceptOrder(long orderid, int count) {
		if(countTimer != null) {
			countTimer.cancel();
			countTimer = null;
		}
		startProgress();
		CommManager.acceptOrder(Global.loadUserID(getApplicationContext()), orderid, count, accept_handler);
	}
	
	/**
	 * Only the countdown is stopped here; a running search or agreement poll keeps going until
	 * stoppairing_handler decides.
	 */
	private void stopPairing() {
		if(countTimer != null) {
			countTimer.cancel();
			countTimer = null;
		}		
		startProgress();		
		// The activity closes only on retcode 0; otherwise it stays open and searching goes on.
		CommManager.realtimePairing(Global.loadUserID(getApplicationContext()), 0, stoppairing_handler);
	}
	
	/**
	 * Every outcome except retcode 0 returns to searching: a server error, an unparsable reply, or
	 * a network failure.
	 */
	private AsyncHttpResponseHandler accept_handler = new AsyncHttpResponseHandler() {
		public void onSuccess(String content) {
			super.onSuccess(content);
			
			stopProgress();
			
			try {
				JSONObject result = new JSONObject(content);
				int nRetcode = result.getInt("retcode");
				String szRetmsg = result.getString("retmsg");
				if(nRetcode == ConstData.ERR_CODE_NONE) {
					if(countTimer != null) {
						countTimer.cancel();
						countTimer = null;
					}
					
					if(searchTimer != null) {
						searchTimer.cancel();
						searchTimer = null;
					}
					
					// Only a successful accept moves on to the agreement poll; otherwise the order
					// is dropped and the search starts again, as at the countdown's end.
					startCheckAgree();	
				} else {
					Global.showAdvancedToast(SearchPairingActivity.this,
							szRetmsg, Gravity.CENTER);
					startSearch();
				}
			} catch (Exception e) {
				e.printStackTrace();
				startSearch();
			}
		}
		
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			
			stopProgress();
			
			Global.showAdvancedToast(SearchPairingActivity.this, content, Gravity.CENTER);
			startSearch();
		}
	};
	
	/**
	 * On retcode 0 all three timers are cancelled before finish, so no poll fires against a
	 * closing screen.
	 */
	private AsyncHttpResponseHandler stoppairing_handler = new AsyncHttpResponseHandler() {
		public void onSuccess(String content) {
			super.onSuccess(content);
			
			stopProgress();
			
			try {
				JSONObject result = new JSONObject(content);
				int nRetcode = result.getInt("retcode");
				String szRetmsg = result.getString("retmsg");
				if(nRetcode == ConstData.ERR_CODE_NONE) {
					if(countTimer != null) {
						countTimer.cancel();
						countTimer = null;
					}
					
					if(searchTimer != null) {
						searchTimer.cancel();
						searchTimer = null;
					}
					
					if(chkagreeTimer != null) {
						chkagreeTimer.cancel();
						chkagreeTimer = null;
					}
					
					SearchPairingActivity.this.finish();
				} else {
					Global.showAdvancedToast(SearchPairingActivity.this,
							szRetmsg, Gravity.CENTER);
					// Still open: searching goes on, unless an accepted order awaits agreement.
					if(chkagreeTimer == null)
						startSearch();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			
			stopProgress();
			
			Global.showAdvancedToast(SearchPairingActivity.this, content, Gravity.CENTER);
			if(chkagreeTimer == null)
				startSearch();
		}
	};	
	
	/**
	 * Called by searchTask on the timer thread, once every 5 s; it sends the stored user id and
	 * city name.
	 */
	private void getAcceptableEmerOrder() {
		CommManager.getAcceptableEmerOrder(Global.loadUserID(getApplicationContext()), Global.loadCityName(getApplicationContext()), getacceptable_handler);  
	}
	
	/**
	 * Retcode 0 with status 0 calls startSearch, which replaces the running search timer, so the
	 * next poll comes 1 s later and then every 5 s. A non-zero status decodes the order and starts
	 * the countdown. A server error or a network failure only shows a toast, and the search timer
	 * keeps polling.
	 */
	private AsyncHttpResponseHandler getacceptable_handler = new AsyncHttpResponseHandler() {
		public void onSuccess(String content) {
			super.onSuccess(content);
			
			try {
				JSONObject result = new JSONObject(content);
				int nRetcode = result.getInt("retcode");
				String szRetmsg = result.getString("retmsg");

				if (nRetcode == ConstData.ERR_CODE_NONE) {
					JSONObject retdata = result.getJSONObject("retdata");					
					int status = retdata.getInt("status");					
					if(status != 0) {
						JSONObject orderinfo = retdata.getJSONObject("orderinfo");
						mAcceptEmer = STAcceptableEmer.decodeFromJSON(orderinfo);						
						startCounting();
					} else {
						startSearch();
					}
				} else {
					Global.showAdvancedToast(SearchPairingActivity.this,
							szRetmsg, Gravity.CENTER);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			
			stopProgress();
			
			Global.showAdvancedToast(SearchPairingActivity.this, content, Gravity.CENTER);			
		}
	};
	
	/**
	 * Called by chkagreeTask on the timer thread, once every 2 s.
	 */
	private void checkOrderAgree(long orderid) {
		CommManager.checkOrderAgree(Global.loadUserID(getApplicationContext()), orderid, checkorderagree_handler);
	}
	
	/**
	 * Status 1 stops every timer and opens the main menu, and status 2 goes back to searching. Any
	 * other status, or a server error, leaves the poll running until wait_time reaches 0.
	 */
	private AsyncHttpResponseHandler checkorderagree_handler = new AsyncHttpResponseHandler() {
		public void onSuccess(String content) {
			super.onSuccess(content);
			
			stopProgress();
			
			try {
				JSONObject result = new JSONObject(content);
				int nRetcode = result.getInt("retcode");
				String szRetmsg = result.getString("retmsg");

				if (nRetcode == ConstData.ERR_CODE_NONE) {
					JSONObject retdata = result.getJSONObject("retdata");					
					int status = retdata.getInt("status");					
					if(status == 1) {
						// Jump to the home
						if(countTimer != null) {
							countTimer.cancel();
							countTimer = null;
							countTask.cancel();
						}
						
						if(searchTimer != null) {
							searchTimer.cancel();
							searchTimer = null;
							searchTask.cancel();
						}
						
						if(chkagreeTimer != null) {
							chkagreeTimer.cancel();
							chkagreeTimer = null;
							chkagreeTask.cancel();
						}	
						
						Global.showAdvancedToast(SearchPairingActivity.this,
								getString(R.string.STR_ORDER_AGREE_SUCCESS), Gravity.CENTER);						
						
						Intent intent = new Intent(SearchPairingActivity.this, MainMenuActivity.class);
						intent.putExtra(Global.ANIM_DIRECTION(), Global.ANIM_COVER_FROM_RIGHT());
						// FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainMenuActivity in the task
						// and closes the activities above it.
						intent
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						getIntent()
						.putExtra(Global.ANIM_DIRECTION(),
								Global.ANIM_COVER_FROM_LEFT());
						startActivity(intent);						
					} else if(status == 2) {
						// retry searching the acceptable order
						Global.showAdvancedToast(SearchPairingActivity.this,
								getString(R.string.STR_ORDER_AGREE_FAIL), Gravity.CENTER);						
						
						startSearch();
					}
				} else {
					Global.showAdvancedToast(SearchPairingActivity.this,
							szRetmsg, Gravity.CENTER);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			
			stopProgress();
			
			Global.showAdvancedToast(SearchPairingActivity.this, content, Gravity.CENTER);			
		}
	};
	
	TimerTask countTask = null;
	/**
	 * Fills the panel from mAcceptEmer, then counts down. Trace: wait_time 11; the tick at 1 s
	 * shows 10, the tick at 11 s shows 0, and the tick at 12 s finds 0, stops the timer and
	 * restarts the search, so an offer stays up about 12 s unless confirmed.
	 */
	private void startCounting() {
		if(countTimer != null) {
			countTimer.cancel();
			countTimer = null;
			countTask.cancel();
		}
		
		if(searchTimer != null) {
			searchTimer.cancel();
			searchTimer = null;
			searchTask.cancel();
		}
		
		if(chkagreeTimer != null) {
			chkagreeTimer.cancel();
			chkagreeTimer = null;
			chkagreeTask.cancel();
		}
		
		rlResult.setVisibility(View.VISIBLE);
		imgPhoto.setImageUrl(mAcceptEmer.pass_photo, R.drawable.defuser);
		lblName.setText(mAcceptEmer.pass_name);		
		lblAge.setText("" + mAcceptEmer.pass_age);
		// Any other gender value leaves lblSex as it was, so it may still show the previous
		// order's text.
		switch(mAcceptEmer.pass_gender) {
		case ConstData.GENDER_MALE:
			lblSex.setText(getResources().getString(R.string.nan));
			break;
		case ConstData.GENDER_FEMALE:
			lblSex.setText(getResources().getString(R.string.nv));
			break;
		}
		lblDist.setText("" + mAcceptEmer.dist);
		lblPrice.setText("" + mAcceptEmer.price + getString(R.string.yuan));
		lblPeopleCnt.setText("" + mAcceptEmer.peoplecount + getString(R.string.ren));
		
		wait_time = 11;
		countTask = new TimerTask() {
			public void run() {
				if(wait_time > 0) {
					wait_time--;
					// The task runs on the timer thread, so the view update is posted to the UI
					// thread; it reads wait_time when it runs, not when it is posted.
					runOnUiThread(new Runnable() {
						public void run() {
							txtCount.setText("" + wait_time);
						}
					});					
				} else if(wait_time <= 0) {					
					// Cancelling from inside the task stops later runs, while the current run
					// finishes.
					if(countTimer != null) {
						countTimer.cancel();
						countTimer = null;
						countTask.cancel();
					}
					
					mHandler.post(new Runnable() {
						public void run() {
							startSearch();
						}
					});
					
				}				
			}
		};
		countTimer = new Timer();
		countTimer.schedule(countTask, 1000, 1000);		
	}
	
	TimerTask chkagreeTask = null;
	/**
	 * Trace: wait_time 12; checks go out at 1, 3, 5, 7, 9 and 11 s (12→10→…→0), six in all. The
	 * run at 13 s finds 0, cancels the poll, hides the progress and restarts the search, unless a
	 * reply has already moved on.
	 */
	private void startCheckAgree() {
		if(countTimer != null) {
			countTimer.cancel();
			countTimer = null;
			countTask.cancel();
		}
		
		if(searchTimer != null) {
			searchTimer.cancel();
			searchTimer = null;
			searchTask.cancel();
		}
		
		if(chkagreeTimer != null) {
			chkagreeTimer.cancel();
			chkagreeTimer = null;
			chkagreeTask.cancel();
		}
		
		// poll every 2 seconds for the order to be agreed
		runOnUiThread(new Runnable() {			
			public void run() {
				startProgress();
			}
		});
		
		wait_time = 12;
		chkagreeTask = new TimerTask() {
			public void run() {
				if(wait_time > 0) {
					wait_time = wait_time - 2;					
					checkOrderAgree(mAcceptEmer.uid);
				} else if(wait_time <= 0) {					
					if(chkagreeTimer != null) {
						chkagreeTimer.cancel();
						chkagreeTimer = null;
						chkagreeTask.cancel();
					}					
					runOnUiThread(new Runnable() {
						
						public void run() {
							stopProgress();							
							startSearch();
						}
					});					
				}
			}
		};
		chkagreeTimer = new Timer();
		chkagreeTimer.schedule(chkagreeTask, 1000, 2000);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// However the screen is left (the system back key too), no timer polls on.
		for(Timer timer : new Timer[] {countTimer, searchTimer, chkagreeTimer})
			if(timer != null) timer.cancel();
	}
	
	TimerTask searchTask = null;
	/**
	 * Safe to call while already searching: it cancels the current search timer and restarts the
	 * schedule, and it also ends any countdown or agreement poll.
	 */
	private void startSearch() {
		if(countTimer != null) {
			countTimer.cancel();
			countTimer = null;
			countTask.cancel();
		}
		
		if(searchTimer != null) {
			searchTimer.cancel();
			searchTimer = null;
			searchTask.cancel();
		}
		
		if(chkagreeTimer != null) {
			chkagreeTimer.cancel();
			chkagreeTimer = null;
			chkagreeTask.cancel();
		}
		
		// runOnUiThread runs this at once when called on the UI thread and posts it from any other
		// thread.
		runOnUiThread(new Runnable() {			
			public void run() {
				rlResult.setVisibility(View.GONE);
			}
		});
		
		searchTask = new TimerTask() {
			public void run() {
				getAcceptableEmerOrder();					
			}
		};
		searchTimer = new Timer();
		// The first poll is 1 s after scheduling, then one every 5 s until another phase cancels
		// the timer.
		searchTimer.schedule(searchTask, 1000, 5000);
	}
}
