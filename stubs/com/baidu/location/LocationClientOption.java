package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's request options: GPS on or off and the repeat interval.
 * Coordinates are always the device's own (the coordinate type is kept but not converted).
 */
public class LocationClientOption {
	boolean openGps;
	String coorType;
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	/** Milliseconds between fixes; below 1000 means a single fix. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
