/*
 * Runs an interactive compass test driven by up, down and back keys, and reports a result code
 * through setResult. The first up key checks that accelerometer, magnetic and orientation sensors
 * exist, then registers a listener on the first orientation sensor and asks the user to calibrate
 * until high accuracy is reported. The second up key switches to SampleView, a needle rotated by
 * the azimuth, or finishes at once if calibration was never reached. A third up key finishes with
 * pass or fail. The key handler and the listener coordinate only through shared boolean flags, and
 * onStop and onRestart pause or reset that state.
 */
package com.lorbenex.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class CompassTest extends Activity {

	/**
	 * Shows the calibration picture; the listener hides it once high accuracy is reported.
	 */
	ImageView mImageView = null;

	private SensorManager mSensorManager;

	private Sensor sensor;
	private SensorEventListener mListener;

	/**
	 * Latest three sensor values, shown as text in mText2.
	 */
	private float x = 0.0f;
	private float y = 0.0f;
	private float z = 0.0f;

	/**
	 * Latest event values; SampleView rotates the needle by element 0, the azimuth.
	 */
	private float[] mValues;
	private SampleView mView;

	private TextView mText = null;
	private TextView mText2 = null;
	public TextView mCalibrate = null;
	/**
	 * True only while the latest accuracy report was high; the second up key checks it.
	 */
	boolean bCalibrated = false;
	boolean bFirstpress = true;
	/**
	 * Set false by the second up key or by any failure path, which sends the next up key to the
	 * finishing branch.
	 */
	boolean bSecondpress = true;
	boolean bPassed = false;
	boolean bFailed = false;
	/**
	 * Set by the second up key or by a failure; the third up key is ignored until it is true.
	 */
	boolean bFinished = false;
	/**
	 * Set by onStop so the listener unregisters itself on its next event.
	 */
	boolean bStopNow = false;

	private long systemtime = 0;
	/**
	 * Start of the 60 s calibration window. It is set on the first up key and reset on each
	 * high-accuracy report.
	 */
	private long starttime = 0;

	private PowerManager.WakeLock mPtWakeLock = null;
	private String imei = null;

	private int counter = 3;
	private long systemtimecounter = 0;
	private Handler mHandlerCounter = new Handler();

	/**
	 * Result code for setResult: 3 for a pass, 2 for a skip with down, -1 for back on the first
	 * screen, and otherwise 4.
	 */
	boolean isStartCounter = false;

	int testResult = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compasstest);

		((TextView) findViewById(R.id.compasstestfinished))
				.setVisibility(android.view.View.GONE);
		((TextView) findViewById(R.id.skiptest))
				.setVisibility(android.view.View.VISIBLE);
		((TextView) findViewById(R.id.backtest))
				.setVisibility(android.view.View.VISIBLE);

		((TextView) findViewById(R.id.header))
				.setText(getResources().getText(R.string.imei).toString()
						+ ":" + Tools.getIMEI(this));

		// Kept for SampleView, which draws it on two lines after setContentView replaces the
		// layout.
		imei = getResources().getText(R.string.imei).toString() + ":"
				+ Tools.getIMEI(this);
		Log.d("Compass Test", ">>>>>>onCreate");

		mImageView = (ImageView) findViewById(R.id.imageview);
		// Start time for the 500 ms debounce applied to down and back.
		systemtime = System.currentTimeMillis();
	}

	public void onStart() {
		super.onStart();
		// A new lock is made on every onStart and released in onStop.
		mPtWakeLock = ((PowerManager) (this.getApplicationContext())
				.getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "AutoTests");

		if (null != mPtWakeLock && !mPtWakeLock.isHeld()) {
			mPtWakeLock.acquire();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			// First up key: shows the readout views, hides the skip and back hints, starts the 60
			// s window and begins listening.
			if (bFirstpress) {
				Log.d("Compass Test", ">>>>>>KEYCODE_DPAD_UP");
				bFirstpress = false;
				mText = (TextView) findViewById(R.id.compass);
				mText2 = (TextView) findViewById(R.id.compass2);
				mText.setVisibility(android.view.View.VISIBLE);
				mText2.setVisibility(android.view.View.VISIBLE);

				((TextView) findViewById(R.id.skiptest))
						.setVisibility(android.view.View.GONE);
				((TextView) findViewById(R.id.backtest))
						.setVisibility(android.view.View.GONE);
				mImageView.setVisibility(android.view.View.VISIBLE);
				mImageView.setImageDrawable(getResources().getDrawable(
						R.drawable.calibrate));
				starttime = System.currentTimeMillis();
				Test();

			} else {
				// Second up key: finishes with 4 if uncalibrated, otherwise switches to the drawn
				// compass.
				if (bSecondpress) {
					bSecondpress = false;
					bFinished = true;

					if (!bCalibrated) {
						testResult = 4;
						this.TestCompleted(2);
						Log.d("Compass Test", ">>>>>>Calibrate = false");
						return true;
					}
					// The whole layout is replaced, so findViewById lookups for the old views (as
					// in onRestart) no longer find them.
					setContentView(mView);
				} else {
					// Third or later up key: ignored until bFinished; then 4 if bFailed, otherwise
					// 3.
					if (!bFinished) {
						return true;
					}
					if (bFailed) {
						testResult = 4;
						this.TestCompleted(2);
						return true;
					}
					testResult = 3;
					this.TestCompleted(2);
				}
			}

		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {

			// Down within 500 ms of onCreate is swallowed.
			if (System.currentTimeMillis() - systemtime < 500) {
				Log.i("onKeyDown", "Debouce!");
				return true;
			}

			// Down skips the test only before it starts; after that it is consumed and does
			// nothing.
			if (bFirstpress) {
				testResult = 2;
				this.TestCompleted(2);
			}

			return true;

		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back within 500 ms of onCreate returns false instead of consuming the key.
			if (System.currentTimeMillis() - systemtime < 500) {
				Log.i("onKeyDown", "Debouce!");
				return false;
			}
			// Back finishes at any stage, but only on the first screen does it set -1; later it
			// reports the current code, usually 4.
			if (bFirstpress) {
				testResult = -1;
			}
			TestCompleted(1);
			return true;
		} else {
			// Keys that are not handled are passed on.
			return false;
		}

		// Reached only from the up-key branch.
		return true;
	}

	public void Test() {

		mText.setText("");
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		// When there is no sensor service, the test fails at once; clearing bSecondpress makes the
		// next up key finish with 4.
		if (mSensorManager == null) {
			mText.setText(getResources().getText(R.string.compasstestfailed)
					.toString()
					+ getResources().getText(R.string.ContinueTest).toString());
			bFinished = true;
			bFailed = true;
			bSecondpress = false;
			Log.d("Compass Test", ">>>>>>>mSensorManager==null");
			return;
		} else {
			Log.d("Compass Test", ">>>>>>>aaaaaaaaaaaaa");
		}

		// All three sensor types must be present; if any one is missing, the test fails the same
		// way as above.
		if (mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty()
				|| mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD)
						.isEmpty()
				|| mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION)
						.isEmpty()) {
			mText.setText(getResources().getText(R.string.compasstestfailed)
					.toString()
					+ getResources().getText(R.string.ContinueTest).toString());
			Log.d("Compass Test", ">>>>>>Empty");
			bFinished = true;
			bSecondpress = false;
			bFailed = true;
			bPassed = false;
			return;
		}

		List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);

		if (sensors.size() > 0) {
			// Only the first orientation sensor is used; SampleView is created here so the second
			// up key has a view to show.
			sensor = sensors.get(0);
			mView = new SampleView(this);
		} else {
			return;
		}

		// The listener is kept in mListener so onRestart can unregister or register it again.
		mSensorManager.registerListener(mListener = new SensorEventListener() {

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
				Log.d("Compass Test", ">>>>>>onAccuracyChanged");

				// Any accuracy below high counts as uncalibrated.
				if (accuracy != SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
					bCalibrated = false;

					Log.d("Compass Test", ">>>>>>accuracy!=3");
					mText.setText(getResources().getText(
							R.string.compassneedcalibrate).toString());

					mImageView.setVisibility(android.view.View.VISIBLE);
					mImageView
							.setImageDrawable(getResources().getDrawable(
									R.drawable.calibrate));

					// give up after one minute without full accuracy
					if (System.currentTimeMillis() - starttime >= 60000) {
						mText.setVisibility(android.view.View.GONE);
						((TextView) findViewById(R.id.compasstestfinished))
								.setVisibility(android.view.View.VISIBLE);
						((TextView) findViewById(R.id.compasstestfinished))
								.setText(getResources()
										.getText(R.string.compasstestfailed)
										.toString()
										+ getResources()
												.getText(
														R.string.ContinueTest)
												.toString());
						bFailed = true;
						bSecondpress = false;
						bPassed = false;
						bFinished = true;
						Log.d("Compass Test", "failed");
					}
				} else {
					// A high report clears a timeout failure and restarts the 60 s window.
					bFailed = false;
					starttime = System.currentTimeMillis();
					Log.d("Compass Test", ">>>>>>accuracy==3");
					bCalibrated = true;
					mText.setText(getResources().getText(
							R.string.compasshighaccuracy).toString());
					mImageView.setVisibility(android.view.View.GONE);
				}
			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				Log.d("Compass Test", ">>>>>>onSensorChanged");
				// For an orientation sensor, values[0] is the azimuth in degrees; values[1] and
				// values[2] are the other two angles.
				mValues = event.values;
				x = event.values[0];
				y = event.values[1];
				z = event.values[2];

				if (mView != null) {
					// Redraws the needle with the new azimuth, if SampleView exists.
					mView.invalidate();
				}

				// After a failure, or once the activity has stopped, the listener removes itself
				// on its next event; bStopNow is cleared so a later re-registration keeps running.
				if (bFailed || bStopNow) {
					bStopNow = false;
					// Calls the listener's own onStop below, not the activity's.
					onStop();
					Log.d("Compass Test", ">>>>onStop()");
				}

				Log.d("Compass Test", ">>>>>>onSensorChanged");
				String mCompass = "\nx-axis: " + x + "\ny-axis: " + y
						+ "\nz-axis: " + z + "\n";

				mText2.setText(mCompass);
			}

			protected void onStop() {
				// Unregisters this listener object, the same one stored in mListener.
				mSensorManager.unregisterListener(this);
			}

		}, sensor, SensorManager.SENSOR_DELAY_UI);
	}

	/**
	 * Draws a blue screen with header text, the IMEI split over two lines and a finish prompt,
	 * plus a two-colour needle at the centre.
	 */
	private class SampleView extends View {
		private Paint mPaint = new Paint();
		private Paint mPaint2 = new Paint();
		private Paint mPaint3 = new Paint();
		private Path mPath = new Path();
		private Path mPath2 = new Path();
		boolean mAnimate;

		public SampleView(Context context) {
			super(context);

			// construct compass
			mPath.moveTo(0, -70);
			mPath.lineTo(-10, 0);
			mPath.lineTo(10, 0);
			mPath.close();

			// Black triangle mirrored downward, forming the needle's other half.
			mPath2.moveTo(0, +70);
			mPath2.lineTo(-10, 0);
			mPath2.lineTo(10, 0);
			mPath2.close();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Paint paint = mPaint;
			Paint paint2 = mPaint2;
			Paint paint3 = mPaint3;

			canvas.drawColor(Color.BLUE);

			paint.setAntiAlias(true);
			paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.FILL);

			paint2.setAntiAlias(true);
			paint2.setColor(Color.BLACK);
			paint2.setStyle(Paint.Style.FILL);

			// get the size of the canvas to find its center point in pixels
			int width = canvas.getWidth();
			int height = canvas.getHeight();
			int centerx = width / 2;
			int centery = height / 2;

			// Splits the IMEI text into two lines at fixed character offsets, skipping the
			// character at index 20; imei must hold at least 21 characters.
			String imei1 = imei.substring(21);
			String imei2 = imei.substring(0, 20);

			paint3.setTextSize(20);
			paint3.setColor(Color.WHITE);
			canvas.drawText(getResources().getText(R.string.app_name)
					.toString(), 0, 30, paint3);
			canvas.drawText(imei2, 0, 60, paint3);
			canvas.drawText(imei1, 0, 90, paint3);

			canvas.drawText(getResources()
					.getText(R.string.compasstestfinished).toString(), 0, 400,
					paint3);
			canvas.drawText(getResources().getText(R.string.ContinueTest)
					.toString(), 0, 420, paint3);

			// save and restore keep the translate and rotate from affecting later draws.
			canvas.save();
			canvas.translate(centerx, centery);
			if (mValues != null) {
				// Rotates opposite to the heading; for example, an azimuth of 90 turns the needle
				// 90 degrees counter-clockwise.
				canvas.rotate(-mValues[0]);
			}

			canvas.drawPath(mPath, paint);
			canvas.drawPath(mPath2, paint2);
			canvas.restore();
		}

		@Override
		protected void onAttachedToWindow() {
			mAnimate = true;
			super.onAttachedToWindow();
		}

		@Override
		protected void onDetachedFromWindow() {
			mAnimate = false;
			super.onDetachedFromWindow();
		}

	}

	/**
	 * Test is completed. Return to the receiving activity.
	 */
	public void TestCompleted(int mode) {
		// The caller receives this class's name and the step mode (1 for back, 2 otherwise), with
		// testResult as the result code.
		Intent TestCompletedIntent = new Intent();
		Bundle extras = new Bundle();
		extras.putString("AutoTestCase", this.getClass().getName());
		extras.putInt("AutoTestStep", mode);
		TestCompletedIntent.putExtras(extras);
		setResult(testResult, TestCompletedIntent);
		finish();
	}

	public void onStop() {
		super.onStop();
		if (mPtWakeLock.isHeld()) {
			mPtWakeLock.release();
		}
		// Tells the listener to unregister on its next event; onRestart registers it again if the
		// test had finished.
		bStopNow = true;
	}

	public void onRestart() {
		super.onRestart();

		// A finished test keeps its state across a restart and listens again. An unfinished one
		// stops listening and returns to its pre-start screen and flags.
		if (!bFinished) {
			if (mListener != null) {
				// Stops events before the flags are reset, so the old listener cannot change the
				// fresh state.
				mSensorManager.unregisterListener(mListener);
			}
			bCalibrated = false;
			bFirstpress = true;
			bSecondpress = true;
			bPassed = false;
			bFailed = false;
			bFinished = false;
			starttime = 0;
			bStopNow = false;
			((TextView) findViewById(R.id.compasstestfinished))
					.setVisibility(android.view.View.GONE);
			((TextView) findViewById(R.id.compass))
					.setVisibility(android.view.View.GONE);
			((TextView) findViewById(R.id.compass2))
					.setVisibility(android.view.View.GONE);
			((TextView) findViewById(R.id.continuetest))
					.setVisibility(android.view.View.VISIBLE);
			((TextView) findViewById(R.id.skiptest))
					.setVisibility(android.view.View.VISIBLE);
			((TextView) findViewById(R.id.backtest))
					.setVisibility(android.view.View.VISIBLE);
			((TextView) findViewById(R.id.calibrate))
					.setVisibility(android.view.View.GONE);
		} else if (mListener != null) {
			// Cleared before registering again; otherwise the first event would unregister the
			// listener at once.
			bStopNow = false;
			mSensorManager.registerListener(mListener, sensor,
					SensorManager.SENSOR_DELAY_UI);
		}
	}
}
