/*
 * Walks an operator through an LED check using hardware keys, switching LEDs by writing to sysfs
 * brightness files and returning a result code to the calling activity. Each up press advances the
 * step counter i: first red on, then led2 on with red off, then both off with a finished view. The
 * fourth up press ends with result 3 and step 2. Before the first up press, down turns both LEDs
 * off, and back does the same and then ends with result -1 and step 1. A full wake lock is held
 * from onStart to onStop.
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

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LEDTest extends Activity{
	private Handler mHandler = new Handler();
	private boolean bTestComplete = false;
	/**
	 * Time of onCreate in milliseconds; onKeyDown drops down and back presses that arrive less
	 * than 500 ms after it, but not up presses.
	 */
	private long systemtime = 0;
	private PowerManager.WakeLock mPtWakeLock = null;
	/**
	 * Up-key step counter starting at 0; once it is above 0, down and back presses are ignored.
	 */
	private int i = 0;
	/**
	 * Payload written to a brightness file to switch an LED on; LIGHTE_OFF switches it off.
	 */
	private static final byte[] LIGHTE_ON = new byte[] {'1', '8', '8'};
	private static final byte[] LIGHTE_OFF = new byte[] {'0'};
    /**
     * Code passed to setResult in TestCompleted; stays 4 unless back sets -1 or the final up press
     * sets 3.
     */
    private int testResult = 4;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ledtest);
        
        TextView tv;
		tv = (TextView)findViewById(R.id.ledtestred);
		tv.setVisibility(View.GONE);
		tv = (TextView)findViewById(R.id.ledtestgreen);
		tv.setVisibility(View.GONE);
		tv = (TextView)findViewById(R.id.ledtestblue);
		tv.setVisibility(View.GONE);
		tv = (TextView)findViewById(R.id.ledtestkeypad);
		tv.setVisibility(View.GONE);
		tv = (TextView)findViewById(R.id.ledtestfinished);
		tv.setVisibility(View.GONE);
		tv = (TextView)findViewById(R.id.header);
		tv.setText(getResources().getText(R.string.imei).toString() + ":" + Tools.getIMEI(this));
		// Starts the debounce window; for example, a back press 300 ms later gives 300 < 500 and
		// is dropped.
		systemtime = System.currentTimeMillis();
    }
	
    @Override
    public void onStart() {
        super.onStart();
        PowerManager pm = (PowerManager)getApplicationContext()
                .getSystemService(Context.POWER_SERVICE);
        // A new lock is created on every onStart, so onStop releases the one from the latest
        // start.
        mPtWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");
         if ((mPtWakeLock != null) && (mPtWakeLock.isHeld() == false)) {
             mPtWakeLock.acquire();
         }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the lock taken in onStart so the screen is not held on after the activity
        // stops.
        if (mPtWakeLock.isHeld()) {
            mPtWakeLock.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch(keyCode){
    	case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        	// Inside the window the press is consumed without touching the LEDs.
        	if (System.currentTimeMillis() - systemtime < 500) {
		        Log.i("onKeyDown", "Debouce!");
		        return true; 
			}
			if(i > 0){
				return true;
			}
			Log.d("lna led test", "setBatteryLight----------down");
			// Writes off to both the red LED and led2 so neither stays lit.
			changeLEDBrightness("/sys/devices/soc/qpnp-linear-charger-8/leds/red/brightness",false);
			changeLEDBrightness("/sys/class/leds/led2/brightness",false);
			break;
			
    	case KeyEvent.KEYCODE_BACK:
        	// Inside the window, or once the sequence has started, back returns false and this
        	// method does not end the test.
        	if (System.currentTimeMillis() - systemtime < 500) {
		        Log.i("onKeyDown", "Debouce!");
		        return false;
			}
			if(i > 0){
				return false;
			}
			Log.d("lna led test", "setBatteryLight----------back");
			changeLEDBrightness("/sys/devices/soc/qpnp-linear-charger-8/leds/red/brightness",false);
			changeLEDBrightness("/sys/class/leds/led2/brightness",false);
			// Back ends the test with result -1 and step 1, after both LEDs have been switched
			// off.
			testResult = -1;
			TestCompleted(1);
			return true;
			
    	case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_VOLUME_UP:
    		// i++ after this switch runs for every up press, so i counts presses: 0 shows red, 1
    		// shows led2, 2 shows the finished view, and 3 completes.
    		switch(i){
        	case 0:
        		TextView tv = (TextView)findViewById(R.id.ledtestred);
        		tv.setVisibility(View.VISIBLE);
        		TextView tv1 = (TextView)findViewById(R.id.BackTest);
        		tv1.setVisibility(View.GONE);
        		Log.d("lna led test", "setBatteryLight----------red");
        		// Red on and led2 off, so exactly one LED is lit in this step.
        		changeLEDBrightness("/sys/devices/soc/qpnp-linear-charger-8/leds/red/brightness",true);
    			changeLEDBrightness("/sys/class/leds/led2/brightness",false);
        		break;
        	case 1:
        		tv = (TextView)findViewById(R.id.ledtestred);
        		tv.setVisibility(View.GONE);
        		tv = (TextView)findViewById(R.id.ledtestgreen);
        		tv.setVisibility(View.VISIBLE);
        		Log.d("lna led test", "setBatteryLight----------green");
        		changeLEDBrightness("/sys/devices/soc/qpnp-linear-charger-8/leds/red/brightness",false);
    			changeLEDBrightness("/sys/class/leds/led2/brightness",true);
        		break;
        	case 2:
        		tv = (TextView)findViewById(R.id.ledtestgreen);
        		tv.setVisibility(View.GONE);
        		tv = (TextView)findViewById(R.id.ledtestkeypad);
        		tv.setVisibility(View.GONE);
        		tv = (TextView)findViewById(R.id.ledtestfinished);
        		tv.setVisibility(View.VISIBLE);
        		tv = (TextView)findViewById(R.id.BackTest);
        		tv.setVisibility(View.GONE);
        		Log.d("lna led test", "setBatteryLight----------137");
        		// Both LEDs go off before the finished view, so none is left lit when the test
        		// ends.
        		changeLEDBrightness("/sys/devices/soc/qpnp-linear-charger-8/leds/red/brightness",false);
    			changeLEDBrightness("/sys/class/leds/led2/brightness",false);
        		break;
        	case 3:
        		testResult = 3;
        		// After TestCompleted, control falls through the empty default and i still
        		// increments to 4; later up presses only raise i further.
        		TestCompleted(2);
        	default:
        	}
    		i++;
			break;
    	default:
    		break;
    	}
		return true;
    }
    
    /**
     * Opens the sysfs file at dev, writes the whole on or off payload, and always closes the
     * stream in finally. A path missing on this device only logs the FileNotFoundException, and
     * other write errors print a stack trace; neither reaches the caller.
     */
    private void changeLEDBrightness(String dev,boolean isOn)
    {
		try {
			byte[] buffer = null;
			if (isOn) {
				buffer = LIGHTE_ON;
			} else {
				buffer = LIGHTE_OFF;
			}
			FileOutputStream fos = new FileOutputStream(dev);
			try {
				fos.write(buffer);
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			Log.d("LEDTest", e.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Returns testResult to the caller with extras AutoTestCase (this class's name) and
     * AutoTestStep, then finishes; step is 1 from back and 2 from the final up press.
     */
    public void TestCompleted(int step) {
		Intent itData = new Intent();
		Bundle bData = new Bundle();
		bData.putString("AutoTestCase", getClass().getName());
		bData.putInt("AutoTestStep", step);
		itData.putExtras(bData);

		setResult(testResult, itData);
		finish();
	}
}
