/*
 * Checks for a SIM card when volume-up is pressed, shows its details, and returns a pass or fail
 * code to the caller. The first press swaps layout1 for layout2 and fills the fields from
 * TelephonyManager, and the next press ends the test through TestCompleted. onResume and onPause
 * register and unregister the phone-state receiver and listener in pairs. onStart and onStop do
 * the same for a full wake lock, and onRestart puts the screen back to its starting state.
 */
package com.lorbenex.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneStateIntentReceiver;

public class SimCardTest extends Activity{

	private Handler mHandler;
	
	/**
	 * True until the check runs; volume-up clears it and onRestart sets it again.
	 */
	private boolean bActivated = true;
	private boolean bFinish = false;
	private boolean bHaveSimCard=false;
	/**
	 * Becomes 3 once a card is found; back keeps whatever value it holds.
	 */
	private int testResult=4;//failed
	private TelephonyManager mTelephonyManager;
	/**
	 * Creation time, used to debounce volume-down and back for the first 1000 ms.
	 */
	private long systemtime=0;
	private long activatingtime=0;
	private PowerManager.WakeLock mPtWakeLock = null;
	private PhoneStateIntentReceiver mPhoneStateReceiver;
	private Phone mPhone = null;
	TextView mSimState = null;
	TextView mPhoneType = null;
	TextView mIMEI = null;
	TextView mSimID = null;
	TextView mSimOperator = null;
	TextView mNetowrkOperator = null;
	
	@Override 
	public void onStart() {
		
		super.onStart();
		
		PowerManager pm = (PowerManager) this.getApplicationContext().getSystemService(
				Context.POWER_SERVICE);
		mPtWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");
		if (mPtWakeLock != null && !mPtWakeLock.isHeld()) {
			mPtWakeLock.acquire();
		}
		
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.simcardtest);
		((LinearLayout)this.findViewById(R.id.layout1)).setVisibility(View.VISIBLE);
		((LinearLayout)this.findViewById(R.id.layout2)).setVisibility(View.GONE);
		systemtime=System.currentTimeMillis();
		mTelephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		TextView title=(TextView)this.findViewById(R.id.header);
		title.setText(getResources().getText(R.string.imei).toString() + ":" + Tools.getIMEI(this));

		// Built here but registered only in onResume and unregistered in onPause, so it receives
		// updates only while resumed.
		mPhoneStateReceiver = new PhoneStateIntentReceiver(this, mHandler);
        mPhoneStateReceiver.notifySignalStrength(200);
        mPhoneStateReceiver.notifyServiceState(300);
        
        
        mSimState = (TextView)this.findViewById(R.id.simcardstate);
        mPhoneType = (TextView)this.findViewById(R.id.phonetype);
        mIMEI = (TextView)this.findViewById(R.id.imei);
        mSimID = (TextView)this.findViewById(R.id.simid);
        mSimOperator = (TextView)this.findViewById(R.id.simoperator);
        mNetowrkOperator = (TextView)this.findViewById(R.id.networkoperator);
	}

	public boolean onKeyDown(int keyCode,KeyEvent event) {
		
		switch(keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			// Volume-down and D-pad down are consumed in every case; in the first second they only
			// add a log line.
			if(System.currentTimeMillis()-systemtime<1000)
			{
				Log.i("onKeyDown","Debouce!");
				return true;
			}
			if(bActivated) {
		    }
			return true;
			
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_DPAD_UP:
			if(bActivated) {
				bActivated = false;
				//Check SimCardReady
        		((LinearLayout)this.findViewById(R.id.layout1)).setVisibility(View.GONE);
        		((LinearLayout)this.findViewById(R.id.layout2)).setVisibility(View.VISIBLE);
        		// hasIccCard is the only input, so any present card is treated as ready and an
        		// absent one as absent.
        		int simState=mTelephonyManager.hasIccCard()?TelephonyManager.SIM_STATE_READY:TelephonyManager.SIM_STATE_ABSENT;
        		if(simState==TelephonyManager.SIM_STATE_READY){
        			bHaveSimCard=true;
        			testResult=3;//passed
        			((TextView)this.findViewById(R.id.simcardtestfinished)).setVisibility(View.VISIBLE);
        			((TextView)this.findViewById(R.id.continueTest)).setVisibility(View.VISIBLE);
        			mSimID.setText(getResources().getText(R.string.simid).toString() + " : " + mTelephonyManager.getSimSerialNumber());
        			mSimOperator.setText(getResources().getText(R.string.simoperator).toString() + " : " + mTelephonyManager.getSimOperatorName());
        			mNetowrkOperator.setText(getResources().getText(R.string.networkoperator).toString() + " : " + mTelephonyManager.getNetworkOperatorName());
        			mSimState.setText(getResources().getText(R.string.simstate).toString() + " : " + getResources().getText(R.string.havesim).toString());
        			// CDMA phones show the CDMA type and leave the IMEI line unset; every other
        			// phone type shows GSM and the device ID.
        			if(mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
        				mPhoneType.setText(getResources().getText(R.string.phonetype).toString() + " : " + getResources().getText(R.string.cdma).toString());
        			}else {
        				mPhoneType.setText(getResources().getText(R.string.phonetype).toString() + " : " + getResources().getText(R.string.gsm).toString());
        				mIMEI.setText(getResources().getText(R.string.imei).toString() + " : " + mTelephonyManager.getDeviceId());
        			}
                    Log.v("SimCardTest", mTelephonyManager.getPhoneType() + " " + mTelephonyManager.getCurrentPhoneType());
        		} else {
        			((TextView)this.findViewById(R.id.simcardtestfailed)).setVisibility(View.VISIBLE);
        			// With no card the code stays 4 and only the state line remains; onRestart
        			// shows the hidden fields again.
        			mSimState.setText(getResources().getText(R.string.simstate).toString() + " : " + getResources().getText(R.string.nosim).toString());
        			mPhoneType.setVisibility(View.GONE);
        			mIMEI.setVisibility(View.GONE);  
        			mSimID.setVisibility(View.GONE);
        			mSimOperator.setVisibility(View.GONE);
        			mNetowrkOperator.setVisibility(View.GONE);
        		}		
        		
        	} else {
        		// Once the check has run, the next press ends the test with the stored code.
        		TestCompleted(2);//next step
        	}
			return true;
			
		case KeyEvent.KEYCODE_BACK:
			
			// Back in the first second is reported unhandled; after that it ends the test only
			// before the check runs, and is ignored afterwards.
			if(System.currentTimeMillis()-systemtime<1000)
			{
				Log.i("onKeyDown","Debouce!");
				return false;
			}
			
			if(bActivated) {
				TestCompleted(1);//finish
			}
			return true;
        default:
			return false;
		}
		
	}
		
	/**
	 * Returns testResult as the result code, with the class name and the step (1 to stop, 2 to go
	 * on) in the extras, then finishes.
	 */
	public void TestCompleted(int step){

		Intent result_intent=new Intent();
		Bundle b=new Bundle();
		b.putString("AutoTestCase",this.getClass().getName());
		b.putInt("AutoTestStep", step);
		result_intent.putExtras(b);
		setResult(testResult, result_intent);
		finish();
	}
	
	/**
	 * Undoes both registrations from onResume before super runs; LISTEN_NONE stops the listener.
	 */
	@Override
	public void onPause() {
	    mPhoneStateReceiver.unregisterIntent();
	    mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		super.onPause();
	}
	
	/**
	 * Registers the receiver before updateSignalStrength reads from it, then listens for
	 * data-connection changes.
	 */
	@Override
	public void onResume() {
	    mPhoneStateReceiver.registerIntent();
        updateSignalStrength();

        
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
    	
		super.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();

		if (mPtWakeLock.isHeld()) {
			mPtWakeLock.release();
		}
		
	}
	
	/**
	 * Unless bFinish is set, coming back after onStop resets the check: the flag and code 4
	 * return, result texts hide, fields show and layout1 is restored, so volume-up runs the check
	 * again.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		if(bFinish==false) {
			bActivated = true;
			activatingtime=0;
			testResult=4;
			((TextView)this.findViewById(R.id.simcardtestfinished)).setVisibility(View.GONE);
			((TextView)this.findViewById(R.id.simcardtestfailed)).setVisibility(View.GONE);
			mPhoneType.setVisibility(View.VISIBLE);
			mIMEI.setVisibility(View.VISIBLE);
			mSimID.setVisibility(View.VISIBLE);
			mSimOperator.setVisibility(View.VISIBLE);
			mNetowrkOperator.setVisibility(View.VISIBLE);
			((LinearLayout)this.findViewById(R.id.layout1)).setVisibility(View.VISIBLE);
			((LinearLayout)this.findViewById(R.id.layout2)).setVisibility(View.GONE);
		}
	}
	
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

        @Override
        public void onDataConnectionStateChanged(int state) {
        }

    };

    /**
     * Reads the service state and signal strength from the receiver, which onResume registers just
     * before calling this.
     */
    void updateSignalStrength() {
        if (mPhoneStateReceiver.getServiceState().getState() != ServiceState.STATE_OUT_OF_SERVICE) {
        }

        mPhoneStateReceiver.getSignalStrengthDbm();
    }
	
}
