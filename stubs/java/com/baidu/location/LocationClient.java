/*
 * Stand-in for the Baidu location SDK's LocationClient. Between start() and stop() it takes fixes
 * from Android's LocationManager (GPS provider, every scan span, on the main looper); when the
 * option asks for the address, android.location.Geocoder gives the city (locality) and the address
 * (first address line). Each fix goes to the registered listeners on the main thread.
 */
package com.baidu.location;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();

	private final LocationListener fixListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location fix) {
			receive(fix);
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		// GPS only: without a satellite fix nothing arrives, whereas Baidu's client also locates
		// by Wi-Fi and cell towers.
		locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, Math.max(option.scanSpan, 0), 0,
				fixListener, Looper.getMainLooper());
	}

	public void stop() {
		locationManager().removeUpdates(fixListener);
	}

	private LocationManager locationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private void receive(Location fix) {
		if (option.scanSpan < 1000)
			stop();
		String city = null;
		String addrStr = null;
		if (option.needAddress) {
			try {
				List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
				if (found != null && !found.isEmpty()) {
					city = found.get(0).getLocality();
					addrStr = found.get(0).getAddressLine(0);
				}
			} catch (IOException e) {
				// no geocoding service: the fix comes without city and address
			}
		}
		// Coordinates stay as Android gives them (WGS84); Baidu's SDK returns them converted to
		// gcj02 or bd09ll.
		BDLocation location = new BDLocation(fix.getLatitude(), fix.getLongitude(), fix.getAccuracy(),
				option.needDeviceDirect ? fix.getBearing() : 0, city, addrStr);
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners))
			listener.onReceiveLocation(location);
	}
}
