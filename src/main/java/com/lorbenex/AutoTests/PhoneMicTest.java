/*
 * Runs an interactive microphone-to-headset check as an activity driven by the volume-up,
 * headset-hook and back keys, and reports the outcome through setResult before finishing.
 * onKeyDown walks a small state machine kept in the boolean flags and the state1/state2
 * timestamps. Its first volume-up starts EchoTest, whose background thread reads the mic into a
 * ring of buffers and plays them back through AudioDevice until exit_loop is set. A headset-plug
 * receiver, registered only between onResume and onPause, keeps isHeadsetPlugging, the shared
 * AutoTests.isHeadsetInserted flag and a static prompt dialog in step with the jack. A full wake
 * lock is held from onStart to onStop.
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
import android.widget.TextView;
import android.widget.Toast;

public class PhoneMicTest extends Activity { 
	
	/**
	 * Created and released by the echo thread, which nulls it when done; no other shown code
	 * touches it.
	 */
	private AudioRecord /*Audio*/recorder;
	private AudioTrack track;
	AudioManager mAudioManager=null;
	 //耳机对话框
    static AlertDialog headsetPrompt = null;
	
	/**
	 * volume is the value the Volume text shows; maxvol starts at 15 and is replaced by the
	 * device's stream maximum on the first volume-up.
	 */
	int volume=13;
	int maxvol=15;
	boolean bPassed=false;
	boolean bTestFinished=false;
	boolean bTestFinishedMic=false;
	boolean bKeyTest=false;
	boolean isHeadsetPlugging=false;
	/**
	 * Written on the UI thread and polled by the echo thread's inner loop, hence volatile; setting
	 * it true stops the echo.
	 */
	public volatile boolean exit_loop = false;
    /**
     * Time the activity was created; BACK presses within 500 ms of it are ignored as debounce.
     */
    long systemtime=0;
    /**
     * Time the echo started; the pass step needs at least 2000 ms after it.
     */
    long state1=0;
    /**
     * Time the test was marked passed; the final report needs at least 1000 ms after it.
     */
    long state2=0;
    Context mContext = this;
    
    final boolean headsetNeed = true;
    
    BroadcastsHandler myReceiver = new  BroadcastsHandler();
    /**
     * Result code for setResult: -1 after BACK, and 3 or 4 on the final volume-up depending on
     * whether a headset is plugged; it stays 4 otherwise.
     */
    int testResult = 4;
	
	@Override
	public  void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.phonemictest);
		((TextView)findViewById(R.id.AudioOut)).setVisibility(android.view.View.GONE);
		((TextView)findViewById(R.id.TestFinished)).setVisibility(android.view.View.GONE);
		((TextView)findViewById(R.id.bTestFinishedMic)).setVisibility(android.view.View.GONE);
		((TextView)findViewById(R.id.Volume)).setVisibility(android.view.View.GONE);
		((TextView)findViewById(R.id.header)).setText(getResources().getText (R.string.imei)+":"+Tools.getIMEI (this));
		systemtime =System.currentTimeMillis();
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		// Lifts the safe-volume limit so the later setStreamVolume calls to maxvol on STREAM_MUSIC
		// are not held down.
		mAudioManager.disableSafeMediaVolume();
	}
	
	@Override
	public void onStart() {	
		super.onStart();	
		PowerManager pm = (PowerManager) this.getApplicationContext().getSystemService(Context.POWER_SERVICE);
		// Keeps the screen fully on while the test waits for key presses; released in onStop.
		mPtWakeLock = pm.newWakeLock (PowerManager.FULL_WAKE_LOCK, "AutoTests");
		if(mPtWakeLock != null){
			if (!mPtWakeLock.isHeld()){
				mPtWakeLock.acquire();
			}
		}	
	}
	
	@Override
    protected void onResume()
    {
		super.onResume();
        // Pairs with the unregister in onPause; unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two must stay matched.
        this.registerReceiver(myReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
        this.unregisterReceiver(myReceiver); 
    }
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	Log.i("PhoneMicKeyTest", "keyCode:"+keyCode);
        switch(keyCode) { 
    
            // Volume-down is consumed with no effect either way; the timing check only decides
            // whether a debounce message is logged.
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            	if(!bTestFinished&&!bPassed&&(System.currentTimeMillis()-systemtime<500)){
                    Log.i("onKeyDown", "Debouce!");  
            		return true;
            	}
            	return true; 
    
            case KeyEvent.KEYCODE_BACK:
            	// BACK can fail the test only before it has finished or passed; afterwards the key
            	// is swallowed.
            	if(!bTestFinished&&!bPassed){
                    if(System.currentTimeMillis()-systemtime<500){
                        Log.i("onKeyDown", "Debouce!");  
                        return true;
                    }

            		testResult=-1;       
            		// Reports failure with step 1 and closes the screen.
            		TestCompleted (1);
            	}
            	return true;
    
            case KeyEvent.KEYCODE_HEADSETHOOK:
            	// The hook press counts only once the echo has started. It sets bTestFinished,
            	// which unlocks the pass branch of the next volume-up.
            	if(bTestFinishedMic){
            		((TextView)findViewById(R.id.bTestFinishedMic)).setText (getResources().getText (R.string.phonemictestfinishedMicPressed));
            		((TextView)findViewById(R.id.ContinueTest)).setVisibility(android.view.View.VISIBLE);
            		bKeyTest=true;
            		bTestFinished=true; 
            	}
            	return true;
    
            // Volume-up moves through stages in order. With no flags set it starts the echo. With
            // the echo running but no hook press, it shows the hook prompt again. After the hook
            // press, and at least 2 s after the echo began, it stops the echo and marks the test
            // passed. Once passed, and 1 s later, it reports the result. Presses that come too
            // early fall to break and are only consumed.
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_DPAD_UP:
            	 if(bTestFinishedMic){   
    					if(bTestFinished){//finished with mic test 
    						if (System.currentTimeMillis () - state1 < 2000){
    							break;
    						}
    						bTestFinishedMic=false;
    						bTestFinished=false;
    						// Ends the echo thread's inner loop, after which that thread releases
    						// the recorder and the track.
    						exit_loop = true;
    						((TextView)findViewById(R.id.ContinueTest)).setVisibility(android.view.View.VISIBLE);
    						((TextView)findViewById(R.id.bTestFinishedMic)).setVisibility(android.view.View.GONE);
    						((TextView)findViewById(R.id.TestFinished)).setVisibility(android.view.View.VISIBLE);
    						((TextView)findViewById(R.id.AudioOut)).setVisibility(android.view.View.GONE);
    						((TextView)findViewById(R.id.Volume)).setVisibility(android.view.View.GONE);
			                state2 =System.currentTimeMillis();
    						bPassed=true;
    					}else{
    						((TextView)findViewById(R.id.bTestFinishedMic)).setVisibility(android.view.View.VISIBLE);
    						((TextView)findViewById(R.id.ContinueTest)).setVisibility(android.view.View.GONE);
    					}
    		
    				}else if(bPassed ){
    					if (System.currentTimeMillis()- state2 < 1000) {
    						break;
    					}
    					// For example, a headset plugged at this point gives testResult 3 and an
    					// unplugged jack gives 4; both are reported with step 2.
    					if(isHeadsetPlugging){
    			            testResult=3;
    					}else{              
    			            testResult=4;
    					}
    					TestCompleted (2);
    				}else if(!bTestFinished&&!bPassed){
        				/*耳机对话框*/
    					
    					volume=maxvol;
						// volume takes maxvol before maxvol is
						// refreshed, so the first press uses the initial 15 whatever the device
						// maximum is.
						mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volume, 0);
						maxvol=mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
						((TextView)findViewById(R.id.AudioOut)).setVisibility(android.view.View.VISIBLE);
                		((TextView)findViewById(R.id.Volume)).setVisibility(android.view.View.VISIBLE);
                		((TextView)findViewById(R.id.BackTest)).setVisibility(android.view.View.GONE);
                		((TextView)findViewById(R.id.PlugHP)).setVisibility(android.view.View.GONE);
                		((TextView)findViewById(R.id.Volume)).setText (getResources().getText (R.string.OutputVolume).toString()+ volume);
						// Marks the start of the echo for the 2 s wait before the pass step.
						state1 =System.currentTimeMillis();
						bTestFinishedMic=true;
						
                        // start echoing the mic input to the output
                        new EchoTest().echo();

                        // Without a headset, a prompt is shown, and the receiver dismisses it when
                        // the jack reports plugged. With a headset already in, the volume is set
                        // again to the now-refreshed maxvol.
                        if(!AutoTests.isHeadsetInserted){
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle(R.string.plughp);
                            headsetPrompt = builder.create();
                            headsetPrompt.show();
                            
                        }else{
                        	isHeadsetPlugging=true;
                        	 mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,maxvol,0); 
                        }
						}
            	break;
	        default:
	                return false;
        }
        // Cases that break, including early volume-up presses, are reported as handled.
        return true; 
    }
	
	/**
	 * Packs the test's class name and the step that ended it (1 for BACK, 2 for the final report)
	 * into the result intent, then finishes; testResult must already hold the code to return.
	 */
	public void TestCompleted(int step){

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("AutoTestCase",this.getClass().getName());
        bundle.putInt("AutoTestStep",step);
        intent.putExtras(bundle);
        setResult(testResult, intent);
    	finish();
    }
    
    //BroadcastReceiver
    public class BroadcastsHandler extends BroadcastReceiver {

        @Override
        public  void onReceive(Context context, Intent intent) {

            // The headset intent's state extra is 0 for unplugged and 1 for plugged; intents
            // without that extra are ignored.
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)){
                if(intent.hasExtra("state")) {
                    if(intent.getIntExtra("state", 0)==0) {
                        // On unplug, a new prompt is shown only when none is showing and the hook
                        // step is done; the static field keeps a second dialog from stacking.
                        if(headsetPrompt == null){
                        	if(bTestFinished)
                        	{
                        		AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(R.string.plughp);
                                headsetPrompt = builder.create();
                                headsetPrompt.show();
                        	}
                           
                        }
                        AutoTests.isHeadsetInserted = false;
                        isHeadsetPlugging=false;
                        Toast.makeText(mContext, "耳机已拔出", Toast.LENGTH_SHORT).show();
                    }else if(intent.getIntExtra("state", 0)==1) {
                        if(headsetPrompt != null){
                            headsetPrompt.dismiss();
                            headsetPrompt = null;
                            }
                        isHeadsetPlugging=true;
                       
                       // Applies maxvol again, which is the device maximum only after the first
                       // volume-up has refreshed it; before that it is 15.
                       mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,maxvol,0);
                        
                        AutoTests.isHeadsetInserted = true;
                        Toast.makeText(mContext, "耳机已插入", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
    	Log.i("TestQL", "PhoneMicTest>>>>onStop()1");
    	// mPtWakeLock is assigned in onStart, which runs before onStop.
    	if(mPtWakeLock.isHeld())
		{
    		mPtWakeLock.release();
		}
    }
    
    private PowerManager.WakeLock mPtWakeLock = null;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The echo runs on while the screen is only stopped, as onRestart keeps the mic part
        // going; it ends when the screen closes.
        exit_loop = true;
        // headsetPrompt is static and would outlive this activity, so it is dismissed and cleared
        // here.
        if(headsetPrompt != null){
            headsetPrompt.dismiss();
            headsetPrompt = null;
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // bTestFinishedMic is left unchanged, so after a restart the next volume-up goes to the
        // mic-stage branches rather than starting a second echo.
        bPassed=false;
        bTestFinished=false;
        state1=0;
        state2=0;
        ((TextView)findViewById(R.id.AudioOut)).setVisibility(android.view.View.GONE);
		((TextView)findViewById(R.id.TestFinished)).setVisibility(android.view.View.GONE);
		((TextView)findViewById(R.id.Volume)).setVisibility(android.view.View.GONE);
		((TextView)findViewById(R.id.bTestFinishedMic)).setVisibility(android.view.View.GONE);
      }
    
    /**
     * Plays 16-bit mono PCM at 8000 Hz on STREAM_MUSIC through the outer track field, so the echo
     * thread can release it later.
     */
    public class AudioDevice {
		short[] buffer;
        public AudioDevice() { 
    			Log.i("TestQL", "PhoneMicTest>>>>AudioDevice()");
    		    int minSize =AudioTrack.getMinBufferSize( 8000,
    		    AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT ); 
   			// Stream mode with the minimum buffer plays data as it is written; play() is called
   			// before any write, so output starts as soon as samples are queued.
   			track = new AudioTrack( AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
			track.play();
			buffer = new short[1024];	
		}
        
		 /**
		  * Always writes exactly 512 samples, 64 ms at 8000 Hz, so slice must hold at least 512;
		  * the echo's buffers are exactly that size.
		  */
		 public void writeRecord(short[] slice) {
			 int frameSamples=512 ; 
             track.write( slice, 0, frameSamples);
         }
       
    	
    }
    
    /**
     * Used only through new EchoTest().echo() in onKeyDown; each call starts its own recording
     * thread.
     */
    public class EchoTest extends Activity {

    	public boolean recording;
    	public void  echo() {
			//录音线程
		     new Thread(new Runnable() {
				public void run()
				{
					Log.i("TestQL", "PhoneMicTest>>>>echo()--Thread");
		            short[][] buffers = new short[32][512]; // 录音片断数组
				    int minSize =AudioRecord.getMinBufferSize( 8000, // 录音频率及采样频率
		            AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT );
				    // Three times the minimum gives the recorder's internal buffer room beyond the
				    // smallest allowed size.
				    minSize = minSize*3;

				    recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT , minSize);
			        recording = true;
			        // Cleared here so an exit_loop left true by an earlier stop does not end this
			        // echo at once.
			        exit_loop =false;//循环条件
			        int   echoed=0; // 循环计数器
				   //音频输出
				    AudioDevice device = new AudioDevice();
				    while(recording)
		            {
		            	Log.i("TestQL", "PhoneMicTest>>>>echo()--Thread0");
		            	// Starts the recorder once; a recorder that is not initialized or does not
		            	// start ends the loop. The echo itself runs in the else branch.
		            	if(recorder.getState() ==   AudioRecord.STATE_INITIALIZED)
		            	{
		            		if(recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {  
		            			recorder.startRecording();
		            			// For example, if startRecording succeeds, recording stays true,
		            			// so the next pass of the outer loop sees RECORDSTATE_RECORDING
		            			// and runs the inner echo loop.
		            			recording = recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
		            		}else{
		            			while(!exit_loop)//回调停止声音输出
				            	{
				            		// Each slot is played before it is refilled, so a slice read
				            		// in one pass is heard 32 passes later. That is 32 x 512 =
				            		// 16384 samples, about 2 s of delay at 8000 Hz. The first 32
				            		// writes play the arrays' initial zeros as silence.
				            		device.writeRecord(buffers[echoed]);
					            	recorder.read(buffers[echoed++], 0, 512);
					            	if (echoed >= buffers.length) echoed = 0;
			            		}
		            			recording = false;
		            		}
		            	}else{
		            		recording = false;
		            	}
		            }
				    // Stops only a recorder that is actually recording, then releases both
				    // recorder and track and nulls the outer fields; this runs on the worker
				    // thread after the loop ends.
				    if(recorder.getRecordingState() ==AudioRecord.RECORDSTATE_RECORDING) {
				    	Log.i("TestQL", "PhoneMicTest>>>>recorder.stop()");
		                recorder.stop();
				    }
		            Log.i("TestQL", "PhoneMicTest>>>>recorder.release()");
		            recorder.release();
			        recorder = null;
			        track.release();
			        track = null;
				}
			}).start();
    		
    	}
    }
    
}
