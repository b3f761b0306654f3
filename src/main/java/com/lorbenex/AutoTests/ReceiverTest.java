/*
 * Runs an earpiece audio check: a looping tone plays in call mode at the voice-call stream's
 * maximum volume, and the tester confirms it with up presses. bTestFinished and bPassed step
 * through three states. The first up press starts playback, the second stops it and marks a pass,
 * and the third reports result 3 through TestCompleted. The times kept in systemtime, state1 and
 * state2 set minimum gaps between presses. A headset-plug receiver, registered between onResume
 * and onPause, asks the tester to unplug while the tone plays and reapplies call volumes when the
 * headset is removed. A full wake lock is held from onStart to onStop.
 */
package com.lorbenex.AutoTests;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class ReceiverTest extends Activity 
{
    AudioManager mAudioManager = null;
    /**
     * Static, so it is shared across instances; non-null means a prompt is showing, and the
     * receiver checks this to avoid opening a second dialog.
     */
    static AlertDialog headsetPrompt = null;
    int volume = 8;
    /**
     * Both are replaced by the voice-call stream maximum when playback starts; the receiver reuses
     * maxvol to reapply the volume after an unplug.
     */
    int maxvol = 8;
    int defMusicVol = 14;
    boolean bPassed = false;
    boolean bTestFinished = false;
    public boolean exit_loop = false;
    /**
     * systemtime is the creation time used to debounce down and back keys, state1 is when playback
     * started, and state2 is when the stop press came.
     */
    long systemtime = 0;
    long state1 = 0;
    long state2 = 0;
    Context mContext = this;
    boolean headsetNeed = false; 
    BroadcastsHandler myReceiver = new BroadcastsHandler();
    private MediaPlayer mMediaPlayer = null;
    int testResult = 4;	// 3: passed, -1: left with the back key, 4: not passed

	private PowerManager.WakeLock mPtWakeLock= null; 
    /** Called when the activity is first created. */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.receivertest);
		
		((TextView)findViewById(R.id.AudioOut)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.TestFinished)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.Volume)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.header)).setText(getResources().getText(R.string.imei).toString()+":"+Tools.getIMEI(this));
		systemtime = System.currentTimeMillis();
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }
   public void onStart() {
		super.onStart();

		PowerManager pManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // A new lock is made on each onStart and released in onStop, so the screen stays on only
        // while the activity is visible.
        mPtWakeLock = pManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");
		if (mPtWakeLock != null) {
	    	if(!mPtWakeLock.isHeld()) {
 			mPtWakeLock.acquire();
			}
		}
	}
	

	@Override 
	protected void onResume(){
		super.onResume();
		// Registration here is paired with unregistration in onPause; unregistering a receiver
		// that is not registered throws, so the two must stay matched.
		registerReceiver(myReceiver,new IntentFilter("android.intent.action.HEADSET_PLUG"));
	}
	
    protected void onPause(){ 
		super.onPause();
		unregisterReceiver(myReceiver); 
	}
	 
	/**
	 * Does nothing when there is no player or it is not playing; only a playing player is released
	 * and normal audio mode restored.
	 */
	private void stopPlay() 
	{
		if(mMediaPlayer == null)
			return;
		
		if (mMediaPlayer.isPlaying()) 
		{
			Log.i("TestQL", "ReceiverTest>>>>stopPlay()");
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			  
			audioManager.setMode(AudioManager.MODE_NORMAL);		
		} 
	}

	
     public boolean onKeyDown(int keyCode, KeyEvent event){
		switch(keyCode){
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_DPAD_UP:
			{
				// The stop press is ignored within 2000 ms of starting; with a start at 10000 ms,
				// a press at 11500 ms is ignored and one at 12100 ms stops the tone.
				if(bTestFinished == true){
					if(System.currentTimeMillis()-state1 < 2000)
						return true;
					stopPlay();
					bTestFinished = false;
					exit_loop = true;
					((TextView)findViewById(R.id.TestFinished)).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.AudioOut)).setVisibility(View.GONE);
					((TextView)findViewById(R.id.Volume)).setVisibility(View.GONE);
					state2 = System.currentTimeMillis();
					bPassed = true;
				}else if(bPassed == true){
					stopPlay();
					// Measured from state2, the second press. stopPlay has already run, so the
					// tone is stopped even when this press is ignored.
					if(System.currentTimeMillis()-state2 < 1000)
						return true;
						
					testResult = 3;
					// step 2: continue with the next test
					TestCompleted(2);
				}else if(bTestFinished == false && bPassed == false){
					// play the test tone through the earpiece at full call volume
					mAudioManager.setMode(AudioManager.MODE_IN_CALL);
					// For a stream maximum of 5, both volume and maxvol become 5, and the label
					// shows 5.
					maxvol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
					volume = maxvol;
					mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, defMusicVol, 0);
					((TextView)findViewById(R.id.AudioOut)).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.Volume)).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.BackTest)).setVisibility(View.GONE);
					((TextView)findViewById(R.id.UnplugHP)).setVisibility(View.GONE);
					((TextView)findViewById(R.id.Volume)).setText(getResources().getText(R.string.OutputVolume).toString() + volume);
					state1 = System.currentTimeMillis();
					bTestFinished = true;	
					
					// This local AudioManager is separate from the field and sets call mode again
					// just before the player is created.
					AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					mAudioManager.setMode(AudioManager.MODE_IN_CALL);
					// MediaPlayer.create returns an already prepared player, so start can follow
					// directly.
					mMediaPlayer = MediaPlayer.create(getBaseContext(), R.raw.lr_ch);
					mMediaPlayer.setLooping(true);
					mMediaPlayer.setVolume(1.0f);
					mMediaPlayer.start();
					// A headset already plugged in is prompted for here; plugs made later are
					// handled by the receiver.
					if(AutoTests.isHeadsetInserted){
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle(R.string.unplughp_1);
						
						headsetPrompt = builder.create();
						headsetPrompt.show();
					}
				}

			}
			break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			{
				// Both paths end in true, so down keys are always consumed.
				if((System.currentTimeMillis()-systemtime < 500))
					return true;
			}
			break;
			case KeyEvent.KEYCODE_BACK:{
				// A back press within 500 ms of creation returns false, which leaves the key to
				// default handling.
				if(System.currentTimeMillis()-systemtime < 500)
				{
					return false;
				}
				// After that, back leaves only when idle; during playback or after a pass it is
				// consumed.
				if(bTestFinished==false && bPassed==false){
					testResult = -1;
					// step 1: go back
					TestCompleted(1);
				}
			}
			break;
			default:
				return false;
		}
		return true;
	}

	
	/**
	 * Restores normal audio mode before handing the result back.
	 */
	public void TestCompleted(int step){
		if(mAudioManager != null)
			mAudioManager.setMode(AudioManager.MODE_NORMAL); 
		Intent intent = new Intent();   
		Bundle bundle = new Bundle();
		bundle.putString("AutoTestCase", this.getClass().getName());
		bundle.putInt("AutoTestStep", step);
		intent.putExtras(bundle);

		setResult(testResult, intent);
		finish();
	}
	public void onStop()
	{
		super.onStop();
		
		// Relies on onStart having created the lock.
		if(mPtWakeLock.isHeld()) 
			mPtWakeLock.release();
		
		Log.i("TestQL", "ReceiverTest>>>>onStop()1");
			if( mMediaPlayer != null && mMediaPlayer.isPlaying()){
				Log.i("TestQL", "ReceiverTest>>>>onStop()2");
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
			}
			if (headsetPrompt != null) {
				headsetPrompt.dismiss();
				headsetPrompt = null;
			}
	}
	/**
	 * Resets the flow to idle so the test starts over on return; onStop has already stopped the
	 * player, and with bTestFinished false the receiver shows no prompt.
	 */
	public void onRestart()
	{
		super.onRestart();
		
		bPassed = bTestFinished = false;
		state1 = state2 = 0;
		((TextView)findViewById(R.id.AudioOut)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.TestFinished)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.Volume)).setVisibility(View.GONE);
		
	}
	
	/**
	 * Keeps AutoTests.isHeadsetInserted up to date on each plug event; it shows the prompt only
	 * while the tone is playing and no prompt is open.
	 */
	public class BroadcastsHandler extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
				if (intent.hasExtra("state")) {
					// hasExtra is checked first, so the default of 0 is not what makes an event
					// count as an unplug.
					if (intent.getIntExtra("state", 0) == 1) {

						if (headsetPrompt == null) {
							if(bTestFinished){
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle(R.string.unplughp_1);
								headsetPrompt = builder.create();
								headsetPrompt.show();
							}
						}
						AutoTests.isHeadsetInserted = true;
					} else if (intent.getIntExtra("state", 0) == 0) {

						if (headsetPrompt != null) {
							headsetPrompt.dismiss();
							headsetPrompt = null;
						}
						AutoTests.isHeadsetInserted = false;
						// While the tone is playing, call mode and both volumes are set again
						// after an unplug.
						if(bTestFinished){
							mAudioManager.setMode(AudioManager.MODE_IN_CALL);
							mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxvol, 0);
							mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, defMusicVol, 0);
						}
					}
				}
			}
		}
	}  	
}
