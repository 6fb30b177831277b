/*
 * Stand-in for the Baidu location SDK's BDLocation: one fix, with the city and address found for
 * it (null when none was asked for or found).
 */
package com.baidu.location;

public class BDLocation {
	private final double latitude;
	private final double longitude;
	private final float radius;
	private final float direction;
	private final String city;
	private final String addrStr;

	/**
	 * Package-private, with no setters, unlike Baidu's BDLocation, which apps can construct and
	 * fill in themselves.
	 */
	BDLocation(double latitude, double longitude, float radius, float direction, String city, String addrStr) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.direction = direction;
		this.city = city;
		this.addrStr = addrStr;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** Accuracy in metres. */
	public float getRadius() {
		return radius;
	}

	/** Heading in degrees. */
	public float getDirection() {
		return direction;
	}

	public String getCity() {
		return city;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
