/*
 * Lets a signed-in user change their password. The user enters the old password, the new one and a
 * confirmation, and onClickConfirm checks them on the device before sending them to the server.
 * The reply goes to resetpwd_handler, which hides the progress indicator and either closes the
 * screen or shows the server's message. Separately, initResolution rescales the layout whenever
 * the measured screen size first becomes known or changes.
 */
package com.cyrelio.hzpinche;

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

import com.cyrelio.DataClasses.ConstData;
import com.cyrelio.HttpConn.AsyncHttpResponseHandler;
import com.cyrelio.Misc.CommManager;
import com.cyrelio.Misc.Global;
import com.cyrelio.Utils.ResolutionSet;

import org.json.JSONObject;

public class ChangePwdActivity extends SuperActivity {
	private EditText txtOriginPwd =  null;
	private EditText txtNewPwd = null;
	private EditText txtConfirmPwd = null;
	private Button btnConfirm = null;
	
	/**
	 * Dispatches by view id; only the confirm button is registered with this listener, and other
	 * ids are ignored.
	 */
	OnClickListener onClickListener = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
			case R.id.btnConfirm:
				onClickConfirm();
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Receives the reset-password reply. Every path through it hides the progress indicator shown
	 * by onClickConfirm.
	 */
	private AsyncHttpResponseHandler resetpwd_handler = new AsyncHttpResponseHandler(){
		public void onSuccess(int statusCode, String content) {
			super.onSuccess(statusCode, content);
			
			// Runs before parsing, so the spinner closes even when the body is not valid JSON and
			// the catch below swallows the error.
			stopProgress();
			
			try
			{
				JSONObject jsonResult = new JSONObject(content);
				
				int nRetcode = jsonResult.getInt("retcode");
				String szMsg = jsonResult.getString("retmsg");
				// Only the no-error code closes the screen. Any other code leaves the fields
				// filled in and shows the server's retmsg, so the user can correct them and retry.
				if(nRetcode == ConstData.ERR_CODE_NONE) {
					Global.showAdvancedToast(ChangePwdActivity.this, getResources().getString(R.string.STR_CHANGEPWD_SUCCESS), Gravity.CENTER);
					finish();
				}
				else {
					Global.showAdvancedToast(ChangePwdActivity.this, szMsg, Gravity.CENTER);
				}
				
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			
			stopProgress();
			
			Global.showAdvancedToast(ChangePwdActivity.this, getResources().getString(R.string.STR_CONN_ERROR), Gravity.CENTER);
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_changepwd);
		
		initControl();
		
		initResolution();
	}
	
	private void initControl()
	{
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener(){
			public void onClick(View v)
			{
				finish();
			}
		});
		
		txtOriginPwd = (EditText)findViewById(R.id.txtOriginPwd);
		txtNewPwd = (EditText)findViewById(R.id.txtNewPwd);
		txtConfirmPwd = (EditText)findViewById(R.id.txtConfirmPwd);
		
		btnConfirm = (Button)findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(onClickListener);
	}
	
	private void initResolution()
	{		
		final RelativeLayout parent_layout = (RelativeLayout)findViewById(R.id.parent_layout);
		// Called after every layout pass, not only the first, so the check below keeps the rescale
		// from repeating when nothing has changed.
		parent_layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
               @Override
               public void onGlobalLayout() {
            	   Point ptTemp = getScreenSize();
            	   
            	   boolean bNeedUpdate = false;
            	   // A size of (0,0) means nothing has been measured yet, so the first pass always
            	   // rescales. After that, it rescales only if the width or height differs, for
            	   // example after rotation from 720x1280 to 1280x720.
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
	 * Checks run in a fixed order and stop at the first failure, which gets the focus and has its
	 * text selected. An empty old password is reported before an empty new one.
	 */
	private void onClickConfirm()
	{
		if(txtOriginPwd.getText().toString().equals("")) {
			Global.showAdvancedToast(ChangePwdActivity.this, getResources().getString(R.string.STR_ORIGINPASSWORD_CANNOT_EMPTY), Gravity.CENTER);
			txtOriginPwd.requestFocus();
			txtOriginPwd.selectAll();
			return;
		}
		else if(txtNewPwd.getText().toString().equals("")) {
			Global.showAdvancedToast(ChangePwdActivity.this, getResources().getString(R.string.STR_NEWPASSWORD_CANNOT_EMPTY), Gravity.CENTER);
			txtNewPwd.requestFocus();
			txtNewPwd.selectAll();
			return;
		}
		else if(!txtNewPwd.getText().toString().equals(txtConfirmPwd.getText().toString())) {
			Global.showAdvancedToast(ChangePwdActivity.this, getResources().getString(R.string.STR_PASSWORD_NOT_MATCH), Gravity.CENTER);
			txtNewPwd.requestFocus();
			txtNewPwd.selectAll();
			return;
		}
		
		startProgress();
		
		// The user id comes from stored app data, not from this screen. The result arrives
		// asynchronously in resetpwd_handler.
		CommManager.resetPassword(Global.loadUserID(getApplicationContext()), txtOriginPwd.getText().toString(), txtNewPwd.getText().toString(), resetpwd_handler);
	}
}
