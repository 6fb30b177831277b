/*
 * Shown after a payment; lets the user rate the other party on the order, share through the
 * one-key share panel, and leave. The other party's id and the order id come from the Intent and
 * are sent with the rating. ShareSDK is initialised in onCreate before any share panel can be
 * opened. Back is disabled, so the screen is left only through the confirm button.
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
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.cyrelio.DataClasses.ConstData;
import com.cyrelio.HttpConn.AsyncHttpResponseHandler;
import com.cyrelio.Misc.CommManager;
import com.cyrelio.Misc.Global;
import com.cyrelio.Utils.ResolutionSet;

import org.json.JSONObject;

public class PaySuccessActivity extends SuperActivity {
	private RatingBar ratingBar = null;
	private Button btnEval = null;
	private Button btnShare = null;
	private Button btnConfirm = null;
	
	private long oppoid = 0;
	private long orderid = 0;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.act_paysuccess);
		
		// Initialised before the controls are wired, so share() never runs before the SDK is set
		// up.
		ShareSDK.initSDK(this, Global.SHARESDK_KEY());
		
		initControls();
		initResolution();
	}
	
	private void initControls(){
		oppoid = getIntent().getLongExtra("oppoid", 0);
		orderid = getIntent().getLongExtra("orderid", 0);
		
		ratingBar = (RatingBar)findViewById(R.id.ratingBar);
		btnEval = (Button)findViewById(R.id.btn_evaluate);
		btnShare = (Button)findViewById(R.id.btn_share);
		btnConfirm = (Button)findViewById(R.id.btn_confirm);
		
		btnEval.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				evaluate();
			}			
		});
		
		btnShare.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				share();
			}
		});
		
		btnConfirm.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				confirm();
			}
		});
	}
	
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
	
	/**
	 * The star rating is cast to int, so 3.5 stars is sent as 3; the comment text is always empty.
	 */
	private void evaluate(){	
		startProgress();
		CommManager.evaluateOppoUser
			(Global.loadUserID(getApplicationContext()), 
					oppoid, 
					orderid, 
					(int)ratingBar.getRating(),
					"", evaluate_handler);
	}
	
	private void share(){
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
        oks.disableSSOWhenAuthorize(); 
		oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
		oks.setTitleUrl("http://sharesdk.cn");
		oks.setTitle(getString(R.string.share));
		// Only title, image and the configured links are shared; the body text is left empty.
		oks.setText("");
		oks.setImageUrl(Global.getIconPath());
		oks.setUrl("http://sharesdk.cn");
		oks.setComment("KP分享");
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl("http://sharesdk.cn");
		// 启动分享GUI
		oks.show(this);
	}
	
	/**
	 * The extra defaults to false, so a launch without it goes to MainMenuActivity, where
	 * CLEAR_TOP removes the activities above an existing menu instance; when opened from the
	 * detail screen, this one simply closes and returns there.
	 */
	private void confirm(){
		boolean isFromDetailActivity = getIntent().getBooleanExtra
				("from_detail_activity", false);
		
		if(!isFromDetailActivity){
			Intent intent = new Intent(this, MainMenuActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}else{
			finish();
		}
	}
	
	/**
	 * Any retcode from the server is shown, as a generic success string or as the server's retmsg.
	 * A network failure shows a fixed connection-error string rather than the failure content.
	 */
	private AsyncHttpResponseHandler evaluate_handler = new AsyncHttpResponseHandler(){
		public void onSuccess(String content) {
			super.onSuccess(content);
			stopProgress();
			try{
				JSONObject jsonObj = new JSONObject(content);
				int nRetCode = jsonObj.getInt("retcode");
				String szRetMsg = jsonObj.getString("retmsg");
				if(nRetCode == ConstData.ERR_CODE_NONE){
					Global.showAdvancedToast
						(PaySuccessActivity.this, getResources().getString(R.string.STR_SUCCESS), Gravity.CENTER);
				}else{
					Global.showAdvancedToast
						(PaySuccessActivity.this, szRetMsg, Gravity.CENTER);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			stopProgress();
			Global.showAdvancedToast
				(PaySuccessActivity.this, getResources().getString(R.string.STR_CONN_ERROR), Gravity.CENTER);
		}			
	};
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
          
        // Swallowing back forces the user out through confirm(), which picks the correct
        // destination.
        if (keyCode == KeyEvent.KEYCODE_BACK) {  
        	return true;
        }
          
        return super.onKeyDown(keyCode, event);  
    }
}
