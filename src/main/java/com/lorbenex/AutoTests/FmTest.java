/*
 * Runs a manual FM radio check driven by hardware keys. On creation it asks music playback to
 * pause and powers FM on through FmManager on a background thread. The first volume-up press, once
 * a headset is reported present, routes media audio to the wired headset and starts an upward
 * search. The search's completion message, delivered through mHandler, shows the tuned frequency
 * and marks a pass. A second volume-up powers FM off and shows the finished text, and a third
 * returns the result. Volume-down and back can end the test early, and the lifecycle methods hold
 * a screen wake lock, listen for headset plugs while resumed, and power FM off when stopped.
 */
package com.lorbenex.AutoTests;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceAttributes;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class FmTest extends Activity
{
    /**
     * Extra key put on the pause broadcast in setFMPower, set to true.
     */
    private static String CALLER_FM = "fromFMService";
    private boolean firstTest = true;
	private boolean secondTest = false;
    /**
     * Static, so one prompt reference is shared by every instance; it is set by both the first
     * volume-up press and the unplug handler, and cleared only when a plug event dismisses it.
     */
    private static AlertDialog headsetPrompt = null;
    /**
     * Set by the second volume-up press; from then on volume-up finishes the activity, and headset
     * events no longer show a prompt or change the headset text.
     */
    private boolean bTestfinished = false;
    private TextView mVolumeTx;
    private TextView mTuningTx;
    private TextView mHeadsetStateTx;
    private TextView mFMTestFinishedTx;
    /**
     * Value handed to setResult; it stays 4 unless tuning reports a frequency above zero (3),
     * volume-down ends the first stage (2), or back ends it (-1).
     */
    private int testResult = 4;
    private FmManager mFmManager = null;
    private AudioManager mAudioManager = null;

	/**
	 * Creation time; the volume-down check ignores presses within 500 ms of this moment, not of
	 * the previous press.
	 */
	private long systemtime =0;
	private PowerManager.WakeLock mPtWakeLock = null;
	Context mContext=null;

    /**
     * Receives the messages FmManager sends, since getService passes this handler to it.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // message 0: tuning finished, show the current frequency
            if (msg.what == 0) {
					// For example, a value of 98100 from getFrequency becomes 98.1 and is shown as
					// "98.1MHZ" after the tuning label.
					float frequency = mFmManager.getFrequency() / 1000.0f;
					mTuningTx.setText(getResources().getText(
							R.string.fmtunning).toString()
							+ " " + frequency + "MHZ");
					// A zero frequency leaves testResult unchanged, so the pass value is set only
					// once something was tuned.
					if (frequency>0){
						testResult = 3;
					}
            }
        }
    };

	/**
	 * Keeps AutoTests.isHeadsetInserted current, which the first volume-up press reads. The prompt
	 * handling reacts only after that press and before the test finishes. The headsetPrompt
	 * null check keeps a second unplug from stacking dialogs.
	 */
	private BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
				if (intent.hasExtra("state")) {
					// State 0 means unplugged and 1 plugged; any other value changes nothing.
					if (intent.getIntExtra("state", 0) == 0) {
					     AutoTests.isHeadsetInserted = false;
					     if (headsetPrompt == null && bTestfinished==false && firstTest==false) {
		                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		                    builder.setTitle(R.string.plughp);
		                    headsetPrompt = builder.create();
		                    headsetPrompt.show();
						    mHeadsetStateTx.setText(R.string.fm_headset_unplug);
					    }
					} else if (intent.getIntExtra("state", 0) == 1) {
					     AutoTests.isHeadsetInserted = true;
					     // Also dismisses the prompt shown by the first volume-up press when no
					     // headset was present, so plugging in clears it without another key
					     // press.
					     if (headsetPrompt != null)
					     {
					         headsetPrompt.dismiss();
					         headsetPrompt=null;
							 if (bTestfinished==false && firstTest==false){
							 	 mHeadsetStateTx.setText(R.string.fm_headset_plug);
							 }
					     }
					}
				}
			}
		}
	};

    /**
     * Marks the wired headset available, forces media output to the wired accessory, takes
     * transient focus on the music stream and sets that stream to half its maximum, e.g. a maximum
     * of 15 gives (int) 7.5 = 7. The power-off thread in setFMPower reverses the first two steps.
     */
    public void setAudio() {
            AudioSystem.setDeviceConnectionState(new AudioDeviceAttributes(AudioSystem.DEVICE_OUT_WIRED_HEADSET, ""), AudioSystem.DEVICE_STATE_AVAILABLE, AudioSystem.AUDIO_FORMAT_DEFAULT);
            AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_WIRED_ACCESSORY);
            mAudioManager.requestAudioFocus(null,  AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*0.5f), 0);
    }

    static {
        // Loaded when the class is initialised, before onCreate creates the FmManager.
        System.loadLibrary("qcomfm_jni");
    } 

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.fmtest);
		mContext =this;
		systemtime = System.currentTimeMillis();
        mVolumeTx = (TextView) findViewById(R.id.Volume);
        mTuningTx = (TextView) this.findViewById(R.id.tuning);
		mHeadsetStateTx = (TextView)findViewById(R.id.tx_headset_state);
        mFMTestFinishedTx = (TextView)findViewById(R.id.fmtestfinished);
		mFMTestFinishedTx.setVisibility(View.GONE);
		TextView headText = (TextView)this.findViewById(R.id.header);							  
		headText.setText(getResources().getText(R.string.imei).toString() + ":" + Tools.getIMEI(this));
		// getService must run before setFMPower, which uses mFmManager.
		getService();
		setFMPower(true);
    }

	void getService() {
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mFmManager = new FmManager(mContext, mHandler);
	}

    /**
     * Both branches run their FmManager work on a new thread, so onCreate and key handling return
     * without waiting; callers check isFmOn before passing false.
     */
    private void setFMPower(boolean isPowerChecked)
    {
        if (isPowerChecked) {
            // Asks the music player to pause before FM starts, with CALLER_FM marking the sender.
            Intent intent = new Intent("com.android.music.musicservicecommand.pause");
			intent.putExtra(CALLER_FM, true);
			sendBroadcast(intent);
            Thread setPowerOnThread = new Thread(null, new Runnable(){
                public void run() {
                   mFmManager.openFM();
                }
            }, "setPowerOnThread");

            setPowerOnThread.start();
        } else {
            Thread setPowerOffThread = new Thread(null, new Runnable(){
                public void run() {
                     mFmManager.closeFM();
                     // Reverses the headset availability and forced media routing set by setAudio.
                     AudioSystem.setDeviceConnectionState(new AudioDeviceAttributes(AudioSystem.DEVICE_OUT_WIRED_HEADSET, ""), AudioSystem.DEVICE_STATE_UNAVAILABLE, AudioSystem.AUDIO_FORMAT_DEFAULT);
					 AudioSystem.setForceUse(AudioSystem.FOR_MEDIA,AudioSystem.FORCE_NONE);
                }
            }, "setPowerOffThread");

            setPowerOffThread.start();
        }
    }
	
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) 
		{
			// In the first stage, a missing headset shows the plug prompt and consumes the key
			// without leaving the stage, so the press must be repeated after plugging in.
			if (firstTest==true){
				if (AutoTests.isHeadsetInserted == false){
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				    builder.setTitle(R.string.plughp);
				    headsetPrompt = builder.create();
				    headsetPrompt.show();
					return true;
				}
				else
				{
					setAudio();
					mHeadsetStateTx.setText(R.string.fm_headset_plug);
					
					firstTest = false;
					((TextView)findViewById(R.id.SkipTest)).setVisibility(View.GONE);
					((TextView)findViewById(R.id.BackTest)).setVisibility(View.GONE);
					mTuningTx.setVisibility(View.VISIBLE);
					mTuningTx.setText(getResources().getText(R.string.tuning).toString());
					mVolumeTx.setVisibility(View.VISIBLE);
					mVolumeTx.setText(getResources().getText(R.string.OutputVolume).toString() + mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
				}
				// Runs only when a headset is present, replacing the half volume from setAudio
				// with index 12 before the search starts; the search result reaches mHandler.
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
		        mFmManager.searchUP();
			}
			else{ //firstTest==false
				// The second press powers FM off, hides the progress views and shows the finished
				// text; the third press calls TestCompleted with step 2 and whatever testResult
				// tuning left.
				if (!bTestfinished)
				{
					if (mFmManager.isFmOn())
					{
						 setFMPower(false);
					}
					if ((firstTest == true) || (secondTest == true))
					{
						mFMTestFinishedTx.setText(R.string.fmtestfailed);
					}
					mHeadsetStateTx.setVisibility(View.GONE);
					mTuningTx.setVisibility(View.GONE);
                    mVolumeTx.setVisibility(View.GONE);
				    bTestfinished = true;
				    mFMTestFinishedTx.setVisibility(View.VISIBLE);
				}
				else{ //bTestfinished==true
				    TestCompleted(2);
				}
			}
			
			return true;
    	}
    	else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) 
		{
			// Within 500 ms of onCreate, the key is consumed and ignored.
			if ((System.currentTimeMillis()-systemtime)<500){
				Log.i("FmTest","Debouce!");
				return true;
			}
		    if (mFmManager.isFmOn())
		    {
			    setFMPower(false);
		    }
			// After the first stage, volume-down only powers FM off and does not finish the
			// activity.
			if (firstTest==true){
			    testResult = 2;
				TestCompleted(2);
				
			}
			return true;
    	}
		else if (keyCode == KeyEvent.KEYCODE_BACK){
			// Back is consumed in every stage but ends the test only before the first successful
			// volume-up.
			if (firstTest == true){
				testResult = -1;
				TestCompleted(1);
				
			}
			return true;
		}
    	return false;
    }

	/**
	 * Puts the class name and step into the result intent, with step 1 for back and 2 otherwise;
	 * the result code is the current testResult.
	 */
	public void TestCompleted(int step){
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("AutoTestCase", this.getClass().getName());
		bundle.putInt("AutoTestStep", step);
		intent.putExtras(bundle);
		setResult(testResult, intent);
		FmTest.this.finish();
	}
	
    public void onStart()
    {
        super.onStart();
		// A new lock is created on every onStart and released in onStop, so each visible period
		// holds one screen-bright lock.
		mPtWakeLock = ((PowerManager) (getApplicationContext()).
                getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "AutoTests");
        if (mPtWakeLock!=null && !mPtWakeLock.isHeld()) 
		{
	        mPtWakeLock.acquire();			
        }
    }

    protected void onResume() {
        super.onResume();
        IntentFilter iFilter = new IntentFilter(
			Intent.ACTION_HEADSET_PLUG);
	    // ACTION_HEADSET_PLUG is a sticky broadcast, so registering also delivers the current plug
	    // state and refreshes AutoTests.isHeadsetInserted.
	    registerReceiver(mHeadsetReceiver, iFilter);
    }

    protected void onPause() {
        unregisterReceiver(mHeadsetReceiver);
        super.onPause();
    }
	
    public void onStop() 
    {
        super.onStop();
		if(mPtWakeLock.isHeld())
		{
			mPtWakeLock.release();
		}
        // Stopping powers FM off; onRestart turns it back on if the test has not finished.
        if (mFmManager.isFmOn())
		{
			setFMPower(false);
		}
    }

	/**
	 * An unfinished test restarts from the first stage with FM powered on again, because FM was
	 * turned off in onStop.
	 */
	public void onRestart()
	{
		super.onRestart();
		if (bTestfinished == false)
		{
			setFMPower(true);
			firstTest = true;
    		secondTest = false;
            mHeadsetStateTx.setVisibility(View.VISIBLE);
    		mTuningTx.setVisibility(View.GONE);
            mVolumeTx.setVisibility(View.GONE);
    		mFMTestFinishedTx.setVisibility(View.GONE);
    		((TextView)findViewById(R.id.SkipTest)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.BackTest)).setVisibility(View.VISIBLE);
    	}
	}
}
