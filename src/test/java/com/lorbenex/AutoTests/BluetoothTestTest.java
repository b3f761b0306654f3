/*
 * Checks the Bluetooth screen against Robolectric's adapter and device shadows. startDiscovery
 * turns the adapter off, starts the screen, presses up and expects the adapter to be enabled. It
 * then sends the state-changed broadcast that a device would send, after which the screen must
 * report activation and be discovering. broadcast sends an intent and idles the main looper so the
 * screen's receivers run before the assertions. The tests cover finding a device, discovery
 * finding none, the adapter taking too long to come on, and no adapter at all.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTestTest {
	private BluetoothTest activity;
	private BluetoothAdapter adapter;

	/** Starts the screen with the adapter off, presses up and reports the adapter on, as the device does. */
	private void startDiscovery() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Starting from off makes the up press responsible for enabling the adapter.
		shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
		activity = Robolectric.buildActivity(BluetoothTest.class).setup().get();
		Screens.press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(adapter.isEnabled());
		// The intent carries no state extras; only its arrival is checked, after the adapter is
		// already on.
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		assertEquals("Bluetooth activated", Screens.text(activity, R.id.activate));
		assertTrue(adapter.isDiscovering());
	}

	private void broadcast(Intent intent) {
		activity.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void upEnablesTheAdapterAndDiscoversAndAFoundDeviceIsListedThenUpPasses() {
		startDiscovery();
		// A found device is announced by an ACTION_FOUND broadcast carrying it as EXTRA_DEVICE.
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("Headset");
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));

		// The name is appended after a newline, so one device shows as "\nHeadset".
		assertEquals("\nHeadset", Screens.text(activity, R.id.APname));
		assertTrue(Screens.shown(activity, R.id.TestFinished));
		Screens.press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(3, Screens.resultCode(activity));
		assertEquals(2, Screens.step(activity));
		// Passing must also switch the adapter back off.
		assertFalse(adapter.isEnabled());
	}

	@Test
	public void upBeforeDiscoveryEndsIsIgnoredAndDiscoveryFindingNoneFails() {
		startDiscovery();
		// Up while discovery is still running must not finish the screen.
		Screens.press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertFalse(activity.isFinishing());

		// The end of discovery with no device found turns the screen into the failure page, and up
		// then returns 4.
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertEquals("No Bluetooth device found", Screens.text(activity, R.id.APname));
		assertEquals("Bluetooth test failed", Screens.text(activity, R.id.TestFinished));
		Screens.press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(4, Screens.resultCode(activity));
		assertEquals(2, Screens.step(activity));
	}

	@Test
	public void anAdapterTakingOverThreeMinutesToComeOnFailsAndUpReturns4() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
		activity = Robolectric.buildActivity(BluetoothTest.class).setup().get();
		Screens.press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		// 181000 ms is three minutes and one second of looper time, just past the three-minute
		// limit in the test's name, before the adapter reports on.
		Screens.idle(181000);
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		assertEquals("Bluetooth test failed", Screens.text(activity, R.id.TestFinished));
		Screens.press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(4, Screens.resultCode(activity));
		assertEquals(2, Screens.step(activity));
	}

	@Test
	public void withoutAnAdapterUpShowsTheFailureAndUpAgainReturns4() {
		// With Bluetooth unsupported, BluetoothAdapter.getDefaultAdapter returns null, so up goes
		// straight to the failure text.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		activity = Robolectric.buildActivity(BluetoothTest.class).setup().get();
		Screens.press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("Bluetooth test failed", Screens.text(activity, R.id.activate));
		Screens.press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(4, Screens.resultCode(activity));
		assertEquals(2, Screens.step(activity));
	}
}
