/*
 * Runs a manual camera check. The first up press (volume or D-pad) shows a preview surface. Its
 * callbacks open the camera, start a 640x480 preview, and flag failure if the camera cannot be
 * opened or previewed. Once a preview frame has arrived, the capture button autofocuses and takes
 * a picture, which is written to /sdcard under a timestamp name. The picture callback restarts the
 * preview, and the preview's one-shot callback enables the button again. A second up press ends
 * the test with testResult 3 unless a failure was flagged, while back before the first up press
 * ends it with -1. A full wake lock is held from onStart to onStop.
 */
package com.lorbenex.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraTest extends Activity implements SurfaceHolder.Callback{
	private String TAG = "CameraTest";
	private Camera mCamera = null;
	/**
	 * bfirstPress stays true until the first up press shows the preview. That same press sets
	 * bfinished, so the next up press ends the test.
	 */
	boolean bfirstPress = true;
	boolean bfinished = false;
	/**
	 * Set by any surface callback that fails to open or restart the camera; it keeps testResult
	 * from becoming 3.
	 */
	boolean testFailed = false;
	private LinearLayout mLayout2 = null;
	private SurfaceView mSurfaceView = null;
	private SurfaceHolder  mSurfaceHolder = null;
	private long systemtime = 0;
	private TextView mytextview = null;
	private TextView titleview = null;
	private TextView mTextView_BackTest = null;
	private TextView mTextView_cameratestfinished = null;
	private PowerManager.WakeLock mPtWakeLock = null;
	private Button captureButton;
	/**
	 * Time of the last click that passed the 500 ms check; clicks closer together than that are
	 * dropped.
	 */
	private long mLastCaptureTime;
	
    /**
     * Result code for setResult. It stays 4 unless a second up press without failure sets 3, or
     * back before the first up press sets -1.
     */
    int testResult = 4;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cameratest);	
		
		mLayout2 = (LinearLayout) findViewById(R.id.layout2);		
		mSurfaceView = (SurfaceView) findViewById(R.id.camera_preview);
		mytextview = (TextView) findViewById(R.id.continuetest);
		titleview = (TextView) findViewById(R.id.cameratest);
		mTextView_BackTest = (TextView) findViewById(R.id.BackTest);
		mTextView_cameratestfinished = (TextView) findViewById(R.id.cameratestfinished);
		TextView imeitext = (TextView) findViewById(R.id.header);
		imeitext.setText(getResources().getText(R.string.imei).toString() + ":" + Tools.getIMEI(this));
						
	    systemtime = System.currentTimeMillis();
	    
	    captureButton = (Button)findViewById(R.id.button_capture);
	    captureButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    //check preview and focus
			    if(System.currentTimeMillis() - mLastCaptureTime < 500) return;
			    // Stamped before the preview and focus checks, so a click those checks reject
			    // still starts a new 500 ms window.
			    mLastCaptureTime = System.currentTimeMillis();
			    if(!isPreviewCompleted) return;
			    // Only one autoFocus may be pending at a time; the flag is cleared in the callback
			    // whether or not focus succeeded.
			    if(mAutoFocusing) return;
			    mAutoFocusing = true;
			    //auto focus
			    mCamera.autoFocus(new Camera.AutoFocusCallback() {
					
					@Override
					public void onAutoFocus(boolean succeess, Camera camera) {
						mAutoFocusing = false;
						// After a failed focus the button stays enabled, so a later click retries.
						if (succeess) {
							captureButton.setEnabled(false);
							//take picture
							camera.takePicture(null, null, mPicture);
							// Clicks are ignored from here until the restarted preview delivers a
							// frame to mPreviewCallback.
							isPreviewCompleted = false;
						}
					}
				});
			}
		});
	    
	}
	
	public void onStart()
	{
		super.onStart();	     
	     PowerManager mPowerManager = (PowerManager) this.getApplicationContext().getSystemService(Context.POWER_SERVICE);    
	     // Released in onStop; a FULL_WAKE_LOCK keeps the screen on while the test is visible.
	     mPtWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,"AutoTests");
	     if(null != mPtWakeLock)
		 {
			 if (!mPtWakeLock.isHeld())
			 {
				 mPtWakeLock.acquire();
			 }			 
		 }
	}
	public void onStop()
	{
		super.onStop();
		if(mPtWakeLock.isHeld()){
			   mPtWakeLock.release();
		}
				
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		switch(keyCode)	{
		    case KeyEvent.KEYCODE_VOLUME_UP:
		    case KeyEvent.KEYCODE_DPAD_UP:
		    	if(bfirstPress)
		    	{
		    		bfirstPress = false;		    		
		    		mLayout2.setVisibility(View.VISIBLE);
		    		mSurfaceView.setVisibility(View.VISIBLE);
					// The holder and its callbacks are set up only now, so the camera is opened in
					// surfaceCreated after the preview becomes visible, not in onCreate.
					mSurfaceHolder = mSurfaceView.getHolder(); 	
					mSurfaceHolder.setSizeFromLayout(); 	
					mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				    mSurfaceHolder.addCallback(this);     
	
				    mTextView_cameratestfinished.setVisibility(View.VISIBLE);
				    mTextView_BackTest.setVisibility(View.GONE);
					
				    TextView mCompassImeitext = (TextView) findViewById(R.id.header);
				    mCompassImeitext.setVisibility(View.GONE);
				    titleview.setVisibility(View.GONE);
				    TextView cameratesttext = (TextView) findViewById(R.id.cameratest);
				    cameratesttext.setVisibility(View.GONE);
				    
				    Log.v("CameraTest",">>>>KeyCode Back!!");
				    bfinished = true;

		    	}
		    	else
		    	{
		    		if(bfinished)
		    		{		    			
		    			SurfaceView mSurfaceView = (SurfaceView) findViewById(R.id.camera_preview);
		    			mSurfaceView.setVisibility(View.GONE);	

		    			captureButton.setVisibility(View.GONE);
		    			// A failure flagged by a surface callback leaves testResult at 4.
		    			if(!testFailed)		    			
		    				testResult = 3;	    
		    			TestCompleted(2);
		    		}
		    	}
		    	
		    	return true;
		    case KeyEvent.KEYCODE_VOLUME_DOWN:
		    case KeyEvent.KEYCODE_DPAD_DOWN:
		    	// Down keys are always consumed and have no other effect; the check only logs.
		    	if((System.currentTimeMillis() - systemtime) < 500)
		    	{
		    		Log.i("onKeyDown", "Debouce!");
		    		return true;
		    	}
		    	return true;
		case KeyEvent.KEYCODE_BACK:
			{	
				// The 500 ms window is measured from onCreate, not from the previous key press.
				if ((System.currentTimeMillis() - systemtime) < 500)
			    {
			        Log.i("onKeyDown", "Debouce!");
			        return false;
			    }
				// Once the preview is shown, back is consumed and does nothing.
				if (bfirstPress)
				{			
					testResult = -1;	
					TestCompleted(1);
					
				}
				return true;	
			}
        default:
        	break;
		}
		return false;
	}
	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
	}
	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		try {
				// If open returns null, the next call throws a RuntimeException. The second catch
				// turns that into a failed test, like any other open or parameter error.
				mCamera = Camera.open();
				mCamera.setDisplayOrientation(90);
				Camera.Parameters parameters = mCamera.getParameters();
				// The preview size is fixed at 640x480 whatever the surface size is.
				parameters.setPreviewSize(640, 480);
				mCamera.setParameters(parameters);			
				// The one-shot callback is armed before startPreview, so the first frame enables
				// the capture button.
				mCamera.setOneShotPreviewCallback(mPreviewCallback);
				mCamera.setPreviewDisplay(surfaceHolder);
		        mCamera.startPreview();
		        
		} catch (IOException e) {
			e.printStackTrace();
			testFailed = true;
			mTextView_cameratestfinished.setText(R.string.cameratestfailed);
		} catch (RuntimeException e) {
			e.printStackTrace();		
			testFailed = true;
			mTextView_cameratestfinished.setText(R.string.cameratestfailed);
		}
	}
	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int iformat, int iwidth, int iheight) {
		if (mCamera != null) {
		    try {
		    	// Capture stays blocked until the restarted preview delivers its first frame.
		    	isPreviewCompleted = false;
		        mCamera.stopPreview();
		        mCamera.setPreviewDisplay(surfaceHolder);
		        mCamera.setOneShotPreviewCallback(mPreviewCallback);
		        mCamera.startPreview();
		    } catch (Exception e) {
		    	testFailed = true;
		        e.printStackTrace();
		    }
		}
		else {
			// mCamera is null here when surfaceCreated could not open it, or after
			// surfaceDestroyed released it.
			mTextView_cameratestfinished.setText(R.string.cameratestfailed);	
			testFailed = true;				
		}
			
		
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		if (mCamera != null) 
		{
			// The callback is cleared and the preview stopped before release. The field is then
			// nulled, so later surface changes take the failure branch.
			mCamera.setOneShotPreviewCallback(null);
	        mCamera.stopPreview();
	        mCamera.release();
	        mCamera = null; 
	    } 	
		
	}
	private boolean mAutoFocusing = false;
	/**
	 * Starts false. mPreviewCallback sets it; taking a picture and restarting the preview in
	 * surfaceChanged clear it.
	 */
	private boolean isPreviewCompleted;
	private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

			
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				// Named by the current millisecond time. A write error is only logged, and the
				// preview restarts either way.
				String output = "/sdcard/"+System.currentTimeMillis()+".jpg";
				File outputFile = new File(output);
				try {
					FileOutputStream writer = new FileOutputStream(outputFile);
					try {
						writer.write(data);
					} finally {
						writer.close();
					}
				} catch (Exception e) {
					Log.d(TAG, "save picture failed");
				}
				// Taking a picture stops the preview; its restart enables capture again.
				camera.setOneShotPreviewCallback(mPreviewCallback);
				camera.startPreview();
			}
		};
	private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
		
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			isPreviewCompleted = true;			
			captureButton.setEnabled(true);
		}
	};
	
	/**
	 * Puts the class name and the given step into the extras, sets testResult as the result code,
	 * then finishes.
	 */
	public void TestCompleted(int state) {
		Intent intent_return = new Intent();
		Bundle args = new Bundle();
		args.putString("AutoTestCase", getClass().getName());
		args.putInt("AutoTestStep", state);
		intent_return.putExtras(args);
		setResult(testResult, intent_return);
		finish();
	}
}
