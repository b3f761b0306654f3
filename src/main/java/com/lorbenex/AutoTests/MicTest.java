/*
 * Runs a microphone echo test driven by hardware keys. The first volume-up (or D-pad up) starts a
 * background thread that copies 8 kHz mono 16-bit audio from the microphone to the loudspeaker. A
 * later press stops it, and a further press finishes with a pass result. onKeyDown keeps the test
 * state in bTestFinished and bPassed, and uses the timestamps state1 and state2 to ignore presses
 * that come too soon; the echo thread stops when the UI thread sets exit_loop. Volume-down or Back
 * before the test starts ends the activity with other result codes through TestCompleted.
 */
package com.lorbenex.AutoTests;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class MicTest extends Activity {

	private static String TAG = "MicTest";

	AudioManager mAudioManager = null;
	/**
	 * Applied to STREAM_MUSIC when the echo starts and shown in the Volume view; maxvol is only
	 * read back from the audio manager and stored.
	 */
	int volume = 15;
	int maxvol = 15;

	boolean bPassed = false;
	boolean bTestFinished = false;
	/**
	 * Volatile because the UI thread sets it to stop the echo thread, which polls it in its inner
	 * loop.
	 */
	public volatile boolean exit_loop = false;

	/**
	 * Creation time; Volume-down and Back presses within 500 ms of it are ignored, and since
	 * onRestart does not reset it, that window only follows onCreate.
	 */
	long systemtime=0L;
	/**
	 * state1 marks when the echo started and state2 when it was stopped; they gate the next
	 * volume-up press by 2000 ms and 1000 ms.
	 */
	long state1=0L;
	long state2=0L;

	Context mContext = this;
	boolean headsetNeed=false;
	/**
	 * Static, so it is shared by every MicTest instance; onDestroy or an unplug event dismisses
	 * it.
	 */
	static AlertDialog headsetPrompt = null;
	BroadcastsHandler myReceiver = new BroadcastsHandler();
	/**
	 * Every call to TestCompleted here is preceded by an assignment: 3 after a pass, 2 for
	 * volume-down, RESULT_OK for Back.
	 */
	int testResult = 4;
	private PowerManager.WakeLock mPtWakeLock = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mictest);

		((TextView) findViewById(R.id.AudioOut)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.TestFinished)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.Volume)).setVisibility(View.GONE);

		TextView header = (TextView) findViewById(R.id.header);
		header.setText(getResources().getText(R.string.imei).toString() + ":" + Tools.getIMEI(this));

		systemtime = System.currentTimeMillis();
	}

	@Override
	public void onStart() {
		super.onStart();

		PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen on during the test; onStop releases it.
		mPtWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");
		if (mPtWakeLock != null && !mPtWakeLock.isHeld())
			mPtWakeLock.acquire();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Register your BroadcastReceiver
		MicTest.this.registerReceiver(myReceiver,
				new IntentFilter("android.intent.action.HEADSET_PLUG"));
	}

	@Override
	protected void onPause() {
		// Paired with registration in onResume, so headset events are only handled while the
		// activity is in the foreground.
		super.onPause();
		// unregister the Receiver
		MicTest.this.unregisterReceiver(myReceiver);

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_DPAD_UP:
			// Second press while the echo runs: presses within 2000 ms of the start are swallowed,
			// e.g. one at state1 + 1500 ms returns without stopping the echo.
			if (bTestFinished) {
				if (System.currentTimeMillis() - state1 < 2000) {
					Log.i("Mictest onKeyDown", ">>>>Mictest routing!");
					return true;
				}
				bTestFinished = false;
				// Makes the echo thread leave its inner loop, after which it stops and releases
				// the recorder and the track.
				exit_loop = true;
				((TextView) findViewById(R.id.TestFinished))
						.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.AudioOut))
						.setVisibility(View.GONE);
				((TextView) findViewById(R.id.Volume)).setVisibility(View.GONE);
				state2 = System.currentTimeMillis();
				bPassed = true;
			} else if (bPassed) {
				// This gap is counted from state2, the press that stopped the echo.
				if (System.currentTimeMillis() - state2 < 1000) {
					Log.i("Mictest onKeyDown", ">>>>Off Mic routing!");
					return true;
				}
				// Third press, at least 1000 ms after the echo stopped: reports code 3 with step
				// 2.
				testResult = 3;
				TestCompleted(2);
			} else if (!bTestFinished && !bPassed) {
				mAudioManager = (AudioManager) this
						.getSystemService(Context.AUDIO_SERVICE);

				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						volume, 0);
				maxvol = mAudioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// onDestroy turns the speakerphone back off, which only happens once this branch
				// has set mAudioManager.
				mAudioManager.setSpeakerphoneOn(true);
				((TextView) findViewById(R.id.AudioOut))
						.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.Volume)).setVisibility(View.VISIBLE);
				
				((TextView) findViewById(R.id.SkipTest)).setVisibility(View.GONE);
				((TextView) findViewById(R.id.UnplugHP)).setVisibility(View.GONE);
				((TextView) findViewById(R.id.BackTest)).setVisibility(View.GONE);
						
						
				((TextView) findViewById(R.id.Volume))
				.setText(getResources().getText(R.string.OutputVolume).toString()+volume);
				
				// Taken before the thread starts so the 2000 ms gate in the first branch counts
				// from here.
				state1 = System.currentTimeMillis();
				bTestFinished = true;

				new EchoTest().echo();
				// A headset already plugged in at the start gets the prompt at once; later
				// plug-ins are handled by BroadcastsHandler.
				if (AutoTests.isHeadsetInserted) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mContext);
					builder.setTitle(R.string.unplughp_1);
					headsetPrompt = builder.create();
					headsetPrompt.show();
				}

			}
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			// Outside the 500 ms window, only a press before the test starts ends it; during or
			// after the echo the key is consumed with no effect.
			if (System.currentTimeMillis() - systemtime < 500) {
				Log.i("onKeyDown", "Debouce!");
				return true;
			}

			if (!bTestFinished && !bPassed) {
				testResult = 2;
				TestCompleted(2);
			}
			return true;
		case KeyEvent.KEYCODE_BACK:
			if (System.currentTimeMillis() - systemtime < 500) {
				Log.i("onKeyDown", "Debouce!");
				// Returns false, so this debounced Back is reported as not handled, unlike the
				// other debounce paths.
				return false;
			}

			if (!bTestFinished && !bPassed) {
				testResult = Activity.RESULT_OK;
				TestCompleted(1);
			}
			return true;
		}
		return false;
	}

	/**
	 * Streaming AudioTrack at 8000 Hz mono 16-bit on the music stream, sized to the platform
	 * minimum; it starts playing at construction, so written samples are heard as they arrive.
	 */
	public class AudioDevice {

		AudioTrack track;
		short[] buffer = new short[1024];

		public AudioDevice() {
			int maxJitter = AudioTrack.getMinBufferSize(8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);

			track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, maxJitter,
					AudioTrack.MODE_STREAM);

			track.play();
		}

		public void writeRecord(short[] bufferRecord) {
			// Writes exactly one 512-sample ring slot; in MODE_STREAM the write blocks until the
			// data is queued.
			track.write(bufferRecord, 0, 512);
		}

	};

	public class EchoTest extends Activity {

		public boolean recording;

		/**
		 * Returns at once; the new thread owns the recorder and the track and releases both when
		 * it ends.
		 */
		public void echo() {

			Thread recordThread = new Thread(new Runnable() {

				public void run() {

					// Ring of 32 slots of 512 samples, each played before it is refilled, so the
					// mic is heard about 32 × 512 / 8000 = 2.048 s late and the first pass plays
					// zeros, that is silence.
					short[][] mRecordAudioBuffer = new short[8 * 4][512];
					Log.i("mictest", "Baldwin Test run new echo device");
					AudioDevice audio;
					AudioRecord record;
					int maxJitter = AudioRecord.getMinBufferSize(8000,
							AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT) * 3;
					record = new AudioRecord(MediaRecorder.AudioSource.MIC,
							8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT, maxJitter);

					recording = true;
					exit_loop = false;
					int mixIndex = 0;
					audio = new AudioDevice();
					// A recorder that is not initialized or does not start ends the loop.
					while (recording) {
						if (record.getState() == AudioRecord.STATE_INITIALIZED) {
							// First pass starts the recorder; only if it really entered the
							// recording state does the next pass run the echo.
							if (record.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
								record.startRecording();
								recording = record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
							} else {
								// Play back each buffer slot before refilling it from the mic
								while (!exit_loop) {
									audio.writeRecord(mRecordAudioBuffer[mixIndex]);
									int nextIndex = mixIndex + 1;
									record.read(mRecordAudioBuffer[mixIndex], 0,
											512);
									// After slot 31 the index wraps to slot 0.
									if (nextIndex >= mRecordAudioBuffer.length) {
										mixIndex = 0;
									} else {
										mixIndex = nextIndex;
									}
								}
								// Ends the outer loop as well, so each thread runs the echo once.
								recording = false;
							}
						} else {
							recording = false;
						}
					}

					// Only a recorder that is recording is stopped, but both the recorder and the
					// track are released on every exit, including a failed initialization.
					if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {

						record.stop();
					}
					record.release();
					audio.track.release();
				}
			});
			recordThread.start();
		}

	};

	/**
	 * Sends the class name and the step as extras with testResult as the result code, then
	 * finishes; callers set testResult first.
	 */
	public void TestCompleted(int step) {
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
		// Ends the echo; onRestart starts the key sequence over, so the next volume-up starts it
		// again.
		exit_loop = true;

		if (mPtWakeLock.isHeld()) {
			mPtWakeLock.release();
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Clearing the key state lets the next volume-up start a new echo.
		bPassed = false;
		bTestFinished = false;

		state1 = 0L;
		state2 = 0L;

		((TextView) findViewById(R.id.AudioOut)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.TestFinished)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.Volume)).setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		if (mAudioManager != null) {
			mAudioManager.setSpeakerphoneOn(false);
		}
		if (headsetPrompt != null) {
			headsetPrompt.dismiss();
			headsetPrompt = null;
		}
	}

	public class BroadcastsHandler extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equalsIgnoreCase(
					"android.intent.action.HEADSET_PLUG")
					&& intent.hasExtra("state")) {

				// state 1 means plugged in: the prompt appears only while the echo runs and none
				// is shown yet; state 0 dismisses it.
				if (intent.getIntExtra("state", 0) == 1) {
					if (headsetPrompt == null) {
						if (bTestFinished) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									context);
							builder.setTitle(R.string.unplughp_1);
							headsetPrompt = builder.create();
							headsetPrompt.show();
						}
					}
				} else if (intent.getIntExtra("state", 0) == 0) {
					if (headsetPrompt != null) {
						headsetPrompt.dismiss();
						headsetPrompt = null;
					}
				}
			}
		}
	}

}
