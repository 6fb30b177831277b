/*
 * Lets the user type a keyword and runs a Baidu POI search limited to the city from the region
 * extra. A search click shows the progress dialog and calls searchInCity. The answer arrives in
 * poi_listener, which closes the dialog, refills arrPlaces and notifies placeAdapter. A row tap
 * reads the same list, packs that place into a result intent and finishes. arrPlaces is the single
 * list shared by the listener, the adapter and the click handler.
 */
package com.cyrelio.hzpinche;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.cyrelio.Misc.Global;
import com.cyrelio.Utils.ResolutionSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches places by text in the region the caller passes and returns the one picked: its name,
 * latitude and longitude with RESULT_OK.
 */
public class TextAddrSearchActivity extends SuperActivity {
	/**
	 * Read in onCreate and used as the city of every search. getStringExtra gives null when the
	 * caller leaves it out.
	 */
	public static final String IN_EXTRA_REGION = "region";
	public static final String IN_EXTRA_SEARCHMODE = "searchmode";
	public static final String IN_EXTRA_CURPOS = "curpos";
	/**
	 * Result keys: the place name, and the latitude and longitude of the PoiInfo's location.
	 */
	public static final String OUT_EXTRA_PLACENAME = "placename";
	public static final String OUT_EXTRA_LATITUDE = "latitude";
	public static final String OUT_EXTRA_LONGITUDE = "longitude";
	
	private EditText txtFindVal = null;
	private Button btnSearch = null;
	private ListView listview = null;
	
	private String szRegion = "";
	private PoiSearch mPoiSearch = null;
	/**
	 * Changed in place and never reassigned, so the adapter and the row-click handler always read
	 * what the last answer put there.
	 */
	private List<PoiInfo> arrPlaces = new ArrayList<PoiInfo>();
	private PlaceAdapter placeAdapter = new PlaceAdapter();
	
	/**
	 * A search that finds nothing empties the list.
	 */
	private OnGetPoiSearchResultListener poi_listener = new OnGetPoiSearchResultListener() {
		public void onGetPoiResult(PoiResult result) {
			// The dialog closes on every answer, including one with no places.
			stopProgress();
			
			arrPlaces.clear();
			if(result.getAllPoi() != null)
				arrPlaces.addAll(result.getAllPoi());
			// Makes the ListView ask getCount and getView again, against the refilled list.
			placeAdapter.notifyDataSetChanged();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_textaddrsearch);
		
		szRegion = getIntent().getStringExtra(IN_EXTRA_REGION);
		
		// The listener is set before any search can start. The instance is released in onDestroy.
		mPoiSearch = PoiSearch.newInstance();
		mPoiSearch.setOnGetPoiSearchResultListener(poi_listener);
		
		initControl();
		initResolution();
	}
	
	@Override
	protected void onDestroy() {
		mPoiSearch.destroy();
		super.onDestroy();
	}
	
	private void initControl()
	{
		ImageButton btnBack = (ImageButton)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		txtFindVal = (EditText)findViewById(R.id.txtFindVal);
		btnSearch = (Button)findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onClickSearch();
			}
		});
		
		listview = (ListView)findViewById(R.id.listview);
		listview.setAdapter(placeAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is the adapter's index into arrPlaces, because getItem and getView read
				// the same list in the same order.
				onSelectPlace(arrPlaces.get(position));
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
	
	private void onClickSearch()
	{
		String szKeyword = txtFindVal.getText().toString();
		// Only an exactly empty field is refused with a toast and refocused. Text made of spaces
		// is still searched.
		if(szKeyword.equals("")) {
			Global.showAdvancedToast(TextAddrSearchActivity.this, getResources().getString(R.string.STR_INSERT_FINDSTRING), Gravity.CENTER);
			txtFindVal.requestFocus();
			return;
		}
		
		// The dialog goes up before the call. When searchInCity returns false, the code closes the
		// dialog itself instead of waiting for poi_listener.
		startProgress();
		// The result comes back to poi_listener on the main thread.
		if(!mPoiSearch.searchInCity(new PoiCitySearchOption().city(szRegion).keyword(szKeyword)))
			stopProgress();
	}
	
	private void onSelectPlace(PoiInfo place)
	{
		Intent data = new Intent();
		data.putExtra(OUT_EXTRA_PLACENAME, place.name);
		data.putExtra(OUT_EXTRA_LATITUDE, place.location.latitude);
		data.putExtra(OUT_EXTRA_LONGITUDE, place.location.longitude);
		// The result is set before finish so the caller's onActivityResult receives RESULT_OK with
		// these extras.
		setResult(RESULT_OK, data);
		finish();
	}
	
	private class PlaceAdapter extends BaseAdapter {
		public int getCount() {
			return arrPlaces.size();
		}
		
		public Object getItem(int position) {
			return arrPlaces.get(position);
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// New rows are scaled once when created; recycled rows keep their sizes.
			if(convertView == null) {
				RelativeLayout itemView = (RelativeLayout)getLayoutInflater().inflate(R.layout.view_textaddrsearchitem, null);
				// The row is inflated with no parent, so it gets list layout params here: full
				// width, and the height of its content.
				itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				// Uses the mScrSize the screen layout was scaled with, so rows are scaled to the
				// same display size.
				ResolutionSet.instance.iterateChild(itemView, mScrSize.x, mScrSize.y);
				convertView = itemView;
			}
			
			// Name and address are written on every call, for new and recycled rows alike, so a
			// reused row never shows its previous place.
			PoiInfo place = arrPlaces.get(position);
			((TextView)convertView.findViewById(R.id.lblName)).setText(place.name);
			((TextView)convertView.findViewById(R.id.lblAddress)).setText(place.address);
			return convertView;
		}
	}
}
