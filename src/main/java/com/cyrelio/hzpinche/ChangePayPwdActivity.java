/*
 * Lets the user type a new pay password twice and checks both entries locally. It then sends the
 * password, with the stored user id, through CommManager.setPayPassword, and setpaypwd_handler
 * reads the reply. A progress indicator runs from startProgress in onClickConfirm to stopProgress
 * in either handler branch. Only a successful reply sets RESULT_OK; the back button and a refused
 * reply leave the default canceled result.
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

/**
 * Sets the signed-in user's pay password on the server. Success closes the screen with RESULT_OK.
 */
public class ChangePayPwdActivity extends SuperActivity {
	private EditText txtNewPwd = null;
	private EditText txtConfirmPwd = null;
	private Button btnConfirm = null;
	
	/**
	 * Handles the reply to setPayPassword, and both branches stop the progress first. A retcode
	 * equal to ConstData.ERR_CODE_NONE counts as success. Any other retcode shows the server's
	 * retmsg and keeps the form open for another try. A reply that is not JSON only prints a stack
	 * trace.
	 */
	private AsyncHttpResponseHandler setpaypwd_handler = new AsyncHttpResponseHandler() {
		public void onSuccess(String content) {
			super.onSuccess(content);
			stopProgress();
			
			try {
				JSONObject result = new JSONObject(content);
				int nRetCode = result.getInt("retcode");
				String szRetMsg = result.getString("retmsg");
				if(nRetCode == ConstData.ERR_CODE_NONE) {
					Global.showAdvancedToast(ChangePayPwdActivity.this, getResources().getString(R.string.STR_SETPWD_SUCCESS), Gravity.CENTER);
					setResult(RESULT_OK);
					finish();
				}
				else {
					Global.showAdvancedToast(ChangePayPwdActivity.this, szRetMsg, Gravity.CENTER);
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		
		// Runs when the request fails rather than when the server refuses; the typed passwords
		// stay in their fields.
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			stopProgress();
			
			Global.showAdvancedToast(ChangePayPwdActivity.this, getResources().getString(R.string.STR_CONN_ERROR), Gravity.CENTER);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_changepaypwd);
		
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
		
		txtNewPwd = (EditText)findViewById(R.id.txtNewPwd);
		txtConfirmPwd = (EditText)findViewById(R.id.txtConfirmPwd);
		
		btnConfirm = (Button)findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onClickConfirm();
			}
		});
	}
	
	private void initResolution()
	{
		final RelativeLayout parent_layout = (RelativeLayout)findViewById(R.id.parent_layout);
		// Rescales the layout on the first layout pass and again whenever the screen size changes;
		// passes with the same size do nothing.
		parent_layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Point ptTemp = getScreenSize();
				
				boolean bNeedUpdate = false;
				// A 0 by 0 size means no size has been stored yet, so the first pass always
				// rescales. For example, 0x0 then 1080x1920 rescales, and a second 1080x1920 does
				// not.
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
	
	private void onClickConfirm()
	{
		// An empty confirmation is caught by the mismatch check, as in ChangePwdActivity.
		if(txtNewPwd.getText().toString().equals("")) {
			// Focus goes back to the new-password field so the user can type at once.
			Global.showAdvancedToast(ChangePayPwdActivity.this, getResources().getString(R.string.zhifumimabunengweikong), Gravity.CENTER);
			txtNewPwd.requestFocus();
			return;
		}
		else if(!txtNewPwd.getText().toString().equals(txtConfirmPwd.getText().toString())) {
			Global.showAdvancedToast(ChangePayPwdActivity.this, getResources().getString(R.string.STR_PASSWORD_NOT_MATCH), Gravity.CENTER);
			txtNewPwd.requestFocus();
			txtNewPwd.selectAll();
			return;
		}
		
		// Progress starts only after both checks pass, so each start is matched by stopProgress in
		// one of the handler's branches.
		startProgress();
		// The password is sent exactly as typed, with no trimming.
		CommManager.setPayPassword(Global.loadUserID(getApplicationContext()), txtNewPwd.getText().toString(), setpaypwd_handler);
	}
}
