/*
 * Runs an interactive battery and charger check. The sticky battery broadcast fills in the status,
 * health, voltage and temperature lines, while volume or D-pad keys step from an intro screen to a
 * result screen and then finish the activity. The receiver is registered only between onResume and
 * onPause. It writes the shared flags plugged and batteryfailed and the testResult value, which
 * onKeyDown reads later. A full wake lock is held from onStart to onStop. TestCompleted returns
 * testResult as the result code, with a bundle naming this class and the step reached.
 */
package com.lorbenex.AutoTests;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BatteryTest extends Activity {
	private TextView mStatus;
	private TextView mHealth;
	private TextView mVoltage;
	private TextView mTemperature;
	private IntentFilter mIntentFilter;
	long startTime;
	/**
	 * True while the intro layout is shown. The first up key clears it, and Back finishes the test
	 * only while it is still true.
	 */
	boolean firstPress = true;
	/**
	 * Nothing in this class clears secondPress, so every up press after the first runs the
	 * completion check again.
	 */
	boolean secondPress = true;
	/**
	 * Creation time in milliseconds. The 500 ms key debounce is measured from this moment, not
	 * from the previous key press.
	 */
	private long systemtime = 0;
	
	/* whether battery and charger works fine */
	boolean plugged = false;
	/**
	 * Set when a broadcast reports 38.0 °C or more. Nothing in this class clears it, so from then
	 * on the health line stays blank and completion uses result 4.
	 */
	boolean batteryfailed = false;
	
	private PowerManager.WakeLock mPtWakeLock=null;
	
	/**
	 * Result code handed to setResult: 4 is the starting value and is set again when an overheated
	 * battery is confirmed, 3 is set when health reports GOOD, and -1 when the test is left with Back.
	 */
	int testResult = 4;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.batterytest);
		((LinearLayout) this.findViewById(R.id.layout1))
				.setVisibility(View.VISIBLE);
		((LinearLayout) this.findViewById(R.id.layout2))
				.setVisibility(View.GONE);

		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

		systemtime = System.currentTimeMillis();
		
		((TextView) this.findViewById(R.id.header)).setText(getResources()
				.getText(R.string.imei).toString() + ":" + Tools.getIMEI(this));

	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		PowerManager mPower = (PowerManager) this.getApplicationContext().getSystemService(Context.POWER_SERVICE);
		// A new lock object is created on every onStart and replaces the field. FULL_WAKE_LOCK
		// keeps the screen on at full brightness while the lock is held.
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
	public void onStop() {
		super.onStop();
		
		// Releases only when held, because release() on a reference-counted lock that is not held
		// throws.
		if(mPtWakeLock.isHeld())
		{
			mPtWakeLock.release();
		}
	}

	public void onResume() {
		super.onResume();

		// The views must be assigned before registerReceiver below, because the battery broadcast
		// is sticky and reaches onReceive right after registration.
		mStatus = (TextView) findViewById(R.id.status);
		mHealth = (TextView) findViewById(R.id.health);
		mVoltage = (TextView) findViewById(R.id.voltage);
		mTemperature = (TextView) findViewById(R.id.temperature);

		registerReceiver(mIntentReceiver, mIntentFilter);
	}

	public void onPause() {
		super.onPause();

		// Paired with the registration in onResume, so no battery updates reach the views while
		// the activity is paused.
		unregisterReceiver(mIntentReceiver);
	}

	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				int status = intent.getIntExtra("status",
						BatteryManager.BATTERY_STATUS_UNKNOWN);
				int health = intent.getIntExtra("health",
						BatteryManager.BATTERY_HEALTH_UNKNOWN);
				// This local plugged shadows the boolean field of the same name, so the field is
				// written through BatteryTest.this below. A value of 0 means no power source.
				int plugged = intent.getIntExtra("plugged", 0);
				int voltage = intent.getIntExtra("voltage", 0);
				int temperature = intent.getIntExtra("temperature", 0);
				String statusString = "";

				// The voltage extra is in millivolts, so 4200 is shown as 4.2.
				mVoltage.setText(getResources().getText(R.string.batteryvoltage)
						.toString() + " "  + voltage / 1000f + " " +
						getResources().getText(R.string.volt).toString() );
				Log.i("vol", action);

				Log.d("lna batteryTest", " temperature =" + temperature);
				// The temperature extra is in tenths of a degree Celsius, so 380 means 38.0 °C.
				// The integer division below shows 385 as 38.
				if (temperature >= 380) {
					mTemperature.setText(getResources().getText(R.string.batterytemp).toString() + 
					getResources().getText(R.string.batt_overheat).toString() +
					" " + temperature / 10 + " " +
							getResources().getText(R.string.temperature).toString());
					mHealth.setText("");
					batteryfailed = true;
				} else {
					mTemperature.setText(getResources().getText(R.string.batterytemp).toString() +
							" " + temperature / 10 + " " + getResources().getText(R.string.temperature).toString());
				}

				switch (status) {
				case BatteryManager.BATTERY_STATUS_UNKNOWN:
					statusString = getResources()
							.getText(R.string.batterystatus_unknown).toString();
					break;
				case BatteryManager.BATTERY_STATUS_CHARGING:

					statusString = getResources()
							.getText(R.string.batterystatus_charging).toString();
					
					startTime = System.currentTimeMillis();

					if (plugged > 0) {
						BatteryTest.this.plugged = true;
						// Any source other than USB gets the AC text, for example plugged == 1 for
						// AC or the wireless value.
						String statusString2 = (plugged == BatteryManager.BATTERY_PLUGGED_USB) ? BatteryTest.this
								.getString(R.string.battery_info_status_charging_usb)
								: BatteryTest.this
										.getString(R.string.battery_info_status_charging_ac);
						statusString += "--" + statusString2;
						((TextView) findViewById(R.id.notcharging)).setText(getResources()
							.getText(R.string.charger_detected).toString() + "\n" + getResources()
							.getText(R.string.keepcharging).toString());
						
						((TextView) findViewById(R.id.batterytestfinished))
						.setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.ContinueTest)).setVisibility(View.VISIBLE);
					}
					break;
					
				// Discharging hides the finish prompts but, unlike NOT_CHARGING, leaves the
				// plugged field as it was.
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
					statusString = getResources()
							.getText(R.string.batterystatus_discharging).toString();
					((TextView) findViewById(R.id.notcharging)).setText(getResources()
							.getText(R.string.plugcharger).toString());
					((TextView) findViewById(R.id.ContinueTest)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.batterytestfinished))
					.setVisibility(View.GONE);
					break;
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					statusString = getResources()
							.getText(R.string.batterystatus_notcharging).toString();
					((TextView) findViewById(R.id.notcharging)).setText(getResources()
							.getText(R.string.plugcharger).toString());
					((TextView) findViewById(R.id.ContinueTest)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.batterytestfinished))
					.setVisibility(View.GONE);
					BatteryTest.this.plugged = false;
					break;
				case BatteryManager.BATTERY_STATUS_FULL:
					statusString = getResources()
							.getText(R.string.batterystatus_full).toString();
					// A full battery on a charger also counts as plugged, so the test can finish
					// without a charging state ever being seen.
					if (plugged > 0) 
					{
						BatteryTest.this.plugged = true;
						((TextView) findViewById(R.id.batterytestfinished))
						.setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.ContinueTest)).setVisibility(
								View.VISIBLE);
					}
					break;
				default:
					
					statusString = getResources()
							.getText(R.string.batterystatus_unknown).toString();
				}
				mStatus.setText(statusString);

				String healthString = "";
				// Once overheating has been seen, the health line is left empty instead of showing
				// the reported health.
				if (!batteryfailed) {
					switch (health) {
					case BatteryManager.BATTERY_HEALTH_UNKNOWN:
					default:
						healthString = getResources()
								.getText(R.string.batteryhealth_unknown).toString();
						Log.i("onReceive", "unknown");
						break;
					case BatteryManager.BATTERY_HEALTH_GOOD:
						// Only this case raises testResult to 3. Later broadcasts with another
						// health value do not lower it here; only the overheat check in onKeyDown
						// sets it back to 4.
						testResult = 3;
						healthString = getResources()
								.getText(R.string.batteryhealth_good).toString();
						
						break;
					case BatteryManager.BATTERY_HEALTH_OVERHEAT:
						healthString = getResources()
								.getText(R.string.batteryhealth_overheat).toString();
						break;
					case BatteryManager.BATTERY_HEALTH_DEAD:
						healthString = getResources()
								.getText(R.string.batteryhealth_dead).toString();
						break;
					case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
						healthString = getResources()
								.getText(R.string.batteryhealth_overvoltage).toString();
						break;
					case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
						healthString = getResources()
								.getText(R.string.batteryhealth_failure).toString();
						break;
					}
					mHealth.setText(healthString);
				}
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_VOLUME_UP:

			// The first up press only switches from the intro layout to the result layout.
			if (firstPress) {
				firstPress = false;
				((LinearLayout) this.findViewById(R.id.layout1)).setVisibility(View.GONE);				((LinearLayout) this.findViewById(R.id.layout2)).setVisibility(View.VISIBLE);
			} else if (secondPress) {
				// If no charger was seen, the activity stays open with testResult 4, so the user
				// can plug one in and press again.
				if (!plugged) {
					Log.i("onKeyDown", "Did not plugged the cable");
					testResult = 4;
				}else{
					
					// Overheating overrides a GOOD result. Otherwise testResult is 3 if GOOD
					// health was reported and still 4 if not.
					if (batteryfailed) {
						Log.i("onKeyDown", "Battery Failed.");
						testResult = 4;
						TestCompleted(2);
					}else
					{
						TestCompleted(2);
					}
				}
			}

			return true;

		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_VOLUME_DOWN:

			// Presses within 500 ms of onCreate are consumed with no effect. Past that window,
			// down keys are consumed without further action.
			if(System.currentTimeMillis()-systemtime < 500){				
				Log.i("onKeyDown", "Debouce!");
				return true;
			}
			
			if (firstPress) {
			}
			return true;
		case KeyEvent.KEYCODE_BACK:
			// Inside the debounce window, Back is not consumed (false is returned) and
			// TestCompleted is not called.
			if(System.currentTimeMillis()-systemtime < 500){
				
				Log.i("onKeyDown", "Debouce!");
				return false;
			}
			
			// Back ends the test only from the intro screen. On the result screen it is consumed
			// and ignored.
			if (firstPress == true) {
				testResult = -1;
				TestCompleted(1);
			}
			return true;
		}

		return false;
	}

	/**
	 * Packs the class name and the step (1 for Back on the intro screen, 2 for completion) into
	 * the result intent with testResult as the code, then closes the activity.
	 */
	public void TestCompleted(int testStep) {
		// put the test result into a bundle and pass it back to the caller.
		Intent intent = new Intent();
		Bundle myResultBundle = new Bundle();
		myResultBundle.putString("AutoTestCase", this.getClass().getName());
		myResultBundle.putInt("AutoTestStep", testStep);

		// here you can add anything you wanna pass to your TestCase and use it
		// in it.
		intent.putExtras(myResultBundle);
		setResult(testResult, intent);
		finish();
	}

}
