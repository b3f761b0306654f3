/*
 * Checks the Wi-Fi screen on Robolectric's WifiManager shadow. startScan() builds the screen with
 * Wi-Fi off, presses up so that the screen enables it, and sends the state-change broadcast.
 * scanFinds() sets the scan list and broadcasts that results are ready. The tests cover the first
 * three SSIDs being listed, a scan that finds none failing, and a state change arriving after 61 s
 * timing out. In each case the last up returns 3 or 4 with step 2.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiTestTest {
	/**
	 * Shared by the helpers; each test sets them through startScan or directly.
	 */
	private WifiTest activity;
	private WifiManager wifi;

	/** Starts the screen with Wi-Fi off, presses up and lets the radio come on, as the device reports it. */
	private void startScan() {
		activity = Robolectric.buildActivity(WifiTest.class).setup().get();
		wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		Screens.press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(wifi.isWifiEnabled());
		// The screen reports activation only once this broadcast arrives.
		broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION);
		assertEquals("Wi-Fi activated", Screens.text(activity, R.id.activate));
	}

	private void broadcast(String action) {
		activity.sendBroadcast(new Intent(action));
		// Idling the main looper delivers the broadcast to the screen's receiver before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void scanFinds(String... ssids) {
		List<ScanResult> results = new ArrayList<>();
		for (String ssid : ssids) {
			ScanResult result = new ScanResult();
			// Only the SSID is filled in on each result.
			result.SSID = ssid;
			results.add(result);
		}
		shadowOf(wifi).setScanResults(results);
		broadcast(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
	}

	@Test
	public void upEnablesWifiAndScansAndResultsListTheFirstThreeAccessPointsThenUpPasses() {
		startScan();
		scanFinds("lab", "office", "guest", "hall");

		// Four networks are found and three are shown, one per line, with a final line of three
		// dots for the rest.
		assertEquals("lab\noffice\nguest\n...", Screens.text(activity, R.id.APname));
		assertEquals("Test finished", Screens.text(activity, R.id.TestFinished));
		assertTrue(Screens.shown(activity, R.id.TestFinished));
		// A scan arriving after more than a minute leaves the passed outcome unchanged.
		Screens.idle(61000);
		scanFinds("lab");
		assertEquals("Test finished", Screens.text(activity, R.id.TestFinished));
		Screens.press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(3, Screens.resultCode(activity));
		assertEquals(2, Screens.step(activity));
		// Leaving with up turns Wi-Fi back off.
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void upBeforeTheScanEndsIsIgnoredAndAScanWithNoAccessPointFails() {
		startScan();
		// Up before any scan result has arrived is ignored.
		Screens.press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertFalse(activity.isFinishing());

		scanFinds();
		assertEquals("No access point found", Screens.text(activity, R.id.APname));
		assertEquals("Wi-Fi test failed", Screens.text(activity, R.id.TestFinished));
		Screens.press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(4, Screens.resultCode(activity));
		assertEquals(2, Screens.step(activity));
	}

	@Test
	public void wifiTakingOverAMinuteToComeOnShowsTheTimeoutAndUpReturns4() {
		activity = Robolectric.buildActivity(WifiTest.class).setup().get();
		wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		Screens.press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		// The state change arrives only after 61 s, past the one-minute limit, so the timeout text
		// is shown.
		Screens.idle(61000);
		broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION);

		assertEquals("Time is up\nWi-Fi test failed", Screens.text(activity, R.id.TestFinished));
		assertTrue(Screens.shown(activity, R.id.TestFinished));
		Screens.press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(4, Screens.resultCode(activity));
		assertEquals(2, Screens.step(activity));
	}
}
