/*
 * Cycles the screen through full-screen test images and then a finished message, driven by keys.
 * The first accepted up key posts lcdTestRunnable, which shows the image for index i and reposts
 * itself every second until i reaches 8; after that, up leaves with code 3 and step 2. Back leaves
 * with code -1 only before the cycle starts, and any key-down within 500 ms of the last accepted
 * one is ignored. A full wake lock keeps the screen on while the activity is started.
 */
package com.lorbenex.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class LCDTest extends Activity {
	int b_red = 0;
	int b_green = 1;
	int b_blue = 2;
	int b_white = 3;
	int b_black = 4;
	int b_vertical = 5;
	int b_horizontal = 6;
	int b_finished = 7;
	/**
	 * Index of the next pattern: 0 before starting, 1 to 7 while cycling, and 8 when finished; it
	 * gates both the Back and up keys.
	 */
	int i = 0;
	private ImageView mImageView;
	private TextView lcdtestfinished;
	private TextView BackTest;
	int testResult = 4;
	private long systemtime = 0;
	private WakeLock mPtWakeLock = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.lcdtest);

		mImageView = (ImageView) findViewById(R.id.imageview);
		lcdtestfinished = (TextView) findViewById(R.id.lcdtestfinished);
		lcdtestfinished.setVisibility(View.GONE);
		BackTest = (TextView) findViewById(R.id.BackTest);
		systemtime = System.currentTimeMillis();

		((TextView) findViewById(R.id.header)).setText(getResources()
				.getText(R.string.imei).toString()
				+ ":" + Tools.getIMEI(this));
	}

	@Override
	public void onStart() {
		super.onStart();

		mPtWakeLock = ((PowerManager) getApplicationContext().getSystemService(
				Context.POWER_SERVICE)).newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "AutoTests");
		if (mPtWakeLock != null && !mPtWakeLock.isHeld())
			mPtWakeLock.acquire();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mPtWakeLock.isHeld())
			mPtWakeLock.release();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(systemtime!=0)
		{
		
		if(System.currentTimeMillis() - systemtime<500){ 
			Log.i("onKeyDown","Debouce!");
			return true;  }
		}
		// Every accepted key, even one with no effect, restarts the 500 ms window.
		systemtime = System.currentTimeMillis();

		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(i==0){
			testResult = -1;
		    TestCompleted(1);
		    }
			// Back is consumed during and after the cycle too, where it has no effect.
			return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
				keyCode == KeyEvent.KEYCODE_VOLUME_DOWN )
		{
			return true;
		}

		else if(keyCode == KeyEvent.KEYCODE_DPAD_UP ||
				keyCode == KeyEvent.KEYCODE_VOLUME_UP )
		{
			// Up with i from 1 to 7 is consumed without effect, so the cycle can be neither
			// restarted nor cut short.
			if(i==0){
			    mHandler.postDelayed(lcdTestRunnable, 0);
		    }else if (i==8)//means can exit this app
		    {
		    	testResult = 3;
				TestCompleted(2);
		    }
			return true;
		}

		// Other keys are left unconsumed here.
		return false;
	}
	
	
	/**
	 * This Handler is built along with the activity on the main thread, so the runnable runs on
	 * that thread's loop and can change views.
	 */
	Handler mHandler = new Handler();
	Runnable lcdTestRunnable = new  Runnable(){
	// 运行此方法，换颜色
	@Override 
	public void run(){
			showTestColors();

		}
	};
	
	public void showTestColors() {
		switch(i){
		case 0:
		mImageView.setImageDrawable(getResources().getDrawable(
				R.drawable.red));
		break;
		case 1:
			mImageView.setImageDrawable(getResources().getDrawable(
				R.drawable.green));
			break;
		case 2:
			mImageView.setImageDrawable(getResources().getDrawable(
				R.drawable.blue));
			break;
		case 3:
			mImageView.setImageDrawable(getResources().getDrawable(
				R.drawable.white));
			break;
		case 4:
		mImageView.setImageDrawable(getResources().getDrawable(
				R.drawable.black));
		break;
		case 5:
			mImageView.setImageDrawable(getResources().getDrawable(
				R.drawable.vertical));
			break;
		case 6:
		mImageView.setImageDrawable(getResources().getDrawable(
				R.drawable.horizon));
		break;
		case 7:
	        mImageView.setVisibility(View.GONE);
	        lcdtestfinished.setVisibility(View.VISIBLE);
	        BackTest.setVisibility(View.GONE);
		break;
		}
		// Example: pressing up at 0 s shows red at once, green at 1 s and so on up to horizon at 6
		// s; the call at 7 s shows the finished text and sets i to 8, which stops the reposting.
		i=i+1;
		if(i<8){
     	// show the next pattern after one second
     	mHandler.postDelayed(lcdTestRunnable, 1000);
		}
  }
	
	/**
	 * The step is 2 when leaving after the cycle and 1 for Back before it; setResult carries
	 * testResult, and the intent names this class.
	 */
	public void TestCompleted(int step) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("AutoTestCase", LCDTest.this.getClass().getName());
		bundle.putInt("AutoTestStep", step);
		intent.putExtras(bundle);
		setResult(testResult, intent);
		this.finish();
	}
}
