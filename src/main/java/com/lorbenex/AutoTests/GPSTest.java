/*
 * Runs a GPS check as an Activity and reports the outcome to its caller through setResult. The
 * first up key registers this class for GPS location updates and gpsStatusListener for status
 * events. It then schedules testresult for five minutes later and starts the once-a-second
 * CountDown. Satellite status events count the satellites reported, and any nonzero count sets
 * bPassed and runs testresult at once. testresult sets bFinished and swaps the searching views for
 * a pass or fail view. A later up or back key ends the Activity through TestCompleted, and the
 * flags choose the result code.
 */
package com.lorbenex.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Iterator;

public class GPSTest extends Activity implements LocationListener
{
	/**
	 * Result code passed to setResult. It starts at 4, and onKeyDown sets it to 3, 4 or -1 just
	 * before each TestCompleted call.
	 */
	private int testResult = 4;
	TextView ContinueTest;
	TextView TestFinished;
	/**
	 * mHandler carries only testresult and mHandlerCounter carries only CountDown, so
	 * removeCallbacks on one handler leaves the other runnable alone.
	 */
	private Handler mHandler = new Handler();
	private Handler mHandlerCounter = new Handler();
	private LocationManager lm = null;
	/**
	 * bFirstpress stays true until the first up key starts the search, and onRestart sets it back
	 * while the test is unfinished. Only testresult sets bFinished. bPassed is set once any status
	 * event reports at least one satellite.
	 */
	boolean bFirstpress = true;
	boolean bFinished = false;
	boolean bPassed = false;
	TextView Latitude;
	TextView Lontitude;
	TextView Satnum;
	TextView Status;
	/**
	 * systemtime is set once in onCreate and not updated afterwards. The 500 ms debounce in
	 * onKeyDown therefore only ignores keys pressed within half a second of creation.
	 */
	private long systemtime=0;	
	private long starttime=0;
	/**
	 * Acquired in onStart and released in onStop.
	 */
	private PowerManager.WakeLock mPtWakeLock = null;
	GpsStatus status;
	Iterable<GpsSatellite> itGpsStatellites;
	public final GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() 
	{
		@Override
		public void onGpsStatusChanged(int event) {
			switch(event) 
			{
			case GpsStatus.GPS_EVENT_STARTED :
				Log.i("GPSTest", ">>>>>>>GPS_EVENT_STARTED");
				break;
				
			case GpsStatus.GPS_EVENT_STOPPED :
				Log.i("GPSTest", ">>>>>>>GPS_EVENT_STOPPED");
				break;
					
			case GpsStatus.GPS_EVENT_FIRST_FIX :
				Log.i("GPSTest", ">>>>>>>GPS_EVENT_FIRST_FIX");
				break;
					
			// Counts every satellite in the reported status, whether or not it is used in a fix.
			// With three satellites the view shows the gpssatellite text followed by 3.
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS :
				int i = 0;  
				// Passing null makes getGpsStatus return a new GpsStatus each time. lm is set here
				// because the listener is only added after lm has been obtained in onKeyDown.
				status = lm.getGpsStatus(null);
				itGpsStatellites = status.getSatellites();
				Iterator<GpsSatellite> it = itGpsStatellites.iterator();  
				Log.i("GPSTest", "int iPos = 0");
				while (it.hasNext()) 
				{  
					it.next();  
					i++;
					Log.i("GPSTest", ">>>>>>>>>hasNext");
				}  
				
				String val = Integer.toString(i);
				Satnum.setText(getResources().getText(R.string.gpssatellite).toString() + val);
					
				// any visible satellite counts as a pass
				if(i != 0)
				{
					bPassed = true;

					// Every status event with satellites posts this again, which only re-shows the
					// pass views. The five-minute post from the start stays queued until
					// TestCompleted or an unfinished onRestart removes it.
					mHandler.postDelayed(testresult, 1);
				}
				break;
				
			default:
				break;
			}
		}
	};
	
	/**
	 * Keeps the views that later steps toggle in fields, shows the IMEI header, and records
	 * systemtime for the debounce in onKeyDown.
	 */
	@Override
	public void onCreate(android.os.Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gpstest);
		ContinueTest = (TextView) findViewById(R.id.continuetest);
		TestFinished = (TextView) findViewById(R.id.gpstestfinished);
		
		Latitude = (TextView) findViewById(R.id.lat);
		Lontitude = (TextView) findViewById(R.id.lon);
		Satnum = (TextView) findViewById(R.id.sat);
		Status = (TextView) findViewById(R.id.status);
		
		//Get IMEI
		TextView imei = (TextView) findViewById(R.id.header);
		imei.setText(getResources().getText(R.string.imei).toString() + ":" + Tools.getIMEI(GPSTest.this));
		
		systemtime = System.currentTimeMillis();
	}
	
	/**
	 * Runs five minutes after the search starts, or 1 ms after a status event that saw a
	 * satellite. bPassed at that moment decides which views appear. It only changes views and
	 * bFinished; the result code is chosen later, when the user presses up.
	 */
	private Runnable testresult = new Runnable() 
	{
		@Override
		public void run() 
		{
			Status.setVisibility(View.GONE);
			
			// set finish flag for onrestart() 
			bFinished = true; 

			// test pass, show module tested hint
			if(true == bPassed)
			{
				// show test finished
				TestFinished.setVisibility(View.VISIBLE);
				
				// show continue test hint
		  		TextView continuetest = (TextView) findViewById(R.id.continuetest);
				continuetest.setVisibility(View.VISIBLE);
				
				TextView search = (TextView) findViewById(R.id.search);
				search.setVisibility(View.GONE);				
			}
			// test fail
			else 
			{
				// hide continue test hint
		  		ContinueTest.setVisibility(View.GONE);
		  		
		  		// show test failure cause
		  		Satnum.setText(getResources().getText(R.string.gpsfailed).toString());
		  		
		  		TextView search = (TextView) findViewById(R.id.search);
		  		search.setVisibility(View.GONE);
			}
		}
	};
	
    /**
     * Seconds left on the displayed countdown. 300 matches the five-minute delay given to
     * testresult, and onRestart sets it back to 300.
     */
    private int secondcounter = 300;
    /**
     * Shows the remaining time as minutes and seconds: 300 gives 5m0s... and 299 gives 4m59s....
     * It then decrements and reposts itself every 1000 ms. It stops once bFinished is set or the
     * counter reaches zero, so the last text shown is 0m1s....
     */
    private Runnable CountDown = new Runnable() {
        @Override
    	public void run() {
            if(bFinished != true)
            {
            	String searchtext = getString(R.string.gpssearch);
    				
            	// Used only for the log line below; the view text uses searchtext unchanged.
            	int start = searchtext.indexOf("\\:");
            	Log.e("TAG", "searchtext="+searchtext + ", start=" + searchtext.substring(0, start + 1) + ",minute=" + searchtext.substring(start+1)
            			+",end="+searchtext.substring(searchtext.length() - 4));
            	TextView search = (TextView) findViewById(R.id.search);
            	search.setText(searchtext + secondcounter/60 + "m" + secondcounter%60 + "s...");
            	secondcounter--;
            	
            	if ( secondcounter > 0) 
            		mHandlerCounter.postDelayed(this, 1000);
            }
        }
    };
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Only the first up press starts a search. Later presses do nothing until testresult
			// has set bFinished, after which they end the test.
			if (bFirstpress)
			{
				lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
				if (lm != null)
				{
					lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0, this);
					lm.addGpsStatusListener(gpsStatusListener);
				}
				
				// set first press flag
				bFirstpress = false;
				
				// show gps test searching 
				Status.setVisibility(View.VISIBLE);
				Satnum.setVisibility(View.VISIBLE);
				Status.setText(getResources().getText(R.string.gpsstatus).toString());
				
				// hide instruction
				TextView testinstruction = (TextView) findViewById(R.id.backtest);
				testinstruction.setVisibility(View.GONE);
			
				// show search hint
				TextView search = (TextView) findViewById(R.id.search);
				search.setVisibility(View.VISIBLE);
			
				// hide continue test hint
		  		ContinueTest.setVisibility(View.GONE);
		  		
		  		// set start test time
		  		starttime = System.currentTimeMillis();
		  		
		  		mHandler.postDelayed(testresult, 300000);//the search time is five minutes
		  		mHandlerCounter.post(CountDown);
			}
	        else 
	        {
	           // A second up press before testresult has run just returns true with no effect.
	           if(bFinished == true)
	           {
	        	   if (lm != null)
	        	   {
	        		   lm.removeUpdates(this);
				   	   lm.removeGpsStatusListener(gpsStatusListener);
	        	   }
				   
				   // not passed
				   if (false == bPassed)
				   {
					   Log.i("GPSTest", "Not PASS!");
					   testResult = 4;
					   TestCompleted(2);
					   
					   return true;
				   }
				   
				   // Passed: report 3 with step 2.
				   testResult = 3;
				   TestCompleted(2);
	           }
	        }
	        return true;
		
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Stops location and status callbacks but leaves the flags and the scheduled
			// testresult and CountDown as they are.
			long mobilethistime = System.currentTimeMillis();//Debounce 500ms
			if (mobilethistime-systemtime < 500)
			{
				Log.i("onKeyDown","Debouce!");
				return true;
			}
			if (lm != null)
			{
				lm.removeUpdates(this);
				lm.removeGpsStatusListener(gpsStatusListener);
			}
			return true;
			
		case KeyEvent.KEYCODE_BACK:
			long thistime = System.currentTimeMillis();//Debounce 500ms
			if (thistime-systemtime < 500)
			{
				Log.i("onKeyDown","Debouce!");
				// Returning false leaves the back key unconsumed instead of ending the test.
				return false;
			}
			
			// if first press or test finished but failed
			if ((bFirstpress == true) || 
				((bFinished == true) && (false == bPassed))) 
			{
		   		if(lm != null)
		   		{
		   			lm.removeUpdates(this);
		   			lm.removeGpsStatusListener(gpsStatusListener);
		   		}
		   		
		   		// Back reports -1 with step 1, while the up key reports with step 2.
		   		testResult = -1;
				TestCompleted(1);
			}
			
			// Back during a search, or after a pass, is consumed without doing anything.
			return true;
		}
		
		return false;
	}
	
	/**
	 * Cancels a pending testresult so it does not run after finish. It packs this class name and
	 * the given step into the result Intent and ends the Activity with testResult as the code, so
	 * callers set testResult first.
	 */
	public void TestCompleted(int step)
	{
		// remove finish task
		mHandler.removeCallbacks(testresult);
		
		Intent resultIntent = new Intent();
		Bundle bundle = new Bundle();
		
		bundle.putString("AutoTestCase", this.getClass().getName());
		bundle.putInt("AutoTestStep", step);

		resultIntent.putExtras(bundle);
		setResult(testResult, resultIntent);
		
		finish();
	}
	
	/**
	 * Location callbacks only log. Pass or fail depends only on the satellite count in
	 * gpsStatusListener.
	 */
	@Override
	public void onLocationChanged(Location location) 
	{
		Log.i("GPS", "location changed: lat="+ String.valueOf(location.getLatitude()) + ", lon="+ String.valueOf(location.getLongitude()));
	}
	
	@Override
	public void onProviderDisabled(String provider) 
	{
		Log.i("GPS", "provider disabled " + provider);
	}

	@Override
	public void onProviderEnabled(String provider) 
	{
		Log.i("GPS", "provider enabled " + provider);
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
		Log.i("GPS", "status changed to " + provider + " [" + status + "]");
	}
	
	@Override
    public void onStart() 
	{
        super.onStart();
        // FULL_WAKE_LOCK keeps the screen on during the test. A new lock object is made on each
        // onStart, and onStop releases the one from the latest onStart.
        mPtWakeLock = ((PowerManager) getApplicationContext().getSystemService(
        		Context.POWER_SERVICE)).newWakeLock(
        				PowerManager.FULL_WAKE_LOCK, "AutoTests");
        if(mPtWakeLock != null && !mPtWakeLock.isHeld())
        {
            mPtWakeLock.acquire();
        } 
    }
	
	@Override
    public void onStop()
    {
    	super.onStop();
        // lm is fetched again here, so it is non-null from now on even if no search was ever
        // started.
        lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        if(lm != null) 
        {
        	lm.removeUpdates(this);
			lm.removeGpsStatusListener(gpsStatusListener);
        }
        
        //unlock the screen-off mode
        if(mPtWakeLock.isHeld())
        {
        	mPtWakeLock.release();
        }
    }
	
	@Override
	public void onRestart()
	{
		super.onRestart();
	   	
	   	// test not finished
  		if (false == bFinished)
  		{
		   	bFirstpress = true;
		   	bPassed = false;
		   	starttime = 0;
		   	mHandler.removeCallbacks(testresult);
		   	mHandlerCounter.removeCallbacks(CountDown);
		   	secondcounter = 300;
		   	
		   	// show continue test hint
			TextView continuetest = (TextView) findViewById(R.id.continuetest);
			continuetest.setVisibility(View.VISIBLE);
			
			// hide test finished hint
			TextView testfinished = (TextView) findViewById(R.id.gpstestfinished);
			testfinished.setVisibility(View.GONE);
			
		  	// hide coordinate and satellite number
		  	Latitude.setVisibility(View.GONE);
		  	Lontitude.setVisibility(View.GONE);
		  	Satnum.setVisibility(View.GONE);
		  	Status.setVisibility(View.GONE);
  		}
	}
}
