/*
 * Only latitude and longitude are kept; the SDK's fix also reports getLocType and more.
 */
package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's fix: latitude and longitude taken from an Android Location.
 */
public class BDLocation {
	private final double latitude, longitude;

	BDLocation(android.location.Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
