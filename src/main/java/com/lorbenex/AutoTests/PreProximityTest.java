/*
 * Runs a proximity pre-check driven by key presses. The first up key starts a 100 ms poll of a
 * driver count file and registers a listener that shows near or far. The poll starts the test on a
 * count from 1 to 49 and posts a finish 2 s later. A count above 50, zero for over a second, or no
 * start within 1 s of the key marks it failed. A later up press after a pass, any down press, or
 * back in the allowed states ends the activity through TestCompleted, which returns testResult and
 * an AutoTestCase/AutoTestStep bundle.
 */
package com.lorbenex.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.List;

public class PreProximityTest extends Activity
{
    final String tag = "PreProximityTest";
    private TextView mDistance,mTaosData;
	private SensorManager mSensorManager = null;
	private Sensor sensor;
	private SensorEventListener mProximityListener = null;
	boolean bFirstPress = true;
	boolean bSecondPress = true;
	/**
	 * Set by onStop and cleared by onRestart; the sensor listener reads it to unregister itself.
	 */
	boolean bStopNow = false;

    /**
     * Time of the last accepted key press, used for the 500 ms debounce.
     */
    private long systemtime = 0;
    private long currenttime = 0;
    /**
     * Set just after the first up press; taosRunnable measures the 1 s start window from it, and 0
     * means not yet started.
     */
    private long starttime = 0;
    /**
     * Time of the first of a run of zero counts after the start; 0 means no zero run is in
     * progress.
     */
    private long zeroTime = 0;

	private WakeLock mPtWakeLock = null;
	private Handler mHandler = new Handler();
	private Handler mHandlerCounter = new Handler();
	private Handler mHandlerTwoSecond = new Handler();
	private Handler mHandlerTaos = new Handler();
	private short mDistanceTestStatus = 0;
	private boolean bTestFinish = false;
	/**
	 * Starts true and is only ever cleared, so the test passes unless a failure path runs before
	 * finishing.
	 */
	private boolean bTestPassed = true;
	private boolean bTestStart = false;
	/**
	 * Returned as the activity result code; set to 3, 2 or -1 on the key paths and left at 4
	 * otherwise.
	 */
	private int testResult = 4;

    @Override
        public void onCreate(Bundle savedInstanceState)
        {
            Log.d(tag, ">>>>>>onCreate");
			      super.onCreate(savedInstanceState);
            
            setContentView(R.layout.preproximitytest);
            
			((TextView) findViewById(R.id.proximityfailed)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.proximitydistance)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.proximitystart)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.proximitycount)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.proximitydata)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.header)).setText(getResources().getText(R.string.imei).toString() + ":" + Tools.getIMEI(this));
			
            mDistance = (TextView) findViewById(R.id.proximitydistance);
			mTaosData  = (TextView) findViewById(R.id.proximitydata);
			
			// Seeds the debounce, so a key press within 500 ms of creation is ignored.
			systemtime = System.currentTimeMillis();
            Log.d(tag, ">>>>>>onCreate end");
        }
		
	@Override
        public void onStart()
        {
			super.onStart();
			
			PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);  
			// A new lock is created on each onStart and released in onStop, keeping the screen on
			// while visible.
			mPtWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");
			 
			if (mPtWakeLock != null && !mPtWakeLock.isHeld()) 
			{
				mPtWakeLock.acquire(); 
			}	
		}

    @Override
        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
            // Presses less than 500 ms after the last accepted one are swallowed without updating
            // systemtime. For example, presses at 1000 and 1300 ms accept only the first.
            if ((systemtime != 0) && (System.currentTimeMillis() - systemtime < 500))
			{
				Log.i("onKeyDown","Debouce!");
				return true;
			}				

			systemtime = System.currentTimeMillis();

            switch (keyCode)
			{
				case KeyEvent.KEYCODE_VOLUME_UP:
				case KeyEvent.KEYCODE_DPAD_UP:
					if(bFirstPress == true)
					{
						bFirstPress = false;
						((TextView) findViewById(R.id.proximitystart)).setText(R.string.psensorstart);	
						((TextView) findViewById(R.id.proximitystart)).setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.skiptest)).setVisibility(View.GONE);
						((TextView) findViewById(R.id.continuetest)).setVisibility(View.GONE);
						((TextView) findViewById(R.id.backtest)).setVisibility(View.GONE);
						((TextView) findViewById(R.id.proximitycount)).setVisibility(View.GONE);
						// The post runs after this handler returns, so starttime is already set
						// when the first poll checks the start window.
						mHandlerTaos.post(taosRunnable);
						((TextView) findViewById(R.id.proximitydata)).setVisibility(View.VISIBLE);
						Test();
						
						currenttime = System.currentTimeMillis();
						starttime = currenttime;
					}
					else
					{
						// A later up press is ignored unless the test has both finished and
						// passed.
						if((bTestPassed == true) && (bTestFinish == true))
						{
							testResult = 3;
							TestCompleted(1);
						}
					}
					break;
					
				case KeyEvent.KEYCODE_VOLUME_DOWN:
				case KeyEvent.KEYCODE_DPAD_DOWN:
					// Down always ends the activity toward the full ProximityTest; the code 2 is
					// only used when the test was never started.
					if(bFirstPress == true)
					{
						testResult = 2;
					}
                    TestCompleted(2);
					break;

				case KeyEvent.KEYCODE_BACK:
					// Back is accepted before starting or after a failure, and ignored while
					// running or after a pass.
					if((bFirstPress == true) || ((bTestPassed == false) && (bTestFinish == true)) )
					{
						testResult = -1;
						TestCompleted(0);
					}
				break;					
            }
            return true;
        }
		
    public void Test()
        {
            Log.d(tag, ">>>>>>>Test");
            
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			if(mSensorManager == null)
			{
				((TextView)findViewById(R.id.proximityfailed)).setVisibility(View.VISIBLE);
				Log.d(tag, ">>>>>>>mSensorManager==null");
				return;
			}
            
			List<Sensor> proximitycollection = mSensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
			if (mSensorManager.getSensorList(Sensor.TYPE_PROXIMITY).isEmpty())
			{
				((TextView)findViewById(R.id.proximityfailed)).setVisibility(View.VISIBLE);
				Log.d(tag, ">>>>>>>Sensor.TYPE_PROXIMITY).isEmpty()");
				return;
			}
        	
			if (proximitycollection.size() > 0)
			{
				((TextView) findViewById(R.id.proximitydistance)).setVisibility(View.VISIBLE);
				sensor= proximitycollection.get(0);
				// Only the first proximity sensor is used.
				mSensorManager.registerListener(mProximityListener = new SensorEventListener()
				{
					public void onAccuracyChanged(Sensor sensor, int accuracy)
					{
					
					}
					
					public void onSensorChanged(SensorEvent event)
					{
						// Calls the listener's own onStop, which unregisters it; the label is
						// still updated for this event.
						if (bStopNow)
						{
							onStop();
							Log.d("Proximity Test", "onStop()");
						}
							
						// A reading of exactly 0.0 is shown as close; any other value as far.
						if (event.values[0] == 0.0)
						{
							mDistance.setText(getResources().getText(R.string.proximitydistance).toString() + " : " + getResources().getText(R.string.proximityclose).toString());
						}
						else
						{
							mDistance.setText(getResources().getText(R.string.proximitydistance).toString() + " : " + getResources().getText(R.string.proximityfar).toString());
						}
					}
				
					protected void onStop()
					{
						mSensorManager.unregisterListener(this);
					}
				}, sensor, SensorManager.SENSOR_DELAY_UI);
			}
            
        }
		
	public void TestCompleted(int result)
	{
		// Defaults to 2 for cases 1 and 2; only back lowers it to 1.
		int step = 2;
		Intent proximityIntent = new Intent();
		Bundle proximityFlags = new Bundle();

		// 0: back pressed, 1: test passed, 2: skip to the full proximity test
		switch(result)
		{
			case 0:
				step = 1;
				proximityFlags.putString("AutoTestCase", getClass().getName());
				break;

			case 1:
				proximityFlags.putString("AutoTestCase", getClass().getName());
				break;

			case 2:
				// Names the next activity to run rather than this class.
				proximityFlags.putString("AutoTestCase", ProximityTest.class.getName());
				break;

			default:
				break;
		}
		
		proximityFlags.putInt("AutoTestStep", step);
		proximityIntent.putExtras(proximityFlags);
		this.setResult(testResult, proximityIntent);
		PreProximityTest.this.finish();
	}
	
	@Override
		public void onStop()
		{
			super.onStop();
			
			// Relies on onStart having created the lock.
			if (mPtWakeLock.isHeld())
			{
				mPtWakeLock.release();
			}
			
			bStopNow = true;
		}
		
	@Override
		public void onRestart()
		{
			super.onRestart();
			
			bStopNow = false;
		}
		
	@Override
		public void onDestroy()
		{
			super.onDestroy();
			
			// The listener may not have had an event since onStop to unregister itself.
			if (mProximityListener != null)
			{
				mSensorManager.unregisterListener(mProximityListener);
			}
		}
		
    /**
     * Runs on the main thread, either 2 s after the start or at once on a start timeout. Setting
     * bTestFinish stops the poll at its next run. A pass changes the prompt to invite the second
     * up press; a failure shows the failed and back labels.
     */
    private Runnable testFinishUIUpdateRunnable = new Runnable()
		{
		    public void run()
			{
			    bTestFinish = true;
				
				if (bTestPassed)
				{
					mDistanceTestStatus = 1;
					((TextView) findViewById(R.id.proximitystart)).setText(R.string.psensorbegin);
				}
				else
				{
					((TextView) findViewById(R.id.proximityfailed)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.backtest)).setVisibility(View.VISIBLE);
			    	((TextView) findViewById(R.id.proximitycount)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.proximitystart)).setVisibility(View.GONE);
				}
				
				((TextView) findViewById(R.id.proximitydistance)).setVisibility(View.GONE);
				((TextView) findViewById(R.id.proximitydata)).setVisibility(View.GONE);
				((TextView) findViewById(R.id.psensoradvise)).setVisibility(View.GONE);	
			}
		};
    	
	/**
	 * Reads the driver count every 100 ms until bTestFinish is set, deciding start and failure
	 * from it.
	 */
	Runnable taosRunnable = new Runnable()
	{
		public void run()
		{
			if (!bTestFinish)
			{
				char[] data = new char[1024];
				String rawTaos = null;
				FileReader reader = null;
				String valueString = null;
				
				// Raw proximity count reported by the driver
				try
				{
					reader = new FileReader("/sys/devices/platform/stk-oss/ps_code");
					BufferedReader br = new BufferedReader(reader, 1024);
					
					// A single read of up to 1024 chars; an empty file gives len -1, the String
					// constructor throws, and the catch leaves rawTaos null.
					int len = br.read(data, 0, data.length);
					br.close();
					rawTaos = new String(data, 0, len).trim();
				}
				catch (Exception e)
				{
				}

				if (rawTaos != null)
				{
					int calData = Integer.valueOf(rawTaos);
						
					// After the start, counts 30, 0 at t and 0 at t+1100 ms fail on the second
					// zero. Any count above 50 fails at once. In both cases the label change waits
					// for the already posted delayed runnable.
					if (bTestStart)
					{
						if (calData > 0)
						{
							zeroTime = 0;
							// Exactly 50 still counts as acceptable here.
							if (calData > 50)
							{
								bTestPassed = false;
								bTestFinish = true;
							}
						}
						else
						{
							long nowZeroTime = System.currentTimeMillis();
							if (zeroTime == 0)
							{
								zeroTime = nowZeroTime;
							}
							else if ((nowZeroTime - zeroTime) > 1000)
							{
								bTestPassed = false;
								bTestFinish = true;
							}
						}
					}
					else
					{
						// Only a count from 1 to 49 starts the test, and it does so only once,
						// since bTestStart then stays true.
						if ((calData > 0) && (calData < 50))
						{
							bTestStart = true;
							mHandlerTwoSecond.postDelayed(testFinishUIUpdateRunnable, 2000);
						}
					}
						
					valueString = getResources().getText(R.string.proximitydata).toString();
					valueString = valueString + " : " + rawTaos;
					
					mTaosData.setText(valueString);
				}
					
				// With starttime 10000 and no start by 11100, the test fails and the UI is updated
				// immediately.
				if ((bTestStart == false) && (starttime > 0))
				{
					if ((System.currentTimeMillis() - starttime) > 1000)
					{
						bTestPassed = false;
						bTestFinish = true;
						mHandlerTwoSecond.post(testFinishUIUpdateRunnable);
					}
				}
					
				// Reposts on mHandler rather than mHandlerTaos, so later runs are queued there.
				mHandler.postDelayed(taosRunnable, 100);
			}
		}
	};
}
