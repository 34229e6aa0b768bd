/*
 * Keeps the latest linear-acceleration event so that callers can ask whether the device is moving.
 * registerListener and unregisterListener start and stop updates, and both clear the last reading,
 * so no stale event is used.
 */
package co.solnero.sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

class Accelerometer implements SensorEventListener {

	private SensorManager sensorManager;
	private Sensor sensor;
	private SensorEvent lastEvent;

	/**
	 * Compares the squared magnitude with 1.0, which is a magnitude of 1. Example: (0.6, 0.6, 0.6)
	 * gives 1.08, so the device counts as moving. With no reading yet, the result is false.
	 */
	Boolean isMoving() {
		if (lastEvent != null) {
			float moving = lastEvent.values[0] * lastEvent.values[0]
					+ lastEvent.values[1] * lastEvent.values[1]
					+ lastEvent.values[2] * lastEvent.values[2];
			if (moving > 1.0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		lastEvent = sensorEvent;
	}

	void unregisterListener() {
		sensorManager.unregisterListener(this);
		lastEvent = null;
	}

	void registerListener() {
		lastEvent = null;
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	Accelerometer(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
	}
}
