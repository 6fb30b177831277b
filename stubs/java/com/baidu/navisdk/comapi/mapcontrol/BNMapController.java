// Stands in for the navigation SDK's com.baidu.navisdk.comapi.mapcontrol.BNMapController: holds the
// map controller and the observers the map's events go to.
package com.baidu.navisdk.comapi.mapcontrol;

import java.util.ArrayList;
import java.util.List;

import com.baidu.nplatform.comapi.basestruct.GeoPoint;
import com.baidu.nplatform.comapi.map.MapController;

public class BNMapController {

	private static BNMapController sInstance;

	private MapController mMapController = new MapController();
	private List<BNMapObserver> mObservers = new ArrayList<BNMapObserver>();

	public static synchronized BNMapController getInstance() {
		if (sInstance == null) {
			sInstance = new BNMapController();
		}
		return sInstance;
	}

	public MapController getMapController() {
		return mMapController;
	}

	/** An observer already added is not added twice. */
	public void addObserver(BNMapObserver o) {
		if (!mObservers.contains(o)) {
			mObservers.add(o);
		}
	}

	public void deleteObserver(BNMapObserver o) {
		mObservers.remove(o);
	}

	/** The map delivers its events (e.g. a single tap with its MotionEvent) to every observer. */
	public void notifyObservers(int type, int event, Object arg) {
		for (BNMapObserver o : new ArrayList<BNMapObserver>(mObservers)) {
			o.update(type, event, arg);
		}
	}

	public GeoPoint getGeoPosByScreenPos(int x, int y) {
		return mMapController.getGeoPosByScreenPos(x, y);
	}
}
