/*
 * Checks the backlight: an up key ramps this window's brightness from full down to 20 and back up
 * to 255, one step every 2 ms. It then restores the saved system level and waits for a confirming
 * up key. TestCompleted returns the outcome as the activity result code, with the class name and a
 * step that the caller uses to move on. A full wake lock is held between onStart and onStop so the
 * screen stays on.
 */
package com.lorbenex.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IPowerManager;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BacklightTest extends Activity {
    /**
     * Current ramp level on the 0–255 scale.
     */
    private int mBrightness;
    /**
     * System brightness read in onCreate and reapplied to the window when the ramp ends. It stays
     * 0 if the setting cannot be read.
     */
    private int mBrightnessSys;
    
    private IPowerManager mPower;
    private Handler mHandlerbrightness = new Handler();
    private boolean bReduce = true;
    private boolean bIncrease = false;
    private boolean bFinished = false;
    /**
     * Creation time, used to ignore back and down keys within the first 500 ms.
     */
    private long systemtime = 0;
    boolean bTesting = false;
    private PowerManager.WakeLock mPtWakeLock = null;
    /**
     * Result code returned to the caller: 3 after the confirming up key, or -1 when backing out
     * before testing, which the caller does not record.
     */
    int testResult = 4;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backlighttest);
        
        ((LinearLayout)findViewById(R.id.layout1)).setVisibility(View.VISIBLE);
        ((LinearLayout)findViewById(R.id.layout2)).setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.layout3)).setVisibility(View.GONE);
        
        systemtime = System.currentTimeMillis();
        
        try{ 
        	mBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            mBrightnessSys = mBrightness;
        	  
        } catch(Settings.SettingNotFoundException e) {
        	Log.e("Brightness", "Cannot access system brightness");    
        }
        
        mPower = IPowerManager.Stub.asInterface(ServiceManager.getService("power"));
        
        ((TextView) findViewById(R.id.header)).setText(getResources().getText(R.string.imei).toString() + ":" + Tools.getIMEI(this));
    }

    @Override
    public void onStart() {
        super.onStart();
        
    	PowerManager pm = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
		mPtWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,"AutoTests");
	        
		if (mPtWakeLock != null && !mPtWakeLock.isHeld()) {	
			mPtWakeLock.acquire();
		}
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	
        if (mPtWakeLock.isHeld()) {
	        mPtWakeLock.release();
		}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if(keyCode == KeyEvent.KEYCODE_BACK) {
    		// A back key this soon after creation is left unhandled here.
    		if (System.currentTimeMillis() - systemtime < 500) {
    			Log.i("onKeyDown", "Debouce!");
                return false;
            }
    		// Back only ends the test while idle before the ramp; step 1 asks the caller for the
    		// previous test.
    		if (!bTesting && !bFinished) {
    			testResult = -1;
    			TestCompleted(1);
    		}
            return true;
    	}
    	
    	else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
    		if (System.currentTimeMillis() - systemtime < 500) {
    			Log.i("onKeyDown", "Debouce!");
                return true;
            }
    		
   			return true;
    	} 
    	else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
    		// After the ramp, an up key passes the test with step 2 so the caller moves on to the
    		// next test.
    		if (bFinished){
    			testResult = 3;
    			TestCompleted(2);
    			return true;
    		}
    		
    		if (bTesting){
    			Log.i("Brightness", "Debouce!Testing!!");
    			return true;
    		}
    		
    		((LinearLayout)findViewById(R.id.layout1)).setVisibility(View.GONE);
            ((LinearLayout)findViewById(R.id.layout2)).setVisibility(View.VISIBLE);
            ((LinearLayout)findViewById(R.id.layout3)).setVisibility(View.GONE);
           
            bTesting = true;
            mBrightness = 255;
            
            // dim down to 20, then back up to 255, one step every 2 ms
            Runnable mRunnable = new Runnable() {
				// Each run moves one level. Going from 255 down to 20 takes 235 runs and coming
				// back up takes another 235, so the ramp lasts at least about 940 ms.
				public void run() {
					if (bReduce){
						mBrightness--;
						if (mBrightness <= 20) {
							mBrightness = 20;
							bReduce = false;
							bIncrease = true;
						}
					} else if (bIncrease){
						mBrightness++;
						if (mBrightness >= 255){
					    	bIncrease = false;
					    	bFinished = true;
					    	bTesting = false;
					    	setBacklight(mBrightnessSys);
					    	
					    	((LinearLayout)findViewById(R.id.layout1)).setVisibility(View.GONE);
					        ((LinearLayout)findViewById(R.id.layout2)).setVisibility(View.GONE);
					        ((LinearLayout)findViewById(R.id.layout3)).setVisibility(View.VISIBLE);
					        
							return;
						}
					}

					setBacklight(mBrightness);
					
					// The ramp only stops through the return at 255, which skips this repost.
					if(mBrightness <= 255){
						mHandlerbrightness.postDelayed(this, 2);
					}
				}	
			};
			mHandlerbrightness.post(mRunnable);
			
   			return true;
    	}
    	
    	return false;
    }
	
	private void setBacklight(int value) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Window brightness is a 0–1 fraction, so 255 gives 1.0 and 20 about 0.078. It affects
		// only this window, not the system setting.
		lp.screenBrightness = value / 255.0f;
		getWindow().setAttributes(lp);
	}
   
	/**
	 * Puts the class name and the step (1 for previous, 2 for next) in the extras, sends
	 * testResult as the result code and finishes the activity.
	 */
	public void TestCompleted(int testState) {
		Intent results = new Intent();
		
		Bundle testBundle = new Bundle();
		testBundle.putString("AutoTestCase", getClass().getName());
		testBundle.putInt("AutoTestStep", testState);	
		results.putExtras(testBundle);
		
    	setResult(testResult, results);      
		finish();
	}  
}
