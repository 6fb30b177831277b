/*
 * Stand-in for the Baidu map SDK's OnGetPoiSearchResultListener: receives place search results on
 * the main thread.
 */
package com.baidu.mapapi.search.poi;

public interface OnGetPoiSearchResultListener {
	void onGetPoiResult(PoiResult result);
}
