/*
 * Shows the current user's withdrawal history in a pull-to-refresh list and lets pending entries
 * be cancelled. On startup the views are set up and the first page is requested through
 * CommManager. getrecords_handler merges each response into arrRecords, the list behind
 * RecordAdapter. Pulling from the top clears the list and starts again from page zero; pulling
 * from the bottom asks for page nPageCount, which only moves forward after a full page arrives. A
 * cancel keeps the tapped record in cancelLog so cancel_handler can mark that same object closed
 * and redraw its row.
 */
package com.cyrelio.hzpinche;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrelio.DataClasses.ConstData;
import com.cyrelio.DataClasses.STWithdrawLog;
import com.cyrelio.HttpConn.AsyncHttpResponseHandler;
import com.cyrelio.Misc.CommManager;
import com.cyrelio.Misc.Global;
import com.cyrelio.Utils.Android_PullToRefresh.PullToRefreshBase;
import com.cyrelio.Utils.Android_PullToRefresh.PullToRefreshBase.Mode;
import com.cyrelio.Utils.Android_PullToRefresh.PullToRefreshBase.OnRefreshListener;
import com.cyrelio.Utils.Android_PullToRefresh.PullToRefreshListView;
import com.cyrelio.Utils.ResolutionSet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WithdrawLogsActivity extends SuperActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_withdrawlogs);

		initControl();
		initResolution();
	}
	
	private void initControl() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		recordList = (PullToRefreshListView) findViewById(R.id.recordList);
		recordAdapter = new RecordAdapter(this, arrRecords);
		// BOTH enables pulling from the top and from the bottom; recordListListener tells the two
		// apart by the current mode.
		recordList.setMode(Mode.BOTH);
		recordList.setOnRefreshListener(recordListListener);
		recordList.setAdapter(recordAdapter);
		// Matching the cache color hint to the divider color keeps the list background from
		// flashing a default color while scrolling.
		recordList.getRefreshableView().setDivider(new ColorDrawable(Color.parseColor("#FFF1F1F1")));
		recordList.getRefreshableView().setCacheColorHint(Color.parseColor("#FFF1F1F1"));
		
		// The first load asks for page 0, since nPageCount starts at zero. It uses the same
		// handler as later refreshes, so results merge the same way.
		startProgress();
		CommManager.getWithdrawLogs(Global.loadUserID(getApplicationContext()), nPageCount, getrecords_handler);
	}
	
	private void initResolution() {
		final RelativeLayout parent_layout = (RelativeLayout)findViewById(R.id.parent_layout);
		parent_layout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Point ptTemp = getScreenSize();
				boolean bNeedUpdate = false;
				// A zero size means no layout has been measured yet. Otherwise any change, such as
				// 720x1280 becoming 1280x720 on rotation, stores the new size and rescales the
				// whole tree.
				if (mScrSize.x == 0 && mScrSize.y == 0) {
					mScrSize = ptTemp;
					bNeedUpdate = true;
				} else if (mScrSize.x != ptTemp.x || mScrSize.y != ptTemp.y) {
					mScrSize = ptTemp;
					bNeedUpdate = true;
				}
				
				if (bNeedUpdate) {
					runOnUiThread (new Runnable() {
						@Override
						public void run () {
							ResolutionSet.instance.iterateChild(findViewById(R.id.parent_layout), mScrSize.x, mScrSize.y);
						}
					});
				}
			}
		});
	}
	
	
	
	/**
	 * Index of the next page to request. It is reset to 0 by a pull from the top and incremented
	 * only when a response holds at least a full page.
	 */
	int nPageCount = 0;
	private PullToRefreshListView recordList = null;
	private ArrayList<STWithdrawLog> arrRecords = new ArrayList<STWithdrawLog>();
	private RecordAdapter recordAdapter = null;
	
	@SuppressLint("DefaultLocale")
	private class RecordAdapter extends ArrayAdapter<STWithdrawLog> {
		public RecordAdapter(Context context, List<STWithdrawLog> objects) {
			super(context, 0, objects);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reads the activity's list directly; it is the same list given to the ArrayAdapter
			// constructor, so it matches getItem.
			final STWithdrawLog recordItem = arrRecords.get(position);
			
			STWithdrawLogViewHolder holder = null;
			// A new row is inflated, given AbsListView layout params so the list accepts it, and
			// scaled once with ResolutionSet; recycled rows skip this and reuse their holder.
			if (convertView == null) {
				int nWidth = LayoutParams.MATCH_PARENT; 
				int nHeight = LayoutParams.WRAP_CONTENT; 
				
				RelativeLayout parent_layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.view_withdrawlog_item, null).findViewById(R.id.parent_layout);
				AbsListView.LayoutParams item_layoutParams = new AbsListView.LayoutParams(nWidth, nHeight);
				parent_layout.setLayoutParams(item_layoutParams);
				ResolutionSet.instance.iterateChild(parent_layout, mScrSize.x, mScrSize.y);
				
				convertView = parent_layout;
				holder = new STWithdrawLogViewHolder();
				convertView.setTag(holder);
			} else {
				holder = (STWithdrawLogViewHolder) convertView.getTag();
			}
			
			// Child views are looked up once per holder and cached, so recycled rows avoid
			// repeated findViewById calls.
			if (holder.lblTime == null) {
				holder.lblTime = (TextView) convertView.findViewById(R.id.lblTime);
			}
			holder.lblTime.setText(recordItem.time);
			if (holder.lblMoney == null) {
				holder.lblMoney = (TextView) convertView.findViewById(R.id.lblMoney);
			}
			// Shows two decimals in the default locale, so 12.5 appears as "12.50".
			holder.lblMoney.setText(String.format("%.2f", (double) recordItem.money));
			if (holder.lblStatus == null) {
				holder.lblStatus = (TextView) convertView.findViewById(R.id.lblStatus);
			}
			holder.lblStatus.setText(recordItem.status_desc);
			
			if (holder.btnOper == null) {
				holder.btnOper = (Button) convertView.findViewById(R.id.btnOper);
			}
			Button btnOper = holder.btnOper;
			// Only pending withdrawals (status 0) can be cancelled
			if (recordItem.status != ConstData.WITHDRAW_STATUS_WAIT) {
				// INVISIBLE rather than GONE keeps the button's space, so rows with and without
				// the button line up.
				btnOper.setVisibility(View.INVISIBLE);
			} else {
				btnOper.setVisibility(View.VISIBLE);
			}
			
			// The click listener reads the record from the tag rather than the captured variable,
			// so a recycled row cancels the record it currently shows.
			btnOper.setTag(recordItem);
			btnOper.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					STWithdrawLog log = (STWithdrawLog) v.getTag();
					cancelWithdraw(log);
				}
			});
			
			return convertView;
		}
		
		
	}
	/**
	 * Caches one row's child views; the fields stay null until getView first looks them up.
	 */
	private class STWithdrawLogViewHolder {
		TextView lblTime = null;
		TextView lblMoney = null;
		TextView lblStatus = null;
		Button btnOper = null;
	}
	
	private OnRefreshListener recordListListener = new OnRefreshListener() {
		// Responsible for telling the list when to start refreshing
		@Override
		public void onRefresh(PullToRefreshBase refreshView) {
			Mode mode = refreshView.getCurrentMode();
			
			// A pull from the top reloads from scratch; any other mode, in practice the bottom
			// pull, fetches the page at nPageCount.
			if (mode == Mode.PULL_FROM_START) {
				getLatestRecords();
			} else {
				getPagedRecords();
			}
		}
	};
	
	private void getLatestRecords() {
		// The list is emptied and the adapter notified before the request, so old rows vanish
		// while the first page reloads.
		arrRecords.clear();
		recordAdapter.notifyDataSetChanged();
		nPageCount = 0;
		getPagedRecords();
	}
	
	private void getPagedRecords() {
		startProgress();
		CommManager.getWithdrawLogs(Global.loadUserID(getApplicationContext()), nPageCount, getrecords_handler);
	}
	
	private AsyncHttpResponseHandler getrecords_handler = new AsyncHttpResponseHandler() {
		public void onSuccess(int statusCode, String content) {
			super.onSuccess(statusCode, content);
			
			stopProgress();
			
			// Ends the pull animation whether or not the response parses, so the list is never
			// left stuck refreshing.
			recordList.onRefreshComplete();
			
			try {
				JSONObject jsonResult = new JSONObject(content);
				int nRetcode = jsonResult.getInt("retcode");
				String szMsg = jsonResult.getString("retmsg");
				if (nRetcode == ConstData.ERR_CODE_NONE) {
					JSONArray retdata = jsonResult.getJSONArray("retdata");
					for (int i = 0; i < retdata.length(); i++) {
						JSONObject jsonItem = retdata.getJSONObject(i);
						STWithdrawLog listItem = STWithdrawLog.decodeFromJSON(jsonItem);
						
						// Records are merged by uid: a known uid replaces the entry in place, a
						// new one is appended. After a short page nPageCount stays put, so the
						// next bottom pull fetches that page again; its old entries are replaced
						// rather than duplicated, and only newer ones are added.
						boolean isExist = false;
						int existIndex = 0;
						for (int j = 0; j < arrRecords.size(); j++)	{
							if (arrRecords.get(j).uid == listItem.uid) {
								isExist = true;
								existIndex = j;
								
								break;
							}
						}
						
						if (!isExist) {
							arrRecords.add(listItem);
						} else {
							arrRecords.set(existIndex, listItem);
						}
					}
					recordAdapter.notifyDataSetChanged();
					
					// Only a full page advances the counter; a short page means the next bottom
					// pull asks for the same page again.
					if (retdata.length() >= ConstData.DEFAULT_PAGE_COUNT) {
						nPageCount++;
					}
				} else {
					Global.showAdvancedToast(WithdrawLogsActivity.this, szMsg,
							Gravity.CENTER);
				}
			} catch (Exception ex) {
				// Malformed JSON or missing keys are only logged; the list keeps whatever was
				// merged before the failure.
				ex.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			
			stopProgress();
			
			recordList.onRefreshComplete();
			
			Global.showAdvancedToast(
					WithdrawLogsActivity.this,
					getResources().getString(R.string.STR_CONN_ERROR),
					Gravity.CENTER);
		}
	};
	
	
	
	
	/**
	 * Holds the record whose cancel request is in flight. It is the same object stored in
	 * arrRecords, so editing it in cancel_handler updates the visible row.
	 */
	private STWithdrawLog cancelLog = null;
	private void cancelWithdraw(STWithdrawLog log) {
		cancelLog = log;
		startProgress();
		CommManager.cancelWithdraw(Global.loadUserID(getApplicationContext()), log.uid, cancel_handler);
	}
	
	private AsyncHttpResponseHandler cancel_handler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {
			super.onSuccess(content);
			
			stopProgress();
			
			try {
				JSONObject result = new JSONObject(content);
				int nRetCode = result.getInt("retcode");
				String szRetMsg = result.getString("retmsg");
				
				if (nRetCode == ConstData.ERR_CODE_NONE) {
					Global.showAdvancedToast(WithdrawLogsActivity.this,
							getResources().getString(R.string.STR_SUCCESS),
							Gravity.CENTER);
					
					JSONObject jsonData = result.getJSONObject("retdata");
					String szDesc = jsonData.getString("status_desc");
					// The status is set locally to closed and the server's description is used.
					// After notifyDataSetChanged, getView hides this row's button because the
					// status is no longer the waiting one.
					cancelLog.status = ConstData.WITHDRAW_STATUS_CLOSED;
					cancelLog.status_desc = szDesc;
					recordAdapter.notifyDataSetChanged();
				} else {
					Global.showAdvancedToast(WithdrawLogsActivity.this, szRetMsg,
							Gravity.CENTER);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			
			// No onRefreshComplete here, since a cancel does not start a pull-to-refresh.
			stopProgress();
			
			Global.showAdvancedToast(
					WithdrawLogsActivity.this,
					getResources().getString(R.string.STR_CONN_ERROR),
					Gravity.CENTER);
		}
	};
}
