/*
 * Fixes carry the platform LocationManager's plain coordinates, whatever coordinate type the
 * option names, and only onReceiveLocation is ever called; the Baidu SDK converts fixes to the
 * requested coordinate type.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Stand-in for the Baidu location SDK's client: fixes come from Android's LocationManager (GPS when
 * the option opens it, else the network provider) and are handed to the registered listeners on
 * the main thread.
 */
public class LocationClient {
	private final LocationManager locationManager;
	private final ArrayList<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final LocationListener androidListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	private String provider() {
		return option.openGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
	}

	public void start() {
		if (!started) {
			started = true;
			if (option.scanSpan >= 1000) {
				locationManager.requestLocationUpdates(provider(), option.scanSpan, 0, androidListener, Looper.getMainLooper());
			}
		}
	}

	public void stop() {
		started = false;
		locationManager.removeUpdates(androidListener);
	}

	/**
	 * Delivers the provider's last known fix at once when there is one; otherwise asks for one.
	 */
	public void requestLocation() {
		if (!started) {
			return;
		}
		Location last = locationManager.getLastKnownLocation(provider());
		if (last != null) {
			deliver(last);
		} else {
			locationManager.requestSingleUpdate(provider(), androidListener, Looper.getMainLooper());
		}
	}

	private void deliver(Location location) {
		BDLocation fix = new BDLocation(location);
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			listener.onReceiveLocation(fix);
		}
	}
}
