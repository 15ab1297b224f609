/*
 * A bound service that hands every client the same binder, through which a client in the same
 * process gets this service object directly; tcApplication is set in onCreate.
 */
package com.tc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * A bound service of the app; clients reach it through its TCServiceBinder.
 */
public class TCService extends Service {

	public TCApplication tcApplication;
	private final TCServiceBinder binder = new TCServiceBinder();

	public class TCServiceBinder extends Binder {
		public TCService getTCService() {
			return TCService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		tcApplication = (TCApplication) getApplication();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The same binder serves every bind.
		return binder;
	}
}
