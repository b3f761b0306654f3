/*
 * Runs an interactive proximity-sensor check and reports a result code back to the screen that
 * started it. The first volume-up or D-pad-up press calls Test, which looks up the sensor service
 * and the first proximity sensor and registers a listener. If either lookup fails, the test is
 * marked finished but not passed. The listener counts changes in the reading and marks the test
 * finished and passed at the third change. A later up press, or an accepted back press, passes
 * testResult and a step number to TestCompleted, which sets the activity result and finishes.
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

public class PsensorTest extends Activity{

	private int testResult = 4;	// 3: passed, -1: left with the back key, 4: not passed
	TextView countview;
	TextView proximitydataview;
	/**
	 * Stays true until the first up press starts the test, and while it is true a back press is
	 * always accepted.
	 */
	private boolean bFirstPress = true;
	/**
	 * Set both on a pass and when no sensor can be found, so bTestFinish without bTestResult means
	 * the test failed.
	 */
	private boolean bTestFinish = false;
	private boolean bTestResult = false;
	/**
	 * Because this starts at 0, a first reading of 0 is not counted, while a first non-zero
	 * reading counts as one change.
	 */
	private float pre_value = 0;
	private int Count =0;
	/**
	 * Number of reading changes needed to pass.
	 */
	private final int MinCount = 3;

	protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
		setContentView(R.layout.psensortest);
		
		// The count and reading views stay hidden until Test finds a sensor.
		countview = (TextView)findViewById(R.id.count);
		countview.setVisibility(View.GONE);
		proximitydataview = (TextView)findViewById(R.id.proximitysensordata);
		proximitydataview.setVisibility(View.GONE);
		((TextView)findViewById(R.id.proximityrule)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.proximitysensorfinished)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.proximitysesorfailed)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.header)).setText(getResources().getText(R.string.imei).toString()+":"+Tools.getIMEI(this));
	}
	
	/**
	 * Every key, including back, returns true and is consumed, so the screen only closes through
	 * TestCompleted.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		switch(keyCode){
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_DPAD_UP:
			{
				// After the first press, every up press leaves with step 2, even while the sensor
				// is still being tested; testResult becomes 3 only after a pass and otherwise
				// stays 4.
				if(bFirstPress){
					Test();
					bFirstPress = false;
					((TextView)findViewById(R.id.BackTest)).setVisibility(View.GONE);
				}else{
					if(bTestFinish && bTestResult)
						testResult = 3;
					// step 2: continue with the next test
					TestCompleted(2);
				}
			}
			break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			break;
			case KeyEvent.KEYCODE_BACK:{
				// Back is accepted before the test starts or after a failure, and ignored while
				// the sensor is running or after a pass.
				if(bFirstPress || (!bTestResult && bTestFinish)){
					testResult = -1;
					// step 1: go back
					TestCompleted(1);
				}
			}
			break;
			default:
			break;
		}
		
		return true;
	}
	
	private SensorManager mSensorManager = null;
	private Sensor mProximitySensor = null;
	private SensorEventListener mProximityEventListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        public void onSensorChanged(SensorEvent ev) {
            int type = ev.sensor.getType();
            float value = ev.values[0];

            if (type == Sensor.TYPE_PROXIMITY) 
            {
            	proximitydataview.setText(getResources().getText(R.string.proximitydata).toString() + value);

				// every change of the reading counts as one step
				if( value != pre_value)
				{
					pre_value = value;
					Count++;
				}

				// Count keeps growing on later changes, so the equality test runs the finish step
				// once, at exactly the third change; readings 0, 5, 0, 5 from the start give
				// counts 0, 1, 2, 3 and pass.
				if( Count < MinCount)
				{
					// For example, with Count at 1 the view shows 2 remaining.
					countview.setText(getResources().getText(R.string.remaincount).toString() + (MinCount - Count));
				}else
				{
					if(Count == MinCount)
					{
						bTestFinish = true;
						bTestResult = true;
						countview.setVisibility(View.GONE);
						proximitydataview.setVisibility(View.GONE);
						((TextView)findViewById(R.id.proximityrule)).setVisibility(View.GONE);
						((TextView)findViewById(R.id.proximitysensorfinished)).setVisibility(View.VISIBLE);
					}
				}
            }	
		}
	};

	public void Test()
	{
			mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			// A missing service marks the test finished but not passed, so a back press then
			// leaves with -1 and an up press leaves with 4.
			if(mSensorManager == null)
			{
				bTestFinish = true;
				((TextView)findViewById(R.id.proximitysesorfailed)).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.ContinueTest)).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.BackTest)).setVisibility(View.VISIBLE);
				return;
			}
		
			List<Sensor> proximitylist = mSensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
			// An empty sensor list takes the same failure path; otherwise the first listed
			// proximity sensor is used.
			if(mSensorManager.getSensorList(Sensor.TYPE_PROXIMITY).isEmpty())
			{
				bTestFinish = true;
				((TextView)findViewById(R.id.proximitysesorfailed)).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.ContinueTest)).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.BackTest)).setVisibility(View.VISIBLE);
				return;
			}
			if(proximitylist.size() > 0)
			{
					mProximitySensor = proximitylist.get(0);
					((TextView)findViewById(R.id.proximityrule)).setVisibility(View.VISIBLE);
					proximitydataview.setVisibility(View.VISIBLE);
					countview.setVisibility(View.VISIBLE);
					countview.setText(getResources().getText(R.string.remaincount).toString() + (MinCount - Count));
					mSensorManager.registerListener(mProximityEventListener,mProximitySensor, SensorManager.SENSOR_DELAY_FASTEST);
			}
	}
	// The listener rests while the screen is paused and listens again when it resumes.
	protected void onPause(){
		super.onPause();
		// mProximitySensor is null until Test finds a sensor, so pausing or resuming before the
		// test starts leaves registration alone.
		if(mProximitySensor != null)
			mSensorManager.unregisterListener(mProximityEventListener, mProximitySensor);
	}
	protected void onResume(){
		super.onResume();
		if(mProximitySensor != null)
			mSensorManager.registerListener(mProximityEventListener,mProximitySensor, SensorManager.SENSOR_DELAY_FASTEST);
	}
    /**
     * Unregisters once more before finishing; any exception is logged and swallowed so that
     * super.finish still runs.
     */
    public void finish() {
        try {
            if (mSensorManager != null
                    && mProximityEventListener != null
                    && mProximitySensor != null) {
                mSensorManager.unregisterListener(mProximityEventListener, mProximitySensor);
            }
        }catch(Exception e)
        {
			Log.d("zmao", "Unregister is fialed");
        }
        super.finish();
    }
	/**
	 * step goes back to the caller as AutoTestStep (1 means back, 2 means continue). The
	 * result code comes from testResult, which must be set before this is called.
	 */
	public void TestCompleted(int step){

		Intent intent = new Intent();   
		Bundle bundle = new Bundle();
		bundle.putString("AutoTestCase", this.getClass().getName());
		bundle.putInt("AutoTestStep", step);
		intent.putExtras(bundle);

		setResult(testResult, intent);
		finish();
	}
}
