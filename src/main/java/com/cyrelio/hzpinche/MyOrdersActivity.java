/*
 * Shows the user's orders on two swipeable screens of a HorizontalPager: in-progress orders on
 * screen 0 and finished orders on screen 1. Each screen is a PullToRefreshListView: pulling down
 * reloads from page 0, and pulling up asks the server for the next page. The two async HTTP
 * handlers parse the JSON reply and append unseen orders to the list behind each adapter. Pager
 * scrolling moves a tab indicator and swaps the tab title colours, and a row's button opens that
 * order's detail screen.
 */
package com.cyrelio.hzpinche;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrelio.DataClasses.ConstData;
import com.cyrelio.DataClasses.STOrderInfo;
import com.cyrelio.HttpConn.AsyncHttpResponseHandler;
import com.cyrelio.Misc.CommManager;
import com.cyrelio.Misc.Global;
import com.cyrelio.Utils.Android_PullToRefresh.PullToRefreshBase;
import com.cyrelio.Utils.Android_PullToRefresh.PullToRefreshBase.Mode;
import com.cyrelio.Utils.Android_PullToRefresh.PullToRefreshListView;
import com.cyrelio.Utils.HorizontalPager;
import com.cyrelio.Utils.HorizontalPager.OnHorScrolledListener;
import com.cyrelio.Utils.ResolutionSet;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyOrdersActivity extends SuperActivity {
	private PullToRefreshListView inProcList = null;
	private PullToRefreshListView finishedList = null;
	
	/**
	 * Page number sent with the next request for each list; it is reset to 0 on pull-down and
	 * moved on only after a full page arrives.
	 */
	private int inproc_pageno = 0;
	private int finished_pageno = 0;
	
	private RelativeLayout page_indicator_layout = null;
	private TextView txttitle_inproc = null;
	private TextView txttitle_finished = null;
	private Button btn_inproc = null;
	private Button btn_finished = null;
	
	private HorizontalPager hor_pager = null;
	
	/**
	 * Backing lists read directly by the two adapters; they are cleared on reload and appended to
	 * by the response handlers on the UI thread.
	 */
	private ArrayList<STOrderInfo> arrFinishedOrders = new ArrayList<STOrderInfo>();
	private ArrayList<STOrderInfo> arrInProcOrders = new ArrayList<STOrderInfo>();
	
	private FinishedOrderAdpater finishedAdapter = new FinishedOrderAdpater();
	private InProcOrderAdpater inProcAdapter = new InProcOrderAdpater();
	
	/**
	 * Per-row cache of child views, attached to the row with setTag; its fields start null and are
	 * looked up on the first bind that needs them.
	 */
	public class STViewHolder{
		TextView txtOppoInfo = null;
		TextView txtState = null;
		TextView txtStartPos = null;
		TextView txtEndPos = null;
		ImageButton btnItem = null;
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initControl builds the lists and starts both loads before initResolution registers the
        // scaling listener, so rows made before the first layout are scaled with whatever mScrSize
        // holds then.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_myorders);
        
        initControl();
        initResolution();
    }

    private void initControl()
    {
    	ImageButton btnBack = (ImageButton)findViewById(R.id.btn_back);
         btnBack.setOnClickListener(new View.OnClickListener() {
      	
 			@Override
 			public void onClick(View arg0) {
 				MyOrdersActivity.this.finish();
 			}
 		});
         
        hor_pager = (HorizontalPager)findViewById(R.id.hor_pager);
        hor_pager.setScrollChangeListener(horScrolledListener);
        
        page_indicator_layout = (RelativeLayout)findViewById(R.id.indicator_layout);
        
        txttitle_inproc = (TextView)findViewById(R.id.txt_inproc);
        txttitle_finished = (TextView)findViewById(R.id.txt_finished);
        // Screen 0 is shown first, so the in-progress title starts highlighted.
        txttitle_inproc.setTextColor(getResources().getColor(R.color.NEWS_TITLE_SEL_COLOR)); 
        txttitle_finished.setTextColor(getResources().getColor(R.color.NEWS_TITLE_NORMAL_COLOR)); 
        
        btn_inproc = (Button)findViewById(R.id.btn_inproc);
        btn_finished = (Button)findViewById(R.id.btn_finished);
        
        btn_inproc.setOnClickListener(new View.OnClickListener() {
       	 
			@Override
			public void onClick(View arg0) {
				// Screen indexes follow the addView order further down: inProcList is 0 and
				// finishedList is 1.
				hor_pager.setCurrentScreen(0, true);				
			}
		});
        btn_finished.setOnClickListener(new View.OnClickListener() {
       	 
			@Override
			public void onClick(View arg0) {
				hor_pager.setCurrentScreen(1, true);	
			}
		});
        
        
        finishedList = new PullToRefreshListView(hor_pager.getContext());
		RelativeLayout.LayoutParams temp_layout_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		finishedList.setLayoutParams(temp_layout_params);
		
		// BOTH enables pull-down and pull-up; the refresh listener tells them apart by the current
		// mode.
		finishedList.setMode(Mode.BOTH);
		finishedList.setOnRefreshListener(finishedListRefreshListener);
		
		finishedList.setAdapter(finishedAdapter);
		finishedList.getRefreshableView().setDivider(new ColorDrawable(Color.parseColor("#FFF1F1F1")));
		finishedList.getRefreshableView().setCacheColorHint(Color.parseColor("#FFF1F1F1"));
		
		
		inProcList = new PullToRefreshListView(hor_pager.getContext());
		RelativeLayout.LayoutParams temp_layout_params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		inProcList.setLayoutParams(temp_layout_params1);
		
		inProcList.setMode(Mode.BOTH);
		inProcList.setOnRefreshListener(inProcListRefreshListener);
		
		inProcList.setAdapter(inProcAdapter);
		inProcList.getRefreshableView().setDivider(new ColorDrawable(Color.parseColor("#FFF1F1F1")));
		inProcList.getRefreshableView().setCacheColorHint(Color.parseColor("#FFF1F1F1"));
		
		// This order fixes the screen indexes used by the tab buttons and by the half-width colour
		// test in controlIndicatorPos.
		hor_pager.addView(inProcList);
		hor_pager.addView(finishedList);
		
		// Both requests go out at once for page 0; their results arrive later through the
		// handlers.
		getLatestFinishedOrders();
		getLatestInProcOrders();
		
    }
    
    private void initResolution()
    {
    	final RelativeLayout parent_layout = (RelativeLayout)findViewById(R.id.parent_layout);
    	// The listener is never removed, so it runs on every layout pass; the check below limits
    	// rescaling to the first known size and to later size changes.
    	parent_layout.getViewTreeObserver().addOnGlobalLayoutListener(
         	    new ViewTreeObserver.OnGlobalLayoutListener() {
         	        @Override
         	        public void onGlobalLayout() {
         	        	Point ptTemp = MyOrdersActivity.this.getScreenSize();
         			boolean bNeedUpdate = false;
         			// mScrSize is inherited, and (0,0) means no size has been recorded yet.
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
         						ResolutionSet.instance.iterateChild(MyOrdersActivity.this.findViewById(R.id.parent_layout), mScrSize.x, mScrSize.y);
         					}
         				});
         			}
         	        }
         	    });
    }
    
    private void getLatestInProcOrders()
	 {
		 // Resetting the page and clearing the list before the request drops the old rows at once,
		 // so the reply rebuilds the list from page 0.
		 inproc_pageno = 0;
		 arrInProcOrders.clear();
		 inProcAdapter.notifyDataSetChanged();
		 getPagedInProcOrders();
	 }
    
    private void getPagedInProcOrders()
	 {
    	// The reply goes to inproc_order_handler, which appends to arrInProcOrders and may advance
    	// inproc_pageno.
    	CommManager.getUserOrderList(Global.loadUserID(getApplicationContext()), inproc_pageno, inproc_order_handler);		 
	 }
    
    private void getLatestFinishedOrders()
	 {
		 finished_pageno = 0;
		 arrFinishedOrders.clear();
		 finishedAdapter.notifyDataSetChanged();
		 getPagedFinishedOrders();
		 
	 }
    
    private void getPagedFinishedOrders()
	 {
    	 // The same paging scheme as the in-progress list, but against the order-history call and
    	 // finished_order_handler.
    	 CommManager.getOrderHistory(Global.loadUserID(getApplicationContext()), finished_pageno, finished_order_handler);
    	 
	 }
    
    private PullToRefreshBase.OnRefreshListener finishedListRefreshListener = new PullToRefreshBase.OnRefreshListener(){

		@Override
		public void onRefresh(PullToRefreshBase refreshView) {
			Mode mode = refreshView.getCurrentMode();
			
			// A pull from the start reloads from page 0; any other mode (a pull-up from the end)
			// fetches the page at finished_pageno.
			if (mode == Mode.PULL_FROM_START)
				getLatestFinishedOrders();
			else
				getPagedFinishedOrders();
		}
		
	};
	
	private PullToRefreshBase.OnRefreshListener inProcListRefreshListener = new PullToRefreshBase.OnRefreshListener() {
		@Override
		public void onRefresh(PullToRefreshBase refreshView) {
			Mode mode = refreshView.getCurrentMode();
			if(mode == Mode.PULL_FROM_START   )
				getLatestInProcOrders();
			else
				getPagedInProcOrders();
		}
		
	};
	
	private AsyncHttpResponseHandler finished_order_handler = new AsyncHttpResponseHandler(){
		@Override
		public void onSuccess(String content) {
			super.onSuccess(content);
			// Completing the refresh first stops the spinner even when parsing later throws or
			// retcode reports an error.
			finishedList.onRefreshComplete();

			JSONObject result;
			try {					
				result = new JSONObject(content);

				int nRetCode = result.getInt("retcode");
				// The value is unused, but getString throws when the key is missing, which jumps
				// to the catch with nothing added.
				result.getString("retmsg");
				// Any other retcode leaves the list and page number as they were.
				if(nRetCode==ConstData.ERR_CODE_NONE)
				{
					JSONArray arrJSONOrders = result.getJSONArray("retdata");
					// Example, if DEFAULT_PAGE_COUNT were 10: a reply of 10 orders moves page 0 to
					// 1; a reply of 7 keeps page 0, so the next pull-up fetches it again and the
					// scan below drops the 7 already shown.
					for(int i=0; i<arrJSONOrders.length(); i++)
					{
						JSONObject item = arrJSONOrders.getJSONObject(i);
						STOrderInfo orderInfo = STOrderInfo.decodeFromJSON(item);
						// skip orders that are already in the list
						boolean isExist = false;
						// A linear scan per incoming order, so each reply costs list size times
						// reply size comparisons.
						for(int j = 0; j < arrFinishedOrders.size(); j++)
						{
							STOrderInfo orgOrder = arrFinishedOrders.get(j);
							if(orgOrder.uid == orderInfo.uid)
							{
								isExist = true;
								break;
							}
						}
						if(!isExist)
						{
							arrFinishedOrders.add(orderInfo);
							
						}
						
						finishedAdapter.notifyDataSetChanged();
						
					}
					// A full page moves the next pull-up on to the following page; a shorter one is
					// asked for again.
					if(arrJSONOrders.length() >= ConstData.DEFAULT_PAGE_COUNT)
						finished_pageno++;
					
				}
				
			} catch (Exception e) {
				// On an exception, orders added before it stay in the list and the page number is
				// not advanced.
				e.printStackTrace();				
			}				
		}
		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			// A failure only stops the refresh; page and list are untouched, so the next pull-up
			// retries the same page.
			finishedList.onRefreshComplete();
		}
	};
	
	private AsyncHttpResponseHandler inproc_order_handler = new AsyncHttpResponseHandler(){
		@Override
		public void onSuccess(String content) {
			super.onSuccess(content);
			// Mirrors finished_order_handler for the in-progress list, using inProcList,
			// arrInProcOrders and inproc_pageno.
			inProcList.onRefreshComplete();

			JSONObject result;
			try {					
				result = new JSONObject(content);

				int nRetCode = result.getInt("retcode");
				result.getString("retmsg");
				if(nRetCode==ConstData.ERR_CODE_NONE)
				{
					JSONArray arrJSONOrders = result.getJSONArray("retdata");
					for(int i=0; i<arrJSONOrders.length(); i++)
					{
						JSONObject item = arrJSONOrders.getJSONObject(i);
						STOrderInfo orderInfo = STOrderInfo.decodeFromJSON(item);
						// skip orders that are already in the list
						boolean isExist = false;
						// Skips any order whose uid is already in arrInProcOrders, as in the
						// finished handler.
						for(int j = 0; j < arrInProcOrders.size(); j++)
						{
							STOrderInfo orgOrder = arrInProcOrders.get(j);
							if(orgOrder.uid == orderInfo.uid)
							{
								isExist = true;
								break;
							}
						}
						if(!isExist)
						{
							arrInProcOrders.add(orderInfo);
							
						}
						
						inProcAdapter.notifyDataSetChanged();
						
					}
					// A full page moves the next pull-up on to the following page; a shorter one is
					// asked for again.
					if(arrJSONOrders.length() >= ConstData.DEFAULT_PAGE_COUNT)
						inproc_pageno++;
					
				}
				
			} catch (Exception e) {
				e.printStackTrace();				
			}				
		}
		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			// As in the finished handler, the next pull-up retries the same page.
			inProcList.onRefreshComplete();
		}
	};
		
		
	/**
	 * Adapter over arrFinishedOrders; its getView is line for line the same as
	 * InProcOrderAdpater's apart from the list it reads.
	 */
	private class FinishedOrderAdpater extends BaseAdapter{

		@Override
		public int getCount() {
			return arrFinishedOrders.size();
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public Object getItem(int position) {
			return arrFinishedOrders.get(position);
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows are disabled, so an order is opened only through the row's image button.
			return false;
		}

		@Override
		public boolean isEmpty() {
			return (arrFinishedOrders == null ? true : arrFinishedOrders.isEmpty());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final STOrderInfo orderItem = arrFinishedOrders.get(position);
			final STViewHolder viewHolder;
			// A new row wraps the inflated item in a RelativeLayout carrying AbsListView params,
			// which the list needs for its children.
			if(convertView == null)
			{
				RelativeLayout itemLayout = new RelativeLayout(finishedList.getContext());
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
				itemLayout.setLayoutParams(layoutParams);
				// The item is inflated without a parent; then its parent_layout view is taken and
				// added to the wrapper.
				RelativeLayout itemView = (RelativeLayout)MyOrdersActivity.this.getLayoutInflater().inflate(R.layout.view_order_item, null);
				itemView = (RelativeLayout)itemView.findViewById(R.id.parent_layout);
				itemLayout.addView(itemView);
				// Only newly built rows are scaled here; recycled rows keep their earlier scaling.
				ResolutionSet.instance.iterateChild(itemLayout, mScrSize.x, mScrSize.y);
				convertView = itemLayout;
				viewHolder = new STViewHolder();
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (STViewHolder)convertView.getTag();
			}
			
			if(viewHolder.txtOppoInfo == null)viewHolder.txtOppoInfo = (TextView)convertView.findViewById(R.id.lblDriverInfo);
			TextView txtOppoInfo = viewHolder.txtOppoInfo;
			// With no counterpart name, the status goes in the main label and the state label is
			// blanked; otherwise the status moves to the state label.
			if(orderItem.oppoinfo.name.equals("")){
				txtOppoInfo.setText(orderItem.status_desc);
			}
			else
			{
				// Example: name "A", age 30 and a male gender gives "A  " + the nan string + "
				// 30" + the sui string.
				String szOppoInfo = orderItem.oppoinfo.name + "  ";
				szOppoInfo += orderItem.oppoinfo.gender == ConstData.GENDER_MALE ? MyOrdersActivity.this.getResources().getString(R.string.nan):
					 MyOrdersActivity.this.getResources().getString(R.string.nv);
				szOppoInfo += "  ";
				szOppoInfo += orderItem.oppoinfo.age + MyOrdersActivity.this.getResources().getString(R.string.sui);
				txtOppoInfo.setText(szOppoInfo);
			}
			
			if(viewHolder.txtState == null)viewHolder.txtState = (TextView)convertView.findViewById(R.id.lblState);
			TextView txtState = viewHolder.txtState;
			if(orderItem.oppoinfo.name.equals("")){
				txtState.setText("");
			}
			else{
				txtState.setText(orderItem.status_desc);
			}
			
			if(viewHolder.txtStartPos == null)viewHolder.txtStartPos = (TextView)convertView.findViewById(R.id.lblStartPos);
			TextView txtStartPos = viewHolder.txtStartPos;
			// Shown as "city-address", for example "X-Y" for startcity X and startaddr Y.
			txtStartPos.setText(orderItem.startcity + "-" + orderItem.startaddr);
			
			if(viewHolder.txtEndPos == null)viewHolder.txtEndPos = (TextView)convertView.findViewById(R.id.lblEndPos);
			TextView txtEndPos = viewHolder.txtEndPos;
			txtEndPos.setText(orderItem.endcity + "-" + orderItem.endaddr);
			
			if(viewHolder.btnItem == null)viewHolder.btnItem = (ImageButton)convertView.findViewById(R.id.btn_item);
			ImageButton btnItem = viewHolder.btnItem;
			// The uid is stored as a string tag and parsed back into a long on click.
			btnItem.setTag(""+orderItem.uid);
			// The listener is set again on each bind, so a recycled row opens the order it now
			// shows.
			btnItem.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String szUid = (String) v.getTag();
					long uid = Long.parseLong(szUid);
					selectOrder(uid);
				}
				
			});
			
			return convertView;
		}
		

			
	}
	
	/**
	 * Adapter over arrInProcOrders, built the same way as FinishedOrderAdpater.
	 */
	private class InProcOrderAdpater extends BaseAdapter{

		@Override
		public int getCount() {
			return arrInProcOrders.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public Object getItem(int position) {
			return arrInProcOrders.get(position);
		}

		@Override
		public boolean isEnabled(int position) {
			// Disabled as in the finished list; the image button is the only way into an order.
			return false;
		}

		@Override
		public boolean isEmpty() {
			return (arrInProcOrders == null ? true : arrInProcOrders.isEmpty());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final STOrderInfo orderItem = arrInProcOrders.get(position);
			final STViewHolder viewHolder;
			if(convertView == null)
			{
				RelativeLayout itemLayout = new RelativeLayout(inProcList.getContext());
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
				itemLayout.setLayoutParams(layoutParams);
				RelativeLayout itemView = (RelativeLayout)MyOrdersActivity.this.getLayoutInflater().inflate(R.layout.view_order_item, null);
				itemView = (RelativeLayout)itemView.findViewById(R.id.parent_layout);
				itemLayout.addView(itemView);
				// New rows are scaled with the current mScrSize, as in the finished adapter.
				ResolutionSet.instance.iterateChild(itemLayout, mScrSize.x, mScrSize.y);
				convertView = itemLayout;
				viewHolder = new STViewHolder();
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (STViewHolder)convertView.getTag();
			}
			
			if(viewHolder.txtOppoInfo == null)viewHolder.txtOppoInfo = (TextView)convertView.findViewById(R.id.lblDriverInfo);
			TextView txtOppoInfo = viewHolder.txtOppoInfo;
			// The same empty-name rule as the finished list chooses which label shows the status.
			if(orderItem.oppoinfo.name.equals("")){
				txtOppoInfo.setText(orderItem.status_desc);
			}
			else
			{
				String szOppoInfo = orderItem.oppoinfo.name + "  ";
				szOppoInfo += orderItem.oppoinfo.gender == ConstData.GENDER_MALE ? MyOrdersActivity.this.getResources().getString(R.string.nan):
					 MyOrdersActivity.this.getResources().getString(R.string.nv);
				szOppoInfo += "  ";
				szOppoInfo += orderItem.oppoinfo.age + MyOrdersActivity.this.getResources().getString(R.string.sui);
				txtOppoInfo.setText(szOppoInfo);
			}
			
			if(viewHolder.txtState == null)viewHolder.txtState = (TextView)convertView.findViewById(R.id.lblState);
			TextView txtState = viewHolder.txtState;
			if(orderItem.oppoinfo.name.equals("")){
				txtState.setText("");
			}
			else{
				txtState.setText(orderItem.status_desc);
			}
			
			if(viewHolder.txtStartPos == null)viewHolder.txtStartPos = (TextView)convertView.findViewById(R.id.lblStartPos);
			TextView txtStartPos = viewHolder.txtStartPos;
			txtStartPos.setText(orderItem.startcity + "-" + orderItem.startaddr);
			
			if(viewHolder.txtEndPos == null)viewHolder.txtEndPos = (TextView)convertView.findViewById(R.id.lblEndPos);
			TextView txtEndPos = viewHolder.txtEndPos;
			txtEndPos.setText(orderItem.endcity + "-" + orderItem.endaddr);
			
			if(viewHolder.btnItem == null)viewHolder.btnItem = (ImageButton)convertView.findViewById(R.id.btn_item);
			ImageButton btnItem = viewHolder.btnItem;
			// The order uid travels as a string tag to the click handler below.
			btnItem.setTag(""+orderItem.uid);
			btnItem.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String szUid = (String) v.getTag();
					long uid = Long.parseLong(szUid);
					selectOrder(uid);
				}
				
			});
			
			return convertView;
		}
		

			
	}
	
	private void selectOrder(long uid)
    {
    	// Opens the detail screen with the order uid under the "orderid" extra.
    	Intent intent = new Intent(MyOrdersActivity.this, OrderDetailActivity.class);
		intent.putExtra("orderid", uid);
		
		intent.putExtra(Global.ANIM_DIRECTION(), Global.ANIM_COVER_FROM_RIGHT());
		// The opposite direction is stored on this activity's own intent, alongside the
		// right-cover direction given to the new screen.
		this.getIntent().putExtra(Global.ANIM_DIRECTION(), Global.ANIM_COVER_FROM_LEFT());
		this.startActivity(intent);
    }
	
	private OnHorScrolledListener horScrolledListener = new OnHorScrolledListener(){

  		@Override
  		public void onScrolled() {
  			// Called as the pager scrolls, so the indicator follows the drag and not just the
  			// final screen.
  			controlIndicatorPos();
  		}
  		
     };
     
     private void controlIndicatorPos()
 	 {
 		 if (page_indicator_layout != null) {
 			int nScrollX = hor_pager.getScrollX();
 			int nPageWidth = hor_pager.getWidth();
 			int nIndicatorWidth = page_indicator_layout.getWidth();
 			// Returns until the indicator has been laid out and has a width.
 			if (nIndicatorWidth == 0) {
 				return;
 			}
 			
 			// move the indicator under the tab in proportion to the pager scroll
 			int nTabItemWidth = 384;
 			RelativeLayout.LayoutParams layout_params = new RelativeLayout.LayoutParams(nTabItemWidth, 5);
 			layout_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
 			
 			// Example: with a page width of 720, scrollX 0 gives margin 0, 360 gives 192 and 720
 			// gives 384; the integer division rounds down.
 			layout_params.leftMargin = nTabItemWidth * nScrollX / nPageWidth;

 			page_indicator_layout.setLayoutParams(layout_params);
 			
 			// The new width, height and left margin are written as string tags before iterateChild
 			// rescales the indicator's parent.
 			page_indicator_layout.setTag(R.string.TAG_KEY_WIDTH, "" + layout_params.width);
 			page_indicator_layout.setTag(R.string.TAG_KEY_HEIGHT, "" + layout_params.height);
 			page_indicator_layout.setTag(R.string.TAG_KEY_MARGINLEFT, "" + layout_params.leftMargin);
 			
 			ResolutionSet.instance.iterateChild((View)page_indicator_layout.getParent(), mScrSize.x, mScrSize.y);

 			
 			// Example: with a page width of 720, scrollX 359 highlights the in-progress title and
 			// 360 highlights the finished title.
 			if (nScrollX < nPageWidth / 2) {
 				txttitle_inproc.setTextColor(getResources().getColor(R.color.NEWS_TITLE_SEL_COLOR)); 
 				txttitle_finished.setTextColor(getResources().getColor(R.color.NEWS_TITLE_NORMAL_COLOR)); 
 			} else {
 				txttitle_inproc.setTextColor(getResources().getColor(R.color.NEWS_TITLE_NORMAL_COLOR)); 
 				txttitle_finished.setTextColor(getResources().getColor(R.color.NEWS_TITLE_SEL_COLOR)); 
 			}
 		}
 	}
}
