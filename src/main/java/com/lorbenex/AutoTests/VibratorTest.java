/*
 * Runs a vibration check with hardware keys. The first up press starts pulses of 2 s on and 1 s
 * off, the second stops them and shows the finished text, and the third returns result code 3. The
 * pulses come from a self-reposting Runnable on the main-thread Handler, which is cancelled on the
 * second press or in onPause. Back before the first press returns -1. The outcome is carried by
 * the activity result code itself, held in testResult, and a full wake lock spans onStart to
 * onStop.
 */
package com.lorbenex.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class VibratorTest extends Activity {
	private Handler mHandler = new Handler();

	private boolean bFirstPress = true;
	private boolean bTestComplete = false;

	private long systemtime = 0;	
	private PowerManager.WakeLock mPtWakeLock = null;
	private Vibrator mVibrator = null;
    /**
     * Result code passed to setResult. Before finishing, it is set only to 3 (third up press) or
     * -1 (back).
     */
    int testResult = 4;

	/**
	 * Vibrates for 2 s, then reposts itself for 3 s later, which leaves 1 s pauses. It stops only
	 * when removeCallbacks runs, on the second press or in onPause.
	 */
	private Runnable VitratorTimeout = new Runnable() {
		public void run() {
			if (mVibrator != null) {
				mVibrator.vibrate(2*1000);
				mHandler.postDelayed(VitratorTimeout, 3*1000);
			}

		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vibratortest);

		((TextView)findViewById(R.id.Vibrating)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.TestFinished)).setVisibility(View.GONE);
		
		((TextView)findViewById(R.id.header)).setText(getResources().getText(R.string.imei).toString() + ":"+ Tools.getIMEI(this));
		systemtime = System.currentTimeMillis();
	}

	public void onStart() {
		super.onStart();		
		PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
		mPtWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK , "AutoTests");
		if (mPtWakeLock != null)
		{		
			if(!mPtWakeLock.isHeld()){
				mPtWakeLock.acquire();
			}
		}
	}

	public void onStop() {
		super.onStop();	
		if(mPtWakeLock.isHeld()){
			mPtWakeLock.release();
		}
	}

	/**
	 * Leaving the screen stops both the vibration and the loop. Returning to the screen does not
	 * restart them.
	 */
	public void onPause() {
		super.onPause();
		if (mVibrator != null) {
			mVibrator.cancel();
			mHandler.removeCallbacks(VitratorTimeout);			
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (bFirstPress) {
				bFirstPress = false;
				((TextView)findViewById(R.id.Vibrating)).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.BackTest)).setVisibility(View.GONE);
				mVibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
				if (mVibrator != null) {
					// A first 500 ms buzz, after which the loop takes over at 500 ms.
					mVibrator.vibrate(500);
					mHandler.postDelayed(VitratorTimeout, 500);
				}
			} 
			else if (!bTestComplete) {
				bTestComplete = true;
				// stop vibrating here.
				if (mVibrator != null) {
					mVibrator.cancel();
					mHandler.removeCallbacks(VitratorTimeout);
				}
				((TextView)findViewById(R.id.Vibrating)).setVisibility(View.GONE);
				((TextView)findViewById(R.id.TestFinished)).setVisibility(View.VISIBLE);
			}
			else {
				testResult = 3;
				TestCompleted(2);				
			}

			return true;

		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Down keys are always consumed. The time check only logs and changes nothing.
			if (bFirstPress) 
			{
				if( (System.currentTimeMillis() - systemtime ) < 500) 
				{									
					Log.i("onKeyDown","Debouce!");
				}
			}			
			return true;
		case KeyEvent.KEYCODE_BACK:
			// Back within 500 ms of creation, or after the first up press, goes to the default
			// handling. Otherwise it returns -1 with step 1.
			if (bFirstPress) {
				if( (System.currentTimeMillis() - systemtime ) < 500) 
				{									
					Log.i("onKeyDown","Debouce!");
					return false;
				}

				testResult = -1;
				TestCompleted(1);					
				return true;	
			}
			else{
				return false;	
			}		
		}
		return false;
	}	

	/**
	 * Uses testResult as the result code, and the extras carry the class name and the step.
	 */
	public void TestCompleted(int step) {
		Intent result = new Intent();   
		Bundle returnIt = new Bundle();
		returnIt.putString("AutoTestCase", getClass().getName());
		returnIt.putInt("AutoTestStep",step);
		result.putExtras(returnIt);
		setResult(testResult, result );
		finish();
	}
}
