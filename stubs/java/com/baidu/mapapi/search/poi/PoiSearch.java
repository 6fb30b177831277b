/*
 * Stand-in for the Baidu map SDK's PoiSearch (place search). It searches the place list places.json
 * on the class path (stubs/data): a place matches when the keyword is part of its name or address
 * and its city is the one asked for ("杭州" and "杭州市" are the same city; no city means every
 * city). The result reaches the listener on the main thread after the call returns; after
 * destroy() none is delivered.
 */
package com.baidu.mapapi.search.poi;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

public class PoiSearch {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetPoiSearchResultListener listener;

	private PoiSearch() {
	}

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	/**
	 * Always returns true here; in the SDK the return value tells whether the search request could
	 * be sent.
	 */
	public boolean searchInCity(PoiCitySearchOption option) {
		List<PoiInfo> found = new ArrayList<PoiInfo>();
		for (PoiInfo place : loadPlaces()) {
			if (cityName(option.city).length() > 0 && !cityName(option.city).equals(cityName(place.city)))
				continue;
			if (place.name.contains(option.keyword) || place.address.contains(option.keyword))
				found.add(place);
		}
		final PoiResult result = new PoiResult(found.isEmpty() ? null : found);
		handler.post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onGetPoiResult(result);
			}
		});
		return true;
	}

	public void destroy() {
		listener = null;
	}

	private static String cityName(String city) {
		if (city == null)
			return "";
		return city.endsWith("市") ? city.substring(0, city.length() - 1) : city;
	}

	private static List<PoiInfo> loadPlaces() {
		try (InputStream in = PoiSearch.class.getClassLoader().getResourceAsStream("places.json")) {
			JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			List<PoiInfo> places = new ArrayList<PoiInfo>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				PoiInfo place = new PoiInfo();
				place.name = item.getString("name");
				place.address = item.getString("address");
				place.city = item.getString("city");
				place.location = new LatLng(item.getDouble("lat"), item.getDouble("lng"));
				places.add(place);
			}
			return places;
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("places.json unreadable", e);
		}
	}
}
