/*
 * Runs an interactive Wi-Fi test step in which the operator drives progress with the volume and
 * back keys while a broadcast receiver follows the radio. The first volume-up press switches
 * layouts and either enables Wi-Fi or, if it is already on, starts a scan. The receiver starts a
 * scan once the state reaches enabled, then judges the scan results: any access point found sets a
 * pass, and an empty list, a driver timeout or a minute without success sets a failure. A later
 * volume-up press hands the outcome back through setResult and closes. The key handler and the
 * receiver share the flags bActivated, bFinish, bTestFail and iResult, and the receiver is
 * registered only between onResume and onPause.
 */
package com.lorbenex.AutoTests;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

public class WifiTest extends Activity {

	private TextView APname;
	private TextView Search;
	private TextView activate;
	private TextView MacAdd;

	/**
	 * True while the first screen is shown; the first volume-up press clears it, and onRestart
	 * sets it back if the test has not finished.
	 */
	private boolean bActivated = true;
	private boolean bFinish = false;
	private boolean bScan = false;
	private boolean bTestFail = false;

	/**
	 * Set in onCreate and used as the start of a one-second window in which volume-down and back
	 * presses are ignored.
	 */
	private long systemtime = 0;
	/**
	 * Set when Wi-Fi enabling is requested. The value zero switches off the one-minute timeout
	 * check in the receiver.
	 */
	private long activatingtime = 0;
	
	private PowerManager.WakeLock mPtWakeLock = null;
	
	private int iResult = 0; // 1 = PASS; 0 = NG
	
	private WifiManager wifim = null;
	IntentFilter intentFilter;
	
	/**
	 * Result code passed to setResult: 3 for pass, 4 for fail, -1 when the operator leaves with
	 * back. It stays 4 if no other value is set.
	 */
	int testResult = 4;

	@Override
	public void onStart(){
		super.onStart();
		PowerManager pm = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
		mPtWakeLock =
			pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AutoTests");

			// Only acquire the wakelock if it hasn't been acquired already.
		if (mPtWakeLock != null && !mPtWakeLock.isHeld()) {
			mPtWakeLock.acquire();
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifitest);

		((LinearLayout) findViewById(R.id.layout1)).setVisibility(View.VISIBLE);
		((LinearLayout) findViewById(R.id.layout2)).setVisibility(View.GONE);

		((TextView) findViewById(R.id.header))
				.setText(getResources().getText(R.string.imei).toString()
						+ ":" + Tools.getIMEI(this));

		systemtime = System.currentTimeMillis();

		wifim = (WifiManager) getSystemService(WIFI_SERVICE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// The first press shows layout2 and enables Wi-Fi or starts a scan. A later press completes
		// the test as step 2 once the scan has finished, with result code 3 if it found an access
		// point and 4 if it failed.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (bActivated) {
				bActivated = false;
				((LinearLayout) findViewById(R.id.layout1))
						.setVisibility(View.GONE);
				((LinearLayout) findViewById(R.id.layout2))
						.setVisibility(View.VISIBLE);
				
				String ready = SystemProperties.get("wlan.driver.status", "");
				Log.i("WifiTest", "wlan.driver.status: " + ready);
				
				
				if(wifim == null){
					((TextView) findViewById(R.id.TestFinished))
					.setText(getResources().getText(R.string.wififailed).toString());
					((TextView) findViewById(R.id.TestFinished))
					.setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.ContinueTest))
					.setVisibility(View.VISIBLE);
					bFinish = true;
					bTestFail = true;
				}else{					
					if (ready.equals(null)) {
						wifim.setWifiEnabled(true);
						Log.i("INFO", "WifiState = " + wifim.getWifiState());
						activatingtime = System.currentTimeMillis();
						wifim.getWifiState();
					}else if(wifim.isWifiEnabled() != true ){
						Log.d("activate", "WifiState = " + wifim.getWifiState());
						wifim.setWifiEnabled(true);
						activatingtime = System.currentTimeMillis();
						wifim.getWifiState();
					}else if(bScan == false){
							wifim.startScan();
							activate.setText(getResources().getText(R.string.activated).toString());
							APname.setText("");
							Search.setText(getResources().getText(R.string.accesspoint).toString() + 
							getResources().getText(R.string.searchdevice).toString()); 
						Log.i("WifiTest","WiFi already Enabled");
						
					}
				}

			} else if (bFinish && (iResult == 1 || bTestFail == true)) {
				if(wifim != null)
					if(wifim.isWifiEnabled() == true)
						wifim.setWifiEnabled(false);
				// For example, after a scan that found an access point, iResult is 1 and the code
				// is 3. After a failure, iResult stays 0 and the code is 4.
				testResult = iResult == 1 ? 3 : 4;
				TestCompleted(2);
			}
			
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (bActivated) {
				// For example, a press 600 ms after onCreate is ignored, while a press at 1200 ms
				// goes through. Volume-down only switches Wi-Fi off and does not end the test.
				if (System.currentTimeMillis() - systemtime < 1000) {
					Log.i("onKeyDown", "Debouce!");
					return true;
				}

				if(wifim != null)
					if(wifim.isWifiEnabled() == true)
						wifim.setWifiEnabled(false);
					
			}
			return true;
		} else if (android.view.KeyEvent.KEYCODE_BACK == keyCode) {
			if (bActivated) {
				if (System.currentTimeMillis() - systemtime < 1000) {
					Log.i("onKeyDown", "Debouce!");
					return false;
				}
				
				WifiManager mWManager = (WifiManager) getSystemService(WIFI_SERVICE);
				if( mWManager != null && mWManager.isWifiEnabled() == true)
					mWManager.setWifiEnabled(false);
				
				// Back ends the test only while the first screen is shown. It reports step 1 with
				// result -1.
				testResult = -1;
				TestCompleted(1);
			}
			return true;
		}
		return false;
	}

	/**
	 * Packs the class name, the step and the raw iResult (1 for pass, 0 otherwise) into the
	 * extras. The result code comes from testResult, which the caller sets before calling.
	 */
	public void TestCompleted(int step) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("AutoTestCase", this.getClass().getName());
		bundle.putInt("AutoTestStep", step);
		bundle.putInt("Wifi_Test", iResult);
		intent.putExtras(bundle);
		setResult(testResult, intent);
		finish();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registerReceiver call in onResume, so broadcasts are handled only while
		// the activity is in the foreground.
		unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	public void onResume() {
		// The view fields are looked up here rather than in onCreate. Both the key handler and the
		// receiver rely on onResume having run before they use them.
		APname = (TextView) findViewById(R.id.APname);
		Search = (TextView) findViewById(R.id.Search);
		activate = (TextView) findViewById(R.id.activate);
		MacAdd = (TextView) findViewById(R.id.MacAdd);

		intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// The filter also lists the custom action "wifi_state". The receiver has no branch of its
		// own for it, so that action reaches only the failure and timeout checks.
		intentFilter.addAction("wifi_state");
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);		
		registerReceiver(mBroadcastReceiver, intentFilter);

		super.onResume();
	}

	@Override
	public void onStop(){
		super.onStop();
		if(wifim != null)
			if(wifim.isWifiEnabled() == true)
				wifim.setWifiEnabled(false);
		
		// Releases the wake lock taken in onStart after Wi-Fi has been switched off.
		if (mPtWakeLock.isHeld()) {
			mPtWakeLock.release();
		}
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		// An unfinished test goes back to the first screen, so the next volume-up press starts
		// over. Resetting activatingtime keeps the old start time from causing a timeout.
		if (!bFinish) {
			bActivated = true;
			bScan = false;
			activatingtime = 0;

			((LinearLayout) findViewById(R.id.layout1))
					.setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.layout2))
					.setVisibility(View.GONE);
		}
	}

	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if(wifim == null) {
				((TextView) findViewById(R.id.TestFinished))
				.setText(getResources().getText(R.string.wififailed).toString());
				((TextView) findViewById(R.id.TestFinished))
				.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.ContinueTest))
				.setVisibility(View.VISIBLE);
				
				bFinish = true;
				bTestFail = true;
				
				return;
			}
			
			String action = intent.getAction();
			String ready = SystemProperties.get("wlan.driver.status", "");
			Log.i("WifiTest", "wlan.driver.status: " + ready);
			
			// Driver reported a timeout, or activation has taken longer than a minute, before a scan passed
			if(iResult != 1 && (ready.equals("timeout") || (activatingtime != 0 && (System.currentTimeMillis() - activatingtime) > 60 * 1000))){
				((TextView) findViewById(R.id.TestFinished))
				.setText(getResources().getText(R.string.overtime).toString() + "\n" + getResources().getText(R.string.wififailed).toString());
				((TextView) findViewById(R.id.TestFinished))
				.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.ContinueTest))
				.setVisibility(View.VISIBLE);
				bFinish = true;
				bTestFail = true;
			
				Log.i("WifiTest", "WiFi Driver Timeout!");
				Log.i("INFO", "WifiState = " + wifim.getWifiState());
				return;
			}
			
			if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				Log.i("WifiTest", "WifiManager.SCAN_RESULTS_AVAILABLE_ACTION");
				List<ScanResult> wifiScanResults = wifim.getScanResults();
				WifiInfo info = wifim.getConnectionInfo();
				String mac = info.getMacAddress();
				Log.d("WifiTest", "Jordan: mac addr" + mac);
				if(mac != null) {
					save_wifi_mac(mac);
				}
				// A null list only shows a message, and bFinish stays unchanged, so volume-up
				// cannot complete the test yet.
				if (wifiScanResults == null){
					APname.setText(getResources().getText(R.string.wififailed).toString());
					Log.i("WifiTest", "wifiScanResults is NULL");
					return;
				}
				// Any non-null result list ends the search, so the next volume-up press completes
				// the test with either a pass or a failure.
				bFinish = true;
				
				if(bFinish){
					((TextView) findViewById(R.id.TestFinished))
					.setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.ContinueTest))
					.setVisibility(View.VISIBLE);
				}
				
				if (wifiScanResults.size() == 0) {
					APname.setText(getResources().getText(R.string.noaccess).toString());
					((TextView) findViewById(R.id.TestFinished))
					.setText(getResources().getText(R.string.wififailed).toString());
					
					Log.i("WifiTest", "wifiScanResults is 0");
					
					bTestFail = true;
					
					return;
				}
				
				// At least one access point was found, so the test passes.
				iResult = 1;
				String s = "";
				// Shows at most the first three SSIDs. With three or more results, "..." is
				// appended; with two, only the two names are shown.
				for (int i = 0; i < wifiScanResults.size() && i < 3; i++) {
					s += wifiScanResults.get(i).SSID + '\n';
					Log.i("WifiTest",
							"AP=" + wifiScanResults.get(i).SSID);
				}
				if( wifiScanResults.size() >= 3 )
					s += "...";
				APname.setText(s);
				Search.setText(getResources().getText(R.string.accesspoint).toString());
			}else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				Log.i("WifiTest","WifiManager.WIFI_STATE_CHANGED_ACTION");
				WifiInfo info = wifim.getConnectionInfo();
				Log.i("INFO", "WifiState = " + wifim.getWifiState());
				// Reaching WIFI_STATE_ENABLED starts the scan automatically.
				if (WifiManager.WIFI_STATE_ENABLING == wifim.getWifiState()) {
					Search.setText(" ");
					activate.setText(getResources().getText(R.string.activating).toString());
				}
				if (WifiManager.WIFI_STATE_ENABLED == wifim.getWifiState()) {
					activate.setText(getResources().getText(R.string.activated).toString());
					// Stores whether startScan accepted the request; the key handler checks this
					// flag before it starts a scan of its own.
					bScan = wifim.startScan();
					APname.setText("");
					Search.setText(getResources().getText(R.string.accesspoint).toString() + 
						getResources().getText(R.string.searchdevice).toString()); 
				}
					
				MacAdd.setText("");
				// The MAC text is shown only when the connection info reports an address.
				String mac = info.getMacAddress();
			
				if (mac == null) {
					MacAdd.setVisibility(View.GONE);
				} else {
					MacAdd.setVisibility(View.VISIBLE);
					MacAdd.setText(getResources().getText(R.string.mac)
							.toString()
							+ mac);
				}
				
				wifim.getScanResults();
				
			}

		}
	};
	/**
	 * Launches the external command "flash_wifi" with the MAC address as its argument and does not
	 * wait for it to finish. An IOException is printed, and the method returns false in every
	 * case.
	 */
	public synchronized boolean save_wifi_mac(String mac)
	{
		Log.d("WifiTest", "Jordan: wifi mac address is"+ mac);
		try{
			String[] cmd ={
				"flash_wifi",
				mac
			};
			Runtime.getRuntime().exec(cmd);
		}catch (IOException e){
			e.printStackTrace();
		}
		Log.d("WifiTest", "wifi mac saving: -1 ");
		return false;

	}
}
