/*
 * Checks the magnetic field sensor by showing its x, y and z readings until enough events arrive,
 * then returns a result code to the calling activity. Before the first up press, down skips with
 * result 2 at step 2, and back ends with -1 at step 1. The first up press runs Test, which
 * registers a listener on the first magnetic sensor; the listener marks the test passed when its
 * event counter reaches 50. The next up press ends with 3 if the test passed, otherwise with the
 * initial 4, at step 2. The listener is unregistered on pause and in finish, and registered again
 * on resume.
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

public class MagneticSensorTest extends Activity {

	/**
	 * Code passed to setResult: 2 on skip, -1 on back, 3 on pass, otherwise 4.
	 */
	private int testResult = 4;
    TextView magneticsensordatax,magneticsensordatay,magneticsensordataz;
    private boolean bFirstPress = true;	
	/**
	 * bTestFinish marks an ended run and bTestResult a passed one; back ends the test only before
	 * the start or after a failed run.
	 */
	private boolean bTestFinish = false;
	private boolean bTestResult = false;
	private float pre_value = 0.0f;
	
	private SensorManager mSensorManager = null;
	private Sensor mMagneticSensor = null;
	 
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
			setContentView(R.layout.magneticsensortest);
			
			magneticsensordatax = (TextView)findViewById(R.id.magneticsensordatax);
			magneticsensordatax.setVisibility(View.GONE);
			magneticsensordatay = (TextView)findViewById(R.id.magneticsensordatay);
			magneticsensordatay.setVisibility(View.GONE);
			magneticsensordataz = (TextView)findViewById(R.id.magneticsensordataz);
			magneticsensordataz.setVisibility(View.GONE);
			TextView tv = null;
			tv = (TextView)findViewById(R.id.magneticsensorfinished);
			tv.setVisibility(View.GONE);
			tv = (TextView)findViewById(R.id.magneticsensorfailed);
			tv.setVisibility(View.GONE);
			tv = (TextView)findViewById(R.id.header);
	        tv.setText(getResources().getText(R.string.imei).toString() + ":" + Tools.getIMEI(this));
	  }	 
	
	/**
	 * Counts magnetic events since the listener was registered; reset to 0 in TestCompleted.
	 */
	private int count = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event )
		{
		switch(keyCode){
		case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            // skip the test before it has been started
            if(bFirstPress)
            {
                // Result 2 with step 2 finishes at once; after the test has started, down presses
                // fall to break and do nothing.
                testResult = 2;
                TestCompleted(2);
            }
            break;
            
        case KeyEvent.KEYCODE_BACK:
        	// Before the start, or after Test found no sensor, back ends with -1 and step 1;
        	// otherwise it is consumed without effect.
        	if(bFirstPress || (!bTestResult && bTestFinish))
            {
                testResult = -1;
                TestCompleted(1);
            }
            return true;
            
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_VOLUME_UP:
            if(bFirstPress)
            {
            	// Clearing bFirstPress right after Test disables the skip and back paths that
            	// apply only before the start.
            	Test();
                bFirstPress = false;
                TextView tv = (TextView)findViewById(R.id.SkipTest);
                tv.setVisibility(View.GONE);
                tv = (TextView)findViewById(R.id.BackTest);
                tv.setVisibility(View.GONE);                
            }
            else
            {
                if(bTestFinish)
                {		                	
                    if(bTestResult)
                    {
                        testResult = 3;
                    }
                }
                // Ending before the pass, or after a missing sensor, keeps testResult at 4.
                TestCompleted(2);
            }
            return true;
        }

        return true;
		}
		
     /**
      * A missing sensor service or magnetic sensor sets bTestFinish without bTestResult, shows the
      * failed view with the continue and back hints, and returns.
      */
     public void Test(){
    	 
 	    mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
 		if(mSensorManager == null){
 			bTestFinish =true;
	 		 TextView tv;
	         tv = (TextView)findViewById(R.id.magneticsensorfailed);
	         tv.setVisibility(View.VISIBLE);
	         tv = (TextView)findViewById(R.id.ContinueTest);
	         tv.setVisibility(View.VISIBLE);
	         tv = (TextView)findViewById(R.id.BackTest);
	         tv.setVisibility(View.VISIBLE);
	        return;
 		}
 		
 		List<Sensor> sensorList=mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
 	    if (mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).isEmpty()){
		    	bTestFinish =true;
			    TextView tv;
			    tv = (TextView)findViewById(R.id.magneticsensorfailed);
			    tv.setVisibility(View.VISIBLE);
			    tv = (TextView)findViewById(R.id.ContinueTest);
			    tv.setVisibility(View.VISIBLE);
			    tv = (TextView)findViewById(R.id.BackTest);
		        tv.setVisibility(View.VISIBLE);
		        return;
        }
 	    if(sensorList.size()>0){
 	    	
 	    	Log.i("rroe", "sensorList1.size="+sensorList.size()+",sensorList="+sensorList.toString());
 	    	// Takes the first magnetic sensor listed; the log line above records how many were
 	    	// found.
 	    	mMagneticSensor = sensorList.get(0);

         magneticsensordatax.setVisibility(View.VISIBLE);
         magneticsensordatay.setVisibility(View.VISIBLE);
         magneticsensordataz.setVisibility(View.VISIBLE);
         // The listener stays registered until finish() unregisters it, and rests while the
         // screen is paused.
         mSensorManager.registerListener(mMagneticSensorEventListener, mMagneticSensor, SensorManager.SENSOR_DELAY_UI);
      }
 	
     }     
     
	
	private SensorEventListener mMagneticSensorEventListener = new SensorEventListener(){
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			int sensorType = event.sensor.getType();
	        if(sensorType == Sensor.TYPE_MAGNETIC_FIELD)
	        {
	            // passes once enough readings have been received
	            if(count == 50)
	            {
	                // The check runs before count++, so the test passes on the 51st event: events
	                // 1 to 50 raise count from 0 to 50, and event 51 sees 50.
	                bTestFinish = true;
	                bTestResult = true;
	                TextView tv;
	                tv = (TextView)findViewById(R.id.magneticsensorfinished);
	                tv.setVisibility(View.VISIBLE);	
	                magneticsensordatax.setVisibility(View.GONE);
	    	        magneticsensordatay.setVisibility(View.GONE);
	    	        magneticsensordataz.setVisibility(View.GONE);
	            }
	            
	            float valuex = event.values[0];
	            float valuey = event.values[1];
	            float valuez = event.values[2];
	 
	            // Text is refreshed on every event, including after the pass, when the three views
	            // are hidden.
	            magneticsensordatax.setText(getResources().getText(R.string.magneticsensordatax).toString() + valuex);
	            magneticsensordatay.setText(getResources().getText(R.string.magneticsensordatay).toString() + valuey);
	            magneticsensordataz.setText(getResources().getText(R.string.magneticsensordataz).toString() + valuez);
	            // count goes past 50 after the pass, so the pass branch runs only once per run.
	            count ++;
	        }
		
	   }
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		// Unregistration here, and re-registration in onResume, apply only once Test has picked a
		// sensor.
		if(mMagneticSensor != null)
			mSensorManager.unregisterListener(mMagneticSensorEventListener, mMagneticSensor);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(mMagneticSensor != null)
			mSensorManager.registerListener(mMagneticSensorEventListener, mMagneticSensor, SensorManager.SENSOR_DELAY_UI);
	}
	
  @Override
  public void finish() {  
		 try { 
			 // Unregisters before super.finish; a failure is only logged and finishing continues.
			 if(mSensorManager != null){
				 if(mMagneticSensorEventListener != null && mMagneticSensor != null){
				     mSensorManager.unregisterListener(mMagneticSensorEventListener, mMagneticSensor);
				     }
			    }
			 
		    } catch(Exception e){
		    	Log.d("jdoe","Unregister is fialed");
		    }
	    super.finish();  
	}  
    
	/**
	 * Returns testResult with extras AutoTestCase and AutoTestStep, where step is 1 from back and
	 * 2 from up or down.
	 */
	public void TestCompleted(int step) {
		Intent itData = new Intent();
		Bundle bData = new Bundle();
		bData.putString("AutoTestCase", getClass().getName());
		bData.putInt("AutoTestStep", step);
		itData.putExtras(bData);

		setResult(testResult, itData);
		// Resets the event counter after the result is set and before finish.
		count = 0;
		finish();
	}

}
