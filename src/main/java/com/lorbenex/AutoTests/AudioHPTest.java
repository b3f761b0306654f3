/*
 * Checks headset audio output by looping the lr_ch clip on the music stream while the operator
 * judges it with keys. The first key of any kind sets the music volume. The first up press shows
 * the play layout and starts the loop, and if the shared AutoTests.isHeadsetInserted flag is false
 * it also shows a plug-in prompt held in the static headsetPrompt. BroadcastsHandler, registered
 * only between onResume and onPause, updates that flag and the prompt as the headset is plugged or
 * unplugged. A second up press stops playback and finishes with result 3 if a headset was seen,
 * else 4; back before playback finishes with -1.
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

public class AudioHPTest extends Activity {
    /**
     * beginning is cleared by the first key press and bfirstpress by the first up press, after
     * which the next up press ends the test.
     */
    boolean beginning = true;
    boolean bfirstpress = true;
    boolean bMute = false;
    boolean bFinished = false;
    /**
     * Set when a headset is found at the first up press or is plugged in while the prompt shows;
     * it chooses result 3 over 4.
     */
    boolean isHeadsetPlugging = false;
    /**
     * Static, so one prompt reference is shared by all instances; null means no prompt is showing.
     */
    static AlertDialog headsetPrompt = null;
    MediaPlayer mMediaPlayer = null;
    AudioManager mAudioManager = null;
    TextView Volume = null;
    TextView Command = null;
    long systemtime = 0;
    int volume = 8;
    int maxvol = 0;
    Context mContext = this;
    final boolean headsetNeed = true;
    BroadcastsHandler myReceiver = new BroadcastsHandler();
    /**
     * Result code passed to setResult; it starts at 4 and is set to 3, 4 or -1 before
     * TestCompleted.
     */
    int testResult = 4;
    private PowerManager.WakeLock mPtWakeLock = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audiohptest);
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
        mPtWakeLock = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");
        if (mPtWakeLock != null && !mPtWakeLock.isHeld()) {
            mPtWakeLock.acquire();
        }
    }

    protected void onResume() {
        super.onResume();
        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering also delivers the current plug
        // state right away.
        registerReceiver(myReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    protected void onPause() {
        super.onPause();
        // Pairs with onResume; headset changes made while paused are not seen.
        unregisterReceiver(myReceiver);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Runs on the first key press whatever the key, so mAudioManager exists before the
        // unconditional reads below.
        if (beginning) {
            Log.i("AudioHPTest", ">>>>beginning!");
            ((TextView) findViewById(R.id.SampleRate)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.Resolution)).setVisibility(View.VISIBLE);
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            // Shows the requested index; the next line reads back the index the system actually
            // applied.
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

                    // create returns a prepared player, so start can follow at once; looping keeps
                    // the clip playing until the next up press, back or onStop.
                    mMediaPlayer = MediaPlayer.create(getBaseContext(), R.raw.lr_ch);//设置多媒体文件
                    mMediaPlayer.setLooping(true);
                    mMediaPlayer.start();
                    bfirstpress = false;
                    // Reads the flag kept by BroadcastsHandler; with no headset, the prompt asks
                    // for one and isHeadsetPlugging stays false until one is plugged in.
                    if (!AutoTests.isHeadsetInserted) {
                        Log.e("AudioHPTest", "KEYCODE_DPAD_UP");
                        AlertDialog.Builder build = new AlertDialog.Builder(mContext);
                        build.setTitle(R.string.plughp);
                        headsetPrompt = build.create();
                        headsetPrompt.show();
                    } else {
                        isHeadsetPlugging = true;
                    }
                } else {
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        Log.i("TestQL", "AudioHPTest>>>>onKeyDown()1");

                        mMediaPlayer.stop();
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                    }

                    // Example: there is no headset at the first press, so the prompt shows; the
                    // headset is then plugged in and the receiver sets this true, giving result 3.
                    // If it is never plugged in, the result is 4.
                    if (isHeadsetPlugging) {
                        testResult = 3;

                    } else {
                        testResult = 4;

                    }
                    TestCompleted(2);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Before the first up press the player is normally null; after it, down keys are
                // consumed with no effect.
                if (bfirstpress == true) {
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        Log.i("TestQL", "AudioHPTest>>>>onKeyDown()2");

                        mMediaPlayer.stop();
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                    }
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
                if (bfirstpress == true) {
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        Log.i("TestQL", "AudioHPTest>>>>onKeyDown()3");

                        mMediaPlayer.stop();
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                    }
                    // -1 equals Activity.RESULT_OK; back counts only before playback starts.
                    testResult = -1;
                    TestCompleted(1);
                }
                return true;
        }
        return false;
    }

    /**
     * Sends the class name and TestStep with testResult as the result code, then finishes; 2 comes
     * from the second up press and 1 from back.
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

        if (mPtWakeLock.isHeld()) {
            mPtWakeLock.release();
        }
        Log.i("TestQL", "AudioHPTest>>>>onStop()1");
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            Log.i("TestQL", "AudioHPTest>>>>onStop()2");

            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // Dismisses and clears the static prompt so that a later instance does not find a stale
        // reference.
        if (headsetPrompt != null) {
            headsetPrompt.dismiss();
            headsetPrompt = null;
        }

    }

    /**
     * Returns to the idle layout, so the next key sets the volume again and the next up press
     * restarts playback; testResult keeps its last value.
     */
    public void onRestart() {
        super.onRestart();
        beginning = true;
        bfirstpress = true;
        bMute = false;
        bFinished = false;
        isHeadsetPlugging = false;
        ((LinearLayout) findViewById(R.id.layout1)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.layout2)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.layout3)).setVisibility(View.GONE);
    }

    public class BroadcastsHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG) && intent.hasExtra("state")) {
                // state 0 means unplugged and 1 means plugged; other values are ignored.
                if (intent.getIntExtra("state", 0) == 0) {
                    // A new prompt appears only after playback has started and only if none is
                    // already showing.
                    if (headsetPrompt == null && bfirstpress == false) {
                        AlertDialog.Builder build = new AlertDialog.Builder(context);
                        build.setTitle(R.string.plughp);
                        headsetPrompt = build.create();
                        headsetPrompt.show();
                    }
                    AutoTests.isHeadsetInserted = false;
                } else if (intent.getIntExtra("state", 0) == 1) {
                    // isHeadsetPlugging is set only when a prompt is dismissed here; unplugging
                    // later shows the prompt again but does not clear it.
                    if (headsetPrompt != null) {
                        headsetPrompt.dismiss();
                        headsetPrompt = null;
                        isHeadsetPlugging = true;
                    }
                    AutoTests.isHeadsetInserted = true;
                }
            }
        }
    }
}
