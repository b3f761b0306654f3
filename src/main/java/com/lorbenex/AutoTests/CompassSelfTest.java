/*
 * Reads a kernel sysfs hardware-check file for the compass and returns a result code to the
 * calling activity through setResult. onCreate shows the first panel. The first up key runs
 * testYAS, which reads the file, sets bPass and swaps to a second panel showing pass or fail. A
 * later up key finishes only if the check passed, down finishes from either panel, and back
 * finishes only from the first. A full wake lock is held from onStart to onStop.
 */
package com.lorbenex.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs the compass hardware self check and reports the result.
 */
public class CompassSelfTest extends Activity {
	/**
	 * Tag for this activity; nothing uses it.
	 */
	final String tag = "CompassSelfTest";

	/**
	 * Stays true until the first up, down or back key is handled, and tells the first panel apart
	 * from the result panel.
	 */
	private boolean bFirstPress = true;
	/**
	 * Set only by testYAS; a later up key can finish the test only while this is true.
	 */
	private boolean bPass = false;

	private long systemtime = 0;
	private long starttime = 0;

	private PowerManager.WakeLock mPtWakeLock = null;

	/**
	 * Code passed to setResult: 3 for a passed check confirmed with up, 2 for down on the first
	 * panel, -1 for back, and otherwise 4.
	 */
	int testResult = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compassselftest);
		((LinearLayout) findViewById(R.id.layout1))
				.setVisibility(android.view.View.VISIBLE);
		((LinearLayout) findViewById(R.id.layout2))
				.setVisibility(android.view.View.GONE);

		((TextView) findViewById(R.id.header))
				.setText(getResources().getText(R.string.imei).toString()
						+ ":" + Tools.getIMEI(this));
		// Start time for the 500 ms key debounce in onKeyDown.
		systemtime = System.currentTimeMillis();
	}

	public void onStart() {
		super.onStart();
		// A new lock is made on every onStart and released in onStop, so it is held only while the
		// activity is visible.
		mPtWakeLock = ((PowerManager) (this.getApplicationContext())
				.getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "AutoTests");

		if (null != mPtWakeLock && !mPtWakeLock.isHeld()) {
			mPtWakeLock.acquire();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Every key, back included, is swallowed within 500 ms of onCreate; for example, a press
		// 300 ms after creation does nothing.
		if (System.currentTimeMillis() - systemtime < 500) {
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			if (bFirstPress) {
				bFirstPress = false;
				testYAS();
			} else if (bPass) {
				testResult = 3;
				this.TestCompleted(2);
			}

		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (bFirstPress) {
				bFirstPress = false;
				testResult = 2;
			}
			// Down always finishes: with 2 on the first panel, or with 4 from the result panel
			// after a failed check.
			this.TestCompleted(2);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back acts only on the first panel; after that it is consumed and ignored.
			if (bFirstPress) {
				bFirstPress = false;
				testResult = -1;
				this.TestCompleted(1);
			}
		}
		// Every key is consumed, so back never falls through to the default handling.
		return true;
	}

	private boolean testYAS() {
		// Reset first, so that a missing or unreadable file counts as a failure.
		bPass = false;
		try (FileInputStream fin = new FileInputStream(new File(
				"/sys/class/input/input5/hw_check"))) {

			InputStreamReader inputReader = new InputStreamReader(fin);
			BufferedReader bufferReader = new BufferedReader(inputReader, 32);

			String line = null;

			// Every line is scanned, and any line equal to exactly "PASS" marks the check passed,
			// even if other lines follow it.
			while ((line = bufferReader.readLine()) != null) {
				System.out.println(line);
				if (line.equals("PASS")) {
					bPass = true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Shows the pass or fail message and the matching continue hint, then hides the first
		// panel and shows the second.
		if (bPass) {
			((TextView) findViewById(R.id.compassselftest_finished))
					.setVisibility(android.view.View.VISIBLE);
			((TextView) findViewById(R.id.continueTest))
					.setVisibility(android.view.View.VISIBLE);
			((TextView) findViewById(R.id.continueFailTest))
					.setVisibility(android.view.View.GONE);
		} else {
			((TextView) findViewById(R.id.compassselftest_failed))
					.setVisibility(android.view.View.VISIBLE);
			((TextView) findViewById(R.id.continueTest))
					.setVisibility(android.view.View.GONE);
			((TextView) findViewById(R.id.continueFailTest))
					.setVisibility(android.view.View.VISIBLE);
		}

		((LinearLayout) findViewById(R.id.layout1))
				.setVisibility(android.view.View.GONE);
		((LinearLayout) findViewById(R.id.layout2))
				.setVisibility(android.view.View.VISIBLE);

		return bPass;
	}

	/**
	 * Test is completed. Return to the receiving activity.
	 */
	public void TestCompleted(int mode) {
		// The caller receives this class's name and the step mode (1 for back, 2 otherwise), with
		// testResult as the result code.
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
		// Releases the lock taken in onStart.
		if (mPtWakeLock.isHeld()) {
			mPtWakeLock.release();
		}
	}

	public void onRestart() {
		super.onRestart();
	}

}
