/*
 * Shows a matched ride's route and the other party's phone, and steps the user through the trip's
 * confirmations. The launch intent supplies the order, addresses, the other party and a starting
 * state. The confirm button branches on that state. In the driver state it opens
 * PaySuccessActivity at once. In the passenger states it sends the boarding or alighting
 * confirmation, and each reply goes to its own handler. A successful alighting reply reveals the
 * pay_layout. Either pay button sends its request to pay_handler, which opens PaySuccessActivity
 * on success or offers AccountActivity when funds are short.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrelio.DataClasses.ConstData;
import com.cyrelio.HttpConn.AsyncHttpResponseHandler;
import com.cyrelio.Misc.CommManager;
import com.cyrelio.Misc.Global;
import com.cyrelio.Utils.ResolutionSet;

import org.json.JSONObject;

public class PairSuccessActivity extends SuperActivity {
	
	private TextView txtStartAddr = null;
	private TextView txtEndAddr = null;
	private Button btnPos = null;
	private Button btnCall = null;
	private Button btnConfirm = null;				// 确认按钮 : 司机时是"确定"按钮，未确认上车时是"确认上车"按钮，已确认上车时是"确认下车"按钮
	private RelativeLayout pay_layout = null;
	private Button btnPayYinLian = null;
	private Button btnPayXianJin = null;
	
	/**
	 * Filled from the launch intent in initExtras. The long ids fall back to 0 and the strings to
	 * null when an extra is absent.
	 */
	private long orderid = 0;
	private String startaddr = "";
	private String endaddr = "";
	private String startcity = "";
	private String endcity = "";
	private long oppoid = 0;
	private String oppophone = "";
	
	/**
	 * Values of the "state" extra and of the state field. They select the confirm button's label
	 * and what onConfirm sends.
	 */
	public static final int DRIVER_STATE = 0;
	public static final int PASS_STATE_BEFORE_UPLOAD = 1;
	public static final int PASS_STATE_BEFORE_DOWNLOAD = 2;
	
	/**
	 * Read by onConfirm on each tap. It changes after launch only in upload_handler, which moves a
	 * boarded passenger to PASS_STATE_BEFORE_DOWNLOAD.
	 */
	private int state = DRIVER_STATE;					// 界面状态
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_pairsuccess);
		
		// initControls must run before initExtras, because initExtras writes text into the views
		// that initControls looks up.
		initControls();
		initExtras();
		initResolution();
	}
	
	private void initControls() {
		txtStartAddr = (TextView) findViewById(R.id.txt_startaddr);
		txtEndAddr = (TextView) findViewById(R.id.txt_endaddr);
		btnPos = (Button) findViewById(R.id.btn_place);
		btnCall = (Button) findViewById(R.id.btn_phone);
		btnConfirm = (Button) findViewById(R.id.btn_confirm);
		
		btnPos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PairSuccessActivity.this.onClickOppoPos();
			}
		});
		
		btnCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PairSuccessActivity.this.onClickCall();
			}
		});
		
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PairSuccessActivity.this.onConfirm();
			}
		});
		
		pay_layout = (RelativeLayout) findViewById(R.id.pay_layout);
		btnPayYinLian = (Button) findViewById(R.id.btn_yinlian);
		btnPayXianJin = (Button) findViewById(R.id.btn_xianjin);
		
		// Starts hidden. Only confirmPayMethod shows it. onCancelPay, the back key and both pay
		// buttons hide it again.
		pay_layout.setVisibility(View.GONE);
		
		btnPayYinLian.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PairSuccessActivity.this.onPayYinLian();
			}
		});
		
		btnPayXianJin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PairSuccessActivity.this.onPayXianJin();
			}
		});
		
	}
	
	private void initExtras() {
		orderid = getIntent().getLongExtra("orderid", 0);
		startaddr = getIntent().getStringExtra("startaddr");
		endaddr = getIntent().getStringExtra("endaddr");
		startcity = getIntent().getStringExtra("startcity");
		endcity = getIntent().getStringExtra("endcity");
		oppoid = getIntent().getLongExtra("oppoid", 0);
		oppophone = getIntent().getStringExtra("oppophone");
		// With no "state" extra the screen behaves as the driver view. Any other number keeps the
		// layout's own button text, and onConfirm then does nothing.
		state = getIntent().getIntExtra("state", DRIVER_STATE);
		if (state == DRIVER_STATE) {
			btnConfirm.setText(getResources().getString(R.string.queding));
		} else if (state == PASS_STATE_BEFORE_UPLOAD) {
			btnConfirm.setText(getResources().getString(R.string.querenshangche));
		} else if (state == PASS_STATE_BEFORE_DOWNLOAD) {
			btnConfirm.setText(getResources().getString(R.string.querenxiache));
		}
		// Missing string extras are concatenated as the text "null", e.g. a null startcity gives
		// "null-" plus the address.
		btnCall.setText("拨打电话 : " + oppophone);
		txtStartAddr.setText(startcity + "-" + startaddr);
		txtEndAddr.setText(endcity + "-" + endaddr);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always reported as handled. It only hides the pay choice when that is
		// visible, and otherwise does nothing. Every other key goes to the superclass.
		boolean bProcessed = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (pay_layout.getVisibility() == View.VISIBLE) {
				onCancelPay();
			}
		} else {
			bProcessed = super.onKeyDown(keyCode, event);
		}
		return bProcessed;
	}
	
	private void initResolution() {
		RelativeLayout parent_layout = (RelativeLayout) findViewById(R.id.parent_layout);
		parent_layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Runs on every global layout pass. Scaling is reapplied only on the first pass,
				// while the inherited mScrSize is still (0,0), or when the size returned by
				// getScreenSize differs. For example, a rotation that swaps the width and height
				// rescales once, and later passes at the same size skip the work.
				Point ptTemp = getScreenSize();
				boolean bNeedUpdate = false;
				if (mScrSize.x == 0 && mScrSize.y == 0) {
					mScrSize = ptTemp;
					bNeedUpdate = true;
				} else if (mScrSize.x != ptTemp.x || mScrSize.y != ptTemp.y) {
					mScrSize = ptTemp;
					bNeedUpdate = true;
				}
				if (bNeedUpdate) {
					runOnUiThread(new Runnable() {
						public void run() {
							ResolutionSet.instance.iterateChild(findViewById(R.id.parent_layout), mScrSize.x, mScrSize.y);
						}
					});
				}
			}
		});
	}
	
	private void onClickOppoPos() {
		Intent intent = new Intent(this, RealTimePosActivity.class);
		intent.putExtra(Global.ANIM_DIRECTION(), Global.ANIM_COVER_FROM_RIGHT());
		intent.putExtra("oppoid", oppoid);
		// Writes the left-cover direction onto this activity's own launch intent, replacing the
		// earlier value of that extra. Later reads of that extra on this screen therefore see the
		// left direction.
		getIntent().putExtra(Global.ANIM_DIRECTION(), Global.ANIM_COVER_FROM_LEFT());
		startActivity(intent);
	}
	
	private void onClickCall() {
		CommonAlertDialog dialog = new CommonAlertDialog.Builder(this).type(CommonAlertDialog.DIALOGTYPE_CONFIRM).message("确定要呼叫吗?").positiveListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runs only on the dialog's positive button, so cancelling places no call.
				Global.callPhone(oppophone, PairSuccessActivity.this);
			}
		}).build();
		
		dialog.show();
	}
	
	private void onConfirm() {
		if (state == DRIVER_STATE) {
			moveToPaySuccessActivity();
		} else if (state == PASS_STATE_BEFORE_UPLOAD) {
			startProgress();
			// Each server request sends the stored user id and this order's id. The progress shown
			// here is stopped in the handler's onSuccess or onFailure.
			CommManager.confirmUpload(Global.loadUserID(getApplicationContext()), orderid, upload_handler);
		} else if (state == PASS_STATE_BEFORE_DOWNLOAD) {
			startProgress();
			CommManager.confirmDownload(Global.loadUserID(getApplicationContext()), orderid, download_handler);
		}
	}
	
	/**
	 * Reached only from the alighting-confirmed dialog in download_handler. It lets the user
	 * choose between the two pay buttons.
	 */
	private void confirmPayMethod() {
		pay_layout.setVisibility(View.VISIBLE);
	}
	
	private void moveToPaySuccessActivity() {
		Intent intent = new Intent(this, PaySuccessActivity.class);
		intent.putExtra(Global.ANIM_DIRECTION(), Global.ANIM_COVER_FROM_RIGHT());
		intent.putExtra("oppoid", oppoid);
		intent.putExtra("orderid", orderid);
		getIntent().putExtra(Global.ANIM_DIRECTION(), Global.ANIM_COVER_FROM_LEFT());
		startActivity(intent);
	}
	
	private void onPayYinLian() {
		// Both pay buttons hide the choice and share pay_handler. The two paths differ only in
		// calling payOrder_Account or payOrder_Cash.
		pay_layout.setVisibility(View.GONE);
		startProgress();
		CommManager.payOrder_Account(Global.loadUserID(getApplicationContext()), orderid, pay_handler);
	}
	
	private void onPayXianJin() {
		pay_layout.setVisibility(View.GONE);
		startProgress();
		CommManager.payOrder_Cash(Global.loadUserID(getApplicationContext()), orderid, pay_handler);
	}
	
	private void onCancelPay() {
		pay_layout.setVisibility(View.GONE);
	}
	
	private AsyncHttpResponseHandler upload_handler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {
			super.onSuccess(content);
			// Progress is stopped before parsing, so it also ends when the reply is not valid
			// JSON.
			stopProgress();
			try {
				JSONObject result = new JSONObject(content);
				int nRetCode = result.getInt("retcode");
				String szRetMsg = result.getString("retmsg");
				if (nRetCode == ConstData.ERR_CODE_NONE) {
					CommonAlertDialog dialog = new CommonAlertDialog.Builder(PairSuccessActivity.this).type(CommonAlertDialog.DIALOGTYPE_ALERT).message(getResources().getString(R.string.querenshangchechenggong)).positiveListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The state advances only when the success dialog's button is pressed.
							// The next confirm tap then sends confirmDownload instead of
							// confirmUpload.
							state = PASS_STATE_BEFORE_DOWNLOAD;
							btnConfirm.setText(getResources().getString(R.string.querenxiache));
						}
					}).build();
					dialog.show();
				} else {
					Global.showAdvancedToast(PairSuccessActivity.this, szRetMsg, Gravity.CENTER);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			stopProgress();
		}
	};
	
	private AsyncHttpResponseHandler download_handler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {
			super.onSuccess(content);
			stopProgress();
			try {
				JSONObject result = new JSONObject(content);
				int nRetCode = result.getInt("retcode");
				String szRetMsg = result.getString("retmsg");
				if (nRetCode == ConstData.ERR_CODE_NONE) {
					CommonAlertDialog dialog = new CommonAlertDialog.Builder(PairSuccessActivity.this).type(CommonAlertDialog.DIALOGTYPE_ALERT).message(getResources().getString(R.string.querenxiachechenggong)).positiveListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opening the pay choice is left until the user acknowledges the
							// alighting message.
							confirmPayMethod();
						}
					}).build();
					dialog.show();
				} else {
					Global.showAdvancedToast(PairSuccessActivity.this, szRetMsg, Gravity.CENTER);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
		}
		
		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			stopProgress();
		}
	};
	
	private AsyncHttpResponseHandler pay_handler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {
			super.onSuccess(content);
			stopProgress();
			try {
				JSONObject result = new JSONObject(content);
				int nRetCode = result.getInt("retcode");
				String szRetMsg = result.getString("retmsg");
				if (nRetCode == ConstData.ERR_CODE_NONE) {
					Global.showAdvancedToast(PairSuccessActivity.this, getResources().getString(R.string.zhifuchenggong), Gravity.CENTER);
					// Uses the same transition as the driver's confirm, passing the oppoid and
					// orderid to PaySuccessActivity.
					moveToPaySuccessActivity();
				} else if (nRetCode == ConstData.ERR_CODE_MONEYNOTENOUGH) {
					// Only the ERR_CODE_MONEYNOTENOUGH code gets this dialog. Its positive button
					// opens AccountActivity, and this screen stays on the back stack. Any other
					// non-zero code shows the server's retmsg.
					CommonAlertDialog dialog = new CommonAlertDialog.Builder(PairSuccessActivity.this).message(getResources().getString(R.string.jinebuzuqingjinruzhanghuchongzhi)).type(CommonAlertDialog.DIALOGTYPE_CONFIRM).positiveTitle("账户").positiveListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(PairSuccessActivity.this, AccountActivity.class);
							intent.putExtra(Global.ANIM_DIRECTION(), Global.ANIM_COVER_FROM_RIGHT());
							getIntent().putExtra(Global.ANIM_DIRECTION(), Global.ANIM_COVER_FROM_LEFT());
							startActivity(intent);
						}
					}).build();
					dialog.show();
				} else {
					Global.showAdvancedToast(PairSuccessActivity.this, szRetMsg, Gravity.CENTER);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		@Override
		public void onFailure(Throwable error, String content) {
			// A failed request only stops progress. The pay choice stays hidden, so the user has
			// to confirm alighting again to reach it.
			super.onFailure(error, content);
			stopProgress();
		}
	};

}
