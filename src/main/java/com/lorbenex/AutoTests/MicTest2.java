/*
 * Runs a record-and-playback microphone test driven by hardware keys. The first volume-up (or
 * D-pad up) records the microphone to a temporary file, and DigitalClockTimeout, posted 6000 ms
 * later, stops the recorder and plays the file in a loop through the earpiece while CountDown
 * updates the Timing view each second. A second press stops everything and deletes the file
 * through delete(), and a third press finishes with code 3 if playback had started or 4 if not.
 * onStart saves the audio mode and speakerphone setting that onStop restores, and a headset-plug
 * receiver keeps AutoTests.isHeadsetInserted current and prompts the user to unplug during the
 * test.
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
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

public class MicTest2 extends Activity{

	AudioManager mAudioManager = null;
	/**
	 * Saved in onStart and put back in onStop, since playback switches to MODE_IN_CALL with the
	 * speaker off.
	 */
	private boolean mPreSpeakerphoneOn;
	private int mpPreAudioMode;
	int volume = 14;
	int maxvol = 15;

	boolean bPassed = false;
	boolean bTestFinished = false;
	/**
	 * Set only after playback starts successfully; it decides between result 3 and 4 at the final
	 * press.
	 */
	boolean isStartPlay = false;
	public boolean exit_loop = false;

    long systemtime=0L;
	long state1 = 0L;
	long state2 = 0L;

	Context mContext = this;
	/**
	 * Always true, so the headset prompt depends only on whether a test is running.
	 */
	final boolean headsetNeed = true;
	static AlertDialog headsetPrompt = null;
	BroadcastsHandler myReceiver = new BroadcastsHandler();
	private PowerManager.WakeLock mPtWakeLock = null;
	/**
	 * Seconds shown by CountDown, from 5 down to 0; it is reset when a recording starts.
	 */
	private int counter = 5;
	/**
	 * Created with the activity on the UI thread, so the runnables posted to them can update
	 * views.
	 */
	private Handler mHandlerCounter = new Handler();
	private Handler mHandler = new Handler();
	
	
	short[][] audioBuffer = new short[8 * 4][512];

	// Record Init
	MediaRecorder mRecorder = null;
	MediaPlayer mPlayer = null;

	File mSampleFile = null;
	/**
	 * Default 4 is also the code sent at the final press when playback never started.
	 */
	int testResult = 4;
	/**
	 * Only assigned here, so playback takes the earpiece branch and onStart replaces
	 * mReceiverVolume with the voice-call stream's maximum.
	 */
	private boolean useSpeaker = false;
	private int mReceiverVolume = 4 ;

	//the times of press key
	private int mKeypressCount = 10;

	/**
	 * Set by TestCompleted; after that Back is ignored and a late final press leaves testResult
	 * unchanged.
	 */
	private boolean bStartOtherTestFlag = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mictest2);
		
		((TextView) findViewById(R.id.AudioOut)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.TestFinished)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.Volume)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.Timing)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.Play)).setVisibility(View.GONE);

		TextView header = (TextView)findViewById(R.id.header);
		header.setText(getResources().getText(R.string.imei).toString() + ":"+
			Tools.getIMEI(this));

		systemtime = System.currentTimeMillis();
		// Budget of ignored presses: each press swallowed by a time window uses one, and at zero
		// the windows no longer hold presses back.
		mKeypressCount = 10;
	}

	@Override
	public void onStart() {
		super.onStart();

		PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
		mPtWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "ProductionTest");
		if ((mPtWakeLock != null) && (!mPtWakeLock.isHeld()))
		{
			mPtWakeLock.acquire();
		}
		mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		if (!useSpeaker) {
			mReceiverVolume = mAudioManager
					.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		}
		mpPreAudioMode = mAudioManager.getMode();
		mPreSpeakerphoneOn = mAudioManager.isSpeakerphoneOn();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		//Register your BroadcastReceiver
		MicTest2.this.registerReceiver(myReceiver,
				new IntentFilter("android.intent.action.HEADSET_PLUG"));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		//unregister the Receiver
		MicTest2.this.unregisterReceiver(myReceiver);

	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_DPAD_UP:
		    Log.v("mmi_test", "bTestFinished:"+bTestFinished+"\tbPassed:"+bPassed+"\tstate1:"+state1);
			if (bTestFinished)
			{
				// Presses within 2000 ms of the start are swallowed while the budget lasts; with
				// 10 left, the 11th rapid press ends the recording early.
				if (System.currentTimeMillis() - state1 < 2000
						&& mKeypressCount > 0) {
					Log.i("onKeyDown", "state1!");
					mKeypressCount--;
					return true;
				}
				bTestFinished = false;
				exit_loop = true;
				((TextView) findViewById(R.id.TestFinished)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.AudioOut)).setVisibility(View.GONE);
				((TextView) findViewById(R.id.Volume)).setVisibility(View.GONE);
				((TextView) findViewById(R.id.Timing)).setVisibility(View.GONE);
				((TextView) findViewById(R.id.Play)).setVisibility(View.GONE);

				Log.i("TestQL", "MicTest2>>>>onKeyDown()");

				// Discards the recording whether it is still being made or already playing.
				this.delete();

				state2 = System.currentTimeMillis();
				bPassed = true;
			} else if (bPassed) {
				if (System.currentTimeMillis() - state2 < 1000
						&& mKeypressCount > 0) {
					Log.i("onKeyDown", "state1!");
					mKeypressCount--;
					return true;
				}
				if (!bStartOtherTestFlag) {

					// The result depends on whether the recording was played back.
					if (isStartPlay) {

						testResult = 3;

					} else {

						testResult = 4;

					}
				}

				TestCompleted(2);

			} else if (!bTestFinished && !bPassed) {
				// First press: the music stream is set to 14 in normal mode while recording;
				// startPlayback switches the mode again.
				this.mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						volume, 0);
				this.mAudioManager
						.setMode(AudioManager.MODE_NORMAL);
				setVolumeControlStream(AudioManager.STREAM_MUSIC);
				maxvol = mAudioManager.
						getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				((TextView) findViewById(R.id.AudioOut))
						.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.Volume)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.Timing)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.BackTest)).setVisibility(View.GONE);
				((TextView) findViewById(R.id.UnPlugHP)).setVisibility(View.GONE);

				String device = useSpeaker ? this.getString(R.string.speaker_device) :
					   this.getString(R.string.receiver_device);

				// With useSpeaker false this shows mReceiverVolume, the earpiece playback level,
				// not the music level just set.
				int audioLevel = useSpeaker ? volume : mReceiverVolume;
				
				((TextView) findViewById(R.id.Volume))
				.setText(device+getResources().
						  getText(R.string.OutputVolume).toString()+audioLevel);
				state1 = System.currentTimeMillis();
				// Starting the test refills the press budget and restarts the countdown at 5.
				mKeypressCount = 10;
				counter = 5;
				// CountDown shows 5s now and 0s at 5000 ms; the timeout at 6000 ms then ends
				// recording, so a recording lasts about 6 s.
				mHandlerCounter.post(CountDown);
				mHandler.postDelayed(DigitalClockTimeout, 6000);
				bTestFinished = true;
				
				// If this fails, the timeout still runs, but startPlayback finds no file,
				// isStartPlay stays false and the final press reports 4.
				startRecording();
			
				if (headsetNeed) {
					if (AutoTests.isHeadsetInserted) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mContext);
						builder.setTitle(R.string.unplughp_1);
						headsetPrompt = builder.create();
						headsetPrompt.show();
					}
				}

			}
			return true;

		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			// Volume-down is always consumed; its only effect is using up the press budget within
			// 500 ms of creation.
			if (!bTestFinished && !bPassed && !bStartOtherTestFlag
					&& System.currentTimeMillis() - systemtime < 500
					&& mKeypressCount > 0) {
				Log.i("onKeyDown", "Debouce!");
				mKeypressCount--;
				return true;
			}
			return true;

		case KeyEvent.KEYCODE_BACK:

			// Back only ends the test before it starts and before any result was sent; presses
			// within 500 ms of creation are swallowed while the budget lasts.
			if (!bTestFinished && !bPassed && !bStartOtherTestFlag) {
				if (System.currentTimeMillis() - systemtime < 500
						&& mKeypressCount > 0) {
					Log.i("onKeyDown", "Debouce!");
					mKeypressCount--;
					return true;
				}
				testResult = Activity.RESULT_OK;
				TestCompleted(1);
			}

			return true;
		}
		return false;
	}

	public void TestCompleted(int step)
	{
		bStartOtherTestFlag = true;
		Intent data = new Intent();
		Bundle extras = new Bundle();
		extras.putString("AutoTestCase", this.getClass().getName());
		extras.putInt("AutoTestStep", step);

		data.putExtras(extras);

		setResult(testResult, data);

	
		this.finish();
	}

	@Override
	public void onStop() {
		super.onStop();

		Log.i("TestQL", "MicTest2>>>>onStop()");
		// Leaving the screen discards any recording or playback; onRestart then resets the key
		// state so the test starts over.
		this.delete();
		if (headsetPrompt != null) {
			headsetPrompt.dismiss();
			headsetPrompt = null;
		}
		if (mPtWakeLock.isHeld()) {
			mPtWakeLock.release();
		}
		// Undoes the in-call mode and speakerphone change made for playback.
		mAudioManager.setMode(mpPreAudioMode);
		mAudioManager.setSpeakerphoneOn(mPreSpeakerphoneOn);
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
		bPassed = false;
		bTestFinished = false;
		// Cleared so a restarted test cannot inherit a played-back result from the previous run.
		isStartPlay = false;

		state1 = 0L;
		state2 = 0L;

		((TextView) findViewById(R.id.AudioOut)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.TestFinished)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.Volume)).setVisibility(View.GONE);
	}

	public void startRecording() {

		// An existing file is reused; delete() clears the field, so each run normally gets a fresh
		// temporary file.
		if (mSampleFile == null) {
			File sampleDir = Environment.getExternalStorageDirectory();
			// Falls back to /sdcard when the external storage directory is not writable; if the
			// file cannot be created, no recording is made.
			if (!sampleDir.canWrite())
				sampleDir = new File("/sdcard");
			try {
				mSampleFile = File.createTempFile("MMIRecording", ".mp3",
						sampleDir);

			} catch (IOException e) {

				return;
			}
		}

		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
		try {
			// Each failure below resets and releases the recorder, deletes the file and clears
			// both fields, so stopRecording and startPlayback then do nothing.
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		} catch (RuntimeException e) {
			mRecorder.reset();
			mRecorder.release();
			if (mSampleFile != null)
				mSampleFile.delete();
			mSampleFile = null;
			mRecorder = null;
			return;
		}

		mRecorder.setOutputFile(mSampleFile.getAbsolutePath());

		try {
			mRecorder.prepare();
		} catch (final IOException e) {
			mRecorder.reset();
			mRecorder.release();
			if (mSampleFile != null)
				mSampleFile.delete();
			mSampleFile = null;
			mRecorder = null;
			return;
		}
		try {
			mRecorder.start();
		} catch (RuntimeException e) {
			mRecorder.reset();
			mRecorder.release();
			if (mSampleFile != null)
				mSampleFile.delete();
			mSampleFile = null;
			mRecorder = null;
			return;
		}
	}

	public void stopRecording() {
		if (mRecorder == null)
			return;

		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// Stopped before the microphone gave any data.
		}

		// Reset and release run whether or not stop succeeded; clearing the field makes a second
		// call return at once.
		mRecorder.reset();
		mRecorder.release();
		mRecorder = null;
	}

	public void startPlayback() {

		if (mSampleFile == null)
			return;

		mPlayer = new MediaPlayer();
		// Select the audio source.
		if (!useSpeaker) {
			// Speaker off and in-call mode route playback to the earpiece, with the voice-call
			// stream at mReceiverVolume.
			this.mAudioManager.setSpeakerphoneOn(false);
			// Set audio mode to in call.
			mAudioManager.setMode(AudioManager.MODE_IN_CALL);

			setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
			this.mAudioManager.setStreamVolume(
					AudioManager.STREAM_VOICE_CALL, mReceiverVolume,
					AudioManager.FLAG_PLAY_SOUND);
			this.mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					volume, AudioManager.FLAG_PLAY_SOUND);
		} else {
			this.mAudioManager.setSpeakerphoneOn(true);
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			this.mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					volume, AudioManager.FLAG_PLAY_SOUND);
		}

		try {
			mPlayer.setDataSource(mSampleFile.getAbsolutePath());
			mPlayer.prepare();
			// Looping repeats the recording until delete() stops the player.
			mPlayer.setLooping(true);
			mPlayer.start();
			// Set the flag to true.
			isStartPlay = true;

		} catch (final IllegalArgumentException e) {
			// On a bad path or unreadable file the player is released and isStartPlay stays false.
			mPlayer.release();
			mPlayer = null;
			return;
		} catch (final IOException e) {
			mPlayer.release();
			mPlayer = null;
			return;
		}

	}

	public void stopPlayback() {
		if (mPlayer == null) // we were not in playback
			return;

		mPlayer.stop();
		mPlayer.release();
		mPlayer = null;
	}

	/**
	 * The countdown and the pending playback are cancelled, and the recorder and player are
	 * stopped before the file they use is deleted.
	 */
	public void delete() {
		mHandlerCounter.removeCallbacks(CountDown);
		mHandler.removeCallbacks(DigitalClockTimeout);
		stopRecording();
		stopPlayback();
		if (mSampleFile != null)
			mSampleFile.delete();
		mSampleFile = null;
		
	}

	public class BroadcastsHandler extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equalsIgnoreCase(

			"android.intent.action.HEADSET_PLUG")
					&& intent.hasExtra("state")) {

				// state 1 is a plug-in: the prompt appears only during a running test and only if
				// none is shown; both branches update the shared isHeadsetInserted flag.
				if (intent.getIntExtra("state", 0) == 1){
					if (headsetPrompt == null) {
						if (headsetNeed && bTestFinished) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									context);
							builder.setTitle(R.string.unplughp_1);
							headsetPrompt = builder.create();
							headsetPrompt.show();
						}
					}
					AutoTests.isHeadsetInserted = true ;
				}else if(intent.getIntExtra("state", 0) == 0) {
					if (headsetPrompt != null) {
						headsetPrompt.dismiss();
						headsetPrompt = null;
					}
					AutoTests.isHeadsetInserted = false ;
				}
			}
		}
	}

	/**
	 * Shows the counter, then decrements it and reposts while it is still 0 or above, so from 5 it
	 * shows 5s through 0s, six updates one second apart.
	 */
	private Runnable CountDown = new Runnable () {

		@Override
		public void run() {
			String strCdown = getString(R.string.timing);

			TextView countView = (TextView) findViewById(R.id.Timing);
			countView.setText(strCdown + counter +"s");
			counter--;
			if (counter >= 0){
			
				mHandlerCounter.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Runs once, 6000 ms after the start unless delete() removes it first, swapping the countdown
	 * for the Play label.
	 */
	private Runnable DigitalClockTimeout = new Runnable() {
		public void run() {

			((TextView) findViewById(R.id.AudioOut))
					.setVisibility(View.GONE);
			((TextView) findViewById(R.id.Volume)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.Timing)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.Play)).setVisibility(View.VISIBLE);
	
			// The recorder is stopped before the player opens the same file, so playback reads a
			// finished recording.
			stopRecording();
			// Start sound record playback.
			startPlayback();

		}
	};
	

}
