/*
 * Runs a combined light and proximity sensor test. The first up key starts a 30 s timeout, a
 * per-second countdown label, and a 100 ms poll that only displays the driver count. It also
 * registers one listener for the first light sensor and the first proximity sensor. Proximity
 * status advances on each reading of 5.0 up to 3. Light status steps through bright (at least 65),
 * covered, and bright again, and that last bright reading passes the test only once proximity has
 * reached 3. The timeout fails the test if it has not finished. TestCompleted returns testResult
 * with this class as AutoTestCase and its argument as AutoTestStep.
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

public class ProximityTest extends Activity
{
    final String tag = "ProximityTest";
	private TextView mLightLevel,mDistance,mTaosData;
    /**
     * Light values at or above this count as uncovered and values below it as covered.
     */
    private final int LIGHT_SENSOR_COVER_THRESHOLD = 65;
	private SensorManager mSensorManager = null;
	boolean bFirstPress = true;
	boolean bStopNow = false;

    private long systemtime = 0;

	private WakeLock mPtWakeLock = null;
	private Handler mHandler = new Handler();
	private Handler mHandlerCounter = new Handler();
	private Handler mHandlerTaos = new Handler();
	/**
	 * Light stage 0 to 2 as used by the listener's light branch.
	 */
	private short mLightTestStatus = 0;
	/**
	 * Number of proximity readings equal to 5.0 seen, capped at 3.
	 */
	private short mDistanceTestStatus = 0;
	/**
	 * Set by either a pass or the timeout; it stops the countdown and the poll and blocks a later
	 * pass or timeout.
	 */
	private boolean bTestFinish = false;
	private boolean bTestResult = false;
	/**
	 * Seconds shown by CountDown; it is decremented after each display, so 30 down to 0 are shown.
	 */
	private int counter = 30;
	private int testResult = 4;
	
    @Override
        public void onCreate(Bundle savedInstanceState)
        {
            Log.d(tag,">>>>>>onCreate");
			super.onCreate(savedInstanceState);
            
            setContentView(R.layout.proximitytest);
            
			((TextView) findViewById(R.id.proximityfailed)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.proximitylightlevel)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.proximitydistance)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.proximitystart)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.proximitydata)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.proximitycount)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.header)).setText(getResources().getText(R.string.imei).toString() + ":" + Tools.getIMEI(this));
			
            mLightLevel = (TextView) findViewById(R.id.proximitylightlevel);
            mDistance = (TextView) findViewById(R.id.proximitydistance);
            mTaosData  = (TextView) findViewById(R.id.proximitydata);
			
			systemtime = System.currentTimeMillis();
            Log.d(tag, ">>>>>>onCreate end");
        }
		
	@Override
        public void onStart()
        {
			super.onStart();
			
			PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);  
			mPtWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");
			 
			if (mPtWakeLock != null && !mPtWakeLock.isHeld()) 
			{
				mPtWakeLock.acquire(); 
			}	
		}

    @Override
        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
            if ((systemtime != 0) && (System.currentTimeMillis() - systemtime) < 500)
			{
				Log.i("onKeyDown","Debouce!");
				return true;
			}				

			systemtime = System.currentTimeMillis();

            switch (keyCode)
			{
				case KeyEvent.KEYCODE_VOLUME_UP:
				case KeyEvent.KEYCODE_DPAD_UP:
					if (bFirstPress == true)
					{
						bFirstPress = false;
						((TextView) findViewById(R.id.proximitystart)).setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.continuetest)).setVisibility(View.GONE);	
						((TextView) findViewById(R.id.backtest)).setVisibility(View.GONE);							
						((TextView) findViewById(R.id.proximitycount)).setVisibility(View.VISIBLE);						
						// 30000 ms matches the 30 s countdown started beside it.
						mHandler.postDelayed(DigitalClockTimeout, 30000);
						mHandlerCounter.post(CountDown);
						// The poll and the countdown start before Test registers the sensors.
						mHandlerTaos.post(taosRunnable);
						((TextView) findViewById(R.id.proximitydata)).setVisibility(View.VISIBLE);
						Test();
					}
					else
					{
						Log.d("jdoe", "bTestResult = " + bTestResult);
						// A second up press only ends the activity after a pass, with step 2.
						if (bTestResult == true)
						{
							testResult = 3;
							TestCompleted(2);
						}
					}
					break;
					
				case KeyEvent.KEYCODE_DPAD_DOWN:
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					if (bFirstPress == true)
					{
						testResult = 4;
					}
                    // Down always finishes with step 2; testResult is rewritten to 4 only before
                    // the test starts.
                    TestCompleted(2);
					break;

				case KeyEvent.KEYCODE_BACK:
					// Back is accepted before starting or after the timeout has failed the test,
					// and ends with step 1.
					if ((bFirstPress == true) || ((bTestResult == false) && (bTestFinish == true)))
					{
						testResult = -1;
						TestCompleted(1);
					}
				break;	
			
				default:
					// Unlike the handled keys, other keys return false, so default handling
					// applies.
					return false;
            }
            return true;
        }
		
    public void Test()
        {
            Log.d(tag, ">>>>>>>Test");
            
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			
			if (mSensorManager == null)
			{
				((TextView) findViewById(R.id.proximityfailed)).setVisibility(View.VISIBLE);
				Log.d(tag, ">>>>>>>mSensorManager==null");
				return;
			}
        	
			List<Sensor> lightcollection = mSensorManager.getSensorList(Sensor.TYPE_LIGHT);
			// A missing light sensor returns before the proximity sensor is registered, so neither
			// is listened to.
			if (mSensorManager.getSensorList(Sensor.TYPE_LIGHT).isEmpty())
			{
				((TextView) findViewById(R.id.proximityfailed)).setVisibility(View.VISIBLE);
				Log.d(tag, ">>>>>>>Sensor.TYPE_LIGHT).isEmpty()");
				return;
			}
        	
			if (lightcollection.size() > 0)
			{
				Sensor sensor= lightcollection.get(0);
				((TextView) findViewById(R.id.proximitylightlevel)).setVisibility(View.VISIBLE);
				// Both sensors share one listener, and onSensorChanged tells them apart by type.
				mSensorManager.registerListener(mSensorEventListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
			}
        	
			List<Sensor> proximitycollection = mSensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
			if (mSensorManager.getSensorList(Sensor.TYPE_PROXIMITY).isEmpty())
			{
				((TextView) findViewById(R.id.proximityfailed)).setVisibility(View.VISIBLE);
				Log.d(tag, ">>>>>>>Sensor.TYPE_PROXIMITY).isEmpty()");
				return;
			}
        	
			if (proximitycollection.size() > 0)
			{
				Sensor sensor= proximitycollection.get(0);
				((TextView) findViewById(R.id.proximitydistance)).setVisibility(View.VISIBLE);
				// Registering the same listener for a second sensor adds that sensor; both report
				// through mSensorEventListener.
				mSensorManager.registerListener(mSensorEventListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
			}
            
        }
		
    private SensorEventListener mSensorEventListener = new SensorEventListener()
        {
            public void onSensorChanged(SensorEvent event)
            {
                int type = event.sensor.getType();
                float value = event.values[0];
				
				// After onStop, the next event unregisters the listener for both sensors, but this
				// event is still processed.
				if (bStopNow == true)
				{
					onStop();
				}
				
                if (type == Sensor.TYPE_LIGHT)
                {
                    mLightLevel.setText(getResources().getText(R.string.proximitylightlevel).toString() + " : " + value);
					
					Log.d("jdoe", "mLightTestStatus =" + mLightTestStatus + ", light value = " + value);
					
					// Passes after light, covered, light again, once the proximity sequence is done
					if (mLightTestStatus == 0)
					{
						if (value >= LIGHT_SENSOR_COVER_THRESHOLD)
						{
							mLightTestStatus = 1;
						}
					}
					else if (mLightTestStatus == 1)
					{
						if (value < LIGHT_SENSOR_COVER_THRESHOLD)
						{
							mLightTestStatus = 2;
						}
					}
					else if (mLightTestStatus == 2)
					{
						if (value >= LIGHT_SENSOR_COVER_THRESHOLD)
						{
							// A return to bright before proximity reaches 3 leaves light status at
							// 2, so a later bright reading can still pass.
							if (mDistanceTestStatus == 3)
							{	
								Log.d("jdoe", "bTestFinish = " + bTestFinish);
								// Prevents a pass after the timeout has already failed the test.
								if (bTestFinish == false)
								{
									bTestFinish = true;
									bTestResult = true;
									((TextView) findViewById(R.id.proximitypass)).setVisibility(View.VISIBLE);
									((TextView) findViewById(R.id.proximitylightlevel)).setVisibility(View.GONE);
									((TextView) findViewById(R.id.proximitydistance)).setVisibility(View.GONE);
									((TextView) findViewById(R.id.proximitystart)).setVisibility(View.GONE);
									((TextView) findViewById(R.id.proximitydata)).setVisibility(View.GONE);
									((TextView) findViewById(R.id.proximitycount)).setVisibility(View.GONE);								
								}
							}
						}
					}					
                }
                else if (type == Sensor.TYPE_PROXIMITY)
                {
                    // The label shows close only for exactly 0.0; the stage count below depends
                    // only on 5.0.
                    if (value == 0.0)
					{
						mDistance.setText(getResources().getText(R.string.proximitydistance).toString() + " : " + getResources().getText(R.string.proximityclose).toString());
					}
					else
					{
						mDistance.setText(getResources().getText(R.string.proximitydistance).toString() + " : " + getResources().getText(R.string.proximityfar).toString());
					}

					Log.d("jdoe", "mDistanceTestStatus =" + mDistanceTestStatus + ", proximity value = " + value);
						
					if (mDistanceTestStatus == 0)
					{
						// Readings other than 5.0 neither advance nor reset the stage. For
						// example, 5, 0, 5, 0, 5 reaches status 3.
						if (value == 5.0)
						{
							mDistanceTestStatus = 1;
						}
					}
					else if (mDistanceTestStatus == 1)
					{
						if (value == 5.0)
						{
							mDistanceTestStatus = 2;
						}
					}
					else if (mDistanceTestStatus == 2)
					{
						if (value == 5.0)
						{
							mDistanceTestStatus = 3;
						}
					}
                }
            }

            public void onAccuracyChanged(Sensor sensor, int accuracy)
            {
			
            }
			
            protected void onStop()
            {
                // Removes this listener from every sensor it was registered for.
                mSensorManager.unregisterListener(mSensorEventListener);
            }
        };

    private Runnable DigitalClockTimeout = new Runnable()
		{
		    public void run()
			{
				// Does nothing if a pass already finished the test.
				if (!bTestFinish)
				{
					bTestFinish = true;
					((TextView) findViewById(R.id.proximityfailed)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.backtest)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.proximitylightlevel)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.proximitydistance)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.proximitystart)).setVisibility(View.GONE);
			        ((TextView) findViewById(R.id.proximitydata)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.proximitycount)).setVisibility(View.GONE);
				}
			}
		};
    	
    private Runnable CountDown = new Runnable()
		{
		    public void run()
			{
				if (!bTestFinish)
				{
					// Replace the number between the fixed head and tail of the label
					CharSequence strCount = ((TextView) findViewById(R.id.proximitycount)).getText();
					// The label must be at least 6 chars long; its first 2 and last 6 chars are
					// kept and the number between them is replaced. With counter 29, the text
					// becomes the first 2 chars + "29" + the last 6 chars.
					String originalText = strCount.toString();
					String originalHead = originalText.substring(0, 2);
					String originalTail = originalText.substring(originalText.length() - 6, originalText.length());
					String newText = originalHead + String.valueOf(counter) + originalTail;
					((TextView) findViewById(R.id.proximitycount)).setText(newText);
					counter--;
					// Reposts until counter drops below 0, giving 31 updates one second apart.
					if (counter >= 0)
					{
						mHandlerCounter.postDelayed(this, 1000);
					}
				}
			}
		};
    	
	Runnable taosRunnable = new Runnable()
		{
			public void run()
			{
				if (!bTestFinish)
				{
					String rawTaos = null;
					char[] data = new char[1024];
					FileReader reader = null;
					String valueString = null;
					try
					{
						reader = new FileReader("/sys/devices/platform/stk-oss/ps_code");
						BufferedReader br = new BufferedReader(reader, 1024);
						int len = br.read(data, 0, data.length);
						br.close();
						rawTaos = new String(data, 0, len).trim();
					}
					catch (Exception e)
					{
					}
					
					if (rawTaos != null)
					{
						valueString = getResources().getText(R.string.proximitydata).toString();
						valueString = valueString + " : " + rawTaos;
						
						mTaosData.setText(valueString);
					}
					
					// From the second run on, the poll is queued on mHandler, which is where
					// TestCompleted removes it.
					mHandler.postDelayed(taosRunnable, 100);
				}
			}
		};
    	
	/**
	 * result doubles as AutoTestStep. The timeout and the driver poll are cancelled only for 2, the
	 * up and down paths.
	 */
	public void TestCompleted(int result)
	{
		// Back calls this with 1, so the timeout and poll stay posted while the activity finishes.
		if (result == 2)
		{
			mHandler.removeCallbacks(DigitalClockTimeout);
			mHandler.removeCallbacks(taosRunnable);
		}

		Intent intent = new Intent();
		Bundle bundle = new Bundle();

		bundle.putString("AutoTestCase", getClass().getName());
		// The step is the caller's argument: 1 from back, 2 from up or down.
		bundle.putInt("AutoTestStep", result);
		intent.putExtras(bundle);
		this.setResult(testResult, intent);
		ProximityTest.this.finish();
	}
	
	@Override
		public void onStop()
		{
			super.onStop();
			
			if (mPtWakeLock.isHeld())
			{
				mPtWakeLock.release();
			}
			
			// Makes the listener unregister itself at its next event.
			bStopNow = true;
		}
		
	@Override
		public void onRestart()
		{
			super.onRestart();
			
			// Clears the flag so later events no longer unregister the listener.
			bStopNow = false;
		}
}
