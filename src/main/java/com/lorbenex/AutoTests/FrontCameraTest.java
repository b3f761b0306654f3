/*
 * Runs a manual camera check driven by keys and a capture button. The first volume-up or D-pad-up
 * press shows the preview surface and registers this activity as its callback. The surface
 * callbacks then open camera 1 and start the preview, and a one-shot preview callback enables
 * capture. The button autofocuses and takes a picture, which is written as a JPEG under /sdcard
 * before the preview restarts. A second up press finishes with a pass unless opening or previewing
 * the camera failed, back before the first press finishes with -1, and a screen wake lock is held
 * from onStart to onStop.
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

@SuppressWarnings("deprecation")
public class FrontCameraTest extends Activity implements SurfaceHolder.Callback {
	
	private String TAG="FrontCameraTest";
	private Camera mCamera = null;
	boolean bfirstPress=true;
	boolean bfinished=false;
	/**
	 * Set when opening or binding the camera throws, or when surfaceChanged finds no camera; it
	 * keeps the second up press from setting the pass value 3.
	 */
	boolean testFailed = false;
	private LinearLayout mLayout2 = null;
	private SurfaceView mSurfaceView = null;
	private SurfaceHolder mSurfaceHolder = null;
	/**
	 * Creation time; back and volume-down presses within 500 ms of it take the debounce branch.
	 */
	private long systemtime=0;
	private TextView mytextview = null;
	private TextView titleview = null;
	private TextView mTextView_SkipTest = null;
	private TextView mTextView_BackTest = null;
	private TextView mTextView_cameratestfinished=null;
	private Button captureButton;
	private PowerManager.WakeLock mPtWakeLock = null;
	/**
	 * Result code for setResult: 3 on a passing finish, -1 on back before the preview is shown,
	 * and otherwise the initial 4.
	 */
	int testResult=4;
    private boolean mAutoFocusing = false;
    private boolean isPreviewCompleted;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frontcameratest);
		mLayout2 = (LinearLayout) findViewById(R.id.layout2);
		mSurfaceView = (SurfaceView) findViewById(R.id.frontcamera_preview);
		mytextview = (TextView) findViewById(R.id.continuetest);
		titleview = (TextView) findViewById(R.id.frontcameratest);
		mTextView_BackTest = (TextView) findViewById(R.id.BackTest);
		mTextView_cameratestfinished = (TextView) findViewById(R.id.frontcameratestfinished);

		TextView headText = (TextView) this.findViewById(R.id.header);
		headText.setText(getResources().getText(R.string.imei).toString()
				+ ":" + Tools.getIMEI(this));
		
		systemtime = System.currentTimeMillis();
		captureButton = (Button) findViewById(R.id.button_capture);
        captureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // mAutoFocusing blocks overlapping autoFocus calls. isPreviewCompleted is cleared
                // after capture and set again only by the one-shot preview callback registered in
                // surfaceChanged and after each picture.
                if (!mAutoFocusing) {
                    if (isPreviewCompleted) {
                        mAutoFocusing = true;
                        mCamera.autoFocus(new Camera.AutoFocusCallback() {
                            public void onAutoFocus(boolean Success, Camera Camera) {
                                mAutoFocusing = false;
                                if (Success) {
									// Stays disabled until the restarted preview delivers a frame,
									// so presses during capture have no effect.
									captureButton.setEnabled(false);
									mCamera.takePicture(null, null, mPicture);
									isPreviewCompleted = false;
                                }
                            }
                         });
                    }
                }
            }
        });
	}
	
	public void onStart()
    {
        super.onStart();
		mPtWakeLock = ((PowerManager) (getApplicationContext()).
                getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "AutoTests");
		if (mPtWakeLock!=null && !mPtWakeLock.isHeld()) {
			mPtWakeLock.acquire();			
		}
    }
	
	public void onStop() {

		super.onStop();
		if(mPtWakeLock.isHeld()){
			mPtWakeLock.release();
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
       if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)||(keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
           if (bfirstPress == true) {
				bfirstPress = false;
				mLayout2.setVisibility(View.VISIBLE);
				mSurfaceView.setVisibility(View.VISIBLE);

				// The callback is added only here, so the camera is opened only once the preview
				// surface has been made visible.
				mSurfaceHolder = mSurfaceView.getHolder();
				mSurfaceHolder.setSizeFromLayout();
				mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				mSurfaceHolder.addCallback(this);

				mTextView_cameratestfinished.setVisibility(View.VISIBLE);
				mTextView_BackTest.setVisibility(View.GONE);
				TextView headText = (TextView) findViewById(R.id.header);
				headText.setVisibility(View.GONE);
				titleview.setVisibility(View.GONE);
				TextView mTextView_frontcameraTest = (TextView)findViewById(R.id.frontcameratest);
				mTextView_frontcameraTest.setVisibility(View.GONE);
				Log.v("FrontCameraTest", ">>>>KeyCode Back!!");
				// Set on the first press itself, so the next up press always finishes the
				// activity, whether or not a picture was taken.
				bfinished = true;
			} else {
				if (bfinished == true) {
				    // A failure leaves testResult at its initial 4.
				    if (testFailed == false){
						testResult =3;
					}
					SurfaceView mySurfaceView =(SurfaceView)findViewById(R.id.frontcamera_preview);
					mySurfaceView.setVisibility(View.GONE);
					captureButton.setVisibility(View.GONE);
					TestCompleted(2);
				} 
			}
			return true;
       } else if (keyCode == KeyEvent.KEYCODE_BACK) {
		   if ((System.currentTimeMillis()-systemtime)<500){
				Log.i("onKeyDown","Debouce!");
				// Unlike volume-down, an early back press is returned as not handled instead of
				// being consumed.
				return false;
			}
			// After the preview is shown, back is consumed and does nothing.
			if (bfirstPress==true){
				testResult =-1;
				TestCompleted(1);				
			}
		   return true;
	   }else if  ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)||(keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
		   // Both this branch and the one after it only return true, so volume-down and D-pad-down
		   // are always consumed.
		   if ((System.currentTimeMillis()-systemtime)<500){
				Log.i("onKeyDown","Debouce!");
				return true;
			}
		   return true;
	   }
        return false;
    }

    /**
     * Puts the class name and step into the result intent, with step 1 for back and 2 for the
     * second up press.
     */
    public void TestCompleted(int step){
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("AutoTestCase", this.getClass().getName());
		bundle.putInt("AutoTestStep", step);
		intent.putExtras(bundle);
		setResult(testResult, intent);
		FrontCameraTest.this.finish();
	}
	protected void onPause() {
		super.onPause();
	}
	protected void onResume() {
		super.onResume();
	}
	public void surfaceCreated(SurfaceHolder holder) {

		try {
			// Opens camera id 1, rotates the preview by 90 degrees and binds it to the holder.
			// Either exception marks failure and shows the failed text, and if open itself failed,
			// mCamera stays null and surfaceChanged reports failure as well.
			mCamera = Camera.open(1);
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(mSurfaceHolder);
		} catch (IOException e) {
			e.printStackTrace();
			testFailed=true;
			mTextView_cameratestfinished.setText(R.string.frontcameratestfailed);
		}catch (RuntimeException e) {
			e.printStackTrace();
			testFailed=true;
			mTextView_cameratestfinished.setText(R.string.frontcameratestfailed);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera != null) {
			// The one-shot callback fires for the first frame only, setting isPreviewCompleted so
			// that capture can start.
			mCamera.setOneShotPreviewCallback(mPreviewCallback);
			mCamera.startPreview();
		} else {
			mTextView_cameratestfinished.setText(R.string.frontcameratestfailed);
			testFailed=true;
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stops and releases the camera when the surface goes away and clears the field, so a
		// later surfaceCreated opens it again.
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            {
            	// The file is named by the current time in milliseconds, so each picture gets its
            	// own file.
            	File pictureFile = new File("/sdcard/" + System.currentTimeMillis() + ".jpg");
				try {
					FileOutputStream fos = new FileOutputStream(pictureFile);
					try {
						fos.write(data);
					} finally {
						// The finally block closes the stream even when write throws; open or
						// write failures are only logged, and the preview still restarts.
						fos.close();
					}
				} catch (Exception e) {
					Log.d(TAG, "save picture failed");
				} 
				// Taking a picture stops the preview; its restart enables capture again.
				camera.setOneShotPreviewCallback(mPreviewCallback);
				camera.startPreview();
           }
        }
    };

    private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Runs once per registration, for the first preview frame after startPreview.
            isPreviewCompleted = true;
            captureButton.setEnabled(true);
        }
    };
}
