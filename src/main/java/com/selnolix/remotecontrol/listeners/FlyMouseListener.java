/*
 * Turns device motion into relative pointer moves handed to FlyMouseCallBacks. With a gyroscope,
 * rotation-vector events are compared pairwise into angle changes that are scaled to x/y moves. In
 * that mode accelerometer events only decide whether the device is still enough to suppress those
 * moves. Without a gyroscope, accelerometer tilt itself is scaled into moves. start() registers
 * the sensors and arms counters that discard the first reading of each stream; stop() unregisters
 * them and reports the disabled state.
 */
package com.selnolix.remotecontrol.listeners;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class FlyMouseListener implements SensorEventListener {
	private static final String TAG = FlyMouseListener.class.getSimpleName();
	// angle changes below this are ignored
	private static final float MIN_ROTATION_MOTION_THREASHOLD = (float) 0.001;
	/**
	 * Scale from angle change to pointer units, applied before mMouseSpeed.
	 */
	private static final float NORMELIZE_GYRO_SPEED = (float) 1100;
	// accelerometer values below this are ignored
	private static final float MIN_ACCELEROMETER_MOTION_THREASHOLD = (float) 0.8;
	/**
	 * Negative, so a positive accelerometer reading moves the pointer the opposite way.
	 */
	private static final float NORMELIZE_EXELOMETER_SPEED = (float) (-5);

	private float mMouseSpeed;
	private FlyMouseCallBacks mFlyMouseCallBacks;
	private SensorManager mSensorManager;
	private Sensor mRotationSensor;
	private Sensor mAccelerometerSensor;
	/**
	 * True while consecutive accelerometer samples differ by less than 0.110, which blocks
	 * rotation-based moves.
	 */
	private boolean mFilterRotation;
	private boolean mSensing;
	/**
	 * Rotation events still to skip before comparing against mPrevRotation; mFirstMovesA does the
	 * same for accelerometer events.
	 */
	private int mFirstMoves;
	private int mFirstMovesA;
	private float mPrevAccY;
	private float mPrevAccX;
	private float mPrevAccZ;
	private float[] mPrevRotation;

	public FlyMouseListener(float mouseSpeed, Context context,
			FlyMouseCallBacks flyMouseCallBacks) {
		mMouseSpeed = mouseSpeed;
		mFlyMouseCallBacks = flyMouseCallBacks;
		mSensing = false;
		// Replaced by the first rotation event, which start() makes skip the angle comparison.
		mPrevRotation = new float[16];
		mPrevRotation[0] = 1.0f;
		mPrevRotation[4] = 1.0f;
		mPrevRotation[8] = 1.0f;
		mPrevRotation[12] = 1.0f;
		mSensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);

		// Rotation vector and accelerometer are used together only when a gyroscope exists; a null
		// mRotationSensor marks the accelerometer-only tilt mode used everywhere else.
		if (mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
			mRotationSensor = mSensorManager
					.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
			mAccelerometerSensor = mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		} else {
			Log.d(TAG, "This device does not support a Gyro");
			mRotationSensor = null;
			mAccelerometerSensor = mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}

	}

	public boolean isSensing() {
		return mSensing;
	}

	public void setMouseSpeed(float newSpeed) {
		mMouseSpeed = newSpeed;
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
			float[] currentRotation = new float[16];
			float[] change = new float[3];
			SensorManager
					.getRotationMatrixFromVector(currentRotation, event.values);
			if (mFirstMoves > 0) {
				mFirstMoves--;
			} else {
				// getAngleChange fills change[0..2] with azimuth, pitch and roll deltas between
				// the two matrices; only the first two become x and y.
				SensorManager.getAngleChange(change, currentRotation,
						mPrevRotation);
				if (Math.abs(change[0]) < MIN_ROTATION_MOTION_THREASHOLD) {
					change[0] = 0;
				}
				if (Math.abs(change[1]) < MIN_ROTATION_MOTION_THREASHOLD) {
					change[1] = 0;
				}
				if (!mFilterRotation) {
					if ((change[0] != 0) || (change[1] != 0)) {
						// Example: change[0] of 0.01 at speed 1 gives x = (int) 11.0 = 11; the
						// cast truncates toward zero.
						int x = (int) (change[0] * NORMELIZE_GYRO_SPEED * mMouseSpeed);
						int y = (int) (change[1] * NORMELIZE_GYRO_SPEED * mMouseSpeed);
						mFlyMouseCallBacks.onPointRecived(new Point(x, y));
					}
				}
			}
			// Stored even on skipped or filtered events, so each comparison spans exactly one
			// event.
			mPrevRotation = currentRotation;
		} else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			if (mRotationSensor == null) {
				float x = event.values[0];
				float y = event.values[1];
				// Constant offset added before the dead zone, so a device held still at this tilt
				// sends no point.
				y += -4.0f;
				if (Math.abs(x) < MIN_ACCELEROMETER_MOTION_THREASHOLD) {
					x = 0;
				}
				if (Math.abs(y) < MIN_ACCELEROMETER_MOTION_THREASHOLD) {
					y = 0;
				}
				if (mFirstMovesA > 0) {
					mFirstMovesA--;
				} else {
					if ((x != 0) || (y != 0)) {
						// Example: x of 2.0 at speed 1 gives moveX = (int)(-10.0) = -10, while x
						// of 0.5 falls in the dead zone and sends nothing.
						int moveX = (int) (x * NORMELIZE_EXELOMETER_SPEED * mMouseSpeed);
						int moveY = (int) (y * NORMELIZE_EXELOMETER_SPEED * mMouseSpeed);
						mFlyMouseCallBacks.onPointRecived(new Point(moveX,
								moveY));
					}
				}
			} else {

				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];
				if (mFirstMovesA > 0) {
					mFirstMovesA--;
				} else {
					// Length of the change vector between consecutive samples; changes of 0.05 on
					// each axis give about 0.087, under 0.110, so rotation moves are filtered.
					float changeX = (mPrevAccX - x);
					changeX = Math.abs(changeX);
					float changeY = (mPrevAccY - y);
					changeY = Math.abs(changeY);
					float changeZ = (mPrevAccZ - z);
					changeZ = Math.abs(changeZ);
					float avaregeChange = (float) Math.sqrt((changeX * changeX)
							+ (changeY * changeY) + (changeZ * changeZ));
					mFilterRotation = avaregeChange < 0.110;
				}
				// Updated even on the skipped first sample, so the first real comparison uses an
				// actual reading.
				mPrevAccX = x;
				mPrevAccY = y;
				mPrevAccZ = z;

			}
		}
	}

	/**
	 * Both skip counters are set to 1, so the first event of each stream only seeds the previous
	 * values. With neither sensor present nothing is registered and isSensing() reports false.
	 */
	public void start() {
		mSensing = true;
		mFirstMoves = 1;
		mFirstMovesA = 1;
		if (mRotationSensor != null) {
			mSensorManager.registerListener(this, mRotationSensor,
					SensorManager.SENSOR_DELAY_GAME);
			if (mAccelerometerSensor != null) {
				mSensorManager.registerListener(this, mAccelerometerSensor,
						SensorManager.SENSOR_DELAY_GAME);
			}
			mSensing = true;
		} else if (mAccelerometerSensor != null) {
			mSensorManager.registerListener(this, mAccelerometerSensor,
					SensorManager.SENSOR_DELAY_GAME);
		} else {
			mSensing = false;
		}
		mFlyMouseCallBacks.onFlyMouseEnable(true);
	}

	public void stop() {
		mSensing = false;
		// Passing only the listener removes it from every sensor it was registered on.
		mSensorManager.unregisterListener(this);
		mFirstMovesA = 0;
		mFirstMoves = 0;
		mFlyMouseCallBacks.onFlyMouseEnable(false);
	}

	public interface FlyMouseCallBacks {
		public void onFlyMouseEnable(boolean newState);
		public void onPointRecived(Point p);
	}
}
