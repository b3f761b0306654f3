/*
 * Runs a microphone-to-speaker echo check that is driven by hardware keys. The first up or
 * volume-up press sets the music volume and starts EchoTest. EchoTest's background thread reads 8
 * kHz mono 16-bit audio from the voice uplink source and writes it to an AudioDevice track. The
 * second up press sets the shared volatile exit_loop flag to end that loop and shows the finished
 * message, and a third up press reports step 2 through TestCompleted. Down or back before the echo
 * starts end the activity at once. Time stamps gate each step against key bounce.
 */
package com.lorbenex.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

public class ANCMicTest extends Activity {
    AudioManager mAudioManager = null;
    /**
     * Music stream index applied when the echo starts; it is also shown in the Volume view.
     */
    int volume = 12;
    int maxvol = 15;

    /**
     * Together with bTestFinished this forms three states: idle (both false), echoing
     * (bTestFinished true) and stopped (bPassed true).
     */
    boolean bPassed = false;
    boolean bTestFinished = false;
    /**
     * Written by the UI thread and polled by the echo thread's read loop, hence volatile; setting
     * it true ends the echo.
     */
    public volatile boolean exit_loop = false;
    /**
     * systemtime is the creation time. state1 is the time of the first up press and state2 of the
     * second. All are used to ignore key bounce.
     */
    long systemtime = 0, state1 = 0, state2 = 0;//防按键抖动
    private PowerManager.WakeLock mPtWakeLock = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ancmictest);
        ((TextView) findViewById(R.id.AudioOut)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.TestFinished)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.Volume)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.header)).setText(this.getResources().getText(
                R.string.imei).toString()
                + ":" + Tools.getIMEI(this));
        // Start point for the 500 ms debounce on down and back presses; it is set only here, so
        // onRestart does not renew it.
        systemtime = System.currentTimeMillis();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new FULL_WAKE_LOCK keeps the screen and CPU awake from each onStart until onStop
        // releases it.
        mPtWakeLock = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");
        if (mPtWakeLock != null && !mPtWakeLock.isHeld()) {
            mPtWakeLock.acquire();
        }
    }

    /**
     * Each handled key returns true so the system does not act on it, e.g. volume keys leave the
     * volume alone and back does not close the activity; other keys return false for default
     * handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_DPAD_UP:
                if (bTestFinished) {
                    // Example: the echo started at state1 = 10000 ms; a press at 11500 is ignored,
                    // and one at 12000 or later stops the echo.
                    if (System.currentTimeMillis() - state1 < 2000) {
                        //防按键抖动
                        return true;
                    } else {
                        bTestFinished = false;
                        // Ends the inner read loop in the echo thread, which then stops and
                        // releases the recorder and the track.
                        exit_loop = true;
                        ((TextView) findViewById(R.id.TestFinished)).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.AudioOut)).setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.Volume)).setVisibility(View.GONE);
                        state2 = System.currentTimeMillis();
                        bPassed = true;

                    }
                } else if (bPassed) {
                    //防按键抖动
                    if (System.currentTimeMillis() - state2 < 1000) {
                        return true;
                    } else {
                        TestCompleted(2);
                    }

                } else if ((bTestFinished == false) && (bPassed == false)) {
                    // Reached only from the idle state; it sets the music stream, which the
                    // AudioDevice track plays on, to index 12 before playback begins.
                    mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                    maxvol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    ((TextView) findViewById(R.id.AudioOut)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.Volume)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.SkipTest)).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.BackTest)).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.UnplugHP)).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.Volume)).setText(this.getResources().getText(
                            R.string.OutputVolume).toString()
                            + volume);
                    state1 = System.currentTimeMillis();
                    bTestFinished = true;
                    // Playback runs on a new thread, so this handler returns at once while audio
                    // keeps flowing.
                    new EchoTest().echo();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Down and back act only while idle; once the echo has started or stopped, they
                // are consumed and do nothing.
                if (bTestFinished == false && bPassed == false) {
                    if (System.currentTimeMillis() - systemtime < 500) {
                        Log.i("onKeyDown", "Debouce!");
                        return true;
                    }
                    TestCompleted(2);
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
                if (bTestFinished == false && bPassed == false) {
                    if (System.currentTimeMillis() - systemtime < 500) {
                        Log.i("onKeyDown", "Debouce!");
                        return true;
                    }
                    TestCompleted(1);
                }
                return true;
        }
        return false;
    }

    /**
     * Reports the class name and TestStep to the caller with RESULT_OK, then finishes; 2 comes
     * from the third up press or from down, and 1 comes from back.
     */
    public void TestCompleted(int TestStep) {
        Intent returnIntent = new Intent();
        //Create a Bundle object.
        Bundle extras = new Bundle();
        //Add following additional info to the Bundle.
        extras.putString("AutoTestCase", this.getClass().getName());
        extras.putInt("AutoTestStep", TestStep);
        //Add the Bundle to the Intent.
        returnIntent.putExtras(extras);
        setResult(RESULT_OK, returnIntent);
        finish();

    }

    /**
     * Only echo is used; the instance is created on the UI thread just to start the worker thread.
     */
    public class EchoTest extends Activity {
        public boolean recording;

        // Plays the recorded input back through the speaker until exit_loop is set
        public void echo() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // N is three times the minimum recorder buffer in bytes. It serves as both the
                    // recorder's buffer size and the length of the short array, while each read
                    // and write moves 512 samples.
                    int N = android.media.AudioRecord.getMinBufferSize(8000,
                            AudioFormat.CHANNEL_CONFIGURATION_MONO,
                            AudioFormat.ENCODING_PCM_16BIT) * 3;
                    AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_UPLINK, 8000,
                            AudioFormat.CHANNEL_CONFIGURATION_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, N);
                    EchoTest.this.recording = true;
                    // Cleared here so that a true value left from an earlier run does not end this
                    // echo before it begins.
                    exit_loop = false;
                    short buffer[] = new short[N];
                    // Its constructor already starts playback, so samples written later play
                    // immediately.
                    final AudioDevice device = new AudioDevice();
                    // The first pass with an initialized recorder starts recording, and a later
                    // pass enters the inner loop. A recorder that is not initialized or does not
                    // start ends the loop.
                    while (EchoTest.this.recording) {
                        if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                            if (record.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                                record.startRecording();
                                EchoTest.this.recording = record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
                            } else {
                                while (exit_loop == false) {
                                    // Each pass copies 512 samples (64 ms at 8000 Hz) from the
                                    // recorder into the track; the read blocks until data is
                                    // available, which paces the loop.
                                    record.read(buffer, 0, 512);
                                    device.writeRecord(buffer);
                                }
                                EchoTest.this.recording = false;
                            }

                        } else {
                            EchoTest.this.recording = false;
                        }
                    }
                    // Stop is skipped when recording never started; both native objects are
                    // released either way.
                    if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        record.stop();
                    }
                    record.release();
                    device.track.release();
                }
            }).start();
        }
    }

    /**
     * Wraps a streaming AudioTrack on the music stream with the recorder's format, so the echo
     * follows the volume set in onKeyDown.
     */
    public class AudioDevice {
        AudioTrack track;
        short buffer[] = new short[1024];

        public AudioDevice() {
            int N = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, N,
                    AudioTrack.MODE_STREAM);
            track.play();
        }

        public void writeRecord(short buffer[]) {
            // Writes the first 512 samples of the given buffer, matching the amount read in the
            // echo loop.
            track.write(buffer, 0, 512);
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Ends the echo; onRestart starts the flow over, so the next up press starts it again.
        exit_loop = true;
        if (mPtWakeLock.isHeld()) {
            mPtWakeLock.release();
        }
    }

    /**
     * Clears the flags and time stamps so the key flow starts at idle again; systemtime keeps its
     * creation value.
     */
    public void onRestart() {
        super.onRestart();
        bPassed = false;
        bTestFinished = false;
        state1 = 0;
        state2 = 0;
        ((TextView) findViewById(R.id.AudioOut)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.TestFinished)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.Volume)).setVisibility(View.GONE);
    }

}
