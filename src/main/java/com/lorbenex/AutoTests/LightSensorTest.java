/*
 * Checks that the light sensor's reading changes at least eight times, then returns a result code
 * to the calling activity. The first up press runs Test, which picks the first light sensor, shows
 * the remaining count and registers the listener. The listener counts changes of the reading and
 * marks the test finished and passed at the eighth change. The next up press ends with result 3 if
 * the test passed, otherwise with the initial 4, both as step 2. The listener is unregistered on
 * pause and in finish, and registered again on resume.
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

public class LightSensorTest extends Activity {
    /**
     * countview shows how many more changes are needed, and lightdataview shows the latest
     * reading.
     */
    TextView countview ,lightdataview;
        
    private int testResult = 4;
    private boolean bFirstPress = true;	
	/**
	 * bTestFinish is set when a run ends either way, and bTestResult only when it passed. Back is
	 * honoured before the start, or when a run finished without passing.
	 */
	private boolean bTestFinish = false;
	private boolean bTestResult = false;
	/**
	 * Last counted reading; because it starts at 0, a first reading of 0 does not count as a
	 * change.
	 */
	private float pre_value = 0.0f;
	private int Count = 0;
	/**
	 * Number of reading changes needed to pass.
	 */
	private final int MinCount = 8;
	private SensorManager mSensorManager = null;
	private Sensor mLightSensor = null;
	

	 
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.lightsensortest);
	     
	        
	       countview = (TextView)findViewById(R.id.count);
	       countview.setVisibility(View.GONE);
	       
	       lightdataview = (TextView)findViewById(R.id.lightsenordata);
	       lightdataview.setVisibility(View.GONE);	       
	      
	       TextView tv = null;
	       tv = (TextView)findViewById(R.id.lightrule);
	       tv.setVisibility(View.GONE);
	       tv = (TextView)findViewById(R.id.lightsesorfinished);
	       tv.setVisibility(View.GONE);
	       tv = (TextView)findViewById(R.id.lightsesorfailed);
	       tv.setVisibility(View.GONE);
	       
	       tv = (TextView)findViewById(R.id.header);
	        tv.setText(getResources().getText(R.string.imei).toString() + ":" + Tools.getIMEI(this));
	        
	    }
	 
	 
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        switch(keyCode){
	        case KeyEvent.KEYCODE_DPAD_DOWN:
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	            break;
	            
	        case KeyEvent.KEYCODE_BACK:
	        	// Back ends with result -1 and step 1 only before the test starts, or after Test
	        	// found no sensor; otherwise the key is consumed without effect.
	        	if(bFirstPress || (!bTestResult && bTestFinish))
	            {
	                testResult = -1;
	                TestCompleted(1);
	            }
	            return true;
	            
	        case KeyEvent.KEYCODE_DPAD_UP:
	        case KeyEvent.KEYCODE_VOLUME_UP:
	            // The first up press starts the test, and any later one ends it.
	            if(bFirstPress)
	            {
	            	
	            	Test();
	                bFirstPress = false;
	                TextView tv;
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
	                // Ending before eight changes keeps testResult at 4; for example, after five
	                // changes the next up press returns 4 with step 2.
	                TestCompleted(2);
	            }
	            return true;
	        }

	        return true;
	    }
	  
	 /**
	  * Looks up the sensor service and the light sensors. When either is missing, it sets
	  * bTestFinish without bTestResult, shows the failed view with the continue and back hints,
	  * and returns, which lets back end the test with -1.
	  */
	 public void Test(){
	    	 
		   mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);	
	       if(mSensorManager == null){
	    	    bTestFinish =true;
		    	TextView tv;
		    	tv = (TextView)findViewById(R.id.lightsesorfailed);
	            tv.setVisibility(View.VISIBLE);
	            tv = (TextView)findViewById(R.id.ContinueTest);
	            tv.setVisibility(View.VISIBLE);
	            tv = (TextView)findViewById(R.id.BackTest);
	            tv.setVisibility(View.VISIBLE);
		        return;
	    	 }
	       
	       List<Sensor> sensorList=mSensorManager.getSensorList(Sensor.TYPE_LIGHT);
	       if (mSensorManager.getSensorList(Sensor.TYPE_LIGHT).isEmpty()){
	    	    bTestFinish =true;
	    	    TextView tv;
	    	    tv = (TextView)findViewById(R.id.lightsesorfailed);
		        tv.setVisibility(View.VISIBLE);
		        tv = (TextView)findViewById(R.id.ContinueTest);
		        tv.setVisibility(View.VISIBLE);
		        tv = (TextView)findViewById(R.id.BackTest);
		        tv.setVisibility(View.VISIBLE);
		        return;
	        }
	       
	       if(sensorList.size()>0){
	    	    // Uses the first listed light sensor; setting mLightSensor also enables the
	    	    // unregistration in onPause and the re-registration in onResume.
	    	    mLightSensor = sensorList.get(0);	    	    
	    	    TextView tv = (TextView)findViewById(R.id.lightrule);
        		tv.setVisibility(View.VISIBLE);
        		lightdataview.setVisibility(View.VISIBLE);
        		countview.setVisibility(View.VISIBLE);
        		// Remaining count is MinCount - Count, which is 8 at the start.
        		countview.setText(getResources().getText(R.string.remaincount).toString() + (MinCount-Count));        		
	            // The listener stays registered until finish() unregisters it, and rests while the
	            // screen is paused.
	            mSensorManager.registerListener(mLightSensorEventListener, mLightSensor, SensorManager.SENSOR_DELAY_NORMAL);	            
	        }	       
	}
	 
	private SensorEventListener mLightSensorEventListener = new SensorEventListener() {		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
			}
		@Override
		public void onSensorChanged(SensorEvent event) {
			int sensorType = event.sensor.getType();
			float value = event.values[0];
			
		    if(sensorType == Sensor.TYPE_LIGHT)
		    {	   	    	
		    	lightdataview.setText(getResources().getText(R.string.lightdata).toString() + value);		    	
		        // each change of the reading counts towards the required number
		        if(value != pre_value)
		        {
		        	// Equal consecutive readings are not counted: readings 0, 5, 5, 7 raise Count
		        	// to 2 (for 5 and 7).
		        	pre_value = value;
		        	Count++;		        	
		        }
		        // Below MinCount the remaining count is refreshed; for example, after 3 changes it
		        // shows 5.
		        if(Count< MinCount ){
		        	countview.setText(getResources().getText(R.string.remaincount).toString() + (MinCount-Count));
		        }
		        else if(Count == MinCount){
		        	// Runs only when Count equals MinCount exactly; later changes keep raising
		        	// Count without touching the views again.
		        	bTestFinish = true;
		            bTestResult = true;
		            TextView  tv = (TextView)findViewById(R.id.count);
		            tv.setVisibility(View.GONE);
		            
		            tv = (TextView)findViewById(R.id.lightrule);
		            tv.setVisibility(View.GONE);
		            lightdataview.setVisibility(View.GONE);
		            tv = (TextView)findViewById(R.id.lightsesorfinished);
		            tv.setVisibility(View.VISIBLE);
		        }
		    }
		}
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		// mLightSensor is set only once Test has registered the listener, so before that nothing
		// is unregistered.
		if(mLightSensor != null)
			mSensorManager.unregisterListener(mLightSensorEventListener, mLightSensor);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registers again after a pause with the same delay used in Test.
		if(mLightSensor != null)
			mSensorManager.registerListener(mLightSensorEventListener, mLightSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	@Override
	public void finish() {  
		 try { 
			 // Unregisters before super.finish so the listener does not outlive the activity; any
			 // exception is logged and finishing still proceeds.
			 if(mSensorManager != null){
				 if(mLightSensorEventListener != null && mLightSensor != null){
				     mSensorManager.unregisterListener(mLightSensorEventListener, mLightSensor);
				     }
			    }
			 
		    } catch(Exception e){
		    	Log.d("jdoe","Unregister is fialed");
		    }
	    super.finish();  
	}  


	
	/**
	 * Returns testResult with extras AutoTestCase and AutoTestStep (1 from back, 2 from up), then
	 * finishes through the override above, which unregisters the listener.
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
