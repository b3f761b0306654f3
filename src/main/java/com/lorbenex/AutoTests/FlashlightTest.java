package com.lorbenex.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Manual flashlight test. Successive up presses turn the LED on, turn it off, show the finished
 * text, then report result 3.
 */
public class FlashlightTest extends Activity {

	private int testResult = 4;

	/**
	 * Step counter from 0 to 3. It stops growing at 3, so every later up press reports completion.
	 */
	private int pressKeyUp = 0;
	private boolean bTestFinish = false;
	private boolean bTestResult = false;

	/**
	 * Written to the sysfs brightness node as ASCII digits, with no trailing newline.
	 */
	private static final byte[] LIGHTE_ON = { '1', '8', '8' };

	private static final byte[] LIGHTE_OFF = { '0' };

	private PowerManager.WakeLock mPtWakeLock = null;

	/**
	 * Called when the activity is to be ended.
	 */
	@Override
	protected void onDestroy() {
		// Turns the LED off whenever the activity is destroyed, so it cannot stay lit if the test
		// ends while the light is on.
		changeLEDFlashBrightness(false);
		super.onDestroy();
	}

	/**
	 * Called when the activity starts. This is where most initialization
	 * should go: calling setContentView(int) to inflate the activity's UI,
	 * using findViewById(int) to programmatically interact with widgets in the
	 * UI, calling managedQuery(android.net.Uri, String[], String, String[],
	 * String) to retrieve cursors for data being displayed, etc.
	 * 
	 * @param savedInstanceState
	 *            If the activity is being re-initialized after previously
	 *            being shut down then this Bundle contains the data it most
	 *            recently supplied in onSaveInstanceState(Bundle). Note:
	 *            Otherwise it is null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flashlighttest);

		((TextView) findViewById(R.id.finished))
				.setVisibility(android.view.View.GONE);

		((TextView) findViewById(R.id.openflashlight))
				.setVisibility(android.view.View.GONE);

		((TextView) findViewById(R.id.closeflashlight))
				.setVisibility(android.view.View.GONE);

		((TextView) findViewById(R.id.header))
				.setText(getResources().getText(R.string.imei).toString()
						+ ":" + Tools.getIMEI(this));
	}

	/**
	 * Acquires a wake lock while the test is visible.
	 */
	public void onStart() {

		super.onStart();

		// A new wake lock is created on every start and released in onStop.
		mPtWakeLock = ((PowerManager) (this.getApplicationContext())
				.getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "AutoTests");

		if (null != mPtWakeLock && !mPtWakeLock.isHeld()) {
			mPtWakeLock.acquire();
		}
	}

	/**
	 * Called when a key was pressed down and not handled by any of the views
	 * inside of the activity. So, for example, key presses while the cursor is
	 * inside a TextView will not trigger the event (unless it is a navigation
	 * to another object) because TextView handles its own key presses.
	 * 
	 * If the focused view didn't want this event, this method is called. The
	 * only time that onKeyDown() is not called is if one of the active Views in
	 * the hierarchy elects to consume the event, or if the key event is a
	 * "special key" that is reserved for the system (for example the "home" or
	 * "back" key).
	 * 
	 * If you return true from this function, then the the event will be
	 * consumed and not sent any further. If you would like keyboard events to
	 * repeat, consider handling this with key up and multiple presses instead.
	 * 
	 * @param keyCode
	 *            The value in event.getKeyCode().
	 * @param event
	 *            Description of the key event.
	 * 
	 * @return If you handled the event, return true. If you want to allow the
	 *         event to be handled by the next receiver, return false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_DPAD_UP) {

			switch (pressKeyUp) {
			case 0: {
				changeLEDFlashBrightness(true);
				((TextView) findViewById(R.id.openflashlight))
						.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.BackTest))
						.setVisibility(View.GONE);
				pressKeyUp++;

				break;
			}
			case 1: {
				changeLEDFlashBrightness(false);
				((TextView) findViewById(R.id.openflashlight))
						.setVisibility(View.GONE);
				((TextView) findViewById(R.id.closeflashlight))
						.setVisibility(View.VISIBLE);
				pressKeyUp++;
				break;
			}
			case 2: {
				((TextView) findViewById(R.id.finished))
						.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.closeflashlight))
						.setVisibility(View.GONE);
				pressKeyUp++;
				break;
			}
			case 3: {
				testResult = 3;
				// Falls through to default, which only breaks.
				this.TestCompleted(2);
			}
			default:
				break;
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			// Down is consumed. This test offers no skip.
			return true;

		} else if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Back ends the test only before the light has been switched on. Afterwards it is
			// consumed without effect.
			if (pressKeyUp == 0) {
				testResult = -1;
				this.TestCompleted(1);
			}
			return true;
		}
		return true;
	}

	/**
	 * Turns the LED flash on or off.
	 */
	private void changeLEDFlashBrightness(boolean isOn) {
		// A failed write is only logged, and the step counter still advances.
		try {
			byte[] parameter;

			if (isOn) {
				parameter = LIGHTE_ON;
			} else {
				parameter = LIGHTE_OFF;
			}

			FileOutputStream file = new FileOutputStream(
					"/sys/class/leds/flashlight/brightness");
			try {
				file.write(parameter);
			} finally {
				file.close();
			}
		} catch (FileNotFoundException e) {
			Log.d("FlashlightTest", e.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Test is completed. Return to the receiving activity.
	 */
	public void TestCompleted(int mode) {
		Intent TestCompletedIntent = new Intent();
		Bundle extras = new Bundle();
		extras.putString("AutoTestCase", this.getClass().getName());
		extras.putInt("AutoTestStep", mode);
		TestCompletedIntent.putExtras(extras);
		setResult(testResult, TestCompletedIntent);
		finish();
	}

	public void onStop() {
		super.onStop();
		// Releases only a held lock, matching the isHeld check before acquire in onStart.
		if (mPtWakeLock.isHeld()) {
			mPtWakeLock.release();
		}
	}
}
