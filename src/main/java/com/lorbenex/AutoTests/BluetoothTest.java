/*
 * Checks the Bluetooth radio by switching it on, running discovery, and waiting until a device is
 * found or the scan ends. onKeyDown drives two screens: the first up key enables the adapter or
 * starts discovery. Broadcasts handled by mBroadcastReceiver then set bFinish, bTestFail, iResult
 * and testResult. A further up key completes the test only after one of those outcomes is
 * recorded, and TestCompleted returns testResult with a bundle carrying the class name, step and
 * iResult. A full wake lock is held from onStart to onStop, and onStop turns off an enabled radio.
 */
package com.lorbenex.AutoTests;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BluetoothTest extends Activity {
	IntentFilter filter;
	/**
	 * True while the first screen is shown. The first up press clears it, and onRestart sets it
	 * again for an unfinished test.
	 */
	boolean bActivated = true;	
	/**
	 * Set once a device is found or discovery finishes. It stops onRestart from resetting the
	 * screens and disables the activation timeout check.
	 */
	boolean bFinish = false;
	/**
	 * Set when there is no adapter, activation times out, or discovery lists no device. Like
	 * bFinish, it lets the next up press complete the test.
	 */
	private boolean bTestFail = false;
	private long systemtime = 0;
	/**
	 * Time enable() was called, or 0 when the adapter was already on. The timeout is checked only
	 * when a broadcast arrives, so if no broadcast comes the test never times out.
	 */
	private long activatingtime=0;
	private BluetoothAdapter mBluetoothAdapter = null;
	private TextView activate;
	private TextView DevName;
	private TextView Search;
	private TextView MacAdd;
	/**
	 * Holds the return value of startDiscovery() after STATE_ON, and stops the up key from
	 * starting a second discovery.
	 */
	boolean bScan = false;
	
	private PowerManager.WakeLock mPtWakeLock=null;
	
	/**
	 * Sent as Bt_Test: 1 after a found device or a finished scan that lists a name, otherwise 0.
	 */
	private int iResult=0;
	
	int testResult = 4;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bluetoothtest);

		((LinearLayout) this.findViewById(R.id.layout1))
				.setVisibility(View.VISIBLE);
		((LinearLayout) this.findViewById(R.id.layout2))
				.setVisibility(View.GONE);
		((TextView) this.findViewById(R.id.header)).setText(getResources()
				.getText(R.string.imei).toString() + ":" + Tools.getIMEI(this));

		systemtime = System.currentTimeMillis();
		
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		PowerManager mPower = (PowerManager) this.getApplicationContext().getSystemService(Context.POWER_SERVICE);
		mPtWakeLock = mPower.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");
		if(mPtWakeLock!=null)
		{
			if(!mPtWakeLock.isHeld())
			{
				mPtWakeLock.acquire();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (bActivated) {
				bActivated = false;
				((LinearLayout) this.findViewById(R.id.layout1))
						.setVisibility(View.GONE);
				((LinearLayout) this.findViewById(R.id.layout2))
						.setVisibility(View.VISIBLE);
				activate.setText(getResources().getText(R.string.btactivating).toString());
				
				// getDefaultAdapter() in onResume returns null on hardware without Bluetooth,
				// which fails the test at once.
				if (mBluetoothAdapter == null) {
					
					activate.setText(getResources().getText(R.string.btfailed).toString());
					bTestFail = true;
					testResult = 4;
					((TextView) findViewById(R.id.TestFinished))
							.setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.ContinueTest))
							.setVisibility(View.VISIBLE);
				} else {
					Log.i("BTtest", "BTState = " + mBluetoothAdapter.getState());
					// enable() is asynchronous, so discovery is started later from the STATE_ON
					// broadcast, not here.
					if (!mBluetoothAdapter.isEnabled()) {
						mBluetoothAdapter.enable();
						activatingtime = System.currentTimeMillis();
					}else{
						activate.setText(getResources().getText(R.string.btactivated).toString());
						Search.setVisibility(View.VISIBLE);
						DevName.setVisibility(View.VISIBLE);
						if(!bScan)								
							mBluetoothAdapter.startDiscovery();
					}
						
				}
				
			} else {
				// On the second screen, up completes the test only after a device was found,
				// discovery finished or a failure was shown.
				if (bFinish || bTestFail) {
					// An enabled radio is switched off before the result is returned.
					if (mBluetoothAdapter != null) {
						if (mBluetoothAdapter.isEnabled())
							mBluetoothAdapter.disable();
					}
					TestCompleted(2);
				}
			}
			return true;

		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Down acts only on the first screen. After the debounce it turns the radio off but
			// keeps the activity open.
			if (bActivated) {
				
					if(System.currentTimeMillis()-systemtime < 500){				
						Log.i("onKeyDown", "Debouce!");
						return true;
					}
					
					if (mBluetoothAdapter != null) {
					if (mBluetoothAdapter.isEnabled())
						mBluetoothAdapter.disable();
				}
			}
			return true;
		case KeyEvent.KEYCODE_BACK:
				if (bActivated) 
				{				
					// Inside the 500 ms window after onCreate, Back is not consumed and no result
					// is set.
					if(System.currentTimeMillis()-systemtime < 500){
						Log.i("onKeyDown", "Debouce!");
						return false;
					}
					if (mBluetoothAdapter != null) {
						if(mBluetoothAdapter.isEnabled())	
							mBluetoothAdapter.disable();
					}
					// Back from the first screen ends the test with result code -1 and step 1.
					testResult = -1;
					TestCompleted(1);
				}
				return true;
			
				
			
		}
		return false;
	}

	public void TestCompleted(int testStep) {
		// put the test result into a bundle and pass it back to the caller.
		Intent intent = new Intent();
		Bundle myResultBundle = new Bundle();
		myResultBundle.putString("AutoTestCase", this.getClass().getName());

		myResultBundle.putInt("AutoTestStep", testStep);
		// iResult is sent no matter what testResult is, so Back or an early failure reports 0.
		myResultBundle.putInt("Bt_Test",iResult);
		// here you can add anything you wanna pass to your TestCase and use
		// it in it.
		intent.putExtras(myResultBundle);
		setResult(testResult, intent);
		finish();

	}

	

	@Override
	public void onPause() {
		// Unregistered before super.onPause(), matching the registration in onResume.
		this.unregisterReceiver(mBroadcastReceiver);
		super.onPause();
		
	}

	@Override
	public void onResume() {

		activate = (TextView) this.findViewById(R.id.activate);
		DevName = (TextView) this.findViewById(R.id.APname);	
		Search = (TextView) this.findViewById(R.id.Search);	
		MacAdd = (TextView) this.findViewById(R.id.MacAdd);
		filter = new IntentFilter();
		
		// The adapter is fetched again on each resume before the receiver is registered, because
		// onReceive treats a null adapter as a failure.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
       filter.addAction(BluetoothDevice.ACTION_FOUND);

		this.registerReceiver(mBroadcastReceiver, filter);
		
		
		
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Leaving the foreground turns an enabled radio off even while the test is unfinished.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null)
		{
			if(mBluetoothAdapter.isEnabled())
				mBluetoothAdapter.disable();
		}
		if(mPtWakeLock.isHeld())
		{
			mPtWakeLock.release();
		}
	}

	@Override
	public void onRestart() 
	{
		super.onRestart();
		// An unfinished test starts over from the first screen. Because the layout is inflated
		// again here, the onResume that follows onRestart looks up the views in the new layout.
		if(!bFinish)
		{
			bActivated = true;
			bTestFail = false;
			activatingtime = 0;
			bScan = false;
			setContentView(R.layout.bluetoothtest);
			((LinearLayout) this.findViewById(R.id.layout1)).setVisibility(View.VISIBLE);
			((LinearLayout) this.findViewById(R.id.layout2)).setVisibility(View.GONE);
		}	
	}
	
	
	/******************************BT********************************************/
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

    public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // fail when there is no adapter or activation took longer than three minutes
    if(mBluetoothAdapter == null || (!bFinish && activatingtime!=0 && (System.currentTimeMillis()-activatingtime>180000)))
    {
    	Log.i("BluetoothTest", "mM is mBluetoothAdapter!");
    	((TextView) findViewById(R.id.TestFinished))
		.setText(getResources().getText(R.string.btfailed).toString());
		((TextView) findViewById(R.id.TestFinished))
				.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.ContinueTest)).setVisibility(
		View.VISIBLE);
		// This branch runs for any action, so after a timeout every further broadcast shows the
		// failure again instead of being processed.
		bTestFail = true;
		testResult = 4;
    }else{
    	  // Each found device appends its name on a new line to the device list.
    	  if(action.equals(BluetoothDevice.ACTION_FOUND)){
    		  Log.i("BluetoothTest", "ACTION_FOUND");
    		  bFinish = true;
    		  iResult = 1;
    		  testResult = 3;
    		  BluetoothDevice item = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    		  DevName.setText(DevName.getText().toString() + "\n" + item.getName());
    		  ((TextView) findViewById(R.id.ContinueTest)).setVisibility(View.VISIBLE);
    		  ((TextView) findViewById(R.id.TestFinished))
              .setVisibility(View.VISIBLE);
    	  }else if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)){
    		  // A finished scan counts as a pass unless the name view is still empty, meaning no
    		  // ACTION_FOUND added a name. In that case iResult, bTestFail and testResult are set
    		  // to failure, while bFinish stays true so up can complete.
    		  bFinish = true;
    		  iResult = 1;
    		  testResult = 3;
    		  Search.setText(getResources().getText(R.string.bluetoothdevicesearch).toString());
    		  Log.i("BluetoothTest", "ACTION_DISCOVERY_FINISHED");
    		  if(DevName.getText().toString().isEmpty())
    		  {
    			  iResult = 0;
    			  DevName.setText(getResources().getText(R.string.bluetoothnodevice).toString());
    			  ((TextView) findViewById(R.id.TestFinished))
    		       .setText(getResources().getText(R.string.btfailed).toString());
    		        bTestFail = true;
    		        testResult = 4;    			  
    		  }
    		  ((TextView) findViewById(R.id.TestFinished)).setVisibility(View.VISIBLE);
    		  ((TextView) findViewById(R.id.ContinueTest)).setVisibility(View.VISIBLE);
    	  }else if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)){
    		  Search.setText(getResources().getText(R.string.searchdevice).toString());
    		  Log.i("BluetoothTest", "ACTION_DISCOVERY_STARTED");
    		  // The local MAC address line is shown only when the adapter returns an address.
    		  String localMacAddress = mBluetoothAdapter.getAddress();
    		  if(localMacAddress==null)
    	          MacAdd.setVisibility(View.GONE);
    	      else{
    	          MacAdd.setVisibility(View.VISIBLE);
    	          MacAdd.setText(getResources().getText(R.string.mac).toString() + localMacAddress);
    	          }
    		  
    	  }else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
    		  Log.i("BluetoothTest", "ACTION_STATE_CHANGED");
    		  // The state is read from the adapter, not from the intent extras. STATE_ON starts
    		  // discovery and records in bScan whether it started.
    		  if(mBluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON)
    			  activate.setText(getResources().getText(R.string.btactivating).toString());    		
    		  if(mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON){
    			  activate.setText(getResources().getText(R.string.btactivated).toString());
    		  	  bScan =  mBluetoothAdapter.startDiscovery();
    		  }
    	  }
      }             
}};

}
