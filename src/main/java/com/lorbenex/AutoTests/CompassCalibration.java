/*
 * Checks that the magnetic sensor can reach a calibrated state. onCreate runs initOnce, which
 * shows the instructions and calls Test. Test fails at once when the sensor manager, or an
 * accelerometer, magnetic or orientation sensor, is missing; otherwise it registers two listeners.
 * The orientation listener feeds mValues to SampleView, which draws a rotating needle. The
 * magnetic listener shows each reading and marks calibration when accuracy is high and intensity
 * is at most 55, or failure after 60 s without such a reading. Up presses then switch to the
 * needle view and end the test. Each ending returns the class name and a step value through
 * setResult.
 */
package com.lorbenex.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class CompassCalibration extends Activity {

	private SensorManager mSensorManager;
	
    private SampleView mView;

    ImageView mImageView = null;
    
    /**
     * Last magnetic field components from the magnetic listener, shown in mText2.
     */
    private float x = 0;
    
    private float y = 0;

    private float z = 0;
    
    private TextView mText = null;
    
    private TextView mText2 = null;
    
    public TextView mCalibrate = null;
    
    boolean bCalibrated = false;
    
    /**
     * Becomes false once initOnce has run. onRestart sets it true again, which disables the up
     * keys and lets down or back end the test.
     */
    boolean bFirstpress = true;
    
    /**
     * bSecondpress, bFinished and bFailed together drive the up-key flow. Test and the 60 s
     * timeout set them as a first press would, so one up press then completes.
     */
    boolean bSecondpress = true;
    
    boolean bPassed = false;
    
    boolean bFailed = false;
    
    boolean bFinished = false;
    
    /**
     * Set by onStop and read by the magnetic listener, which unregisters itself on its next event.
     */
    boolean bStopNow = false;
    
    /**
     * Time of onCreate; down and back presses within 500 ms of it are ignored.
     */
    private long systemtime = 0;
    
    /**
     * Start of the 60 s calibration window; each calibrated reading resets it.
     */
    private long starttime=0;

    private PowerManager.WakeLock mPtWakeLock = null;
    
    private String imei = null;
    
    private int counter = 3;
    
    private long systemtimecounter =0;
    
    private Handler mHandlerCounter = new Handler();
    
    boolean isStartCounter = false;
    
    /**
     * Latest orientation values; SampleView uses index 0 to rotate the needle.
     */
    private float[] mValues;
    
    private Sensor sensor;
    
    /**
     * Kept so onDestroy can unregister the orientation listener; the magnetic listener is not
     * stored in any field.
     */
    private SensorEventListener mOrientationListener;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compass_calibration);

        TextView mCompassCalibrationfinishedText = (TextView) findViewById(R.id.compasstestfinished);
        mCompassCalibrationfinishedText.setVisibility(View.GONE);
        
        TextView mBackText = (TextView) findViewById(R.id.backtest);
        mBackText.setVisibility(View.GONE);
        
        TextView mCompassImeitext = (TextView) findViewById(R.id.header);
        mCompassImeitext.setVisibility(View.GONE);
        
        imei = getResources().getText(R.string.imei).toString() + ":" + Tools.getIMEI(this);
        Log.d("CompassTest", ">>>>>>onCreate imei:"+imei);
        
        mImageView = (ImageView) findViewById(R.id.imageview);
        
        systemtime = System.currentTimeMillis();

        // The check starts as soon as the activity is created; no key press is needed to begin it.
        initOnce();
        
    }
    
    private void initOnce(){
    	if(bFirstpress)
		{
    		bFirstpress = false;
    		mText = (TextView) findViewById(R.id.compass);
            mText2 = (TextView) findViewById(R.id.compass2);
            mText.setVisibility(View.VISIBLE);
            mText2.setVisibility(View.VISIBLE);
            
            TextView mSkiptest = (TextView) findViewById(R.id.skiptest);
            mSkiptest.setVisibility(View.GONE);
            
            TextView mBackText = (TextView) findViewById(R.id.backtest);
            mBackText.setVisibility(View.GONE);     
            
            mImageView.setImageDrawable(getResources().getDrawable(R.drawable.calibrate));
            
            starttime = System.currentTimeMillis();
            
            Test();
		}
    }

    
    @Override
	public void onStart() {
		super.onStart();
	     PowerManager mPowerManager = (PowerManager) this.getApplicationContext().getSystemService(Context.POWER_SERVICE);    
	     // Acquired here and released in this class's onStop.
	     mPtWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,"AutoTests");
	     if(null != mPtWakeLock)
		 {
			 if (!mPtWakeLock.isHeld())
			 {
				 mPtWakeLock.acquire();
			 }			 
		 }
	}


	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {	
		switch(keyCode)	{
		    case KeyEvent.KEYCODE_VOLUME_UP:
		    case KeyEvent.KEYCODE_DPAD_UP:
		    	// Up keys do nothing until initOnce has run. A first press while uncalibrated
		    	// still clears bSecondpress and sets bFinished. The next up press then completes
		    	// the test, showing the failure layout first if bFailed is set.
		    	if(bFirstpress == false)
		    	{	    		
		    		if(bSecondpress)
		    		{
		    			bSecondpress = false;
		    			bFinished = true;
		    			if(bCalibrated)
		    			{
		    				// mView is non-null here: bCalibrated is set only by the magnetic
		    				// listener, and Test registers that listener after creating mView.
		    				setContentView(mView);
		    				
		    			}
			    		else
			    		{
			    			Log.d("CompassTest", ">>>>>>Calibrate = false");
			    			return false;
			    		}			    			
		    		}
		    		else {
						if(bFinished)
						{
							if(bFailed)
							{
								setContentView(R.layout.compasstest);
								mText.setVisibility(View.GONE);
								TestCompleted(2);
							}
							else
							{
								TestCompleted(2);
							}
			    		}
		    		}	    		
		    	}
		    	return true;
		    case KeyEvent.KEYCODE_VOLUME_DOWN:
		    case KeyEvent.KEYCODE_DPAD_DOWN:
		    	if((System.currentTimeMillis() - systemtime) < 500)
		    	{
		    		Log.i("onKeyDown", "Debouce!");
		    		return false;
		    	}
		    	
				// bFirstpress is true only after onRestart, because initOnce clears it during
				// onCreate.
				if(bFirstpress)
			    {
			    	TestCompleted(2);
			    }
		    	return true;
		case KeyEvent.KEYCODE_BACK:
			{	
				if ((System.currentTimeMillis() - systemtime) < 500)
			    {
			        Log.i("onKeyDown", "Debouce!");
			        return false;
			    }
				// As with the down keys, back ends the test only after onRestart has set
				// bFirstpress again.
				if(bFirstpress)
				{			 					
					TestCompleted(1);																					
				}
				return true;	
			}
        default:
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.ECLAIR) {
                    event.startTracking();
                }else
                { 
                	this.onBackPressed();
                }
                return true;
            }
        	break;
		}
		return false;
	}
    /**
     * If there is no sensor manager, or any of the three sensor types is missing, the test fails
     * at once. The flags are set so the next up press ends the test.
     */
    public void Test()
    {
    	mText.setText("");
    	mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
       if(mSensorManager==null)
       {
    	   mText.setText(getResources().getText(R.string.compassCalibrationfailed).toString()+getResources().getText(R.string.ContinueTest_is).toString());
    	   bFinished = true;
    	   bFailed = true;
    	   bSecondpress = false;
    	   Log.d("CompassTest", ">>>>>>>mSensorManager==null");
    	   return ;
       }
       else
       {
    	   Log.d("CompassTest", ">>>>>>>aaaaaaaaaaaaa");
       }
       
       // The empty branch lets the code continue when all three sensor types are present; if any
       // one is missing, the check fails.
       if(!mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty() &&
    		   !mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).isEmpty() &&
    		   !mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION).isEmpty())
       {
    	   
       }
       else
       {
    	   mText.setText(getResources().getText(R.string.compassCalibrationfailed).toString()+getResources().getText(R.string.ContinueTest_is).toString());
    	   Log.d("CompassTest", ">>>>>>Empty");
    	   bFinished = true;
    	   bSecondpress = false;
    	   bFailed = true;
    	   bPassed = false;
    	   return;
       }
       List<Sensor> sensorList;
       sensorList = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
		if (sensorList.size() > 0) {
			sensor = sensorList.get(0);
			mView = new SampleView(this);
			// Stored in mOrientationListener for onDestroy. Each event only stores the values and
			// redraws the needle view.
			mSensorManager.registerListener(mOrientationListener = new SensorEventListener(){

				public void onAccuracyChanged(Sensor sensor, int accuracy) {
					
				}

				public void onSensorChanged(SensorEvent event) {
					Log.d("CompassTest",">>>>>>onSensorChanged for orientation");
					mValues = event.values;
					if (mView != null) {
						mView.invalidate();
					}
					
				}}, sensor, SensorManager.SENSOR_DELAY_UI);
		}
       sensorList = mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
       // register the magnetic field sensor
       if (sensorList.size() > 0) {  
           // The sensor field now holds the magnetic sensor; the orientation sensor is referenced
           // only through its registration.
           sensor = sensorList.get(0);
           mSensorManager.registerListener(new SensorEventListener(){  
               public void onAccuracyChanged(Sensor sensor, int accuracy) {  
               }  
               public void onSensorChanged(SensorEvent event) {  
            	   x=event.values[0];
                   y=event.values[1];
                   z=event.values[2];
                   float intensity = calcIntensity(x,y,z);
                   int accuracy = event.accuracy;
                   // Once failure is flagged or the activity has stopped, the next event
                   // unregisters this listener. That event is still processed in full, and the
                   // orientation listener stays registered until onDestroy.
                   if(bFailed || bStopNow)
                   {
                	   bStopNow = false;
                	   // This calls the listener's own onStop below, which unregisters only this
                	   // listener; the activity's onStop is not called.
                	   onStop();
                	   Log.d("CompassTest",">>>>onStop()");
                   }
                   String accInfo="\nMagetic Accurcy: "+accuracy+"\n"+
                   "Magnetic Intensity: "+intensity+"\n"+
                   "Magnetic X: "+x+"\n"+
                   "Magnetic Y: "+y+"\n"+
                   "Magnetic Z: "+z;
                    mText2.setText(accInfo);
                    mImageView.setImageDrawable(getResources().getDrawable(R.drawable.calibrate));
                    // For example, (30, 20, 25) gives sqrt(1925) ≈ 43.9 and passes, while
                    // (40, 40, 20) gives 60 and fails. Because the test is written as
                    // !(intensity > 55), a NaN intensity also passes.
                    if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH && !(intensity > 55.00F))
                    {
                    	bFailed = false;
                    	// Resetting starttime on each calibrated reading makes the 60 s timeout
                    	// count from the latest such reading, not from the start.
                    	starttime = System.currentTimeMillis();                
                    	bCalibrated = true;
                    	mText.setText(getResources().getText(R.string.compasshighaccuracy_is).toString());
                    	mImageView.setVisibility(View.GONE);
                    	
                    	
                    }
                    else
                    {
                    	bCalibrated = false;
                    	mText.setText(getResources().getText(R.string.compassisneedcalibrate).toString());
                    	mImageView.setVisibility(View.VISIBLE);
                    	mImageView.setImageDrawable(getResources().getDrawable(R.drawable.calibrate));
                    	// For example, with starttime at 10000 ms, an uncalibrated reading at
                    	// 70000 ms or later marks the test failed and shows the failure text. The
                    	// flags then let one up press end it.
                    	if (System.currentTimeMillis() - starttime >= 60000)
                    	{
                    		mText.setVisibility(View.GONE);
                    		TextView mCompassCalibrationfinishedText = (TextView) findViewById(R.id.compasstestfinished);
                    		mCompassCalibrationfinishedText.setVisibility(View.VISIBLE);
                    		mCompassCalibrationfinishedText.setText(getResources().getText(R.string.compassCalibrationfailed).toString()+getResources().getText(R.string.ContinueTest_is).toString());
                    		bFailed = true;
                    		bSecondpress = false;
                    		bPassed = false;
                    		bFinished = true;
                    		
                    	}
                    	
                    }
                    
               }
 
               protected void onStop() {  
                   mSensorManager.unregisterListener(this);  
               }  
               /**  
                * Magnitude of the field vector  
                */ 
               private float calcIntensity(float x, float y, float z) {  
                   return (float) Math.sqrt(x * x + y * y + z * z);  
               }  
           },sensor, SensorManager.SENSOR_DELAY_UI);  
       }

    }
    
    /**
     * The result code is always RESULT_OK. Only the step value differs: 1 from back, 2 from the
     * other endings.
     */
    public void TestCompleted(int state) {
		Intent intent_return = new Intent();
		Bundle args = new Bundle();
		args.putString("AutoTestCase", getClass().getName());
		args.putInt("AutoTestStep", state);
		intent_return.putExtras(args);
		setResult(RESULT_OK, intent_return);
		finish();
	}
    
    @Override
    public void onStop() {
        // Releases the wake lock and raises bStopNow, so the magnetic listener stops on its next
        // event.
        super.onStop();
        if(mPtWakeLock.isHeld()){
			   mPtWakeLock.release();
		}
        bStopNow = true;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSensorManager != null) {
            // Only the orientation listener is removed here.
            mSensorManager.unregisterListener(mOrientationListener);
        }
    }
    
    @Override
    public void onRestart() {
        super.onRestart();
        // A finished test is left as it is. Otherwise the flags return to their start values, but
        // initOnce is not called again, so Test does not re-run. With bFirstpress true, up keys
        // are ignored and down or back ends the test.
        if(!bFinished)
        {   	
        	bCalibrated = false;
        	
        	bFirstpress = true;
        	
        	bSecondpress = true;
        	
        	bPassed = false;
        	
        	bFailed = false;
        	
        	bFinished = false;
        	
        	// With starttime at 0 the 60 s window has already passed, so an uncalibrated reading
        	// from a still-registered magnetic listener flags failure at once.
        	starttime = 0;
        	
        	bStopNow = false;
        	
        	TextView mCompassCalibrationfinishedText = (TextView) findViewById(R.id.compasstestfinished);
            mCompassCalibrationfinishedText.setVisibility(View.GONE);
            
            TextView mCompasstext = (TextView) findViewById(R.id.compass);
            mCompasstext.setVisibility(View.GONE);
            
            TextView mCompasstext2 = (TextView) findViewById(R.id.compass2);
            mCompasstext2.setVisibility(View.GONE);
            
            TextView mContinuetext = (TextView) findViewById(R.id.continuetest);
            mContinuetext.setVisibility(View.VISIBLE);
            
            TextView mSkiptest = (TextView) findViewById(R.id.skiptest);
            mSkiptest.setVisibility(View.VISIBLE);
            
            TextView mBackText = (TextView) findViewById(R.id.backtest);
            mBackText.setVisibility(View.GONE);
            
            TextView mCompassCalibrate = (TextView) findViewById(R.id.calibrate);
            mCompassCalibrate.setVisibility(View.GONE);
                                   	
        }
    }  
    
    /**
     * Draws a blue background, three fixed text lines and a two-wedge needle centred on the
     * canvas. Each orientation event redraws it through invalidate.
     */
    private class SampleView extends View {
  
		private Paint   mPaint = new Paint();
        private Paint   mPaint2 = new Paint();
        private Paint   mPaint3 = new Paint();
        boolean mAnimate;
        private Path    mPath = new Path();
        private Path    mPath2 = new Path();

        public SampleView(Context context) {
            super(context);
            // Construct a wedge-shaped path
            mPath.moveTo(0, -70);
            mPath.lineTo(-10, 0);
            mPath.lineTo(10, 0);
            mPath.close();
            
            // A mirror wedge pointing down. With mPath it forms a needle 140 units long about the
            // origin, which onDraw moves to the canvas centre.
            mPath2.moveTo(0, 70);
            mPath2.lineTo(-10, 0);
            mPath2.lineTo(10, 0);
            mPath2.close();
        }

        @Override 
        protected void onDraw(Canvas canvas) {
            Paint paint = mPaint;
            Paint paint2 = mPaint2;
            Paint paint3 = mPaint3;

            canvas.drawColor(Color.BLUE);
            
            paint.setAntiAlias(true);
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.FILL);

            paint2.setAntiAlias(true);
            paint2.setColor(Color.BLACK);
            paint2.setStyle(Paint.Style.FILL);

            int w = canvas.getWidth();
            int h = canvas.getHeight();
            int cx = w / 2;
            int cy = h / 2;
            
    		String mCompassImei2 = imei.substring(21);
    		String mCompassImei1 = imei.substring(0, 20);
    		
    		paint3.setTextSize(20);
    		paint3.setColor(Color.WHITE);
    		
            String strTest = getResources().getText(R.string.compass_calibration_app_name).toString();
            // Text positions are fixed pixel offsets from the top-left corner and do not depend on
            // the canvas size.
            canvas.drawText(strTest,0,30,paint3);
            String strCompassCalibrationFinishedTest = getResources().getText(R.string.compasstestfinished_is).toString();
            canvas.drawText(strCompassCalibrationFinishedTest, 0, 400, paint3);
            String strContinueTest = getResources().getText(R.string.ContinueTest_exit).toString();
            canvas.drawText(strContinueTest, 0, 420, paint3);
    		
    		// draw the needle
            canvas.save();
    		canvas.translate(cx, cy);
    		if(mValues!=null)
            {
               // Rotating by the negative azimuth turns the needle against the device's heading.
               // Before the first reading the needle stays vertical.
               canvas.rotate(-mValues[0]);
            }
  			canvas.drawPath(mPath, paint);
            canvas.drawPath(mPath2, paint2);
            // Restoring the canvas here keeps the translation and rotation from carrying into any
            // later drawing.
            canvas.restore();
        }

        @Override 
        protected void onAttachedToWindow() {
            mAnimate = true;
            super.onAttachedToWindow();
        }

        @Override 
        protected void onDetachedFromWindow() {
            mAnimate = false;
            super.onDetachedFromWindow();
        }
        
    }
    
}
