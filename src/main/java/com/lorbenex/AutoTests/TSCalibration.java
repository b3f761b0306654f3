/*
 * Runs a calibration step driven by hardware keys. The first up press shows the instructions. The
 * second writes a trigger to a sysfs calibrate node and starts a 5 second timer. Once the timer
 * has shown pass or fail, a third up press ends the test. The flags bFirstPress, bSecondPress and
 * bFinish are set in onKeyDown and in the delayed Runnable, and they decide what each key does.
 * Results go back to the caller through TestCompleted, and a full wake lock is held from onStart
 * to onStop.
 */
package com.lorbenex.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class TSCalibration extends Activity {
	final String tag = "TSCalibration";
	private Handler mHandler = new Handler();

	/**
	 * bFirstPress holds until the first accepted up press. bSecondPress is true only between the
	 * first and second press. bFinish becomes true once DigitalClockTimeout has shown the result.
	 */
	boolean bFirstPress = true;
	boolean bSecondPress = false;
	boolean bFinish = false;
	/**
	 * Set by start_cal when opening or writing the node throws, and read by DigitalClockTimeout to
	 * pick the fail or pass text.
	 */
	boolean bCalFail = false;

	/**
	 * Time of the last accepted key press. It is seeded in onCreate, so presses within 500 ms of
	 * creation are also dropped.
	 */
	private long systemtime = 0;
	private long starttime = 0;

	private PowerManager.WakeLock mPtWakeLock = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ilitek_tscaltest);
		((TextView)findViewById(R.id.tscaltestwait)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.tscaltestrule1)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.tscaltestrule2)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.tscaltestrule3)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.tscaltestwaitfinish)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.BackTest)).setVisibility(View.GONE);	
		((TextView)findViewById(R.id.header)).setText(getResources().getText(R.string.imei).toString() + ":"+ Tools.getIMEI(this));
		systemtime = System.currentTimeMillis();		
	}

	public void onStart() {
		super.onStart();
		PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
		mPtWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK  , "AutoTests");
		if (mPtWakeLock != null)
		{
			if(!mPtWakeLock.isHeld()){
				mPtWakeLock.acquire();
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( systemtime != 0)
		{
			// A press within 500 ms of the last accepted one is consumed without moving
			// systemtime. For example, after a press accepted at 1000, one at 1300 is dropped, and
			// one at 1600 is accepted because 1600-1000=600.
			if( (System.currentTimeMillis() - systemtime ) < 500) 
			{									
				Log.i("onKeyDown","Debouce!");
				return true;
			}			
		}

		systemtime = System.currentTimeMillis();	
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Up presses between the second press and the result do nothing, because all three
			// flags stay false until the timer fires.
			if (bFirstPress) {
				bFirstPress = false;
				((TextView)findViewById(R.id.tscaltestrule1)).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.tscaltestrule2)).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.tscaltestrule3)).setVisibility(View.VISIBLE);
				
				((TextView)findViewById(R.id.SkipTest)).setVisibility(View.GONE);	
				((TextView)findViewById(R.id.BackTest)).setVisibility(View.GONE);

				bSecondPress = true;
			}
			else if (bSecondPress) {
				bSecondPress = false;
				((TextView)findViewById(R.id.tscaltestwait)).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.ContinueTest)).setVisibility(View.GONE);
				start_cal();
				mHandler.postDelayed(DigitalClockTimeout,5000);
			}
			else if(bFinish) {
				TestCompleted(2);
			}
			return true;
		// Down and back act only before the first up press. After that they are still consumed, so
		// back cannot leave during calibration.
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (bFirstPress) {
				TestCompleted(2);
			}
			return true;
		case KeyEvent.KEYCODE_BACK:
			if (bFirstPress) {
				TestCompleted(1);	
			}
			return true;
		}
		// Any other key gets the default handling.
		return false;
	}

	/**
	 * Writes "1" and a newline to the calibrate node, truncating the file rather than appending.
	 * Only a failed open or write sets bCalFail; nothing is read back from the device.
	 */
	private final void start_cal() {
		try {
			BufferedWriter calibrate_proc = new BufferedWriter(new FileWriter("/sys/bus/i2c/devices/0-0046/calibrate",false));
			calibrate_proc.write("1");
			calibrate_proc.newLine();
			calibrate_proc.close();
		} catch (IOException e) {
			Log.i(tag, "Fail to calibrate: "+ e);
			bCalFail = true;
		}
	}

	/**
	 * Runs on the main thread 5 s after start_cal, because the Handler was created with the
	 * activity. It hides the instructions and wait text, shows the pass or fail message and the
	 * end prompt, and sets bFinish so the next up press finishes.
	 */
	private Runnable DigitalClockTimeout = new Runnable() {
		public void run() {
			((TextView)findViewById(R.id.tscaltestrule1)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.tscaltestrule2)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.tscaltestrule3)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.tscaltestwaitfinish)).setVisibility(View.VISIBLE);
			TextView BackTest = (TextView) findViewById(R.id.BackTest);
			BackTest.setText(getResources().getText(R.string.productiontestend).toString());
			BackTest.setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.tscaltestwait)).setVisibility(View.GONE);

			if (bCalFail) {
				((TextView)findViewById(R.id.tscaltestwaitfinish)).setText(
					getResources().getText(R.string.tscaltestfail).toString());
			} else {
				((TextView)findViewById(R.id.tscaltestwaitfinish)).setText(
					getResources().getText(R.string.tscaltestpass).toString());
			}
			bFinish = true;

		}
	};

	/**
	 * Returns RESULT_OK with the class name and the given step as extras. Step 2 is sent on
	 * completion or a down-key skip, and step 1 on back.
	 */
	public void TestCompleted(int step) {
		Intent result = new Intent();    
		Bundle returnIt = new Bundle();
		returnIt.putString("AutoTestCase", getClass().getName());
		returnIt.putInt("AutoTestStep",step);
		result.putExtras(returnIt);
		setResult(RESULT_OK, result );
		finish();
	}

	/**
	 * Releases the lock acquired in onStart. A new lock object is created on every start.
	 */
	public void onStop() {
		super.onStop();
		if(mPtWakeLock.isHeld()){
			mPtWakeLock.release();
		}
	}

	public void onRestart() {
		super.onRestart();
	}

}
