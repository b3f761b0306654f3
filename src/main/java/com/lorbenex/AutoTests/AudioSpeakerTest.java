/*
 * Checks speaker output by looping the lr_ch clip on the music stream once the operator presses
 * up. If the shared AutoTests.isHeadsetInserted flag says a headset is in, it asks for the headset
 * to be removed. BroadcastsHandler, registered only between onResume and onPause, keeps that flag
 * current and shows or dismisses the unplug prompt as the headset is inserted or removed after
 * playback has started. A second up press stops playback and finishes with result 3 and step 2,
 * while back before playback finishes with -1 and step 1. Down keys never end the test.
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
import android.widget.LinearLayout;
import android.widget.TextView;

public class AudioSpeakerTest extends Activity {
    boolean beginning = true;
    boolean bfirstpress = true;
    boolean bMute = false;
    boolean bFinished = false;
    /**
     * Static reference to the unplug prompt, shared by all instances; null means none is showing.
     */
    static AlertDialog headsetPrompt = null;
    MediaPlayer mMediaPlayer = null;
    AudioManager mAudioManager = null;
    TextView Volume = null;
    TextView Command = null;
    long systemtime = 0;
    /**
     * Music stream index requested at the first key press.
     */
    int volume = 14;
    int maxvol = 0;
    Context mContext = this;
    boolean headsetNeed = false;
    BroadcastsHandler myReceiver = new BroadcastsHandler();
    private PowerManager.WakeLock mPtWakeLock = null;
    /**
     * Result code for setResult: 3 after the second up press, -1 after back.
     */
    int testResult = 4;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audiospeakertest);
        ((LinearLayout) findViewById(R.id.layout1)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.layout2)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.layout3)).setVisibility(View.GONE);
        systemtime = System.currentTimeMillis();
        Volume = (TextView) findViewById(R.id.Volume);
        Command = (TextView) findViewById(R.id.command);
        ((TextView) findViewById(R.id.header)).setText(this.getResources().getText(
                R.string.imei).toString()
                + ":" + Tools.getIMEI(this));

    }

    @Override
    public void onStart() {
        super.onStart();

        // A full wake lock keeps the screen on from onStart until onStop releases it.
        mPtWakeLock = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");
        if (mPtWakeLock != null && !mPtWakeLock.isHeld()) {
            mPtWakeLock.acquire();
        }
    }

    protected void onResume() {
        super.onResume();
        // Registration also delivers the current sticky plug state, which can update the flag
        // before the first key press.
        registerReceiver(myReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    protected void onPause() {
        super.onPause();
        Log.i("TestQL", "AudioSpeakerTest>>>>onPause()");
        // While paused, plug changes leave AutoTests.isHeadsetInserted unchanged until the next
        // resume.
        unregisterReceiver(myReceiver);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any first key, even one not handled below, sets the volume and creates mAudioManager,
        // which the two reads below need.
        if (beginning) {
            Log.i("AudioHPTest", ">>>>beginning!");
            ((TextView) findViewById(R.id.SampleRate)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.Resolution)).setVisibility(View.VISIBLE);
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The view shows the requested 14; volume then holds the index the system applied,
            // which can differ.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            Volume.setText(this.getResources().getText(R.string.OutputVolume).toString() + volume);
            volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxvol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            beginning = false;
        }
        volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxvol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_DPAD_UP:
                if (bfirstpress == true) {

                    Log.i("AudioHPTest", ">>>>bfirstpress!");
                    ((LinearLayout) findViewById(R.id.layout1)).setVisibility(View.GONE);
                    ((LinearLayout) findViewById(R.id.layout2)).setVisibility(View.VISIBLE);
                    ((LinearLayout) findViewById(R.id.layout3)).setVisibility(View.GONE);

                    // create returns a prepared player for the raw clip, so start follows
                    // directly; looping lasts until the next up press, back or onStop.
                    mMediaPlayer = MediaPlayer.create(getBaseContext(), R.raw.lr_ch);//设置多媒体文件
                    mMediaPlayer.setLooping(true);
                    mMediaPlayer.start();
                    bfirstpress = false;

                    // Only a headset known at this moment prompts here; one plugged in later is
                    // handled by the receiver.
                    if (AutoTests.isHeadsetInserted) {
                        AlertDialog.Builder build = new AlertDialog.Builder(mContext);
                        build.setTitle(R.string.unplughp_1);
                        headsetPrompt = build.create();
                        headsetPrompt.show();
                    }
                } else {
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        Log.i("TestQL", "AudioSpeakerTest>>>>onKeyDown()1");

                        mMediaPlayer.stop();
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                    }
                    // The result does not depend on the headset state; any second up press yields
                    // 3.
                    testResult = 3;
                    TestCompleted(2);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_VOLUME_DOWN:

                // Before the first up press there is normally no player; after it, down keys are
                // consumed and do nothing.
                if (bfirstpress == true) {
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {

                        Log.i("TestQL", "AudioSpeakerTest>>>>onKeyDown()2");

                        mMediaPlayer.stop();
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                    }
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
                if (bfirstpress == true) {
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        Log.i("TestQL", "AudioSpeakerTest>>>>onKeyDown()3");

                        mMediaPlayer.stop();
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                    }
                    // -1 is Activity.RESULT_OK.
                    testResult = -1;
                    TestCompleted(1);
                }
                return true;
        }
        return false;
    }

    /**
     * Passes testResult as the result code, with the class name and TestStep, then finishes.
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
        setResult(testResult, returnIntent);
        finish();

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("TestQL", "AudioSpeakerTest>>>>onStop()1");

        if (mPtWakeLock.isHeld()) {
            mPtWakeLock.release();
        }
        // Stops and releases the looping clip if it is still playing, so leaving the screen
        // silences it.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {


            Log.i("TestQL", "AudioSpeakerTest>>>>onStop()2");
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

    }

    /**
     * Resets the flags and layout so the next key sets the volume again and the next up press
     * starts a new loop.
     */
    public void onRestart() {
        super.onRestart();
        beginning = true;
        bfirstpress = true;
        bMute = false;
        bFinished = false;

        ((LinearLayout) findViewById(R.id.layout1)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.layout2)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.layout3)).setVisibility(View.GONE);
    }

    public class BroadcastsHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG) && intent.hasExtra("state")) {
                // Reversed from the headset test: plugging in (state 1) raises the unplug prompt
                // once playback has started and no prompt shows, while unplugging (state 0)
                // dismisses it.
                if (intent.getIntExtra("state", 0) == 1) {
                    if (headsetPrompt == null && bfirstpress == false) {
                        AlertDialog.Builder build = new AlertDialog.Builder(context);
                        build.setTitle(R.string.unplughp_1);
                        headsetPrompt = build.create();
                        headsetPrompt.show();
                    }
                    AutoTests.isHeadsetInserted = true;
                } else if (intent.getIntExtra("state", 0) == 0) {
                    if (headsetPrompt != null) {

                        headsetPrompt.dismiss();
                        headsetPrompt = null;
                    }
                    AutoTests.isHeadsetInserted = false;
                }
            }
        }
    }
}
