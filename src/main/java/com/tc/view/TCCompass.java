/*
 * Listens to the orientation sensor only while attached to a window. Attaching registers the
 * listener and detaching unregisters it, so a removed compass stops receiving updates. Each
 * reading rotates the view.
 */
package com.tc.view;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A compass: its image, drawn pointing north, turns against the device's heading while it is shown.
 */
public class TCCompass extends ImageView implements SensorEventListener {

	private SensorManager sensorManager;

	public TCCompass(Context context, AttributeSet attrs) {
		super(context, attrs);
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		// On devices without this sensor, the image stays unrotated, facing up.
		if (sensor != null)
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Unregistering before the super call means no reading arrives for a detached view.
		sensorManager.unregisterListener(this);
		super.onDetachedFromWindow();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// values[0] is the heading in degrees from north
		setRotation(-event.values[0]);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
