/*
 * Shows the current date and a digital clock for three seconds so the tester can check the
 * real-time clock, then reports back to its caller. The first up press sets bTestStart, fills in
 * the date from Calendar and posts two runnables on the main thread. DigitalClockTimeout runs
 * after 3000 ms, hides the clock and sets bTestComplete, while CountDown rewrites the wait text
 * once a second. After completion an up press leaves with step 2 and the preset result 3. Back is
 * accepted only before the test starts, and returns -1.
 */
package com.lorbenex.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

public class RtcTest extends Activity {
	private final String TAG = "RtcTest";
	private Handler mHandler = new Handler();
	private Handler mHandlerCounter = new Handler();
	private Boolean bTestComplete = false;
	private Boolean bTestStart = false;
	/**
	 * Creation time, used to debounce down keys.
	 */
	private long systemtime = 0;
	private PowerManager.WakeLock mPtWakeLock = null;
	/**
	 * CountDown shows at most the values 3, 2, 1 and 0 and stops reposting once the counter drops
	 * below 0 or the test completes.
	 */
	private int counter = 3;
	/**
	 * Starts at 3, so leaving by up after completion always reports a pass.
	 */
	int testResult = 3; // 3: passed, -1: left with the back key

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rtctest);

		((TextView) findViewById(R.id.rtctestfinished)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.rtctestwait)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.header)).setText(getResources().getText(
				R.string.imei).toString()
				+ ":" + Tools.getIMEI(this));
		systemtime = System.currentTimeMillis();
	}

	@Override
	public void onStart() {
		super.onStart();

		PowerManager pManager = (PowerManager) getApplicationContext()
				.getSystemService(Context.POWER_SERVICE);
		mPtWakeLock = pManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"AutoTests");
		if (mPtWakeLock != null) {
			if (!mPtWakeLock.isHeld()) {
				mPtWakeLock.acquire();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (mPtWakeLock.isHeld())
			mPtWakeLock.release();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_DPAD_UP: {
			// Up after completion leaves, up before start begins the test, and up while the clock
			// is shown is ignored.
			if (bTestComplete) {
				// step 2: continue with the next test
				TestCompleted(2);
			} else {
				if (!bTestStart) {

					bTestStart = true;

					((TextView) findViewById(R.id.ContinueTest))
							.setVisibility(View.GONE);
					((TextView) findViewById(R.id.rtctestwait))
							.setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.BackTest))
							.setVisibility(View.GONE);

					Calendar cal = Calendar.getInstance();
					int yy = cal.get(cal.YEAR);
					// Calendar months count from zero, hence the +1 below; a value of 2 is shown
					// as 3.
					int mm = cal.get(cal.MONTH);
					int dd = cal.get(cal.DAY_OF_MONTH);
					((TextView) findViewById(R.id.dateDisplay)).setText(yy
							+ "-" + (mm + 1) + "-" + dd);

					((TextView) findViewById(R.id.dateDisplay))
							.setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.SystemDigitalClock))
							.setVisibility(View.VISIBLE);
					// The 3000 ms delay matches the three-second countdown.
					mHandler.postDelayed(DigitalClockTimeout, 3000);
					mHandlerCounter.post(CountDown);
				}
			}
		}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_DPAD_DOWN: {
			// Either path returns true, so down keys are always consumed; early ones are only
			// logged.
			if (System.currentTimeMillis() - systemtime < 500) {
				Log.i("onKeyDown", "Debouce!");
				return true;
			}
		}
			break;
		case KeyEvent.KEYCODE_BACK: {
			// Once started, back is ignored even after completion, and only up can leave.
			if (!bTestStart) {
				testResult = -1;
				// step 1: go back
				TestCompleted(1);
			}
		}
			break;
		default:
			return false;
		}
		return true;
	}

	public void TestCompleted(int step) {

		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("AutoTestCase", this.getClass().getName());
		bundle.putInt("AutoTestStep", step);
		intent.putExtras(bundle);

		Log.d(TAG, "------testResult = " + testResult);
		setResult(testResult, intent);
		finish();
	}

	private Runnable DigitalClockTimeout = new Runnable() {
		public void run() {

			((TextView) findViewById(R.id.dateDisplay))
					.setVisibility(View.GONE);
			((TextView) findViewById(R.id.SystemDigitalClock))
					.setVisibility(View.GONE);
			((TextView) findViewById(R.id.rtctestfinished))
					.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.ContinueTest))
					.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.rtctestwait))
					.setVisibility(View.GONE);

			bTestComplete = true;
		}
	};

	private Runnable CountDown = new Runnable() {
		public void run() {
			if (!bTestComplete) {
				// replace the '3' in the wait text with the remaining seconds
				String wait = getString(R.string.rtctestwait);
				// The resource text must contain a '3', otherwise idx is -1 and substring throws;
				// for a text such as "Wait 3 s" and a counter of 2, the view shows "Wait 2 s".
				int idx = wait.indexOf('3', 0);
				String part1 = wait.substring(0, idx);
				String part2 = wait.substring(idx + 1, wait.length());
				((TextView) findViewById(R.id.rtctestwait)).setText(part1
						+ counter + part2);
				counter -= 1;
				if (counter >= 0)
					mHandlerCounter.postDelayed(this, 1000);
			}
		}
	};
}
