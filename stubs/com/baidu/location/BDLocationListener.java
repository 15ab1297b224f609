package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's listener: receives the fixes a LocationClient delivers.
 */
public interface BDLocationListener {
	public void onReceiveLocation(BDLocation location);

	public void onReceivePoi(BDLocation location);
}
