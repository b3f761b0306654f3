/*
 * Runs a gyroscope check that is driven only by hardware keys. The first up key calls Test, which
 * takes the first gyroscope the SensorManager lists and registers a listener that shows x, y and z
 * readings until enough have arrived to mark the check passed. The listener and the key handler
 * share bTestFinish and bTestResult, which decide the code that a later up or Back key hands to
 * setResult. Every exit goes through TestCompleted, which puts the class name and a step number
 * into the result intent and calls finish, where the listener is unregistered.
 */
package com.lorbenex.AutoTests;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

public class GyroscopeSensorTest extends Activity
{
	/**
	 * Result code passed to setResult; it stays 4 unless a key path below replaces it with 3, 2 or
	 * -1.
	 */
	private int testResult = 4;
	/**
	 * True until the first up key starts the check; the key handler uses it to choose between
	 * starting, skipping and leaving.
	 */
	private boolean bFirstPress = true;
	private boolean bTestFinish = false;
	private boolean bTestResult = false;
	private float pre_value = 0;
	private int Count = 0;
	private final int MinCount = 8;
	TextView gyroscopedataviewx;
	TextView gyroscopedataviewy;
	TextView gyroscopedataviewz;
	private SensorManager mSensorManager = null;
	private Sensor mGyroscopeSensor = null;
	/**
	 * Number of gyroscope events seen; the listener reads and advances it, and TestCompleted
	 * resets it to 0.
	 */
	private int count = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gyroscopesensortest);
		gyroscopedataviewx = (TextView)findViewById(R.id.gyroscopesenordatax);
		// The three reading views stay hidden until Test finds a gyroscope to read.
		gyroscopedataviewx.setVisibility( View.GONE);
		gyroscopedataviewy = (TextView)findViewById(R.id.gyroscopesenordatay);
		gyroscopedataviewy.setVisibility( View.GONE);
		gyroscopedataviewz = (TextView)findViewById(R.id.gyroscopesenordataz);
		gyroscopedataviewz.setVisibility( View.GONE);
		((TextView)findViewById(R.id.gyroscopesensorfinished)).setVisibility( View.GONE);
		((TextView)findViewById(R.id.gyroscopesensorfailed)).setVisibility(View.GONE);

		((TextView)findViewById(R.id.header)).setText(getResources().getText(R.string.imei).toString()+":"+Tools.getIMEI(this));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Up keys first start the check and on any later press leave with step 2; the code becomes
		// 3 only when the listener has set both flags, otherwise the starting 4 is sent.
		if( keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_VOLUME_UP ){
			if( bFirstPress ){
				Test();
				bFirstPress = false;
				((TextView)findViewById(R.id.SkipTest)).setVisibility( View.GONE);
				((TextView)findViewById(R.id.BackTest)).setVisibility( View.GONE);
			}
			else{
				if( bTestFinish && bTestResult == true )
					testResult = 3;
				TestCompleted(2);
			}
		}
		else if( keyCode == KeyEvent.KEYCODE_BACK ){
			// Because && binds tighter than ||, Back leaves either before the check starts or
			// after the check has ended without passing, so it cannot interrupt a running or
			// passed check.
			if(bFirstPress || !bTestResult && bTestFinish)
			{
				testResult = -1;
				TestCompleted(1);
			}
		}
		else if( keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ){
			// Down acts only before the check starts, and it skips the check with code 2.
			if( bFirstPress ){
				testResult = 2;
				TestCompleted(2);
			}
		}

		// Every key is consumed, so the system does not handle Back or the volume keys on this
		// screen.
		return true;
	}

	public void Test(){
		mSensorManager = (SensorManager) getSystemService (SENSOR_SERVICE);
		// Without a sensor service the check is marked finished while bTestResult stays false,
		// which keeps Back enabled and keeps a later up key at the starting code.
		if(mSensorManager == null){
			bTestFinish = true;
			((TextView)findViewById(R.id.gyroscopesensorfailed)).setVisibility( View.VISIBLE);
			((TextView)findViewById(R.id.ContinueTest)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.BackTest)).setVisibility(View.VISIBLE);
			return;    
		}
		List<Sensor> sensorList2 = mSensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);

		// With no gyroscope the test ends here unpassed, and no listener is registered.
		if(sensorList2.isEmpty() ){
			bTestFinish = true;
			((TextView)findViewById(R.id.gyroscopesensorfailed)).setVisibility( View.VISIBLE);
			((TextView)findViewById(R.id.ContinueTest)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.BackTest)).setVisibility(View.VISIBLE);
			return;
		}

		// Always true here, because an empty list has already returned above.
		if (sensorList2.size() > 0) {
			Log.i("qlei", "sensorList2.size=" + sensorList2.size()+",sensorList=" + sensorList2.toString());
			// Only the first listed gyroscope is read; storing it also lets onPause, onResume and
			// finish manage the listener.
			mGyroscopeSensor= sensorList2.get(0);
			gyroscopedataviewx.setVisibility( View.VISIBLE);
			gyroscopedataviewy.setVisibility( View.VISIBLE);
			gyroscopedataviewz.setVisibility( View.VISIBLE);
			mSensorManager.registerListener(mGyroscopeSensorEventListener, mGyroscopeSensor, SensorManager.SENSOR_DELAY_UI);	
		}
	}

	// The listener rests while the screen is paused and listens again when it resumes.
	@Override
	protected void onPause() {
		super.onPause();
		if (mGyroscopeSensor != null)
			mSensorManager.unregisterListener(mGyroscopeSensorEventListener, mGyroscopeSensor);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Before Test runs the sensor is still null, so resuming does not start listening early.
		if (mGyroscopeSensor != null)
			mSensorManager.registerListener(mGyroscopeSensorEventListener, mGyroscopeSensor, SensorManager.SENSOR_DELAY_UI);
	}


	@Override
	public void finish() {   
		// Any exception from unregistering is logged and ignored, so super.finish still runs and
		// the result set in TestCompleted still goes back.
		try {
			if (mSensorManager != null &&  
				mGyroscopeSensorEventListener != null &&   
				mGyroscopeSensor != null)
				 mSensorManager.unregisterListener(mGyroscopeSensorEventListener,mGyroscopeSensor);
		} catch (Exception e) {
			Log.d("zmao", "Unregister is fialed");
		}
		super.finish();

	}

	private SensorEventListener mGyroscopeSensorEventListener= new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {

			if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE)
			{
				// the test passes after 50 readings
				if(count == 50){
					bTestFinish = true;
					bTestResult = true;
					((TextView)findViewById(R.id.gyroscopesensorfinished)).setVisibility( View.VISIBLE);
					gyroscopedataviewx.setVisibility( View.GONE);
					gyroscopedataviewy.setVisibility( View.GONE);
					gyroscopedataviewz.setVisibility( View.GONE);
				}

				// values[0], values[1] and values[2] are the rates of turn about the device's x, y
				// and z axes, each shown after its label string.
				gyroscopedataviewx.setText(getResources().getText(R.string.gyroscopesensordatax).toString()+event.values[0]);
				gyroscopedataviewy.setText(getResources().getText(R.string.gyroscopesensordatay).toString()+event.values[1]);
				gyroscopedataviewz.setText(getResources().getText(R.string.gyroscopesensordataz).toString()+event.values[2]);
				count++;
			}
		}
	};


	public void TestCompleted(int step){
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// The caller can tell which check answered from the class name, and how it was left from
		// the step: 2 for up or down exits, 1 for Back.
		bundle.putString("AutoTestCase", GyroscopeSensorTest.this.getClass().getName());
		bundle.putInt("AutoTestStep", step);
		intent.putExtras(bundle);
		setResult( testResult, intent );
		count = 0;
		this.finish();
	}
}
