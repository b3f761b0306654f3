/*
 * Runs a key-driven check of the last SD-card volume found at creation. onCreate stores that
 * volume's path and state, and onStart uses them to decide whether a card is present. The first
 * volume-up press starts a chain on mHandler: writeRunnable writes 256 bytes, readRunnable checks
 * them a second later, and finishRunnable shows the outcome and sets bFinished a second after
 * that. Later key presses end the activity through TestCompleted, which hands testResult and a
 * step number back to the caller.
 */
package com.lorbenex.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SdcardTest extends Activity{

	private final String TAG="SdcardTest";
	private final boolean DEBUG=false;

	boolean bVerified=false;
	boolean bFinished=false;
	private Handler mHandler=new Handler();
	/**
	 * Creation time in milliseconds, used to ignore volume-down and back checks in the first 500
	 * ms.
	 */
	private long systemtime=0;
	boolean cardinsert=false;
	/**
	 * The first volume-up press clears both flags, so back can end the test only before it starts.
	 */
	boolean bFirstPressVolUp=true;
	boolean bFirstPressVolDown=true;
	/**
	 * Stays 4 unless readRunnable matches every byte through 255, which sets 3; back before the
	 * test starts sets -1.
	 */
	int testResult=4;//failed
	private PowerManager.WakeLock mPtWakeLock = null;

	private BufferedOutputStream mBos = null;
	private BufferedInputStream mBin = null;
	private File mfile = null;
	private FileInputStream mfin = null;
	private int mInterator = 0;

	private TextView mStatus = null;
	private TextView mSdcard = null;
	private TextView mPlzWait = null;

	private String sdcardPath;
	private String sdcardState;

	/**
	 * Runs on the thread that created mHandler, the activity's own thread, so it can set the
	 * TextViews directly. sdcardPath is non-null here because the chain only starts when
	 * cardinsert is set, and externalMemoryAvailable requires a path for that.
	 */
	Runnable writeRunnable = new Runnable() {
		public void run() {

			File fsdcard=new File(sdcardPath,"sdcard.txt");
			try {
				FileOutputStream mfos = new FileOutputStream(fsdcard);
				mBos = new BufferedOutputStream(mfos);
				mStatus.setText(getResources().getText(R.string.sdcardwrite).toString());
				/*1:Write file data.*/
				mInterator = 0;
				// The bound is inclusive, so 256 bytes go out, each equal to its offset;
				// readRunnable only passes after reading 255.
				while (mInterator <= 255) {
					mBos.write(mInterator);
					mInterator++;
				}
			}catch (IOException e) {
				e.printStackTrace();
				mStatus.setText(getResources().getText(R.string.sdcarderror).toString());
				mPlzWait.setText(getResources().getText(R.string.ContinueTest).toString());
			}finally {
				try {
					if (mBos != null) {
						try {
							// Flushing sits in its own try so close still runs if flush fails;
							// either failure shows the same error text as a write error.
							mBos.flush();
						} finally {
							mBos.close();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					mStatus.setText(getResources().getText(R.string.sdcarderror).toString());
					mPlzWait.setText(getResources().getText(R.string.ContinueTest).toString());
				}
				// The read runs one second after the write even if the write, flush or close threw.
				mHandler.postDelayed(readRunnable, 1000);
			}


		}
	};

	/**
	 * Expects each byte to equal its offset. Example: bytes 0 to 255 reach 255 with no mismatch,
	 * set bVerified and code 3, and the next read returns -1 to stop. If byte 10 reads as 11, the
	 * mismatch sets failure and stops. A file cut short before 255 hits -1 with bVerified still
	 * false.
	 */
	Runnable readRunnable =  new Runnable() {
		public void run() {

			int readvalue = 0;
			int expected = 0;

			try {
				/* 2:Read file data. */

				mfile = new File(sdcardPath, "sdcard.txt");
				mfin = new FileInputStream(mfile);
				mBin = new BufferedInputStream(mfin);
				mStatus.setText(getResources().getText(R.string.sdcardverify).toString());

				while (true) {
					readvalue = mBin.read();
					if (readvalue == -1) {
						break;
					}
					/* 3: verify file data. */
					if (readvalue != expected) {
						bVerified=false;
						testResult = 4;//failed
						break;
					} else if(readvalue==255){
						bVerified=true;
						testResult= 3;//passed
					}
					expected++;
				}
			} catch (IOException e) {
				e.printStackTrace();
				mStatus.setText(getResources().getText(R.string.sdcarderror).toString());
				mPlzWait.setText(getResources().getText(R.string.ContinueTest).toString());
			} finally {
				try {
					if (mBin != null) {
						mBin.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					mStatus.setText(getResources().getText(R.string.sdcarderror).toString());
					mPlzWait.setText(getResources().getText(R.string.ContinueTest).toString());
				}
				// Scheduled even after a read or close error, so bFinished is always set.
				mHandler.postDelayed(finishRunnable, 1000);

			}

		}
	};

    /**
     * Deletes the file and shows layout 4 only after a verified read; otherwise the error text
     * stays on the current layout. Setting bFinished lets the next volume-up press end the test.
     */
    Runnable finishRunnable=new Runnable(){

		@Override
		public void run() {
			File fsdcard=new File(sdcardPath,"sdcard.txt");
			if (bVerified) {
				Log.i("Sdcardtest", "DeleteFile");
				fsdcard.delete();
				changeLayout(4);//PASSED
			}else{
				mStatus.setText(getResources().getText(R.string.sdcarderror).toString());
				mPlzWait.setText(getResources().getText(R.string.ContinueTest).toString());
			}
			bFinished=true;
		}

    };

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdcardtest);
		changeLayout(1);
		mStatus = (TextView)findViewById(R.id.WRdata);
		mSdcard = (TextView)findViewById(R.id.sdcardstatus);
		mPlzWait = (TextView)findViewById(R.id.plzwait);
		TextView title=(TextView)this.findViewById(R.id.header);
		title.setText(getResources().getText(R.string.imei).toString() + ":" + Tools.getIMEI(this));
		systemtime=System.currentTimeMillis();

		findViewById(R.id.continuetest).setVisibility(View.VISIBLE);

		// use the last volume that sits on an SD disk
		StorageManager storageManager = StorageManager.from(this);
		VolumeInfo volumeInfo = null;
		for (VolumeInfo volume : storageManager.getVolumes()) {
			if (volume.getDisk() != null) {
				if (volume.getDisk().isSd()) {
					volumeInfo = volume;
				}
			}
		}
		// With no SD volume both fields stay null, and without a path sdcardPath stays null;
		// either case makes externalMemoryAvailable false.
		if (volumeInfo != null) {
			if (volumeInfo.getPath() != null) {
				sdcardPath = volumeInfo.getPath().toString();
			}
			sdcardState = VolumeInfo.getEnvironmentForState(volumeInfo.getState());
		}
	}

	/**
	 * The wake lock is held while started and released in onStop. The card check reads the values
	 * onCreate stored once.
	 */
	@Override
	public void onStart() {
		super.onStart();

		PowerManager pm = (PowerManager) this.getApplicationContext().getSystemService(
				Context.POWER_SERVICE);
		mPtWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");
		if (mPtWakeLock != null && !mPtWakeLock.isHeld()) {
			mPtWakeLock.acquire();
		}

		//sdcard state
		if(externalMemoryAvailable()){
		    mSdcard.setText(getResources().getText(R.string.detectsdcard).toString());
		    cardinsert=true;
		}else{
		    mSdcard.setText(getResources().getText(R.string.nocarddetected).toString());
		}

	}
	@Override
	public void onStop() {
		super.onStop();

		if (mPtWakeLock.isHeld()) {
			mPtWakeLock.release();
		}
	}

	/**
	 * Shows only layoutN for flag N, from 1 to 5, and hides the rest; any other flag hides
	 * all five.
	 */
	public void changeLayout(int flag){
		((LinearLayout)this.findViewById(R.id.layout1)).setVisibility(flag==1?View.VISIBLE:View.GONE);
		((LinearLayout)this.findViewById(R.id.layout2)).setVisibility(flag==2?View.VISIBLE:View.GONE);
		((LinearLayout)this.findViewById(R.id.layout3)).setVisibility(flag==3?View.VISIBLE:View.GONE);
		((LinearLayout)this.findViewById(R.id.layout4)).setVisibility(flag==4?View.VISIBLE:View.GONE);
		((LinearLayout)this.findViewById(R.id.layout5)).setVisibility(flag==5?View.VISIBLE:View.GONE);
	}

	public boolean externalMemoryAvailable() {
		if(sdcardState != null && sdcardState.equals(Environment.MEDIA_MOUNTED) && sdcardPath != null) {
			return true;
		} 
		else {
			return false;
		}
	}

	public boolean onKeyDown(int keyCode,KeyEvent event) {

		switch(keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_DPAD_DOWN:

			// Volume-down never changes the test; it only clears its flag on the first press with
			// a card, and is consumed either way.
			if(bFirstPressVolDown) {
				if(cardinsert){
					bFirstPressVolDown=false;
					Log.d("SdcardTest","System.currentTimeMillis() = "  + System.currentTimeMillis() + "---systemtime = " + systemtime);
					if(System.currentTimeMillis()-systemtime<500) {
						Log.i("onKeyDown", "Debouce!");
						return true;
					}
				}


			}

			return true;
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_DPAD_UP:
			// With a card and no finished run, the first press starts the chain; without a card it
			// ends at once with code 4. Later presses end the test only after bFinished is set, so
			// presses during the two-second chain do nothing.
			if(bFirstPressVolUp) {
				bFirstPressVolUp=false;
				bFirstPressVolDown=false;

				Log.d("SdcardTest"," bFirstPressVolUp---onKeyDown");
				if(cardinsert && bFinished==false){
					changeLayout(3);//Write&Read Sdcard
					mHandler.post(writeRunnable);
				} else{
					TestCompleted(2);//next step

				}
			} else {
				if(bFinished) {
					TestCompleted(2);//next step
				}
			}
			//volume up key has been used as next key
            return true;
		// Within 500 ms of creation back is reported as unhandled; after the first volume-up press
		// it is consumed and ignored.
		case KeyEvent.KEYCODE_BACK:
			if(bFirstPressVolUp) {
				if(System.currentTimeMillis()-systemtime<500) {
					return false;
				}
				testResult=-1;//manual
				TestCompleted(1);//finish
			}
            return true;
        default:
			return false;
		}

	}

	/**
	 * Callers pass 2 to move on and 1 to stop, per their comments; both go out in the extras with
	 * the class name.
	 */
	public void TestCompleted(int step){
		Intent result_intent=new Intent();
		Bundle b=new Bundle();
		b.putString("AutoTestCase",this.getClass().getName());
		b.putInt("AutoTestStep", step);
		result_intent.putExtras(b);
		Log.d("SdcardTest","------testResult = "+testResult);
		setResult(testResult, result_intent);
		finish();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

}
