/*
 * onCreate checks for a stored user before setting any layout; a stored user id other than 0 goes
 * straight to MainMenuActivity. Otherwise the form is shown. onClickLogin checks both fields,
 * starts progress and calls CommManager.login. login_handler stops the progress, then either saves
 * the returned user through Global and leaves, or shows the server's message. gotoMainMenu
 * finishes this activity, so pressing back in the main menu does not return to the form.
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
import android.widget.RelativeLayout;

import com.cyrelio.DataClasses.ConstData;
import com.cyrelio.DataClasses.STUserInfo;
import com.cyrelio.HttpConn.AsyncHttpResponseHandler;
import com.cyrelio.Misc.CommManager;
import com.cyrelio.Misc.Global;
import com.cyrelio.Utils.ResolutionSet;

import org.json.JSONObject;

/**
 * The launcher. A user already stored goes straight on to the main menu; otherwise the login name
 * and password are sent to the server and the user it returns is stored.
 */
public class LoginActivity extends SuperActivity {
	private EditText txtLoginName = null;
	private EditText txtPassword = null;
	private Button btnLogin = null;
	
	/**
	 * Stores the user of a successful reply and opens the main menu. Any other retcode shows the
	 * server's retmsg and leaves the typed fields for a retry.
	 */
	private AsyncHttpResponseHandler login_handler = new AsyncHttpResponseHandler() {
		// All six values are saved before leaving, so on the next launch onCreate finds the stored
		// user id.
		public void onSuccess(String content) {
			super.onSuccess(content);
			stopProgress();
			
			try {
				JSONObject result = new JSONObject(content);
				int nRetCode = result.getInt("retcode");
				String szRetMsg = result.getString("retmsg");
				if(nRetCode == ConstData.ERR_CODE_NONE) {
					// A reply without a retdata object throws here, before anything is saved.
					// Control then goes to the catch, and the form stays open.
					STUserInfo userinfo = STUserInfo.decodeFromJSON(result.getJSONObject("retdata"));
					Global.saveUserID(getApplicationContext(), userinfo.userid);
					Global.saveUserName(getApplicationContext(), userinfo.name);
					Global.saveUserPhoto(getApplicationContext(), userinfo.photo_url);
					Global.saveVerifyFlag(getApplicationContext(), userinfo.verified);
					Global.saveCarno(getApplicationContext(), userinfo.carno);
					Global.saveIdentify(getApplicationContext(), userinfo.cur_login_mode);
					
					gotoMainMenu();
				}
				else {
					Global.showAdvancedToast(LoginActivity.this, szRetMsg, Gravity.CENTER);
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		
		// Runs when the request fails rather than when the server refuses the login; the typed
		// fields are kept for a retry.
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			stopProgress();
			
			Global.showAdvancedToast(LoginActivity.this, getResources().getString(R.string.STR_CONN_ERROR), Gravity.CENTER);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A stored id of 0 means no user is logged in. Because this check comes before
		// setContentView, a stored user never sees the login layout, and initControl and
		// initResolution never run.
		if(Global.loadUserID(getApplicationContext()) != 0) {
			gotoMainMenu();
			return;
		}
		
		setContentView(R.layout.act_login);
		
		initControl();
		initResolution();
	}
	
	private void initControl()
	{
		txtLoginName = (EditText)findViewById(R.id.txtLoginName);
		txtPassword = (EditText)findViewById(R.id.txtPassword);
		
		btnLogin = (Button)findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onClickLogin();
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
				
				// Rescales only on the first measure or when the screen size changes.
				boolean bNeedUpdate = false;
				// 0 by 0 means no size has been stored yet. For example, 0x0 then 1080x1920
				// rescales, and a repeated 1080x1920 does not.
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
	
	private void onClickLogin()
	{
		// Only an exactly empty field is refused; the first failing check stops.
		if(txtLoginName.getText().toString().equals("")) {
			Global.showAdvancedToast(LoginActivity.this, getResources().getString(R.string.STR_LOGIN_USERNAME_CANNOT_EMPTY), Gravity.CENTER);
			txtLoginName.requestFocus();
			return;
		}
		else if(txtPassword.getText().toString().equals("")) {
			Global.showAdvancedToast(LoginActivity.this, getResources().getString(R.string.STR_LOGIN_PASSWORD_CANNOT_EMPTY), Gravity.CENTER);
			txtPassword.requestFocus();
			return;
		}
		
		// Progress starts only once both fields pass; every reply path in login_handler stops it.
		startProgress();
		// Both fields are sent as typed, without trimming, so a trailing space is sent as part of
		// the value.
		CommManager.login(txtLoginName.getText().toString(), txtPassword.getText().toString(), login_handler);
	}
	
	private void gotoMainMenu()
	{
		Intent intent = new Intent(LoginActivity.this, MainMenuActivity.class);
		// Passes the animation choice as an extra under the key that Global.ANIM_DIRECTION()
		// returns.
		intent.putExtra(Global.ANIM_DIRECTION(), Global.ANIM_COVER_FROM_RIGHT());
		startActivity(intent);
		// Finishing removes this screen from the back stack, so back from the main menu does not
		// show the login form again.
		finish();
	}
}
