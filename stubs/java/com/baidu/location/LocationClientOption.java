/*
 * Stand-in for the Baidu location SDK's LocationClientOption. Of the settings, the scan span (below
 * 1000 ms: one fix per start), the address request and the device direction take effect; the mode,
 * the coordinate type (fixes keep the coordinates the host's LocationManager gives) and the GPS
 * switch (fixes always come from the GPS provider) change nothing here.
 */
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy
	}

	int scanSpan;
	boolean needAddress;
	boolean needDeviceDirect;

	public void setLocationMode(LocationMode mode) {
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	public void setNeedDeviceDirect(boolean needDeviceDirect) {
		this.needDeviceDirect = needDeviceDirect;
	}

	public void setOpenGps(boolean openGps) {
	}
}
