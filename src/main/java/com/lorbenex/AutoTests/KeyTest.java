/*
 * Walks the user through a hardware key check on two pages: layout1 explains the test, and the
 * first up key switches to layout2, which lists the keys to press. On that page each key-down
 * tints the key's label blue, and each key-up recolours the label and sets the matching flag. Once
 * every required flag is true, the check is marked complete with code 3, and a further up press
 * leaves with step 2. firstPressDown, firstPressUp and the shared timestamp systemtime keep these
 * phases in order and drop presses that come within 500 ms of the last phase change. A full wake
 * lock is held while the activity is started.
 */
package com.lorbenex.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class KeyTest extends Activity {
	private final String TAG = "KeyTest";
	private final boolean DEBUG = false;
	/**
	 * True while layout1 is shown; onKeyDown clears it when an up key opens the key list.
	 */
	boolean firstPressDown = true;
	/**
	 * True until the up key that opened the key list is released; onKeyUp counts keys only after
	 * that.
	 */
	boolean firstPressUp = true;
	boolean bVol_Up = false;
	/**
	 * bEnter, bSearch and bMenu start true and nothing in this class sets them false, so with
	 * these values only the Volume Up, Volume Down and Back releases remain for completion.
	 */
	boolean bEnter = true;
	boolean bVol_Down = false;
	boolean bSearch = true;
	boolean bMenu = true;
	boolean bBack = false;
	boolean bTrack_Ball_Left = false;
	boolean bTrack_Ball_Centre = false;
	boolean bTrack_Ball_Right = false;
	boolean bTrack_Ball_Down = false;
	boolean bPower = false;
	boolean bTestComplete = false;
	/**
	 * Time of the last phase change, used by the 500 ms debounce checks in both key handlers.
	 */
	private long systemtime = 0;
	private WakeLock mPtWakeLock = null;
	boolean bNoTrackball = true;	//true when there is no such key
	boolean bNoSearchKey = true;
	boolean bNoMenuKey = true;
	/**
	 * Result code for setResult: it starts at 4, becomes 3 when every required flag is set, and
	 * becomes -1 when Back leaves from the first page.
	 */
	int testResult = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.keytest);
		((LinearLayout)findViewById(R.id.layout1)).setVisibility( View.VISIBLE );
		((LinearLayout)findViewById(R.id.layout2)).setVisibility( View.GONE );       
		((TextView)findViewById(R.id.header)).setText(getResources().getText(R.string.imei).toString()+":"+Tools.getIMEI(this));
		// Starting the timer here makes the first-page Back check ignore a press during the first
		// 500 ms after the screen opens.
		systemtime = System.currentTimeMillis();
	}

	@Override
	public void onStart() {
		super.onStart();

		// A new full wake lock is made on each start and released on stop, which keeps the screen
		// on while keys are tested.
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
		Log.e(TAG,"keyCode:"+keyCode);
		// First page: up opens the key list, down is swallowed either way, and Back leaves with
		// step 1 unless it comes too soon.
		if(firstPressDown){
			if( keyCode == KeyEvent.KEYCODE_DPAD_UP ||
					keyCode == KeyEvent.KEYCODE_VOLUME_UP ){
				Log.i("firstPressDown","Back");
				((LinearLayout)findViewById(R.id.layout1)).setVisibility( View.GONE );//for OK or NG page
				((LinearLayout)findViewById(R.id.layout2)).setVisibility( View.VISIBLE ); 
				((TextView)findViewById(R.id.keytestfinished)).setVisibility(View.GONE);
				((TextView)findViewById(R.id.ContinueTest)).setVisibility(View.GONE);

				((TextView)findViewById(R.id.VolUp)).setText("<< Volume Up >>");
				((TextView)findViewById(R.id.Enter)).setText("<< Enter >>");
				((TextView)findViewById(R.id.VolDown)).setText("<< Volume Down >>");
				// With the starting values, bNoMenuKey and bNoSearchKey are true, so Menu is
				// removed from the layout with GONE, while Search keeps its space as INVISIBLE and
				// its flag stays true.
				if(bNoMenuKey) {
					((TextView)findViewById(R.id.Menu)).setVisibility(  View.GONE );
					bNoMenuKey = true;
				}
				else ((TextView)findViewById(R.id.Menu)).setText("<< Menu >>");
				((TextView)findViewById(R.id.Back)).setText("<< Back >>");
				if(bNoSearchKey) {
					((TextView)findViewById(R.id.Search)).setVisibility( View.INVISIBLE );
					bSearch = true;
				}
				else ((TextView)findViewById(R.id.Search)).setText("--Search--");
				firstPressDown = false;

				// Restarting the timer here makes the key list ignore up presses for the next 500
				// ms, so auto-repeats of the key that opened the page are not taken as presses.
				systemtime = System.currentTimeMillis();
			}else if((keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
						keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)){
					//0.5s debounce
					if(System.currentTimeMillis() - systemtime<500)
					{  
						Log.i(TAG,"Debouce!");
						return true;  
					}
					return true;
			}else if( keyCode == KeyEvent.KEYCODE_BACK ){
				// Within 500 ms of opening, Back returns false, which leaves the key unconsumed
				// here instead of ending the test.
				if(System.currentTimeMillis() - systemtime<500){  
					Log.i(TAG,"Debouce!");
					return false;
					}
				testResult = -1;
				TestCompleted(1);
				return true;
				}
		}
		else{
			// Second page: key-downs only tint labels blue, and the flags are set in onKeyUp.
			if( !firstPressDown ){
				 if( keyCode == KeyEvent.KEYCODE_ENTER )
				 {
					 Log.v("mmi_jjc",  "begin set back color 2-2 keyCode == KeyEvent.KEYCODE_ENTER");
					 findViewById(R.id.Enter).setBackgroundResource( R.color.backgroundblue);
					 Log.i("not_first_touchDown","enter");
				 }
				 else if( keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
						 keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				 {
					 findViewById(R.id.VolDown).setBackgroundResource( R.color.backgroundblue);
					 Log.i("not_first_touchDown","VolDown");
				 }
				 else if( keyCode == KeyEvent.KEYCODE_BACK )
				 {
					 Log.v("mmi_jjc",  "begin set back color 2-2 keyCode == KeyEvent.KEYCODE_BACK");
					 findViewById(R.id.Back).setBackgroundResource( R.color.backgroundblue);
					 Log.i("not_first_touchDown","back");
				 }
				 else if(	keyCode == KeyEvent.KEYCODE_MENU )
				 {
					 Log.v("mmi_jjc",  "begin set Menu color 2-2 keyCode == KeyEvent.KEYCODE_MENU");
					 findViewById(R.id.Menu).setBackgroundResource( R.color.backgroundblue);
					 Log.i("not_first_touchDown","Menu");
				 }
				 else if( keyCode == KeyEvent.KEYCODE_DPAD_UP ||
					 keyCode == KeyEvent.KEYCODE_VOLUME_UP )
				 {
					 // Once all flags are set, the next up press leaves with step 2, using the
					 // code 3 already stored.
					 if(bTestComplete)
					 {
						TestCompleted(2);
					 }
					 else
					 {
						 if(System.currentTimeMillis() - systemtime<500){  
							Log.i(TAG,"Debouce!");
							return true;  
						 }
						 // Until the opening key has been released, up presses are not tinted, so
						 // auto-repeats of that key leave the label untouched.
						 if(!firstPressUp)
						 {
							 findViewById(R.id.VolUp).setBackgroundResource( R.color.backgroundblue);
							 Log.i("not_first_touchDown","VolUp");
						 }
					 }
				 }
			}
		}
		return true;
	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// The first release after the page switch belongs to the up key that opened the page: it
		// is swallowed, ends this phase and restarts the timer, so Volume Up has to be pressed
		// again to count.
		if(!firstPressDown && firstPressUp)
		{
			if( keyCode == KeyEvent.KEYCODE_DPAD_UP ||
					keyCode == KeyEvent.KEYCODE_VOLUME_UP ){
				Log.i("first_touchUp","bBack");
				firstPressUp = false;
				systemtime = System.currentTimeMillis();
				return true;
			}
			else if((keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
					 keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))
			{
				return true;
			}
		}
		else if(!firstPressUp)
		{
			if( keyCode == KeyEvent.KEYCODE_DPAD_UP ||
					keyCode == KeyEvent.KEYCODE_VOLUME_UP )
			{
				// Example: if the opening key is released at 1000 ms, an up release at 1300 ms is
				// ignored and one at 1600 ms sets bVol_Up.
				if(System.currentTimeMillis() - systemtime<500)
				{  
					Log.i("onKeyDown","Debouce!");
					return true;  
				}
				// Key-up repaints the label with a fixed ARGB colour over the blue set on
				// key-down, which marks the key as done.
				findViewById(R.id.VolUp).setBackgroundColor( 0x66cc0000);
				bVol_Up = true;
				Log.i("not_first_touchUp","bVol_Up"+bVol_Up);
			}
			else if( keyCode == KeyEvent.KEYCODE_DPAD_CENTER )
			{
				// Centre leaves early only when every flag is set; by then the check below has
				// already stored code 3.
				if(	bVol_Up   && bVol_Down &&  bMenu && bSearch
					&& bBack&&  bEnter )
				{
					TestCompleted(2);
				}
			}
			else if( keyCode == KeyEvent.KEYCODE_ENTER )
			{
				findViewById(R.id.Enter).setBackgroundColor( 0x66cc0000);
				bEnter = true;
				Log.i("not_first_touchUp","bEnter_"+bBack);
			}
			else if( keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
					keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			{
				findViewById(R.id.VolDown).setBackgroundColor( 0x66cc0000);
				bVol_Down = true;
				Log.i("not_first_touchUp","bVol_Down"+bVol_Down);
			}
			else if(	keyCode == KeyEvent.KEYCODE_SEARCH )
			{
				findViewById(R.id.Search).setBackgroundColor( 0x66cc0000);
				bSearch = true;
			}
			else if( keyCode == KeyEvent.KEYCODE_BACK )
			{
				findViewById(R.id.Back).setBackgroundColor( 0x66cc0000);
				bBack = true;
				Log.i("not_first_touchUp","bBack_"+bBack);
			}
			else if(	keyCode == KeyEvent.KEYCODE_MENU )
			{
				findViewById(R.id.Menu).setBackgroundColor( 0x66cc0000);
				bMenu = true;
				Log.i("not_first_touchUp","Menu");
			}
			// This runs after every counted release, so whichever required key comes last
			// completes the test; repeated presses keep the flags true and only repeat this block.
			if(bVol_Up && 
				bVol_Down &&
				bMenu && 
				bSearch &&
				bBack && 
				bEnter )
			{
				bTestComplete = true;
				testResult = 3;
				((TextView)findViewById(R.id.keytestfinished)).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.ContinueTest)).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.keypress)).setVisibility(View.GONE);
				((TextView)findViewById(R.id.keynotpress)).setVisibility(View.GONE);
			}
		}
		return true;
	}
	/**
	 * The step is 2 for up and centre exits and 1 for Back; setResult carries testResult, and the
	 * intent names this class.
	 */
	public void TestCompleted(int step)
	{
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("AutoTestCase", KeyTest.this.getClass().getName());
		bundle.putInt("AutoTestStep", step);
		intent.putExtras(bundle);
		Log.d(TAG,"------testResult = " + testResult);
		setResult(testResult, intent);
		this.finish();
	}
}
